// Stand-in for the sibling library: the price found for a price request (tax-inclusive unit price of the price list row, the parts of a combination).
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** The store keeps price lists, no price policies: the policy price is 0 and there are no policy parts. */
public class PriceFetchResult {

	private final BigDecimal taxPrice;
	private final List<SaleSubItem> saleSubItems;

	public PriceFetchResult(BigDecimal taxPrice) {
		this(taxPrice, new ArrayList<>());
	}

	public PriceFetchResult(BigDecimal taxPrice, List<SaleSubItem> saleSubItems) {
		this.taxPrice = taxPrice == null ? BigDecimal.ZERO : taxPrice;
		this.saleSubItems = saleSubItems;
	}

	public BigDecimal getTaxPrice() {
		return taxPrice;
	}

	/** The item's own price (the price list's). */
	public BigDecimal getItemPrice() {
		return taxPrice;
	}

	public BigDecimal getPolicyPrice() {
		return BigDecimal.ZERO;
	}

	public List<PolicySubItem> getPolicySubItem() {
		return new ArrayList<>();
	}

	/** The unit prices of a combination's parts; empty for other goods. */
	public List<SaleSubItem> getSaleSubItem() {
		return saleSubItems;
	}
}
