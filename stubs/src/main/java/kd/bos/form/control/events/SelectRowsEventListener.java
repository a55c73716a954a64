// Stand-in for the host form platform: hears row selection changes of an entry.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {

	default void selectRowsChange(SelectRowsEvent e) {
	}
}
