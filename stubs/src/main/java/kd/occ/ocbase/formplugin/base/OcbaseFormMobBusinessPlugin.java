// Stand-in for the sibling library: base of the business mobile plug-ins (cart badge, order quantity rules, login).
package kd.occ.ocbase.formplugin.base;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Map;

import host.FormView;
import host.Session;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.util.UserUtil;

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

	/** Shows the login user's name in the label "username". */
	public void initUser() {
		DynamicObject user = UserUtil.getUserInfo();
		Label name = getControl("username");
		name.setText(user == null ? "" : user.getString("name"));
	}

	/**
	 * Badges of the order buttons: the login channel's orders awaiting audit ("b", status B),
	 * shipment ("c", status C) and receipt ("d", statuses D and E).
	 */
	public void initOrder() {
		String[][] buttons = { { "b", "B" }, { "c", "C" }, { "d", "D", "E" } };
		for (String[] button : buttons) {
			QFilter filter = new QFilter("orderchannelid", "=", B2BUserHelper.getLoginChannelId()).and("billtypeid", "!=", 100001L)
					.and("billstatus", "in", Arrays.copyOfRange(button, 1, button.length));
			((FormView) getView()).setBadge(button[0], QueryServiceHelper.query("ocbsoc_saleorder", "id", filter.toArray()).size());
		}
	}

	/** Logs the user out; the client shows the home form anew, with no user logged in. */
	public void logout(String homeFormId) {
		Session.logout();
		((FormView) getView()).getClient().restart(homeFormId);
	}

	/** The order quantity rule of a row: "qty" is the step, "minqty" the minimum; null when none. */
	protected Map<String, BigDecimal> getOrderQuantity(int row) {
		return null;
	}

	/**
	 * Checks a quantity against the row's rule: at least the minimum, and reachable from it in
	 * steps. "" when it is allowed, else the tip and the nearest allowed quantity joined by "&"
	 * (rounded up when the quantity went up, down when it went down, never below the minimum).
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
		if (step.signum() > 0 && qty.subtract(min).remainder(step).signum() != 0) {
			BigDecimal steps = qty.subtract(min).divide(step, 0, isAdd ? RoundingMode.CEILING : RoundingMode.FLOOR).max(BigDecimal.ZERO);
			return "订货数量须为起订量" + plain(min) + unit + "加订货倍量" + plain(step) + unit + "的整数倍&" + plain(min.add(steps.multiply(step)));
		}
		return "";
	}

	private static String plain(BigDecimal value) {
		return value.stripTrailingZeros().toPlainString();
	}
}
