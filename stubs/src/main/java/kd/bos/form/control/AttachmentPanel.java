// Stand-in for the host form platform: an attachment panel (name, size, url of each file).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.servicehelper.AttachmentServiceHelper;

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

	/** The user uploads a file: it waits under a temporary url until the bill saves it. */
	public void upload(String name, long size) {
		String uid = "rc-upload-" + Store.newId();
		Map<String, Object> file = new LinkedHashMap<>();
		file.put("uid", uid);
		file.put("name", name);
		file.put("size", size);
		file.put("url", AttachmentServiceHelper.TEMP_URL + uid);
		attachments.add(file);
	}

	@Override
	public String describe() {
		return attachments.isEmpty() ? null : attachments.toString();
	}
}
