// Stand-in for the host form platform: hears text entered into a mobile search box.
package kd.bos.form.control.events;

public interface MobileSearchTextChangeListener {

	void click(MobileSearchTextChangeEvent e);
}
