// Stand-in for the remote mall channel service: channel records.
package remote.ocbmall;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class ChannelService {

	private ChannelService() {
	}

	/** The channel (ocdbd_channel: name, customer...), or null. */
	public static DynamicObject getCustomerInfoById(long channelId) {
		return Store.find("ocdbd_channel", channelId);
	}
}
