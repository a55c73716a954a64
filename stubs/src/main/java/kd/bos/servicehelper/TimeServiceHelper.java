// Stand-in for the host form platform: the server time, from the platform clock.
package kd.bos.servicehelper;

import java.util.Date;

import host.Clock;

public final class TimeServiceHelper {

	private TimeServiceHelper() {
	}

	public static Date now() {
		return Clock.now();
	}
}
