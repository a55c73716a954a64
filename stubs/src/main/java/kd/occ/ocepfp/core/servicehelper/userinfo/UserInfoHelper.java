// Stand-in for the sibling library: the login customer (order channel and supply relation) of the mobile user.
package kd.occ.ocepfp.core.servicehelper.userinfo;

import host.Session;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class UserInfoHelper {

	private UserInfoHelper() {
	}

	/** The login user's current order channel, 0 when none. */
	public static long getLoginCustomerId() {
		return Session.channelId();
	}

	/** The ocdbd_channel row of that channel (its currency, customer...), null when none. */
	public static DynamicObject getCustomerEntryById(long channelId) {
		return channelId == 0L ? null : Store.find("ocdbd_channel", channelId);
	}

	/** The first enabled supply relation (ocdbd_channel_authorize) of the order channel, 0 when none. */
	public static long getChannelAuthByOrderChannelId(long orderChannelId) {
		if (orderChannelId == 0L) {
			return 0L;
		}
		for (DynamicObject row : Store.rows("ocdbd_channel_authorize")) {
			if (row.getLong("orderchannel_id") == orderChannelId && "1".equals(row.getString("enable"))) {
				return row.getLong("id");
			}
		}
		return 0L;
	}

	/** Switches the login user's order channel and supply relation (0 = none). */
	public static void updateLoginCustomer(long orderChannelId, long supplyRelationId) {
		Session.switchTo(orderChannelId, supplyRelationId);
	}
}
