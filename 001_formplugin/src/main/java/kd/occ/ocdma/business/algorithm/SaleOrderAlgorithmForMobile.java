package kd.occ.ocdma.business.algorithm;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The amounts of a sale order bill built from the mobile page: a goods row's amounts from its
 * approved quantity (see {@link RowAmounts}), then the order's totals. Building it changes nothing.
 */
public class SaleOrderAlgorithmForMobile {

	private final DynamicObject order;

	public SaleOrderAlgorithmForMobile(DynamicObject order) {
		this.order = order;
	}

	/**
	 * Recomputes the row after the key changed, then sumreceivableamount and sumdiscountamount
	 * (Σ over the rows, combination parents left out) and sumunrecamount = sumreceivableamount −
	 * sumrecamount.
	 */
	public void calByEntryChange(String key, int row) {
		DynamicObjectCollection rows = order.getDynamicObjectCollection("itementry");
		// An out-of-range row recomputes nothing, not even the totals.
		if (row < 0 || row >= rows.size()) {
			return;
		}
		DynamicObject entry = rows.get(row);
		// The mobile bill computes from approveqty, not qty.
		RowAmounts.calculate(entry, entry.getBigDecimal("approveqty"), key, order.getBoolean("istax"), order.getDynamicObject("settlecurrencyid"));
		// The totals cover every row with its stored amounts, but only this row was recomputed.
		BigDecimal receivable = RowAmounts.sum(rows, "taxamount");
		order.set("sumreceivableamount", receivable);
		order.set("sumdiscountamount", RowAmounts.sum(rows, "discountamount"));
		order.set("sumunrecamount", receivable.subtract(RowAmounts.zero(order.getBigDecimal("sumrecamount"))));
	}
}
