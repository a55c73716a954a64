// Stand-in for the host form platform: hears a mobile search box being cancelled.
package kd.bos.form.control.events;

public interface MobileSearchCancelListener {

	void cancel();
}
