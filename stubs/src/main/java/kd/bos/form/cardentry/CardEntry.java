// Stand-in for the host form platform: a card entry (mobile entry grid with child controls per row).
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.FormView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

	/** "row:child" -> visible, for children hidden or shown per row. */
	private final Map<String, Boolean> childVisible = new LinkedHashMap<>();
	private final Map<String, Map<String, Object>> customProperties = new LinkedHashMap<>();

	public void setChildVisible(boolean visible, int row, String... keys) {
		for (String key : keys) {
			childVisible.put(row + ":" + key, visible);
		}
	}

	public boolean isChildVisible(int row, String key) {
		Boolean visible = childVisible.get(row + ":" + key);
		return visible == null || visible;
	}

	public void setCustomProperties(String key, int row, Map<String, Object> properties) {
		customProperties.put(row + ":" + key, properties);
	}

	/** Rows (sorted) are gone: what was set on the rows below moves up with them. */
	public void rowsRemoved(int[] sorted) {
		shift(childVisible, sorted);
		shift(customProperties, sorted);
	}

	private static <V> void shift(Map<String, V> states, int[] sorted) {
		Map<String, V> kept = new LinkedHashMap<>();
		for (Map.Entry<String, V> e : states.entrySet()) {
			int colon = e.getKey().indexOf(':');
			int row = FormView.shifted(Integer.parseInt(e.getKey().substring(0, colon)), sorted);
			if (row >= 0) {
				kept.put(row + e.getKey().substring(colon), e.getValue());
			}
		}
		states.clear();
		states.putAll(kept);
	}

	/** Number formats come from the currency or unit itself; nothing to keep. */
	public void setNumFmtInfo(IDataEntityProperty property, DynamicObject formatSource) {
	}

	public void setCardScrollBarToTop() {
	}

	public void setPageIndex(int pageIndex) {
		childVisible.clear();
		resetPage(pageIndex);
	}

	/** The custom properties set on a row, by control key, for the console. */
	public Map<String, Object> customOf(int row) {
		Map<String, Object> custom = new LinkedHashMap<>();
		for (Map.Entry<String, Map<String, Object>> e : customProperties.entrySet()) {
			if (e.getKey().startsWith(row + ":")) {
				custom.putAll(e.getValue());
			}
		}
		return custom;
	}

	/** Children hidden per row, for the console. */
	public List<String> hiddenChildren(int row) {
		List<String> hidden = new ArrayList<>();
		for (Map.Entry<String, Boolean> e : childVisible.entrySet()) {
			if (!e.getValue() && e.getKey().startsWith(row + ":")) {
				hidden.add(e.getKey().substring(e.getKey().indexOf(':') + 1));
			}
		}
		return hidden;
	}
}
