// Stand-in for the host form platform: an entry grid (row selection, row clicks, data requests by page).
package kd.bos.form.control;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.DataModel;
import host.Prop;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends AbstractGrid {

	private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
	private final List<SelectRowsEventListener> selectListeners = new ArrayList<>();
	private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
	private int[] selected = new int[0];
	private int pageIndex = 1;
	/** Row count the last data request reported (all rows that can be loaded). */
	private int reportedRows = -1;

	public String getEntryKey() {
		return getKey();
	}

	public void addDataBindListener(EntryGridBindDataListener listener) {
		bindListeners.add(listener);
	}

	public void addSelectRowsListener(SelectRowsEventListener listener) {
		selectListeners.add(listener);
	}

	public void addRowClickListener(RowClickEventListener listener) {
		rowClickListeners.add(listener);
	}

	public List<String> getCollapseFields() {
		return new ArrayList<>();
	}

	/** The editors of the entry's fields. */
	public List<FieldEdit> getFieldEdits() {
		List<FieldEdit> edits = new ArrayList<>();
		for (IDataEntityProperty property : ((DataModel) view().getModel()).getMeta().entry(getEntryKey()).getItemType().getProperties()) {
			if (!"id".equals(property.getName()) && !"seq".equals(property.getName()) && ((Prop) property).getKind() != Prop.Kind.ENTRY) {
				edits.add(view().getControl(property.getName()));
			}
		}
		return edits;
	}

	public int[] getSelectRows() {
		return selected.clone();
	}

	/** Selects rows from code; the client reports the new selection back afterwards. */
	public void selectRows(int[] rows, int focusRow) {
		selected = rows == null ? new int[0] : rows.clone();
		if (focusRow >= 0) {
			((DataModel) view().getModel()).setEntryCurrentRowIndex(getEntryKey(), focusRow);
		}
		view().later("select " + getKey(), this::fireSelectRowsChange);
	}

	/** The user selects rows. */
	public void select(int[] rows) {
		selected = rows.clone();
		fireSelectRowsChange();
	}

	private void fireSelectRowsChange() {
		for (SelectRowsEventListener listener : new ArrayList<>(selectListeners)) {
			listener.selectRowsChange(new SelectRowsEvent(this));
		}
	}

	/** The user clicks a row: it becomes the current row. */
	public void clickRow(int row) {
		((DataModel) view().getModel()).setEntryCurrentRowIndex(getEntryKey(), row);
		for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
			listener.entryRowClick(new RowClickEvent(this, row));
		}
	}

	public boolean hasBindListeners() {
		return !bindListeners.isEmpty();
	}

	/** The rows are gone: no row stays selected and the loaded count is unknown until the next data request. */
	public void entryCleared() {
		selected = new int[0];
		reportedRows = -1;
	}

	/** Shows page 1 again after a refresh; the client then asks for the data. */
	protected void resetPage(int page) {
		pageIndex = page;
		reportedRows = -1;
		view().later("bind " + getKey(), this::bindData);
	}

	/** True when the last data request reported more rows than are loaded. */
	public boolean hasMore() {
		return reportedRows > view().getModel().getEntryRowCount(getEntryKey());
	}

	/**
	 * The client asks for data: first the page it shows, then the page after the loaded rows. The
	 * event's rows are the entry's rows as they stand, so rows a listener loads are among them.
	 */
	public void bindData() {
		DynamicObjectCollection rows = view().getModel().getEntryEntity(getEntryKey());
		int loaded = rows.size();
		Map<String, Object> data = new HashMap<>();
		data.put("pageindex", loaded == 0 ? pageIndex : (loaded + pageRows() - 1) / pageRows());
		data.put("pagerows", pageRows());
		data.put("rowcount", loaded);
		List<RowDataEntity> rowData = new AbstractList<RowDataEntity>() {
			@Override
			public RowDataEntity get(int index) {
				return new RowDataEntity(index, rows.get(index));
			}

			@Override
			public int size() {
				return rows.size();
			}
		};
		EntryGridBindDataEvent event = new EntryGridBindDataEvent(this, data, rowData);
		for (EntryGridBindDataListener listener : new ArrayList<>(bindListeners)) {
			listener.entryGridBindData(event);
		}
		Object reported = data.get("rowcount");
		reportedRows = reported instanceof Integer && (Integer) reported != loaded ? (Integer) reported : view().getModel().getEntryRowCount(getEntryKey());
	}

	@Override
	public String describe() {
		return selected.length == 0 ? null : "selected " + Arrays.toString(selected);
	}
}
