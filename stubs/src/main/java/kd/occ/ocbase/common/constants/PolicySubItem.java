// Stand-in for the sibling library: the price a price policy gives one part of a combination (item and tax-inclusive unit price).
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

public class PolicySubItem {

	private final long itemId;
	private final BigDecimal salePrice;

	public PolicySubItem(long itemId, BigDecimal salePrice) {
		this.itemId = itemId;
		this.salePrice = salePrice;
	}

	public long getItemId() {
		return itemId;
	}

	public BigDecimal getSalePrice() {
		return salePrice;
	}
}
