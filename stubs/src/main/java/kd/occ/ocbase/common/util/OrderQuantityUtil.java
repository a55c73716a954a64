// Stand-in for the sibling library: order quantity rules (step and minimum) of goods, from the rule rows (ocdbd_orderqtyrule).
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;

/**
 * A rule is for an item, and for one sale org, order channel, unit and variant or (when empty)
 * for all; the rule naming the most of them wins.
 */
public final class OrderQuantityUtil {

	private OrderQuantityUtil() {
	}

	/** "qty" the step and "minqty" the minimum, both 0 when no rule applies. */
	public static Map<String, BigDecimal> getOrderQuantityRlue(long saleOrgId, long orderChannelId, long itemId, long unitId, long auxptyId,
			IPageCache pageCache) {
		QFilter filter = new QFilter("item", "=", itemId).and("saleorg", "in", new Long[] { 0L, saleOrgId })
				.and("orderchannel", "in", new Long[] { 0L, orderChannelId }).and("unit", "in", new Long[] { 0L, unitId })
				.and("auxpty", "in", new Long[] { 0L, auxptyId });
		DynamicObject best = null;
		int bestScore = -1;
		for (DynamicObject row : Query.query("ocdbd_orderqtyrule", "saleorg,orderchannel,unit,auxpty,qty,minqty", filter.toArray(), null, -1)) {
			int score = 0;
			for (String key : new String[] { "saleorg", "orderchannel", "unit", "auxpty" }) {
				score += row.getLong(key) != 0L ? 1 : 0;
			}
			if (score > bestScore) {
				best = row;
				bestScore = score;
			}
		}
		Map<String, BigDecimal> rule = new HashMap<>(2);
		rule.put("qty", best == null ? BigDecimal.ZERO : best.getBigDecimal("qty"));
		rule.put("minqty", best == null ? BigDecimal.ZERO : best.getBigDecimal("minqty"));
		return rule;
	}
}
