// Stand-in for the sibling library: how a promotion discount and a price discount of an order line combine.
package kd.occ.ocbase.common.enums;

public enum PromotionDiscounTypeEnum {

	/** The promotion discount only. */
	PROMOTIONDISCOUNT("A"),
	/** Both. */
	PROMOTION_PRICEDISCOUNT("B"),
	/** The larger of the two for the customer. */
	CUSOMTER_PROMOTIONDISCOUNT("C"),
	/** The smaller of the two for the customer. */
	COMPANY_PROMOTIONDISCOUNT("D");

	private final String value;

	PromotionDiscounTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
