// Stand-in for the host form platform: the app caches, in memory, one region an app; values are kept as JSON.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public final class AppCache {

	private static final Map<String, IAppCache> REGIONS = new HashMap<>();

	static {
		host.Store.onReset(REGIONS::clear);
	}

	private AppCache() {
	}

	public static synchronized IAppCache get(String region) {
		return REGIONS.computeIfAbsent(region, r -> new Region());
	}

	private static final class Region implements IAppCache {

		private final Map<String, String> values = new HashMap<>();

		@Override
		public synchronized <T> T get(String key, Class<T> type) {
			String text = values.get(key);
			return text == null ? null : JSON.parseObject(text, type);
		}

		@Override
		public synchronized void put(String key, Object value) {
			if (value == null) {
				values.remove(key);
			} else {
				values.put(key, JSON.toJSONString(value));
			}
		}
	}
}
