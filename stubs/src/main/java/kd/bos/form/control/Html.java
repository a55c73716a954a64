// Stand-in for the host form platform: a rich-text (HTML) control.
package kd.bos.form.control;

public class Html extends Control {

	private String content;

	public void setConent(String content) {
		this.content = content;
	}

	@Override
	public String describe() {
		return content == null ? null : "html: " + content;
	}
}
