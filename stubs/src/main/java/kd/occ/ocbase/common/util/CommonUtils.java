// Stand-in for the sibling library: common checks and conversions.
package kd.occ.ocbase.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public final class CommonUtils {

	private CommonUtils() {
	}

	/** True for null, an empty text, collection, map or array. */
	public static boolean isNull(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof CharSequence) {
			return ((CharSequence) value).length() == 0;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		return value.getClass().isArray() && Array.getLength(value) == 0;
	}
}
