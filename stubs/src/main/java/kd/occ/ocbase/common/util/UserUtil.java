// Stand-in for the sibling library: the login user's information.
package kd.occ.ocbase.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import host.Session;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class UserUtil {

	private UserUtil() {
	}

	/** The bd_user row of the login user (with its usertypes), null when there is none. */
	public static DynamicObject getUserInfo() {
		return Store.find("bd_user", Session.userId());
	}

	/** The departments (bos_adminorg ids) of the login user, in the order of the user's rows. */
	public static Set<Object> getAdminOrgIDs() {
		Set<Object> ids = new LinkedHashSet<>();
		DynamicObject user = getUserInfo();
		if (user != null) {
			for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
				if (row.getLong("dpt_id") != 0L) {
					ids.add(row.getLong("dpt_id"));
				}
			}
		}
		return ids;
	}
}
