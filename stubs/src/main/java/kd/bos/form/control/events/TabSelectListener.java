// Stand-in for the host form platform: hears tab page selection.
package kd.bos.form.control.events;

public interface TabSelectListener {

	void tabSelected(TabSelectEvent e);
}
