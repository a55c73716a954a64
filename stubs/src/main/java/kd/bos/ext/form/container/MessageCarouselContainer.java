// Stand-in for the host form platform: a carousel of child controls filled with data.
package kd.bos.ext.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class MessageCarouselContainer extends Control {

	private final List<Map<String, Object>> data = new ArrayList<>();

	public void setData(List<Map<String, Object>> items) {
		data.clear();
		data.addAll(items);
	}

	@Override
	public String describe() {
		return data.isEmpty() ? null : data.toString();
	}
}
