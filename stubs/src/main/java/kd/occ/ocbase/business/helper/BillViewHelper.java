// Stand-in for the sibling library: helpers for bill lists shown inside mobile forms.
package kd.occ.ocbase.business.helper;

import kd.bos.form.IFormView;
import kd.bos.list.BillList;

public final class BillViewHelper {

	private BillViewHelper() {
	}

	/** The list reads no rows until its filters are set and it is shown. */
	public static void setisVirtualLoad(IFormView view, String listKey) {
		BillList list = view.getControl(listKey);
		list.refresh();
	}
}
