// Stand-in engine: the platform's base of every form plug-in (view, model, controls, life-cycle events).
package host;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FlexBeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public abstract class FormPlugin implements ClickListener {

	private IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}

	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	/** Makes this plug-in hear clicks on the controls. */
	public void addClickListeners(String... keys) {
		for (String key : keys) {
			getControl(key).addClickListener(this);
		}
	}

	public void initialize() {
	}

	public void registerListener(EventObject e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void beforeBindData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	@Override
	public void beforeClick(BeforeClickEvent e) {
	}

	@Override
	public void click(EventObject e) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
	}

	public void confirmCallBack(MessageBoxClosedEvent e) {
	}

	public void closedCallBack(ClosedCallBackEvent e) {
	}

	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
	}

	public void afterAddRow(AfterAddRowEventArgs e) {
	}

	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
	}

	public void beforeClosed(BeforeClosedEvent e) {
	}

	public void pageRelease(EventObject e) {
	}

	public void flexBeforeClosed(FlexBeforeClosedEvent e) {
	}

	public void clientCallBack(ClientCallBackEvent e) {
	}
}
