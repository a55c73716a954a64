// Stand-in for the sibling library: logging to standard error.
package kd.occ.ocepfp.common.util;

public final class LogUtil {

	private LogUtil() {
	}

	public static void info(Class<?> type, Throwable error) {
		System.err.println("INFO " + type.getName() + ": " + (error == null ? null : error.getMessage()));
		if (error != null) {
			error.printStackTrace();
		}
	}
}
