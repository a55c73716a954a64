// Stand-in for the host form platform: the text cache of one page.
package kd.bos.form;

public interface IPageCache {

	String get(String key);

	void put(String key, String value);

	/** Objects are kept as their JSON text. */
	void put(String key, Object value);

	void remove(String key);
}
