// Stand-in for the host form platform: the data mutex (one editor of a bill at a time), held in process.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A request is a map with dataObjId, entityKey and operationKey (groupId and isStrict are
 * accepted and not used). A held request is refused until it is released, whoever asks.
 */
public final class DataMutex implements Closeable {

	private static final Set<String> HELD = new HashSet<>();

	static {
		host.Store.onReset(HELD::clear);
	}

	private DataMutex() {
	}

	public static DataMutex create() {
		return new DataMutex();
	}

	private static String key(Map<String, Object> request) {
		return request.get("entityKey") + "|" + request.get("dataObjId") + "|" + request.get("operationKey");
	}

	/** Takes every request that is free; the result says per dataObjId whether it was granted. */
	public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
		Map<String, Boolean> granted = new LinkedHashMap<>();
		synchronized (HELD) {
			for (Map<String, Object> request : requests) {
				boolean ok = HELD.add(key(request));
				String id = String.valueOf(request.get("dataObjId"));
				granted.put(id, granted.containsKey(id) ? granted.get(id) && ok : ok);
			}
		}
		return granted;
	}

	public void batchRelease(List<Map<String, Object>> requests) {
		synchronized (HELD) {
			for (Map<String, Object> request : requests) {
				HELD.remove(key(request));
			}
		}
	}

	/** Nothing to free: held requests stay held until released. */
	@Override
	public void close() throws IOException {
	}
}
