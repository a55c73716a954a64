// Stand-in for the remote mall channel service: channel records.
package remote.ocbmall;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Prop;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;

public final class ChannelService {

	private ChannelService() {
	}

	/** The channel (ocdbd_channel: name, customer...), or null. */
	public static DynamicObject getCustomerInfoById(long channelId) {
		return Store.find("ocdbd_channel", channelId);
	}

	/** The enabled default warehouse (ocdbd_warehouse) of each channel that has one, by channel id. */
	public static Map<String, DynamicObject> getDefaultWarehouseMap(List<String> channelIds) {
		Map<String, DynamicObject> warehouses = new HashMap<>();
		for (String channelId : channelIds) {
			DynamicObject warehouse = Store.find("ocdbd_warehouse", SaleOrderBusinessHelper.getDefaultErpChanelWarehouse(Prop.toLong(channelId)));
			if (warehouse != null) {
				warehouses.put(channelId, warehouse);
			}
		}
		return warehouses;
	}

	/** The enabled default location (ocdbd_location) of each warehouse that has one, by warehouse id. */
	public static Map<String, DynamicObject> getDefaultLocationMap(List<String> warehouseIds) {
		Map<String, DynamicObject> locations = new HashMap<>();
		for (String warehouseId : warehouseIds) {
			QFilter filter = new QFilter("warehouseid", "=", Long.parseLong(warehouseId)).and("isdefault", "=", true).and("enable", "=", "1");
			DynamicObject location = QueryServiceHelper.queryOne("ocdbd_location", "id", filter.toArray());
			if (location != null) {
				locations.put(warehouseId, Store.find("ocdbd_location", location.getLong("id")));
			}
		}
		return locations;
	}
}
