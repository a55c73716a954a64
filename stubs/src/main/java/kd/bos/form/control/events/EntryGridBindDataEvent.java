// Stand-in for the host form platform: an entry grid asks for its data (paging state in getData()).
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> data;
	private final List<RowDataEntity> rows;

	public EntryGridBindDataEvent(Object grid, Map<String, Object> data, List<RowDataEntity> rows) {
		super(grid);
		this.data = data;
		this.rows = rows;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public List<RowDataEntity> getRows() {
		return rows;
	}
}
