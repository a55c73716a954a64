// Stand-in for the host form platform: date helpers; the current time is the platform clock's.
package kd.bos.service;

import java.util.Date;

import host.Clock;

public final class KDDateUtils {

	private KDDateUtils() {
	}

	public static Date now() {
		return Clock.now();
	}
}
