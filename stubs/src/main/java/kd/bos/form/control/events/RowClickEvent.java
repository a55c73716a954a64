// Stand-in for the host form platform: a row of an entry was clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int row;

	public RowClickEvent(Object control, int row) {
		super(control);
		this.row = row;
	}

	public int getRow() {
		return row;
	}
}
