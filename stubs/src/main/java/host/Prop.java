// Stand-in engine: a typed property of an entity, as declared in the JSON metadata.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Prop implements IDataEntityProperty {

	public enum Kind {
		TEXT, LONG, INT, DECIMAL, BOOL, DATE, REF, MULREF, ENTRY
	}

	private final String name;
	private final Kind kind;
	private final String refEntity;
	private final String defaultText;
	private DynamicObjectType itemType;

	public Prop(String name, Kind kind, String refEntity, String defaultText) {
		this.name = name;
		this.kind = kind;
		this.refEntity = refEntity;
		this.defaultText = defaultText;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Object getValueFast(DynamicObject dataEntity) {
		return dataEntity.get(name);
	}

	public Kind getKind() {
		return kind;
	}

	public String getRefEntity() {
		return refEntity;
	}

	/** Row type of an entry or of a multi-select base data collection. */
	public DynamicObjectType getItemType() {
		return itemType;
	}

	public void setItemType(DynamicObjectType itemType) {
		this.itemType = itemType;
	}

	public boolean isRef() {
		return kind == Kind.REF;
	}

	public Object defaultValue() {
		return defaultText == null ? convert(null) : convert(defaultText);
	}

	/** Converts a value to this property's type; references and collections are handled by DynamicObject. */
	public Object convert(Object value) {
		switch (kind) {
		case TEXT:
			return value == null ? "" : value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : String.valueOf(value);
		case LONG:
			return toLong(value);
		case INT:
			return (int) toLong(value);
		case DECIMAL:
			return toDecimal(value);
		case BOOL:
			return toBoolean(value);
		case DATE:
			return toDate(value);
		default:
			return value;
		}
	}

	public static long toLong(Object value) {
		if (value == null) {
			return 0L;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof DynamicObject) {
			return toLong(((DynamicObject) value).getPkValue());
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1L : 0L;
		}
		String text = value.toString().trim();
		return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
	}

	public static BigDecimal toDecimal(Object value) {
		if (value == null) {
			return BigDecimal.ZERO;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		String text = value.toString().trim();
		return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
	}

	public static boolean toBoolean(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		String text = value.toString().trim();
		return "1".equals(text) || "true".equalsIgnoreCase(text);
	}

	/** Dates: Date, epoch millis, "yyyy-MM-dd[ HH:mm[:ss]]", or "today", "today+3", "today-5". */
	public static Date toDate(Object value) {
		if (value == null || value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String text = value.toString().trim();
		if (text.isEmpty()) {
			return null;
		}
		if (text.startsWith("today")) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(Clock.now());
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			if (text.length() > 5) {
				calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(5).replace("+", "")));
			}
			return calendar.getTime();
		}
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (String pattern : patterns) {
			if (text.length() == pattern.length()) {
				try {
					return new SimpleDateFormat(pattern).parse(text);
				} catch (ParseException e) {
					break;
				}
			}
		}
		throw new IllegalArgumentException("Not a date: " + text);
	}
}
