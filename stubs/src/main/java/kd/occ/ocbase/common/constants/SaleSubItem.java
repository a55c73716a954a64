// Stand-in for the sibling library: the tax-inclusive unit price of one part of a combination from the price list.
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

/** The same figures as a part priced by a policy. */
public class SaleSubItem extends PolicySubItem {

	public SaleSubItem(long itemId, BigDecimal salePrice) {
		super(itemId, salePrice);
	}
}
