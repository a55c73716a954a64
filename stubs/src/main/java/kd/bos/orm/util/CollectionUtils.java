// Stand-in for the host form platform: null-safe emptiness checks of collections and maps.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

public final class CollectionUtils {

	private CollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}
}
