// Stand-in for the host form platform: the rows of an entry, or the rows of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private final DynamicObjectType itemType;
	private final DynamicObject parent;

	public DynamicObjectCollection() {
		this(new DynamicObjectType("row"), null);
	}

	public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
		this.itemType = itemType;
		this.parent = parent;
	}

	public DynamicObjectType getDynamicObjectType() {
		return itemType;
	}

	public DynamicObject getParent() {
		return parent;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(itemType);
		add(row);
		return row;
	}

	/** Entry rows are numbered: a row without a seq gets its position + 1. */
	@Override
	public boolean add(DynamicObject row) {
		boolean added = super.add(row);
		number(row, size());
		return added;
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> rows) {
		for (DynamicObject row : rows) {
			add(row);
		}
		return !rows.isEmpty();
	}

	private void number(DynamicObject row, int seq) {
		if (row.getDataEntityType().getProperty("seq") != null && row.getInt("seq") == 0) {
			row.set("seq", seq);
		}
	}

	/** Renumbers seq after rows were removed or reordered. */
	public void renumber() {
		for (int i = 0; i < size(); i++) {
			if (get(i).getDataEntityType().getProperty("seq") != null) {
				get(i).set("seq", i + 1);
			}
		}
	}
}
