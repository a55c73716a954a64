// Stand-in for the host form platform: plain-row queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

	private QueryServiceHelper() {
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !Query.load(entityName, filters, null).isEmpty();
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return Query.query(entityName, selectFields, filters, orderBys, -1);
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = Query.query(entityName, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
		List<Object> ids = new ArrayList<>();
		for (DynamicObject row : Query.load(entityName, filters, orderBys)) {
			if (top >= 0 && ids.size() >= top) {
				break;
			}
			ids.add(row.getPkValue());
		}
		return ids;
	}
}
