// Stand-in for the host form platform: a control of a form (its key, click listeners, bound operation).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.FormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

	private FormView view;
	private String key;
	private String arg;
	private String operationKey;
	private final List<ClickListener> clickListeners = new ArrayList<>();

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

	/** What the console shows of the control's state, or null. */
	public String describe() {
		return null;
	}
}
