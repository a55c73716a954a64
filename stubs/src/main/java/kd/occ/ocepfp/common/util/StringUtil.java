// Stand-in for the sibling library: text helpers.
package kd.occ.ocepfp.common.util;

import java.util.Collection;

public final class StringUtil {

	private StringUtil() {
	}

	/** True for a value that is not null and not empty (text or collection). */
	public static boolean isNotNull(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof Collection) {
			return !((Collection<?>) value).isEmpty();
		}
		return !value.toString().isEmpty();
	}
}
