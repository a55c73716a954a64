// Stand-in for the remote sales order app: the return order's save, which writes the returned quantities back to the sale order rows.
package remote.ocbsoc;

import java.math.BigDecimal;
import java.util.List;

import host.Paths;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * A return order made from a sale order may not return more of a row than was ordered (base
 * quantities, this order and the stored ones together); saved, each row of the sale order holds
 * that sum as joinreturnbaseqty.
 */
public class ReturnOrderRule implements host.OperationRule {

	@Override
	public String check(String operationKey, DynamicObject bill, OperateOption option) {
		DynamicObject order = source(bill);
		if (order == null) {
			return null;
		}
		for (DynamicObject item : order.getDynamicObjectCollection("itementry")) {
			BigDecimal returned = returned(bill, item.getPkValue());
			if (returned.compareTo(item.getBigDecimal("reqbaseqty")) > 0) {
				return String.format("%s 第%s行：退货数量 %s 超过订货数量 %s。", order.getString("billno"), item.getInt("seq"), returned.stripTrailingZeros().toPlainString(),
						item.getBigDecimal("reqbaseqty").stripTrailingZeros().toPlainString());
			}
		}
		return null;
	}

	@Override
	public void apply(String operationKey, DynamicObject bill, OperateOption option) {
		DynamicObject order = source(bill);
		if (order != null) {
			for (DynamicObject item : order.getDynamicObjectCollection("itementry")) {
				item.set("joinreturnbaseqty", returned(bill, item.getPkValue()));
			}
			Store.save(order);
		}
	}

	private static DynamicObject source(DynamicObject bill) {
		return "ocbsoc_saleorder".equals(bill.getString("sourcebilltype")) ? Store.find("ocbsoc_saleorder", bill.getLong("sourcebillid")) : null;
	}

	/** The base quantity of the sale order row on this bill and on the other stored return orders. */
	private static BigDecimal returned(DynamicObject bill, Object entryId) {
		List<DynamicObject> bills = Store.rows("ocbsoc_returnorder");
		bills.removeIf(stored -> Paths.equal(stored.getPkValue(), bill.getPkValue()));
		bills.add(bill);
		BigDecimal sum = BigDecimal.ZERO;
		for (DynamicObject returnOrder : bills) {
			for (DynamicObject line : returnOrder.getDynamicObjectCollection("itementry")) {
				if (Paths.equal(line.get("sourceentryid"), entryId)) {
					sum = sum.add(line.getBigDecimal("qty"));
				}
			}
		}
		return sum;
	}
}
