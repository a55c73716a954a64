// Stand-in for the host form platform: the selected rows of an entry changed.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SelectRowsEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public SelectRowsEvent(Object control) {
		super(control);
	}
}
