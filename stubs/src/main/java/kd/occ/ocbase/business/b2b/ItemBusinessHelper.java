// Stand-in for the sibling library: goods the login user follows or marks as commonly used (one row per user and item).
package kd.occ.ocbase.business.b2b;

import java.util.ArrayList;
import java.util.List;

import host.Meta;
import host.Query;
import host.Session;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** The entity (ocdbd_item_attention or ocdbd_item_commonuse) holds the item in itemField and the user in "user". */
public final class ItemBusinessHelper {

	private ItemBusinessHelper() {
	}

	/** Adds the row for the login user, unless it is there already. */
	public static void saveItemAttention(long itemId, String entity, String itemField) {
		if (!rows(entity, itemField, itemId).isEmpty()) {
			return;
		}
		DynamicObject row = new DynamicObject(Meta.of(entity).getType());
		row.set("user", Session.userId());
		row.set(itemField, itemId);
		Store.save(row);
	}

	public static void deleteItemAttention(long itemId, String entity, String itemField) {
		for (DynamicObject row : rows(entity, itemField, itemId)) {
			Store.delete(entity, row.getPkValue());
		}
	}

	/** The items the login user has in the entity. */
	public static List<Long> queryAttentionItemIds(String entity, String itemField) {
		return queryAttentionItemIds(entity, itemField, null);
	}

	/** The same, limited to the given items; an empty or null list limits nothing. */
	public static List<Long> queryAttentionItemIds(String entity, String itemField, List<Long> itemIds) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject row : rows(entity, itemField, null)) {
			long id = row.getLong(itemField + "_id");
			if (!ids.contains(id) && (itemIds == null || itemIds.isEmpty() || contains(itemIds, id))) {
				ids.add(id);
			}
		}
		return ids;
	}

	/** True when the login user follows the item. */
	public static boolean checkIfAttentionItemId(long itemId) {
		return !rows("ocdbd_item_attention", "itemid", itemId).isEmpty();
	}

	private static boolean contains(List<?> ids, long id) {
		for (Object candidate : ids) {
			if (candidate != null && Long.parseLong(candidate.toString()) == id) {
				return true;
			}
		}
		return false;
	}

	private static List<DynamicObject> rows(String entity, String itemField, Long itemId) {
		QFilter filter = new QFilter("user", "=", Session.userId());
		if (itemId != null) {
			filter.and(itemField, "=", itemId);
		}
		return Query.load(entity, filter.toArray(), null);
	}
}
