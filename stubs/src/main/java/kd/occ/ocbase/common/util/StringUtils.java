// Stand-in for the sibling library: null-safe text checks of any value, and joining.
package kd.occ.ocbase.common.util;

public final class StringUtils {

	private StringUtils() {
	}

	/** True for null or a value whose text is empty. */
	public static boolean isEmpty(Object value) {
		return value == null || value.toString().isEmpty();
	}

	public static boolean isNotEmpty(Object value) {
		return !isEmpty(value);
	}

	public static boolean isNull(Object value) {
		return isEmpty(value);
	}

	public static boolean isNotNull(Object value) {
		return !isEmpty(value);
	}

	/** The parts' texts with the separator between them; a null part gives "null". */
	public static String join(String separator, Object... parts) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; parts != null && i < parts.length; i++) {
			text.append(i == 0 ? "" : separator).append(parts[i]);
		}
		return text.toString();
	}
}
