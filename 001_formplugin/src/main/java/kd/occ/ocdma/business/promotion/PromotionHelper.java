package kd.occ.ocdma.business.promotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Promotion policies of goods items, asked of the mall's promotion service for each item in its
 * order unit with no variant (key "item_0_unit").
 */
public final class PromotionHelper {

	private PromotionHelper() {
	}

	/** The policies by item id; an item without a policy has no entry. Never null. */
	@SuppressWarnings("unchecked")
	public static Map<Long, List<Object>> getPromotionPolicy(long orderChannelId, long saleOrgId, long saleChannelId, String supplyRelation,
			List<String> itemIds) {
		Map<Long, List<Object>> policies = new HashMap<>();
		// Empty input makes neither the query nor the service call.
		if (itemIds == null || itemIds.isEmpty()) {
			return policies;
		}
		List<String> keys = new ArrayList<>(itemIds.size());
		// Items missing from ocdbd_iteminfo produce no key, so they get no policy.
		for (DynamicObject item : QueryServiceHelper.query("ocdbd_iteminfo", "id,orderunit", new QFilter("id", "in", itemIds).toArray())) {
			// The middle 0 stands for no variant. Item 1001 in unit 7 gives "1001_0_7".
			keys.add(item.getLong("id") + "_0_" + item.getLong("orderunit"));
		}
		Map<String, List<Object>> byKey = (Map<String, List<Object>>) DispatchServiceHelper.invokeBizService("occ", "ocbmall", "PromotionService",
				"getPromotionPolicy", new Object[] { orderChannelId, saleOrgId, saleChannelId, supplyRelation, keys });
		// A null answer from the service gives the empty map.
		if (byKey == null) {
			return policies;
		}
		for (Map.Entry<String, List<Object>> entry : byKey.entrySet()) {
			if (entry.getValue() != null && !entry.getValue().isEmpty()) {
				// The item id is the text before the first "_". Empty or null lists are dropped,
				// and keys sharing an item id have their lists merged.
				policies.computeIfAbsent(Long.valueOf(entry.getKey().split("_")[0]), k -> new ArrayList<>()).addAll(entry.getValue());
			}
		}
		return policies;
	}
}
