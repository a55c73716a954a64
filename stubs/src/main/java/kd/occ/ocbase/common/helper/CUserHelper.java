// Stand-in for the sibling library: the channels the login user is a channel user of.
package kd.occ.ocbase.common.helper;

import java.util.ArrayList;
import java.util.List;

import host.Session;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class CUserHelper {

	private CUserHelper() {
	}

	/** The owner channels of the login user's ocdbd_channeluser rows, each once, in store order. */
	public static List<Long> getAuthorizedChannelIdList() {
		List<Long> ids = new ArrayList<>();
		long userId = Session.userId();
		for (DynamicObject row : Store.rows("ocdbd_channeluser")) {
			long id = row.getLong("owner_id");
			if (userId != 0L && row.getLong("sysuser_id") == userId && id != 0L && !ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}
}
