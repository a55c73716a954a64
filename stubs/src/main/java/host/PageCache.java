// Stand-in engine: the text cache of one page; objects are kept as JSON text.
package host;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

	/**
	 * Values live only in this map, for as long as this object lives, unlike the platform's page
	 * cache, which keeps them in a server-side cache under the page's id so that they outlast a
	 * single request.
	 */
	private final Map<String, String> values = new LinkedHashMap<>();

	@Override
	public String get(String key) {
		return values.get(key);
	}

	@Override
	public void put(String key, String value) {
		values.put(key, value);
	}

	@Override
	public void put(String key, Object value) {
		values.put(key, value == null || value instanceof String ? (String) value : JSON.toJSONString(value));
	}

	@Override
	public void remove(String key) {
		values.remove(key);
	}

	public Map<String, String> all() {
		return values;
	}
}
