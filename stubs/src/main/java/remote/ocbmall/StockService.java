// Stand-in for the remote mall stock service: serial numbers of delivered goods.
package remote.ocbmall;

import java.util.ArrayList;
import java.util.List;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class StockService {

	private StockService() {
	}

	/** The ids (as text) of the serial numbers delivered on that line of the delivery record. */
	public static List<String> getDeliverySerialList(long deliveryBillId, long deliveryEntryId) {
		QFilter filter = new QFilter("id", "=", deliveryBillId).and("deliverydetail.id", "=", deliveryEntryId);
		List<String> serialIds = new ArrayList<>();
		for (DynamicObject row : Query.query("ocbsoc_delivery_record", "deliverydetail.subentryentity.ocicserialid serial", filter.toArray(), null, -1)) {
			if (row.getLong("serial") != 0L) {
				serialIds.add(row.getString("serial"));
			}
		}
		return serialIds;
	}
}
