// Stand-in for the sibling library: base of the mobile form plug-ins (value, row, F7 and status helpers).
package kd.occ.ocbase.formplugin.base;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import host.DataModel;
import host.FormPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class OcbaseFormMobPlugin extends FormPlugin {

	/** Off while a value is written silently: propertyChanged handlers return at once. */
	protected boolean triggerChangeEvent = true;

	public Object getValue(String key) {
		return getModel().getValue(key);
	}

	public Object getValue(String key, int row) {
		return getModel().getValue(key, row);
	}

	public void setValue(String key, Object value) {
		getModel().setValue(key, value);
	}

	public void setValue(String key, Object value, int row) {
		getModel().setValue(key, value, row);
	}

	/** With fire false the change reaches propertyChanged with triggerChangeEvent off. */
	public void setValue(String key, Object value, boolean fire) {
		triggerChangeEvent = fire;
		try {
			getModel().setValue(key, value);
		} finally {
			triggerChangeEvent = true;
		}
	}

	public void setValue(String key, Object value, int row, boolean fire) {
		triggerChangeEvent = fire;
		try {
			getModel().setValue(key, value, row);
		} finally {
			triggerChangeEvent = true;
		}
	}

	public boolean getBooleanValue(String key) {
		Object value = getValue(key);
		return value != null && (Boolean) value;
	}

	public boolean getBooleanValue(String key, int row) {
		Object value = getValue(key, row);
		return value != null && (Boolean) value;
	}

	public Date getDateFieldValue(String key) {
		return (Date) getValue(key);
	}

	public DynamicObject getF7Value(String key) {
		Object value = getValue(key);
		return value instanceof DynamicObject ? (DynamicObject) value : null;
	}

	public DynamicObject getF7Value(String key, int row) {
		Object value = getValue(key, row);
		return value instanceof DynamicObject ? (DynamicObject) value : null;
	}

	public Object getF7PKValue(String key) {
		DynamicObject value = getF7Value(key);
		return value == null ? null : value.getPkValue();
	}

	public Object getF7PKValue(String key, int row) {
		DynamicObject value = getF7Value(key, row);
		return value == null ? null : value.getPkValue();
	}

	public DynamicObject getEntryF7Value(String entryKey, String fieldKey, int row) {
		DynamicObject rowInfo = getRowInfo(entryKey, row);
		return rowInfo == null ? null : rowInfo.getDynamicObject(fieldKey);
	}

	public Object getEntryF7PKValue(String entryKey, String fieldKey, int row) {
		DynamicObject value = getEntryF7Value(entryKey, fieldKey, row);
		return value == null ? null : value.getPkValue();
	}

	/** The live row of the entry, or null for an index out of range. */
	public DynamicObject getRowInfo(String entryKey, int row) {
		return getModel().getEntryRowEntity(entryKey, row);
	}

	/** The row of the first change; -1 for a header field. */
	public int getRowIndex(PropertyChangedArgs e) {
		return e.getChangeSet()[0].getRowIndex();
	}

	public int getCurrentRowIndex(String entryKey) {
		return getModel().getEntryCurrentRowIndex(entryKey);
	}

	public Object getParameter(String key) {
		return getView().getFormShowParameter().getCustomParam(key);
	}

	public String getModelName() {
		return getModel().getDataEntityType().getName();
	}

	/** The status the page works in: the page cache's "operationStatus" when set, else the opening status. */
	private OperationStatus status() {
		String cached = getPageCache().get("operationStatus");
		return cached != null ? OperationStatus.valueOf(cached) : getView().getFormShowParameter().getStatus();
	}

	public boolean isView() {
		return status() == OperationStatus.VIEW;
	}

	public boolean isEdit() {
		return status() == OperationStatus.EDIT;
	}

	public boolean isAddNew() {
		return status() == OperationStatus.ADDNEW;
	}

	public void setVisible(String... keys) {
		getView().setVisible(true, keys);
	}

	public void setDisVisible(String... keys) {
		getView().setVisible(false, keys);
	}

	public void setEnable(int row, String... keys) {
		getView().setEnable(true, row, keys);
	}

	public void setUnEnable(int row, String... keys) {
		getView().setEnable(false, row, keys);
	}

	public void setMustInput(String key, boolean mustInput) {
		FieldEdit edit = getControl(key);
		edit.setMustInput(mustInput);
	}

	/** Colours one cell of a card entry. */
	public void setCellBackColor(String entryKey, String fieldKey, int row, String color) {
		CardEntry cardEntry = getControl(entryKey);
		Map<String, Object> style = new HashMap<>();
		style.put(fieldKey, Collections.singletonMap("bc", color));
		cardEntry.setCustomProperties(fieldKey, row, style);
	}

	public void addF7Listener(BeforeF7SelectListener listener, String... keys) {
		for (String key : keys) {
			BasedataEdit edit = getControl(key);
			edit.addBeforeF7SelectListener(listener);
		}
	}

	public void addTabSelectListener(TabSelectListener listener, String... keys) {
		for (String key : keys) {
			Tab tab = getControl(key);
			tab.addTabSelectListener(listener);
		}
	}

	public void selectAllEntry(String entryKey) {
		int count = getModel().getEntryRowCount(entryKey);
		int[] rows = new int[count];
		for (int i = 0; i < count; i++) {
			rows[i] = i;
		}
		EntryGrid grid = getControl(entryKey);
		grid.selectRows(rows, count > 0 ? ((DataModel) getModel()).getEntryCurrentRowIndex(entryKey) : -1);
	}

	public void unSelectAllEntry(String entryKey) {
		EntryGrid grid = getControl(entryKey);
		grid.selectRows(new int[0], -1);
	}
}
