// Stand-in for the host form platform: a query filter, evaluated against the rows of the in-memory store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Paths;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String property;
	private final String cp;
	private final Object value;
	/** Full-text search: these fields contain one of the texts in value. */
	private String[] ftFields;
	/** Join: property is in the joinField values of the joinEntity rows that the inner filter takes. */
	private String joinEntity;
	private String joinField;
	private final List<Object[]> nested = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public static QFilter ftlike(String[] texts, String[] fields) {
		List<String> names = new ArrayList<>();
		for (String field : fields) {
			for (String name : field.split(",")) {
				names.add(name.trim());
			}
		}
		QFilter filter = new QFilter(null, "ftlike", texts);
		filter.ftFields = names.toArray(new String[0]);
		return filter;
	}

	public static QFilter join(String property, String joinPath, QFilter inner) {
		int dot = joinPath.indexOf('.');
		QFilter filter = new QFilter(property, "join", inner);
		filter.joinEntity = joinPath.substring(0, dot);
		filter.joinField = joinPath.substring(dot + 1);
		return filter;
	}

	public QFilter and(QFilter filter) {
		nested.add(new Object[] { "and", filter });
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nested.add(new Object[] { "or", filter });
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public String getProperty() {
		return property;
	}

	/** Evaluated left to right: a.and(b).or(c) is (a and b) or c. Fixed entry rows bind entry paths. */
	public boolean test(DynamicObject row, Map<String, DynamicObject> fixed) {
		boolean result = testSelf(row, fixed);
		for (Object[] link : nested) {
			QFilter other = (QFilter) link[1];
			result = "and".equals(link[0]) ? result && other.test(row, fixed) : result || other.test(row, fixed);
		}
		return result;
	}

	private boolean testSelf(DynamicObject row, Map<String, DynamicObject> fixed) {
		if (ftFields != null) {
			for (String field : ftFields) {
				for (Object found : Paths.values(row, field, fixed)) {
					for (Object text : (Object[]) value) {
						if (text != null && Paths.text(found).toLowerCase().contains(text.toString().toLowerCase())) {
							return true;
						}
					}
				}
			}
			return false;
		}
		if (joinEntity != null) {
			List<Object> keys = new ArrayList<>();
			for (DynamicObject joined : Store.rows(joinEntity)) {
				if (((QFilter) value).withoutPrefix(joinEntity + ".").test(joined, null)) {
					keys.add(joined.get(joinField));
				}
			}
			for (Object found : Paths.values(row, property, fixed)) {
				if (Paths.match(found, "in", keys)) {
					return true;
				}
			}
			return false;
		}
		for (Object found : Paths.values(row, property, fixed)) {
			if (Paths.match(found, cp, value)) {
				return true;
			}
		}
		return false;
	}

	private QFilter withoutPrefix(String prefix) {
		QFilter copy = new QFilter(property != null && property.startsWith(prefix) ? property.substring(prefix.length()) : property, cp, value);
		copy.ftFields = ftFields;
		copy.joinEntity = joinEntity;
		copy.joinField = joinField;
		for (Object[] link : nested) {
			copy.nested.add(new Object[] { link[0], ((QFilter) link[1]).withoutPrefix(prefix) });
		}
		return copy;
	}

	/** True when every filter takes the row (null filters are skipped). */
	public static boolean testAll(QFilter[] filters, DynamicObject row, Map<String, DynamicObject> fixed) {
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null && !filter.test(row, fixed)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(ftFields != null ? "ftlike" : property + " " + cp + " " + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value));
		for (Object[] link : nested) {
			text.append(' ').append(link[0]).append(" (").append(link[1]).append(')');
		}
		return text.toString();
	}
}
