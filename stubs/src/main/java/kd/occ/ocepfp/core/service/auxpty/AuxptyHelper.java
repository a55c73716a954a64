// Stand-in for the sibling library: reads auxiliary property values (bd_auxproperty).
package kd.occ.ocepfp.core.service.auxpty;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.common.entity.Auxpty;

public final class AuxptyHelper {

	private AuxptyHelper() {
	}

	/** The value with its name, or null when unknown. */
	public static Auxpty getAuxptyName(long auxptyId) {
		DynamicObject auxpty = Store.find("bd_auxproperty", auxptyId);
		return auxpty == null ? null : new Auxpty(auxpty.getString("name"));
	}
}
