// Stand-in for the host form platform: a tab control; selecting a page tells the listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

	private final Map<String, String> pages = new LinkedHashMap<>();
	private final List<TabSelectListener> listeners = new ArrayList<>();
	private String current;

	/** The pages named in the metadata spec ("Tab:page1,page2") come first. */
	@Override
	public void attach(FormView view, String key, String arg, String operationKey) {
		super.attach(view, key, arg, operationKey);
		for (String page : arg == null ? new String[0] : arg.split(",")) {
			pages.put(page.trim(), page.trim());
		}
	}

	public void addTabSelectListener(TabSelectListener listener) {
		listeners.add(listener);
	}

	/** Adds pages; each map holds the page's "key" and "name". */
	public void addControls(List<Map<String, Object>> controls) {
		for (Map<String, Object> control : controls) {
			Object key = control.get("key");
			pages.put(String.valueOf(key), String.valueOf(control.get("name")));
		}
	}

	public boolean hasPage(String key) {
		return pages.containsKey(key);
	}

	public String getCurrentTab() {
		return current != null ? current : pages.isEmpty() ? null : pages.keySet().iterator().next();
	}

	/** Shows the page without telling the listeners. */
	public void selectTab(String key) {
		current = key;
	}

	/** Activates the page as the user would: the listeners hear it. */
	public void activeTab(String key) {
		current = key;
		for (TabSelectListener listener : new ArrayList<>(listeners)) {
			listener.tabSelected(new TabSelectEvent(this, key));
		}
	}

	@Override
	public String describe() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> page : pages.entrySet()) {
			String key = page.getKey();
			text.append(key.equals(getCurrentTab()) ? "[" : " ").append(key);
			if (!key.equals(page.getValue())) {
				text.append(' ').append(page.getValue());
			}
			text.append(key.equals(getCurrentTab()) ? "]" : " ");
		}
		return text.toString().trim();
	}
}
