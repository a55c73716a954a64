// Stand-in for the host form platform: a call back that the page asked the client for.
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String name;

	public ClientCallBackEvent(Object view, String name) {
		super(view);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
