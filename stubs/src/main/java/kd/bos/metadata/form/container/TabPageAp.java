// Stand-in for the host form platform: the metadata of one tab page, turned into a control description.
package kd.bos.metadata.form.container;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class TabPageAp {

	private String id;
	private String key;
	private LocaleString name;

	public void setId(String id) {
		this.id = id;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public Map<String, Object> createControl() {
		Map<String, Object> control = new HashMap<>();
		control.put("id", id == null ? key : id);
		control.put("key", key);
		control.put("name", name == null ? key : name.getLocaleValue());
		return control;
	}
}
