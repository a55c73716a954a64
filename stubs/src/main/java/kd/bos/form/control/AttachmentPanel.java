// Stand-in for the host form platform: an attachment panel (name, size, url of each file).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {

	private final List<Map<String, Object>> attachments = new ArrayList<>();

	public void bindData(List<Map<String, Object>> data) {
		attachments.clear();
		if (data != null) {
			attachments.addAll(data);
		}
	}

	public List<Map<String, Object>> getAttachmentData() {
		return attachments;
	}

	@Override
	public String describe() {
		return attachments.isEmpty() ? null : attachments.toString();
	}
}
