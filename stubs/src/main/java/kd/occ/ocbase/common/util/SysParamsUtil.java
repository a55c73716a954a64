// Stand-in for the sibling library: system parameters of the ordering app, read from the store's params.
package kd.occ.ocbase.common.util;

import host.Prop;
import host.Store;

/** A parameter that is not set gives "" or false. */
public final class SysParamsUtil {

	private SysParamsUtil() {
	}

	/** "A", "B" or "C": how multi-unit / aux-property items are ordered. */
	public static String getMultiUnitOrder() {
		return text("multiUnitOrder");
	}

	/** Codes of the sources that show on-shelf items only ("1" mall and order, "3" purchase workbench). */
	public static String getItemStatusControl() {
		return text("itemStatusControl");
	}

	public static boolean isItemPricePermitZero() {
		return flag("itemPricePermitZero");
	}

	public static boolean isOrderQuantityStrongControl() {
		return flag("orderQuantityStrongControl");
	}

	public static boolean isUseRebateAmount() {
		return flag("useRebateAmount");
	}

	static String text(String name) {
		Object value = Store.param(name);
		return value == null ? "" : value.toString();
	}

	static boolean flag(String name) {
		return Prop.toBoolean(Store.param(name));
	}
}
