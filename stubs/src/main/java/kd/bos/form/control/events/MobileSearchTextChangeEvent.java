// Stand-in for the host form platform: the text of a mobile search box was entered.
package kd.bos.form.control.events;

import java.util.EventObject;

public class MobileSearchTextChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public MobileSearchTextChangeEvent(Object search) {
		super(search);
	}
}
