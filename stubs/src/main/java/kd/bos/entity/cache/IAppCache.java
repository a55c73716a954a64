// Stand-in for the host form platform: a cache shared by all pages of one app.
package kd.bos.entity.cache;

public interface IAppCache {

	/** The value under key read back as that type, or null. */
	<T> T get(String key, Class<T> type);

	void put(String key, Object value);
}
