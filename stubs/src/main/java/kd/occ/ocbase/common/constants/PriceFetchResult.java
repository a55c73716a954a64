// Stand-in for the sibling library: the price found for a price request (tax-inclusive unit price of the price list row).
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

public class PriceFetchResult {

	private final BigDecimal taxPrice;

	public PriceFetchResult(BigDecimal taxPrice) {
		this.taxPrice = taxPrice == null ? BigDecimal.ZERO : taxPrice;
	}

	public BigDecimal getTaxPrice() {
		return taxPrice;
	}
}
