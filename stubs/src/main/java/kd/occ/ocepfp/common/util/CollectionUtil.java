// Stand-in for the sibling library: collection helpers.
package kd.occ.ocepfp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import host.Prop;

public final class CollectionUtil {

	private CollectionUtil() {
	}

	public static boolean isNull(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNotNull(Collection<?> collection) {
		return !isNull(collection);
	}

	/** Each item (numeric text or number) as Long; null gives an empty list, empty items are skipped. */
	public static List<Long> convertToLong(Collection<?> items) {
		List<Long> ids = new ArrayList<>();
		if (items != null) {
			for (Object item : items) {
				if (item != null && !item.toString().trim().isEmpty()) {
					ids.add(Prop.toLong(item));
				}
			}
		}
		return ids;
	}
}
