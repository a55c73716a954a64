// Stand-in for the sibling library: helpers for mobile controls (list filters, label text, styles).
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

public final class MobileControlUtils {

	private MobileControlUtils() {
	}

	/** Replaces the list's filter by this one and reads the rows again. */
	public static void BillListRefresh(BillList list, QFilter filter) {
		BillListRefresh(list, new QFilter[] { filter });
	}

	/** Replaces the list's filters by these and reads the rows again. */
	public static void BillListRefresh(BillList list, QFilter[] filters) {
		setFilter(list, filters);
		list.refresh();
	}

	/** Replaces the list's filters; the rows are read when the list is next shown. */
	public static void setFilter(BillList list, QFilter[] filters) {
		List<QFilter> given = new ArrayList<>();
		for (QFilter filter : filters == null ? new QFilter[0] : filters) {
			if (filter != null) {
				given.add(filter);
			}
		}
		FilterParameter parameter = new FilterParameter();
		parameter.setQFilters(given);
		list.setQueryFilterParameter(parameter);
	}

	public static void LabelSetValue(Label label, String text) {
		label.setText(text);
	}

	/** Style fontWeight: "bold" or "normal". */
	public static void ControlSetFontWeight(Control control, boolean bold) {
		control.setStyle("fontWeight", bold ? "bold" : "normal");
	}

	/** Styles foreColor and backColor; a null colour leaves that one as it is. */
	public static void ControlSetFrontAndBackColor(Control control, String foreColor, String backColor) {
		if (foreColor != null) {
			control.setStyle("foreColor", foreColor);
		}
		if (backColor != null) {
			control.setStyle("backColor", backColor);
		}
	}
}
