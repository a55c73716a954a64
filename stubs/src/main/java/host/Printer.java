// Stand-in engine: writes what a form shows (fields, entries, lists, controls, child pages) as plain text.
package host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import host.Prop.Kind;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.BillList;

public final class Printer {

	private Printer() {
	}

	public static String show(FormView view) {
		StringBuilder out = new StringBuilder();
		out.append("== ").append(view.getEntityId()).append(" (").append(view.getFormShowParameter().getStatus()).append(')');
		if (view.getParentView() != null) {
			out.append(" opened by ").append(view.getParentView().getEntityId());
		}
		out.append('\n');
		if (!view.getFormShowParameter().getCustomParams().isEmpty()) {
			out.append("params: ").append(brief(view.getFormShowParameter().getCustomParams())).append('\n');
		}
		if (!((PageCache) view.getPageCache()).all().isEmpty()) {
			out.append("cache: ").append(brief(((PageCache) view.getPageCache()).all())).append('\n');
		}
		String fields = values(view.getModel().getDataEntity());
		if (!fields.isEmpty()) {
			out.append("fields: ").append(fields).append('\n');
		}
		for (String entry : view.getMeta().getEntries().keySet()) {
			List<String> location = view.getMeta().location(entry);
			if (!location.isEmpty()) {
				continue;
			}
			DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
			Control grid = view.getControls().get(entry);
			out.append("entry ").append(entry).append(": ").append(rows.size()).append(" rows");
			if (!rows.isEmpty()) {
				out.append(", current ").append(view.getModel().getEntryCurrentRowIndex(entry));
			}
			if (grid instanceof EntryGrid && ((EntryGrid) grid).hasMore()) {
				out.append(", more to load");
			}
			if (grid != null && grid.describe() != null) {
				out.append(", ").append(grid.describe());
			}
			out.append('\n');
			for (int i = 0; i < rows.size(); i++) {
				out.append("  ").append(i).append(": ").append(values(rows.get(i)));
				if (grid instanceof CardEntry && !((CardEntry) grid).hiddenChildren(i).isEmpty()) {
					out.append("  (hidden ").append(((CardEntry) grid).hiddenChildren(i)).append(')');
				}
				if (grid instanceof CardEntry && !((CardEntry) grid).customOf(i).isEmpty()) {
					out.append("  (custom ").append(((CardEntry) grid).customOf(i)).append(')');
				}
				out.append('\n');
			}
		}
		for (Map.Entry<String, Control> e : view.getControls().entrySet()) {
			Control control = e.getValue();
			if (control instanceof BillList) {
				BillList list = (BillList) control;
				out.append("list ").append(e.getKey()).append(": ").append(list.describe()).append('\n');
				DynamicObjectCollection rows = list.getRows();
				for (int i = 0; i < rows.size(); i++) {
					out.append("  ").append(i).append(": ").append(values(rows.get(i))).append('\n');
				}
			} else if (!(control instanceof EntryGrid) && control.describe() != null) {
				out.append(e.getKey()).append(": ").append(control.describe()).append('\n');
			}
		}
		List<String> hidden = new ArrayList<>();
		List<String> shown = new ArrayList<>();
		for (Map.Entry<String, Boolean> e : view.getVisibility().entrySet()) {
			(e.getValue() ? shown : hidden).add(e.getKey());
		}
		if (!shown.isEmpty()) {
			out.append("shown: ").append(String.join(" ", shown)).append('\n');
		}
		if (!hidden.isEmpty()) {
			out.append("hidden: ").append(String.join(" ", hidden)).append('\n');
		}
		List<String> disabled = new ArrayList<>();
		for (Map.Entry<String, Boolean> e : view.getEnabledStates().entrySet()) {
			if (!e.getValue()) {
				disabled.add(e.getKey());
			}
		}
		if (!disabled.isEmpty()) {
			out.append("locked: ").append(String.join(" ", disabled)).append('\n');
		}
		if (!view.getBadges().isEmpty()) {
			out.append("badges: ").append(view.getBadges()).append('\n');
		}
		for (Map.Entry<String, List<FormView>> e : view.getContainers().entrySet()) {
			for (FormView child : e.getValue()) {
				out.append("in ").append(e.getKey()).append(": ").append(child.getEntityId()).append('\n');
			}
		}
		if (view.getConfirm() != null) {
			out.append("confirm waiting: ").append(view.getConfirm().message).append('\n');
		}
		return out.toString();
	}

	/** key=value pairs, long values cut short. */
	private static String brief(Map<String, ?> values) {
		List<String> parts = new ArrayList<>();
		for (Map.Entry<String, ?> e : new java.util.TreeMap<>(values).entrySet()) {
			String text = String.valueOf(e.getValue());
			parts.add(e.getKey() + "=" + (text.length() > 60 ? text.substring(0, 57) + "..." : text));
		}
		return String.join(" ", parts);
	}

	/** The values of an object that are set: key=value, references as id and name. */
	public static String values(DynamicObject object) {
		List<String> parts = new ArrayList<>();
		DynamicObjectType type = object.getDataEntityType();
		for (IDataEntityProperty property : type.getProperties()) {
			Prop prop = property instanceof Prop ? (Prop) property : null;
			if (prop == null || prop.getKind() == Kind.ENTRY || "seq".equals(prop.getName())) {
				continue;
			}
			String text = text(object.get(prop.getName()));
			if (text != null) {
				parts.add(prop.getName() + "=" + text);
			}
		}
		return type.isOpen() ? object.toString() : String.join(" ", parts);
	}

	/** A date as the console shows it: day and time, the day alone at midnight. */
	public static String date(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date).replace(" 00:00", "");
	}

	private static String text(Object value) {
		if (value == null || "".equals(value) || Boolean.FALSE.equals(value)) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).signum() == 0 ? null : ((BigDecimal) value).stripTrailingZeros().toPlainString();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue() == 0L ? null : value.toString();
		}
		if (value instanceof Date) {
			return date((Date) value);
		}
		if (value instanceof DynamicObjectCollection) {
			List<String> ids = new ArrayList<>();
			for (DynamicObject row : (DynamicObjectCollection) value) {
				ids.add(text(row.get("fbasedataid")));
			}
			return ids.isEmpty() ? null : ids.toString();
		}
		if (value instanceof DynamicObject) {
			DynamicObject ref = (DynamicObject) value;
			String name = ref.getDataEntityType().getProperty("name") != null ? ref.getString("name")
					: ref.getDataEntityType().getProperty("number") != null ? ref.getString("number") : null;
			return ref.getPkValue() + (name == null || name.isEmpty() ? "" : "(" + name + ")");
		}
		return value.toString();
	}
}
