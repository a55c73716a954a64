// Stand-in for the host form platform: reads the rows of a list from the store.
package kd.bos.mvc.list;

import host.Query;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.BillList;

public class ListDataProvider {

	private BillList list;

	public void setList(BillList list) {
		this.list = list;
	}

	/** The rows of the list, from start, at most limit of them. */
	public DynamicObjectCollection getData(int start, int limit) {
		return Query.query(list.getEntityName(), list.getSelectFields(), list.getFilters(), list.getOrderBy(), start, limit);
	}
}
