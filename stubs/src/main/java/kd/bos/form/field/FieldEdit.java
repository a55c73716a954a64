// Stand-in for the host form platform: the editor of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

	private boolean mustInput;

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public void setVisible(String ignored, boolean visible) {
		view().setVisible(visible, getKey());
	}

	@Override
	public String describe() {
		return mustInput ? "must input" : null;
	}
}
