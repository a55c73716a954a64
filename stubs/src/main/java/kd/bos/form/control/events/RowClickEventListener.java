// Stand-in for the host form platform: hears row clicks of an entry.
package kd.bos.form.control.events;

public interface RowClickEventListener {

	default void entryRowClick(RowClickEvent e) {
	}

	default void entryRowDoubleClick(RowClickEvent e) {
	}
}
