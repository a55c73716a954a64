// Stand-in for the sibling library: customer parameters of a sale org, read from the store's params.
package kd.occ.ocbase.common.util;

/** One setting for all sale orgs; a parameter that is not set gives "" or false. */
public final class CustomerParamsUtil {

	private CustomerParamsUtil() {
	}

	/** "1" = the used amounts of receipt / rebate rows may be edited. */
	public static String getRecUseType(Object saleOrgId) {
		return SysParamsUtil.text("recUseType");
	}

	public static boolean isKneadPrice(Object saleOrgId) {
		return SysParamsUtil.flag("kneadPrice");
	}
}
