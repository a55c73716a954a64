// Stand-in for the host form platform: a button.
package kd.bos.form.control;

public class Button extends Control {

	/** Clicks the button as the user would. */
	public void click() {
		view().click(getKey());
	}
}
