// Stand-in for the host form platform: a row of a list was clicked.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final ListSelectedRowCollection rows;

	public ListRowClickEvent(Object list, ListSelectedRowCollection rows) {
		super(list);
		this.rows = rows;
	}

	public ListSelectedRowCollection getListSelectedRowCollection() {
		return rows;
	}
}
