// Stand-in for the sibling library: the login user's information.
package kd.occ.ocbase.common.util;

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
}
