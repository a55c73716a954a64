// Stand-in for the host form platform: the bill tracker (which bills were made from which).
package kd.bos.servicehelper.botp;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Meta;
import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** A bill made from another one holds the source's entity and id in its sourcebilltype and sourcebillid. */
public final class BFTrackerServiceHelper {

	private BFTrackerServiceHelper() {
	}

	/** The bills made from these bills, by entity name; none gives an empty map. */
	public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
		Map<String, HashSet<Long>> targets = new LinkedHashMap<>();
		for (String target : Store.entities()) {
			Meta meta = Meta.of(target);
			if (meta.location("sourcebilltype") == null || meta.location("sourcebillid") == null || !meta.location("sourcebillid").isEmpty()) {
				continue;
			}
			QFilter filter = new QFilter("sourcebilltype", "=", entity).and("sourcebillid", "in", ids);
			List<DynamicObject> rows = Query.load(target, filter.toArray(), "id");
			for (DynamicObject row : rows) {
				targets.computeIfAbsent(target, k -> new HashSet<>()).add(row.getLong("id"));
			}
		}
		return targets;
	}
}
