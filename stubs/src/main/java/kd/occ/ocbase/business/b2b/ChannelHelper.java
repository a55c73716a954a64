// Stand-in for the sibling library: channel lookups (the default delivery address of a channel).
package kd.occ.ocbase.business.b2b;

import java.util.List;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class ChannelHelper {

	private ChannelHelper() {
	}

	/** The channel's audited delivery address (ocdbd_channeladdress) marked default, or null. */
	public static DynamicObject getDefaultDeliveryAddressByChannelId(long channelId) {
		QFilter filter = new QFilter("orderchannel", "=", channelId).and("status", "=", "C").and("isdefault", "=", true);
		List<DynamicObject> addresses = Query.load("ocdbd_channeladdress", filter.toArray(), "id");
		return addresses.isEmpty() ? null : addresses.get(0);
	}
}
