// Stand-in for the sibling library: runs a bill conversion rule on selected source rows.
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Meta;
import host.Paths;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;

/** The one rule known here: 1068008610845813760, sale order rows to a return order of what is not yet returned. */
public final class BotpHelper {

	private static final String SALE_TO_RETURN = "1068008610845813760";

	private BotpHelper() {
	}

	/** One unsaved target bill a source bill with rows to convert; empty for an unknown rule or nothing to convert. */
	public static List<DynamicObject> getConvertResultBill(List<ListSelectedRow> rows, String srcEntity, String targetEntity, String ruleId) {
		List<DynamicObject> bills = new ArrayList<>();
		if (!SALE_TO_RETURN.equals(ruleId) || !"ocbsoc_saleorder".equals(srcEntity) || !"ocbsoc_returnorder".equals(targetEntity)) {
			return bills;
		}
		Map<Object, List<Object>> entryIds = new LinkedHashMap<>();
		for (ListSelectedRow row : rows) {
			entryIds.computeIfAbsent(row.getPrimaryKeyValue(), k -> new ArrayList<>()).add(row.getEntryPrimaryKeyValue());
		}
		for (Map.Entry<Object, List<Object>> source : entryIds.entrySet()) {
			DynamicObject order = Store.find(srcEntity, source.getKey());
			if (order == null) {
				continue;
			}
			DynamicObject bill = new DynamicObject(Meta.of(targetEntity).getType());
			bill.set("orderchannelid", order.get("orderchannelid"));
			bill.set("saleorgid", order.get("saleorgid"));
			bill.set("sourcebilltype", srcEntity);
			bill.set("sourcebillid", order.getPkValue());
			for (DynamicObject item : order.getDynamicObjectCollection("itementry")) {
				BigDecimal left = item.getBigDecimal("reqbaseqty").subtract(item.getBigDecimal("joinreturnbaseqty"));
				if (left.signum() > 0 && source.getValue().stream().anyMatch(id -> Paths.equal(id, item.getPkValue()))) {
					DynamicObject line = new DynamicObject(Meta.of(targetEntity).entry("itementry").getItemType());
					line.set("itemid", item.get("itemid"));
					line.set("unit", item.get("baseunit"));
					line.set("qty", left);
					line.set("sourceentryid", item.getPkValue());
					bill.getDynamicObjectCollection("itementry").add(line);
				}
			}
			if (!bill.getDynamicObjectCollection("itementry").isEmpty()) {
				bills.add(bill);
			}
		}
		return bills;
	}
}
