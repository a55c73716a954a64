// Stand-in for the remote sales order app: the rules of the sale order's save and submit operations.
package remote.ocbsoc;

import java.math.BigDecimal;
import java.util.List;

import host.Clock;
import host.Meta;
import host.Query;
import host.Session;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.util.DateUtil;

/**
 * Save: the login user becomes the modifier (and creator of a new order) and the order's uuid is
 * registered (ocbsoc_saleorderunique); with option forceuuid "1" a new order whose uuid is
 * registered already is refused. Submit is refused for an order without rows, a row without a
 * quantity, a row of a disabled item or an order of a disabled supply relation; a request date
 * before the supplier's lead time is a warning. With resetsubentry "true" the submit rebuilds
 * each row's delivery plan (one plan row of the whole quantity). Other options change nothing.
 */
public class SaleOrderRule implements host.OperationRule {

	private static final String UNIQUE = "ocbsoc_saleorderunique";

	@Override
	public String check(String operationKey, DynamicObject bill, OperateOption option) {
		if ("save".equals(operationKey)) {
			boolean isNew = bill.getLong("id") == 0L;
			return isNew && option.isTrue("forceuuid") && registered(bill.getString("uuid")) ? "订单已提交，请勿重复提交。" : null;
		}
		if (!"submit".equals(operationKey)) {
			return null;
		}
		DynamicObjectCollection rows = bill.getDynamicObjectCollection("itementry");
		if (rows.isEmpty()) {
			return bill.getString("billno") + "：订单没有商品明细，不能提交。";
		}
		DynamicObject supplier = bill.getDynamicObject("supplierid");
		if (supplier != null && "0".equals(supplier.getString("enable"))) {
			return bill.getString("billno") + "：供货关系已禁用，不能提交。";
		}
		for (DynamicObject row : rows) {
			DynamicObject item = row.getDynamicObject("itemid");
			if (item != null && "0".equals(item.getString("enable"))) {
				return String.format("%s：第%d行商品%s已禁用，不能提交。", bill.getString("billno"), row.getInt("seq"), item.getString("name"));
			}
			BigDecimal qty = row.getBigDecimal("approveqty");
			if (qty == null || qty.signum() <= 0) {
				return String.format("%s：第%d行商品数量必须大于0。", bill.getString("billno"), row.getInt("seq"));
			}
		}
		int leadTime = supplier == null ? 0 : supplier.getInt("leadtime");
		if (bill.getDate("requestdate") != null && bill.getDate("requestdate").before(DateUtil.getDayFirst(DateUtil.getNextDate(Clock.now(), leadTime)))) {
			return "warn:要货日期早于供货提前期（" + leadTime + "天）";
		}
		return null;
	}

	@Override
	public void apply(String operationKey, DynamicObject bill, OperateOption option) {
		if ("save".equals(operationKey)) {
			if (bill.getLong("creator_id") == 0L) {
				bill.set("creator", Session.userId());
			}
			bill.set("modifier", Session.userId());
			String uuid = bill.getString("uuid");
			if (uuid != null && !uuid.isEmpty() && !registered(uuid)) {
				DynamicObject unique = new DynamicObject(Meta.of(UNIQUE).getType());
				unique.set("uuid", uuid);
				unique.set("createtime", Clock.now());
				Store.save(unique);
			}
		} else if ("submit".equals(operationKey) && option.isTrue("resetsubentry")) {
			for (DynamicObject row : bill.getDynamicObjectCollection("itementry")) {
				DynamicObjectCollection plan = row.getDynamicObjectCollection("subentryentity");
				plan.clear();
				DynamicObject planRow = plan.addNew();
				planRow.set("sub_itemid", row.get("itemid"));
				planRow.set("sub_saleattrid", row.get("saleattrid"));
				planRow.set("sub_unitid", row.get("unit"));
				planRow.set("sub_qty", row.get("approveqty"));
				planRow.set("sub_baseunitid", row.get("baseunit"));
				planRow.set("sub_baseqty", row.get("approvebaseqty"));
				planRow.set("sub_assistunitid", row.get("assistunitid"));
				planRow.set("sub_assistqty", row.get("approveassistqty"));
				planRow.set("sub_requestdate", row.get("entryrequestdate"));
			}
		}
	}

	private static boolean registered(String uuid) {
		List<DynamicObject> rows = Query.load(UNIQUE, new QFilter("uuid", "=", uuid).toArray(), null);
		return !rows.isEmpty();
	}
}
