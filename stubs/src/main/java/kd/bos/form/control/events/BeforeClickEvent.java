// Stand-in for the host form platform: raised before a click is handled; can cancel it.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeClickEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private boolean cancel;

	public BeforeClickEvent(Object control) {
		super(control);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
