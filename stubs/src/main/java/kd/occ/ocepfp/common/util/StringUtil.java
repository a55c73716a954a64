// Stand-in for the sibling library: text helpers.
package kd.occ.ocepfp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.occ.ocbase.common.util.StringUtils;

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

	/** The parts' texts with the separator between them (separator last, unlike ocbase StringUtils). */
	public static String join(Object[] parts, String separator) {
		return StringUtils.join(separator, parts);
	}

	/** The trimmed, non-empty items of a comma-separated text; empty for null or "". */
	public static List<String> toList(String text) {
		List<String> items = new ArrayList<>();
		if (text != null) {
			for (String item : text.split(",")) {
				if (!item.trim().isEmpty()) {
					items.add(item.trim());
				}
			}
		}
		return items;
	}
}
