// Stand-in for the host form platform: what a form is opened with (form id, status, custom parameters, style).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

	private String formId;
	private String parentFormId;
	private OperationStatus status = OperationStatus.ADDNEW;
	private final Map<String, Object> customParams = new HashMap<>();
	private final OpenStyle openStyle = new OpenStyle();
	private CloseCallBack closeCallBack;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getParentFormId() {
		return parentFormId;
	}

	public void setParentFormId(String parentFormId) {
		this.parentFormId = parentFormId;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	@SuppressWarnings("unchecked")
	public <T> T getCustomParam(String key) {
		return (T) customParams.get(key);
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public void setCustomParams(Map<String, Object> params) {
		customParams.putAll(params);
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}
}
