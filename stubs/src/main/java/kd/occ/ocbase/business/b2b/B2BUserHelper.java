// Stand-in for the sibling library: the login user's current order channel and supply relation.
package kd.occ.ocbase.business.b2b;

import host.Session;

public final class B2BUserHelper {

	private B2BUserHelper() {
	}

	/** The current order channel, 0 when the user has none. */
	public static long getLoginChannelId() {
		return Session.channelId();
	}

	/** The current supply relation, 0 when none is set. */
	public static long getLoginSupplyRelationId() {
		return Session.supplyRelationId();
	}
}
