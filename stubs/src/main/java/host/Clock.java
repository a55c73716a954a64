// Stand-in engine: the current time of the platform (fixed by tests when they need a known day).
package host;

import java.util.Date;

public final class Clock {

	private static Date fixed;

	private Clock() {
	}

	public static Date now() {
		return fixed == null ? new Date() : new Date(fixed.getTime());
	}

	public static void fix(Date date) {
		fixed = date;
	}
}
