// Stand-in for the sibling library: the parameters of a bill type (customer owner, business type), kept on the bill type rows.
package kd.occ.ocbase.common.util;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class BillTypeParameterHelper {

	private BillTypeParameterHelper() {
	}

	/** The bill type of the entity with its customerowner and businesstype; null for an unknown id or 0. */
	public static DynamicObject getBillTypeParameterByConstants(String entityName, long billTypeId) {
		return billTypeId == 0L ? null : Store.find("bd_billtype", billTypeId);
	}
}
