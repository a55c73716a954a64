// Stand-in for the host form platform: raised before a flex (auxiliary property) editor closes.
package kd.bos.form.events;

import java.util.EventObject;

public class FlexBeforeClosedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public FlexBeforeClosedEvent(Object source) {
		super(source);
	}
}
