// Stand-in for the host form platform: the editor of a base data (F7) field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

	private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		if (!f7Listeners.contains(listener)) {
			f7Listeners.add(listener);
		}
	}

	public List<BeforeF7SelectListener> getF7Listeners() {
		return f7Listeners;
	}

	/** Opens the selection list of the field, as a click on its button does. */
	public void click() {
		view().openF7(getKey());
	}
}
