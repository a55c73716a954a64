// Stand-in for the host form platform: the selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

	private static final long serialVersionUID = 1L;

	public Object[] getEntryPrimaryKeyValues() {
		Object[] values = new Object[size()];
		for (int i = 0; i < size(); i++) {
			values[i] = get(i).getEntryPrimaryKeyValue();
		}
		return values;
	}
}
