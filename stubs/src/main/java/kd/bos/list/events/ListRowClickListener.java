// Stand-in for the host form platform: hears row clicks of a list.
package kd.bos.list.events;

public interface ListRowClickListener {

	default void listRowClick(ListRowClickEvent e) {
	}
}
