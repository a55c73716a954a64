// Stand-in for the host form platform: a list of bills of one entity, with filters, order and a selected row.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/**
 * The metadata spec is "BillList:entity[:column,column...]"; the columns are what each row holds.
 * Columns of an entry make it a list of that entry's rows: a row carries its entry row's id.
 */
public class BillList extends Control {

	private static final int LIMIT = 1000;

	private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
	private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
	private List<QFilter> filters = new ArrayList<>();
	private String orderBy;
	private ListDataProvider provider;
	private DynamicObjectCollection rows;
	private ListSelectedRow selected;

	public String getEntityName() {
		return arg().split(":")[0];
	}

	public String getSelectFields() {
		String[] parts = arg().split(":");
		StringBuilder fields = new StringBuilder("id");
		if (Meta.of(getEntityName()).location("billstatus") != null) {
			fields.append(",billstatus");
		}
		if (parts.length > 1) {
			fields.append(',').append(parts[1]);
		}
		if (getEntryKey() != null) {
			fields.append(',').append(getEntryKey()).append(".id");
		}
		return fields.toString();
	}

	/** The entry whose rows the list shows, or null for a list of bills. */
	public String getEntryKey() {
		String[] parts = arg().split(":");
		Meta meta = Meta.of(getEntityName());
		for (String column : parts.length > 1 ? parts[1].split(",") : new String[0]) {
			if (column.contains(".") && meta.isEntry(column.substring(0, column.indexOf('.')))) {
				return column.substring(0, column.indexOf('.'));
			}
		}
		return null;
	}

	public QFilter[] getFilters() {
		return filters.toArray(new QFilter[0]);
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void addListRowClickListener(ListRowClickListener listener) {
		rowClickListeners.add(listener);
	}

	public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
		providerListeners.add(listener);
	}

	public void setQueryFilterParameter(FilterParameter parameter) {
		filters = new ArrayList<>(parameter.getQFilters());
		rows = null;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
		rows = null;
	}

	/** Reads the rows again; the selection is cleared. */
	public void refresh() {
		rows = null;
		selected = null;
	}

	/** The rows shown now (read through the data provider, which a plug-in may supply). */
	public DynamicObjectCollection getRows() {
		if (rows == null) {
			if (provider == null) {
				BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
				for (CreateListDataProviderListener listener : providerListeners) {
					listener.createListDataProvider(args);
				}
				provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
				provider.setList(this);
			}
			rows = provider.getData(0, LIMIT);
		}
		return rows;
	}

	public ListSelectedRow getCurrentSelectedRowInfo() {
		return selected;
	}

	public Object getFocusRowPkId() {
		return selected == null ? null : selected.getPrimaryKeyValue();
	}

	/** The row becomes the selected and focused row (a button on the row is tapped, say). */
	public void selectRow(int index) {
		DynamicObject row = getRows().get(index);
		selected = new ListSelectedRow(row.getPkValue());
		if (getEntryKey() != null) {
			selected.setEntryEntityKey(getEntryKey());
			selected.setEntryPrimaryKeyValue(row.get(getEntryKey() + ".id"));
		}
		DynamicObject stored = Store.find(getEntityName(), row.getPkValue());
		if (stored != null && stored.getDataEntityType().getProperty("billstatus") != null) {
			selected.setBillStatus(stored.getString("billstatus"));
		}
	}

	/** The user taps a row: it becomes the selected and focused row, and the listeners hear it. */
	public void clickRow(int index) {
		selectRow(index);
		ListSelectedRowCollection selection = new ListSelectedRowCollection();
		selection.add(selected);
		for (ListRowClickListener listener : new ArrayList<>(rowClickListeners)) {
			listener.listRowClick(new ListRowClickEvent(this, selection));
		}
	}

	@Override
	public String describe() {
		return getRows().size() + " rows" + (selected == null ? "" : ", selected " + selected.getPrimaryKeyValue());
	}
}
