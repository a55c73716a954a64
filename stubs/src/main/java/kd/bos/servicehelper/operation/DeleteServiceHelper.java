// Stand-in for the host form platform: deletes the rows of an entity that filters take, without an operation.
package kd.bos.servicehelper.operation;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {

	private DeleteServiceHelper() {
	}

	/** The number of rows deleted. */
	public static int delete(String entityName, QFilter[] filters) {
		int count = 0;
		for (DynamicObject row : Query.load(entityName, filters, null)) {
			if (Store.delete(entityName, row.getPkValue())) {
				count++;
			}
		}
		return count;
	}
}
