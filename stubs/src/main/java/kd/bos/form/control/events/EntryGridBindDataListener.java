// Stand-in for the host form platform: hears data requests of an entry grid.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {

	default void entryGridBindData(EntryGridBindDataEvent e) {
	}
}
