// Stand-in for the host form platform: null-safe text checks.
package kd.bos.dataentity.utils;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static boolean isNotEmpty(String text) {
		return !isEmpty(text);
	}

	public static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}

	public static boolean isNotBlank(String text) {
		return !isBlank(text);
	}
}
