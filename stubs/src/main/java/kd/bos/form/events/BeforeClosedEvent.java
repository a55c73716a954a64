// Stand-in for the host form platform: raised before a form closes.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public BeforeClosedEvent(Object view) {
		super(view);
	}
}
