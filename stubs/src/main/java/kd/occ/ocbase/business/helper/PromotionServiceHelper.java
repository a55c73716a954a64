// Stand-in for the sibling library: promotion matching of a saved sale order.
package kd.occ.ocbase.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class PromotionServiceHelper {

	private PromotionServiceHelper() {
	}

	/** The promotion rows (of the order's promotion entry type) the order earns; no policy is matched here, so none. */
	public static List<DynamicObject> getSaleOrderPromotionPolicyResult(long orderId, DynamicObjectType promotionEntryType) {
		return new ArrayList<>();
	}
}
