// Stand-in for the remote mall promotion service: the promotion policies in force today for goods lines, from the policy rows (ocdbd_promotiongoods).
package remote.ocbmall;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Clock;
import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.pojo.PromotionItemVo;

/**
 * A policy row gives one strategy of a policy for an item, in one unit and variant or (when
 * empty) in all, for the goods of a sale org (empty: every org) sold by the org or by one of its
 * sale channels, between its effective and expiration dates.
 */
public final class PromotionService {

	private PromotionService() {
	}

	/** For each key "item_auxpty_unit" that has policies in force, those policies. */
	public static Map<String, List<PromotionItemVo>> getPromotionPolicy(long orderChannelId, long saleOrgId, long saleChannelId, String supplyRelation,
			List<String> keys) {
		Map<String, List<PromotionItemVo>> policies = new LinkedHashMap<>();
		Date now = Clock.now();
		for (String key : keys) {
			String[] parts = key.split("_");
			QFilter filter = new QFilter("item", "=", parts[0]).and("auxpty", "in", new Object[] { 0L, parts[1] })
					.and("unit", "in", new Object[] { 0L, parts[2] }).and("saleorg", "in", new Long[] { 0L, saleOrgId })
					.and("salechannel", "=", saleChannelId).and("effectivedate", "<=", now).and("expirationdate", ">=", now);
			List<PromotionItemVo> list = new ArrayList<>();
			for (DynamicObject row : Query.load("ocdbd_promotiongoods", filter.toArray(), "effectivedate")) {
				PromotionItemVo policy = new PromotionItemVo();
				policy.setPolicyId(row.getLong("policy_id"));
				policy.getPromStrategyId().add(row.getLong("strategy"));
				policy.setEffectiveDate(row.getDate("effectivedate"));
				policy.setExpirationDate(row.getDate("expirationdate"));
				policy.setDescribe(row.getString("describe"));
				for (String label : row.getString("labels").split(",", -1)) {
					policy.getLable().add(label.trim());
				}
				list.add(policy);
			}
			if (!list.isEmpty()) {
				policies.put(key, list);
			}
		}
		return policies;
	}
}
