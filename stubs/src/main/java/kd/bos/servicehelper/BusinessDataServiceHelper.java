// Stand-in for the host form platform: loads whole data objects (with their entries) from the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import host.Meta;
import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

	private BusinessDataServiceHelper() {
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return load(entityName, selectProperties, filters, null);
	}

	/**
	 * selectProperties is ignored in this stub, and each row comes back whole with its entries,
	 * unlike the platform, which loads only the named properties.
	 */
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		List<DynamicObject> rows = Query.load(entityName, filters, orderBy);
		return rows.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return Store.find(entityName, pk);
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		return Store.find(entityName, pk);
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		List<DynamicObject> rows = Query.load(entityName, filters, null);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		return loadSingle(entityName, null, filters);
	}

	public static DynamicObject newDynamicObject(Object entityName) {
		return new DynamicObject(Meta.of(entityName.toString()).getType());
	}

	/** References load when first read, so there is nothing to do ahead. */
	public static void loadRefence(Object[] objects, DynamicObjectType type) {
	}
}
