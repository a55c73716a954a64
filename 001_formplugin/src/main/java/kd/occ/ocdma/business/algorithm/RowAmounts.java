package kd.occ.ocdma.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The amounts of one order row, on the page or on the order. The price discount is a discount
 * amount per unit, the promotion discount an amount for the whole row, the tax rate a percentage:
 * <ul>
 * <li>price = taxprice / (1 + rate) (or, when price is the given one, taxprice = price × (1 + rate))</li>
 * <li>beforetaxamount = qty × taxprice; discountamount = qty × pricediscount + promotiondiscount</li>
 * <li>taxamount = beforetaxamount − discountamount; amount = taxamount / (1 + rate); tax = taxamount − amount</li>
 * <li>actualtaxprice = taxamount / qty (taxprice − pricediscount without a quantity); actualprice =
 * actualtaxprice / (1 + rate); unitdiscount = taxprice − actualtaxprice</li>
 * </ul>
 * Empty values count as 0; amounts are rounded half up to the currency's amount precision, unit
 * prices to its price precision (2 without a currency).
 */
final class RowAmounts {

	private static final BigDecimal HUNDRED = new BigDecimal(100);

	private RowAmounts() {
	}

	/**
	 * Computes the row's amounts. The price is derived from the tax price when the bill's prices
	 * include tax, unless the price itself was the value changed, and the other way round.
	 */
	static void calculate(DynamicObject row, BigDecimal qty, String changedKey, boolean isTax, DynamicObject currency) {
		int amountScale = currency == null ? 2 : currency.getInt("amtprecision");
		int priceScale = currency == null ? 2 : currency.getInt("priceprecision");
		qty = zero(qty);
		// The tax multiplier is 1 + taxrate / 100, so 13 gives 1.13. Dividing by 100 always ends,
		// so no scale is needed here.
		BigDecimal rate = BigDecimal.ONE.add(zero(row.getBigDecimal("taxrate")).divide(HUNDRED));
		BigDecimal taxPrice;
		// The price drives when the price itself changed, or when the bill excludes tax and the
		// tax price was not the change. Otherwise the tax price drives and the price is derived
		// from it.
		if ("price".equals(changedKey) || !isTax && !"taxprice".equals(changedKey)) {
			BigDecimal price = zero(row.getBigDecimal("price"));
			taxPrice = price.multiply(rate).setScale(priceScale, RoundingMode.HALF_UP);
			row.set("taxprice", taxPrice);
		} else {
			taxPrice = zero(row.getBigDecimal("taxprice"));
			row.set("price", taxPrice.divide(rate, priceScale, RoundingMode.HALF_UP));
		}
		BigDecimal priceDiscount = zero(row.getBigDecimal("pricediscount"));
		// Example at 13%: qty 3, taxprice 11.30, pricediscount 0.50, promotiondiscount 1.00 give
		// beforetaxamount 33.90, discountamount 2.50, taxamount 31.40, amount 27.79, tax 3.61,
		// actualtaxprice 10.47 and unitdiscount 0.83.
		BigDecimal beforeTaxAmount = qty.multiply(taxPrice).setScale(amountScale, RoundingMode.HALF_UP);
		// The promotion discount is added as stored, without rounding. Only the per-unit part is
		// rounded.
		BigDecimal discountAmount = qty.multiply(priceDiscount).setScale(amountScale, RoundingMode.HALF_UP).add(zero(row.getBigDecimal("promotiondiscount")));
		BigDecimal taxAmount = beforeTaxAmount.subtract(discountAmount);
		BigDecimal amount = taxAmount.divide(rate, amountScale, RoundingMode.HALF_UP);
		// A zero quantity would make taxAmount / qty divide by zero, so the per-unit net price is
		// taken instead.
		BigDecimal actualTaxPrice = qty.signum() == 0 ? taxPrice.subtract(priceDiscount) : taxAmount.divide(qty, priceScale, RoundingMode.HALF_UP);
		// This is skipped for row types that have no beforetaxamount field.
		if (row.getDataEntityType().getProperty("beforetaxamount") != null) {
			row.set("beforetaxamount", beforeTaxAmount);
		}
		row.set("discountamount", discountAmount);
		row.set("taxamount", taxAmount);
		row.set("amount", amount);
		row.set("tax", taxAmount.subtract(amount));
		row.set("actualtaxprice", actualTaxPrice);
		row.set("actualprice", actualTaxPrice.divide(rate, priceScale, RoundingMode.HALF_UP));
		row.set("unitdiscount", taxPrice.subtract(actualTaxPrice));
	}

	/** A combination's own row: its parts below it carry the amounts and quantities. */
	static boolean isCombinationParent(DynamicObject row) {
		return row.getLong("combinationid_id") != 0L && row.getLong("combineparentid") == 0L;
	}

	/** Σ of the field over the rows that are not combination parents. */
	static BigDecimal sum(List<DynamicObject> rows, String key) {
		BigDecimal sum = BigDecimal.ZERO;
		for (DynamicObject row : rows) {
			if (!isCombinationParent(row)) {
				sum = sum.add(zero(row.getBigDecimal(key)));
			}
		}
		return sum;
	}

	static BigDecimal zero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
