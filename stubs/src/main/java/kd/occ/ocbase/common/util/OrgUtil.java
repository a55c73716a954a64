// Stand-in for the sibling library: the company of an administrative org.
package kd.occ.ocbase.common.util;

import java.util.HashSet;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class OrgUtil {

	private OrgUtil() {
	}

	/** The first bos_adminorg that is a company, from the department itself up its parents; null when none. */
	public static Long initCompanyByDept(long deptId) {
		Set<Long> seen = new HashSet<>();
		for (long id = deptId; id != 0L && seen.add(id);) {
			DynamicObject org = Store.find("bos_adminorg", id);
			if (org == null) {
				return null;
			}
			if (org.getBoolean("fiscompany")) {
				return id;
			}
			id = org.getLong("parent_id");
		}
		return null;
	}
}
