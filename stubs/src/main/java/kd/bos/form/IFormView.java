// Stand-in for the host form platform: an open form as its plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

	String getEntityId();

	String getPageId();

	IDataModel getModel();

	FormShowParameter getFormShowParameter();

	IFormView getParentView();

	IPageCache getPageCache();

	<T> T getService(Class<T> type);

	<T extends Control> T getControl(String key);

	OperationResult invokeOperation(String operationKey);

	void showForm(FormShowParameter parameter);

	void returnDataToParent(Object data);

	void close();

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enabled, String... keys);

	void setEnable(Boolean enabled, int row, String... keys);

	void showTipNotification(String message);

	void showSuccessNotification(String message);

	void showErrorNotification(String message);

	void showMessage(String message);

	void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

	void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
			java.util.Map<Integer, String> buttonCaptions, String customValue);

	void updateView();

	void updateView(String key);

	void updateView(String key, int row);

	void sendFormAction(IFormView view);

	void addClientCallBack(String name);

	void executeClientCommand(String command, Object... args);
}
