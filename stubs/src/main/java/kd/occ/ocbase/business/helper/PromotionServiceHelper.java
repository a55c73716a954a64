// Stand-in for the sibling library: promotion matching of a saved sale order, over the policies in force (ocdbd_promotiongoods) and what their strategies ask and give (ocdbd_promotionstrategy).
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.pojo.PromotionItemVo;
import remote.ocbmall.PromotionService;

public final class PromotionServiceHelper {

	/** In-group type whose gifts the buyer counts out up to the group's allowed total. */
	private static final long SPECIFIED_QTY = 1102930620486668288L;

	private PromotionServiceHelper() {
	}

	/**
	 * The promotion rows (of the order's promotion entry type) the saved order earns. The goods
	 * lines (not gifts, not combination parts) are matched to the policies in force for the
	 * order's sale org and channel as the mall shows them; a strategy whose lines reach its
	 * minimum quantity and amount gives one row a line (its share of the deducted amount, by line
	 * amount, the last line taking the rest) and one row a gift: fixed gifts (processed), or the
	 * gifts of its groups to choose from (selectpresent, not yet processed).
	 */
	public static List<DynamicObject> getSaleOrderPromotionPolicyResult(long orderId, DynamicObjectType promotionEntryType) {
		List<DynamicObject> results = new ArrayList<>();
		DynamicObject order = Store.find("ocbsoc_saleorder", orderId);
		if (order == null) {
			return results;
		}
		List<DynamicObject> lines = new ArrayList<>();
		List<String> keys = new ArrayList<>();
		for (DynamicObject line : order.getDynamicObjectCollection("itementry")) {
			if (!line.getBoolean("ispresent") && !line.getBoolean("ispromotion") && line.getLong("combineparentid") == 0L) {
				lines.add(line);
				keys.add(line.getLong("itemid_id") + "_" + line.getLong("auxptyid_id") + "_" + line.getLong("unit_id"));
			}
		}
		Map<String, List<PromotionItemVo>> policies = PromotionService.getPromotionPolicy(order.getLong("orderchannelid_id"), order.getLong("saleorgid_id"),
				order.getLong("salechannelid_id"), order.getString("supplyrelation"), keys);
		Map<String, List<DynamicObject>> strategyLines = new LinkedHashMap<>();
		for (int i = 0; i < lines.size(); i++) {
			DynamicObject line = lines.get(i);
			for (PromotionItemVo policy : policies.getOrDefault(keys.get(i), Collections.<PromotionItemVo>emptyList())) {
				for (Long strategy : policy.getPromStrategyId()) {
					strategyLines.computeIfAbsent(policy.getPolicyId() + "_" + strategy, k -> new ArrayList<>()).add(line);
				}
			}
		}
		DynamicObject currency = order.getDynamicObject("settlecurrencyid");
		int precision = currency == null ? 2 : currency.getInt("amtprecision");
		for (Map.Entry<String, List<DynamicObject>> entry : strategyLines.entrySet()) {
			String[] ids = entry.getKey().split("_");
			QFilter filter = new QFilter("policy", "=", Long.parseLong(ids[0])).and("strategy", "=", Long.parseLong(ids[1]));
			for (DynamicObject strategy : Query.load("ocdbd_promotionstrategy", filter.toArray(), null)) {
				match(strategy, entry.getValue(), precision, promotionEntryType, results);
			}
		}
		return results;
	}

	private static void match(DynamicObject strategy, List<DynamicObject> lines, int precision, DynamicObjectType type, List<DynamicObject> results) {
		BigDecimal qty = BigDecimal.ZERO;
		BigDecimal amount = BigDecimal.ZERO;
		for (DynamicObject line : lines) {
			qty = qty.add(line.getBigDecimal("approveqty"));
			amount = amount.add(line.getBigDecimal("taxamount"));
		}
		if (qty.signum() <= 0 || qty.compareTo(strategy.getBigDecimal("minqty")) < 0 || amount.compareTo(strategy.getBigDecimal("minamount")) < 0) {
			return;
		}
		BigDecimal deduct = amount.signum() > 0 ? strategy.getBigDecimal("deductamount") : BigDecimal.ZERO;
		BigDecimal left = deduct;
		for (int i = 0; i < lines.size(); i++) {
			DynamicObject line = lines.get(i);
			DynamicObject row = newRow(strategy, type, results);
			row.set("orderentryid", line.getLong("id"));
			row.set("itemid_p", line.getLong("itemid_id"));
			row.set("materialid_p", line.getLong("materialid_id"));
			row.set("unitid_p", line.getLong("unit_id"));
			row.set("auxptyid_p", line.getLong("auxptyid_id"));
			row.set("billachieveqty", line.getBigDecimal("approveqty"));
			row.set("billachieveamount", line.getBigDecimal("taxamount"));
			BigDecimal share = i == lines.size() - 1 ? left
					: deduct.multiply(line.getBigDecimal("taxamount")).divide(amount, precision, RoundingMode.HALF_UP);
			row.set("planedeductamount", share);
			left = left.subtract(share);
		}
		boolean choice = strategy.getLong("betweengrouptype_id") != 0L;
		for (DynamicObject present : strategy.getDynamicObjectCollection("presententry")) {
			DynamicObject item = present.getDynamicObject("presentitem");
			DynamicObject row = newRow(strategy, type, results);
			row.set("promotionispresent", true);
			row.set("selectpresent", choice);
			row.set("processstatus", choice ? "0" : "1");
			row.set("itemid_p", item);
			row.set("materialid_p", item.getLong("material_id"));
			row.set("unitid_p", present.getLong("presentunit_id") != 0L ? present.getLong("presentunit_id") : item.getLong("orderunit_id"));
			row.set("presentqty", present.getBigDecimal("presentqty"));
			row.set("presentprice", present.getBigDecimal("presentprice"));
			boolean counted = present.getLong("ingrouptype_id") == SPECIFIED_QTY;
			row.set("presentsumamount", counted ? BigDecimal.ZERO
					: present.getBigDecimal("presentqty").multiply(present.getBigDecimal("presentprice")).setScale(precision, RoundingMode.HALF_UP));
			row.set("presentgroupno", present.getLong("presentgroup_id"));
			row.set("ingrouptype", present.getLong("ingrouptype_id"));
			row.set("betweengrouptype", strategy.getLong("betweengrouptype_id"));
			row.set("resultseq", present.getInt("resultseq"));
		}
	}

	/** A result row of the strategy's policy with the strategy's thresholds. */
	private static DynamicObject newRow(DynamicObject strategy, DynamicObjectType type, List<DynamicObject> results) {
		DynamicObject row = new DynamicObject(type);
		row.set("id", Store.newId());
		row.set("promotionpolicyid", strategy.getLong("policy_id"));
		row.set("achieveqty", strategy.getBigDecimal("minqty"));
		row.set("achieveamount", strategy.getBigDecimal("minamount"));
		row.set("processstatus", "1");
		results.add(row);
		return row;
	}
}
