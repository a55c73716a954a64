// Stand-in for the sibling library: channel deployment settings (promotions), read from the store's params.
package kd.occ.ocbase.common.util;

import kd.occ.ocbase.common.enums.PromotionDiscounTypeEnum;

/** One setting for all sale orgs; a parameter that is not set gives false. */
public final class ChannelDeployUtil {

	private ChannelDeployUtil() {
	}

	public static boolean getOpenPromotion(long saleOrgId) {
		return SysParamsUtil.flag("openPromotion");
	}

	public static boolean getOpenAutoPromotion(long saleOrgId) {
		return SysParamsUtil.flag("openAutoPromotion");
	}

	/** How a promotion discount and a price discount combine (a PromotionDiscounTypeEnum value); not set: the promotion discount only. */
	public static String getPromotionType() {
		String type = SysParamsUtil.text("promotionType");
		return type.isEmpty() ? PromotionDiscounTypeEnum.PROMOTIONDISCOUNT.getValue() : type;
	}
}
