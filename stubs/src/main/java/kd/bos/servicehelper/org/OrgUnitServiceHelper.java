// Stand-in for the host form platform: org units and the company an org belongs to.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OrgUnitServiceHelper {

	private OrgUnitServiceHelper() {
	}

	/**
	 * The first org that is a company (fiscompany), from the org itself up its parents in the org
	 * structure of view 1: id, number and name; empty when there is none. The two flags do not
	 * change the walk here.
	 */
	public static Map<String, Object> getCompanyByOrg(long orgId, boolean includeDisabled, boolean includeSelf) {
		Map<String, Object> company = new HashMap<>();
		Set<Long> seen = new HashSet<>();
		for (long id = orgId; id != 0L && seen.add(id);) {
			DynamicObject org = Store.find("bos_org", id);
			if (org == null) {
				break;
			}
			if (org.getBoolean("fiscompany")) {
				company.put("id", id);
				company.put("number", org.getString("number"));
				company.put("name", org.getString("name"));
				break;
			}
			DynamicObject node = QueryServiceHelper.queryOne("bos_org_structure", "parent",
					new QFilter("org", "=", id).and("view", "=", 1L).toArray());
			id = node == null ? 0L : node.getLong("parent");
		}
		return company;
	}
}
