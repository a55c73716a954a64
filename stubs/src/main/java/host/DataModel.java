// Stand-in engine: the data model of an open form; field changes reach the form's plug-ins.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.EntryGrid;

/**
 * Values set and rows added or deleted while the model initialises (inside afterCreateNewData, or
 * between beginInit and endInit) raise no change or row event, nor does a value set to what it
 * already was. A field of an entry read or written without a row index uses the entry's current
 * row. A base data field can carry values of the object it references into other fields of its
 * row ({@code "carry": {"field": "target=property,..."}} in the form's metadata), as when it is picked.
 */
public class DataModel implements IDataModel {

	private final Meta meta;
	private final FormView view;
	private final DynamicObject data;
	private int initDepth;
	private final Map<String, Integer> currentRows = new HashMap<>();

	public DataModel(Meta meta, FormView view) {
		this.meta = meta;
		this.view = view;
		this.data = new DynamicObject(meta.getType());
	}

	public Meta getMeta() {
		return meta;
	}

	/**
	 * Entry names down to where the key's field lives: a field, "x_id" (the id of reference x) or
	 * "entry.field" (a field of a row of that entry).
	 */
	private List<String> location(String key) {
		List<String> location = meta.location(key);
		String entry = entryOf(key);
		if (location == null && entry != null) {
			location = new ArrayList<>(meta.location(entry));
			location.add(entry);
		} else if (location == null && key.endsWith("_id") && refProp(key.substring(0, key.length() - 3)) != null) {
			location = meta.location(key.substring(0, key.length() - 3));
		}
		if (location == null) {
			throw new IllegalArgumentException("Form " + meta.getName() + " has no field " + key);
		}
		return location;
	}

	/** The entry an "entry.field" key names, else null. */
	private String entryOf(String key) {
		int dot = key.indexOf('.');
		return dot > 0 && meta.location(key) == null && meta.isEntry(key.substring(0, dot)) ? key.substring(0, dot) : null;
	}

	/** The name the key has on the object holding it. */
	private String field(String key) {
		String entry = entryOf(key);
		return entry == null ? key : key.substring(entry.length() + 1);
	}

	/** The reference property of that name, or null. */
	private Prop refProp(String name) {
		IDataEntityProperty property = meta.location(name) == null ? null : getProperty(name);
		return property instanceof Prop && ((Prop) property).isRef() ? (Prop) property : null;
	}

	/** The object holding the key: the header, or the given (or current) row of its entry. */
	private DynamicObject holder(String key, int row) {
		List<String> location = location(key);
		DynamicObject holder = data;
		for (int i = 0; i < location.size(); i++) {
			String entry = location.get(i);
			DynamicObjectCollection rows = holder.getDynamicObjectCollection(entry);
			int index = i == location.size() - 1 && row >= 0 ? row : getEntryCurrentRowIndex(entry);
			if (index < 0 || index >= rows.size()) {
				return null;
			}
			holder = rows.get(index);
		}
		return holder;
	}

	private boolean inEntry(String key) {
		return !location(key).isEmpty();
	}

	@Override
	public Object getValue(String key) {
		DynamicObject holder = holder(key, -1);
		return holder == null ? null : holder.get(field(key));
	}

	@Override
	public Object getValue(String key, int row) {
		String rowEntry = "id".equals(key) && row >= 0 ? onlyEntry() : null;
		if (rowEntry != null) {
			DynamicObject entryRow = getEntryRowEntity(rowEntry, row);
			return entryRow == null ? null : entryRow.get(key);
		}
		DynamicObject holder = holder(key, inEntry(key) ? row : -1);
		return holder == null ? null : holder.get(field(key));
	}

	/** The form's only entry below the header, or null: "id" read with a row index is that row's id. */
	private String onlyEntry() {
		String only = null;
		for (String entry : meta.getEntries().keySet()) {
			if (meta.location(entry).isEmpty()) {
				if (only != null) {
					return null;
				}
				only = entry;
			}
		}
		return only;
	}

	@Override
	public void setValue(String key, Object value) {
		setValue(key, value, inEntry(key) ? getEntryCurrentRowIndex(location(key).get(location(key).size() - 1)) : -1);
	}

	@Override
	public void setValue(String key, Object value, int row) {
		boolean entry = inEntry(key);
		DynamicObject holder = holder(key, entry ? row : -1);
		if (holder == null) {
			throw new IllegalArgumentException("Form " + meta.getName() + ": no row " + row + " for field " + key);
		}
		String field = field(key);
		Object oldValue = holder.get(field);
		holder.set(field, value);
		Object newValue = holder.get(field);
		String carried = meta.section("carry").get(field);
		if (carried != null && !same(oldValue, newValue)) {
			for (String pair : carried.split(",")) {
				String[] target = pair.split("=");
				setValue(target[0], newValue instanceof DynamicObject ? ((DynamicObject) newValue).get(target[1]) : null, row);
			}
		}
		if (initDepth == 0 && !same(oldValue, newValue)) {
			DynamicObjectType owner = meta.getType().getAllEntities().get(entry ? location(key).get(location(key).size() - 1) : meta.getName());
			IDataEntityProperty property = owner.getProperty(field.endsWith("_id") && owner.getProperty(field) == null ? field.substring(0, field.length() - 3) : field);
			PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[] { new ChangeData(entry ? row : -1, holder, oldValue, newValue) });
			view.tell(plugin -> plugin.propertyChanged(args));
		}
	}

	static boolean same(Object a, Object b) {
		if (a instanceof DynamicObject || b instanceof DynamicObject) {
			Object pa = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
			Object pb = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
			return Objects.equals(pa, pb);
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		return Objects.equals(a, b);
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntries) {
		return data;
	}

	@Override
	public MainEntityType getDataEntityType() {
		return meta.getType();
	}

	@Override
	public IDataEntityProperty getProperty(String key) {
		List<String> location = meta.location(key);
		if (location == null) {
			return null;
		}
		String owner = location.isEmpty() ? meta.getName() : location.get(location.size() - 1);
		return meta.getType().getAllEntities().get(owner).getProperty(key);
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		DynamicObject holder = holder(entryKey, -1);
		return holder == null ? new DynamicObjectCollection(meta.entry(entryKey).getItemType(), null) : holder.getDynamicObjectCollection(entryKey);
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int row) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		Integer row = currentRows.get(entryKey);
		int count = getEntryEntity(entryKey).size();
		if (row == null || row >= count) {
			return count > 0 ? 0 : -1;
		}
		return row;
	}

	/** The row the user is on (row buttons act on it). */
	public void setEntryCurrentRowIndex(String entryKey, int row) {
		currentRows.put(entryKey, row);
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		return batchCreateNewEntryRow(entryKey, 1)[0];
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int count) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		int[] indexes = new int[count];
		RowDataEntity[] added = new RowDataEntity[count];
		for (int i = 0; i < count; i++) {
			DynamicObject row = rows.addNew();
			row.set("id", Store.newId());
			indexes[i] = rows.size() - 1;
			added[i] = new RowDataEntity(indexes[i], row);
		}
		if (count > 0) {
			currentRows.put(entryKey, indexes[count - 1]);
		}
		if (count > 0 && initDepth == 0) {
			AfterAddRowEventArgs args = new AfterAddRowEventArgs(meta.entry(entryKey), added);
			view.tell(plugin -> plugin.afterAddRow(args));
		}
		return indexes;
	}

	@Override
	public void deleteEntryRow(String entryKey, int row) {
		deleteEntryRows(entryKey, new int[] { row });
	}

	@Override
	public void deleteEntryRows(String entryKey, int[] rows) {
		EntryProp entryProp = meta.entry(entryKey);
		BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp, rows);
		if (initDepth == 0) {
			view.tell(plugin -> plugin.beforeDeleteRow(before));
		}
		if (before.isCancel()) {
			return;
		}
		DynamicObjectCollection entry = getEntryEntity(entryKey);
		int[] sorted = rows.clone();
		Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--) {
			if (sorted[i] >= 0 && sorted[i] < entry.size()) {
				entry.remove(sorted[i]);
			}
		}
		entry.renumber();
		view.rowsRemoved(entryKey, sorted);
		if (initDepth == 0) {
			AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp, rows);
			view.tell(plugin -> plugin.afterDeleteRow(after));
		}
	}

	@Override
	public void deleteEntryData(String entryKey) {
		int[] rows = new int[getEntryRowCount(entryKey)];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = i;
		}
		getEntryEntity(entryKey).clear();
		view.rowsRemoved(entryKey, rows);
		currentRows.remove(entryKey);
		if (view.getControls().get(entryKey) instanceof EntryGrid) {
			((EntryGrid) view.getControls().get(entryKey)).entryCleared();
		}
	}

	@Override
	public void updateEntryCache(DynamicObjectCollection rows) {
		rows.renumber();
	}

	/** No page here asks whether to keep unsaved changes, so there is no flag to set. */
	@Override
	public void setDataChanged(boolean changed) {
	}

	@Override
	public void beginInit() {
		initDepth++;
	}

	@Override
	public void endInit() {
		initDepth = Math.max(0, initDepth - 1);
	}
}
