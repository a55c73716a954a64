// Stand-in for the host form platform: a text label.
package kd.bos.form.control;

public class Label extends Control {

	private String text;

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public String describe() {
		return text == null ? null : "\"" + text + "\"";
	}
}
