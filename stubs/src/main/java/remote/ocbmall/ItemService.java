// Stand-in for the remote mall item service: item records by id.
package remote.ocbmall;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class ItemService {

	private ItemService() {
	}

	/** The items found (ocdbd_iteminfo: name, number, thumbnail, enableserial...) by id. */
	public static Map<Long, DynamicObject> getItemInfoMap(List<Long> itemIds) {
		Map<Long, DynamicObject> items = new HashMap<>();
		for (DynamicObject item : Query.load("ocdbd_iteminfo", new QFilter("id", "in", itemIds).toArray(), null)) {
			items.put(item.getLong("id"), item);
		}
		return items;
	}
}
