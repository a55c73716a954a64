// Stand-in for the host form platform: a control of a form (its key, click listeners, bound operation).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.FormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

	private FormView view;
	private String key;
	private String arg;
	private String operationKey;
	private final List<ClickListener> clickListeners = new ArrayList<>();
	private final Map<String, Object> styles = new LinkedHashMap<>();

	/** Binds the control to its form; arg is the text after the class in the metadata spec. */
	public void attach(FormView view, String key, String arg, String operationKey) {
		this.view = view;
		this.key = key;
		this.arg = arg;
		this.operationKey = operationKey;
	}

	public String getKey() {
		return key;
	}

	public void addClickListener(ClickListener listener) {
		if (!clickListeners.contains(listener)) {
			clickListeners.add(listener);
		}
	}

	public List<ClickListener> getClickListeners() {
		return clickListeners;
	}

	public String getOperationKey() {
		return operationKey;
	}

	protected FormView view() {
		return view;
	}

	protected String arg() {
		return arg;
	}

	/** Records a display style of the control (font weight, colours). */
	public void setStyle(String name, Object value) {
		styles.put(name, value);
	}

	public Object getStyle(String name) {
		return styles.get(name);
	}

	/** What the console shows of the control's state, or null; here its styles, if any. */
	public String describe() {
		return styles.isEmpty() ? null : "style " + styles;
	}
}
