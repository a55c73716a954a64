// Stand-in for the host form platform: raised before a form operation runs; can cancel it.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private boolean cancel;

	public BeforeDoOperationEventArgs(Object operate) {
		super(operate);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
