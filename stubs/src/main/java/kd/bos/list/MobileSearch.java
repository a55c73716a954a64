// Stand-in for the host form platform: a mobile search box.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchCancelListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;

public class MobileSearch extends Control {

	private final List<MobileSearchTextChangeListener> listeners = new ArrayList<>();
	private final List<MobileSearchCancelListener> cancelListeners = new ArrayList<>();
	private String text = "";

	public void addMobileSearchTextChangeListener(MobileSearchTextChangeListener listener) {
		listeners.add(listener);
	}

	public void addMobileSearchCancelListener(MobileSearchCancelListener listener) {
		cancelListeners.add(listener);
	}

	public String getText() {
		return text;
	}

	/** The user enters a text and searches. */
	public void search(String newText) {
		text = newText == null ? "" : newText;
		for (MobileSearchTextChangeListener listener : new ArrayList<>(listeners)) {
			listener.click(new MobileSearchTextChangeEvent(this));
		}
	}

	/** The user cancels the search. */
	public void cancel() {
		text = "";
		for (MobileSearchCancelListener listener : new ArrayList<>(cancelListeners)) {
			listener.cancel();
		}
	}

	@Override
	public String describe() {
		return text.isEmpty() ? null : "\"" + text + "\"";
	}
}
