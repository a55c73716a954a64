// Stand-in for the host form platform: the answer to a confirm box.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String callBackId;
	private final MessageBoxResult result;
	private final String customValue;

	public MessageBoxClosedEvent(Object view, String callBackId, MessageBoxResult result, String customValue) {
		super(view);
		this.callBackId = callBackId;
		this.result = result;
		this.customValue = customValue;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public MessageBoxResult getResult() {
		return result;
	}

	public String getCustomVaule() {
		return customValue;
	}
}
