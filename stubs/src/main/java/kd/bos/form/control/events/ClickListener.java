// Stand-in for the host form platform: hears clicks on the controls it is registered on.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

	default void beforeClick(BeforeClickEvent e) {
	}

	default void click(EventObject e) {
	}
}
