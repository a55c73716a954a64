// Stand-in for the host form platform: JSON (de)serialization of plain values, lists and maps.
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * Number types survive a round trip: whole numbers come back as Long, decimals as BigDecimal
 * (a BigDecimal is written with a decimal point). Map keys are written and read as text.
 */
public final class SerializationUtils {

	private SerializationUtils() {
	}

	public static String toJsonString(Object value) {
		return JSON.toJSONString(prepare(value));
	}

	@SuppressWarnings("unchecked")
	public static <T> T fromJsonString(String text, Class<T> type) {
		if (text == null) {
			return null;
		}
		if (type == Object.class || Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type)) {
			Object value = normalize(JSON.parse(text));
			if (value != null && !type.isInstance(value)) {
				value = JSON.parseObject(JSON.toJSONString(value), type);
			}
			return (T) value;
		}
		return (T) normalize(JSON.parseObject(text, type));
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> fromJsonStringToList(String text, Class<T> type) {
		if (text == null) {
			return null;
		}
		List<T> list = JSON.parseArray(text, type);
		return list == null ? null : (List<T>) normalize(list);
	}

	private static Object prepare(Object value) {
		if (value instanceof BigDecimal) {
			BigDecimal number = (BigDecimal) value;
			return number.scale() <= 0 ? number.setScale(1) : number;
		}
		if (value instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				map.put(String.valueOf(e.getKey()), prepare(e.getValue()));
			}
			return map;
		}
		if (value instanceof Collection) {
			List<Object> list = new ArrayList<>();
			for (Object item : (Collection<?>) value) {
				list.add(prepare(item));
			}
			return list;
		}
		return value;
	}

	/** Whole numbers as Long, in place inside the parsed maps and lists. */
	@SuppressWarnings("unchecked")
	private static Object normalize(Object value) {
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return ((Number) value).longValue();
		}
		if (value instanceof Map) {
			for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) {
				e.setValue(normalize(e.getValue()));
			}
		} else if (value instanceof List) {
			for (ListIterator<Object> it = ((List<Object>) value).listIterator(); it.hasNext();) {
				it.set(normalize(it.next()));
			}
		}
		return value;
	}
}
