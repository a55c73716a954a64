// Stand-in for the sibling library: base of the business mobile plug-ins (cart badge, order quantity rules, login).
package kd.occ.ocbase.formplugin.base;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import host.FormView;
import host.Session;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OcbaseFormMobBusinessPlugin extends OcbaseFormMobPlugin {

	private static final String HOME_INDEX = "ocdma_homeindex";

	/** Shows the number of the login user's cart rows on the portal's cart tab. */
	public void setCartBadgeInfo() {
		int count = QueryServiceHelper.query("ocepfp_cart", "id", new QFilter("user", "=", Session.userId()).toArray()).size();
		for (IFormView view = getView(); view != null; view = view.getParentView()) {
			if (HOME_INDEX.equals(view.getEntityId())) {
				((FormView) view).setBadge("cart", count);
			}
		}
	}

	/** The order quantity rule of a row: "qty" is the step, "minqty" the minimum; null when none. */
	protected Map<String, BigDecimal> getOrderQuantity(int row) {
		return null;
	}

	/**
	 * Checks a quantity against the row's rule: "" when it is allowed, else the tip and the
	 * nearest allowed quantity joined by "&" (rounded up when the quantity went up, down when it
	 * went down, never below the minimum).
	 */
	public String getOrderQuantityMsg(int row, String unitName, BigDecimal qty, boolean isAdd) {
		Map<String, BigDecimal> rule = getOrderQuantity(row);
		if (rule == null || qty == null) {
			return "";
		}
		BigDecimal step = rule.get("qty") == null ? BigDecimal.ZERO : rule.get("qty");
		BigDecimal min = rule.get("minqty") == null ? BigDecimal.ZERO : rule.get("minqty");
		String unit = unitName == null ? "" : unitName;
		if (min.signum() > 0 && qty.compareTo(min) < 0) {
			return "订货数量不能小于最小订货量" + plain(min) + unit + "&" + plain(min);
		}
		if (step.signum() > 0 && qty.remainder(step).signum() != 0) {
			BigDecimal allowed = qty.divide(step, 0, isAdd ? RoundingMode.CEILING : RoundingMode.FLOOR).multiply(step);
			BigDecimal lowest = min.divide(step, 0, RoundingMode.CEILING).multiply(step).max(step);
			return "订货数量必须是订货倍量" + plain(step) + unit + "的整数倍&" + plain(allowed.max(lowest));
		}
		return "";
	}

	private static String plain(BigDecimal value) {
		return value.stripTrailingZeros().toPlainString();
	}
}
