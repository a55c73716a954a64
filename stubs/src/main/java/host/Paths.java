// Stand-in engine: reads property paths (through references and entries) and compares values for filters.
package host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import host.Prop.Kind;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Paths {

	private Paths() {
	}

	/** The values at a path; an entry on the way gives one value a row unless a row is fixed for it. */
	public static List<Object> values(DynamicObject object, String path, Map<String, DynamicObject> fixed) {
		List<Object> out = new ArrayList<>();
		collect(object, path, fixed == null ? Collections.<String, DynamicObject>emptyMap() : fixed, out);
		return out;
	}

	/** The first value at a path. */
	public static Object value(DynamicObject object, String path, Map<String, DynamicObject> fixed) {
		List<Object> values = values(object, path, fixed);
		return values.isEmpty() ? null : values.get(0);
	}

	private static void collect(DynamicObject object, String path, Map<String, DynamicObject> fixed, List<Object> out) {
		if (object == null) {
			out.add(null);
			return;
		}
		DynamicObjectType type = object.getDataEntityType();
		if (type.isOpen() || type.getProperty(path) != null) {
			out.add(object.get(path));
			return;
		}
		int dot = path.indexOf('.');
		String head = dot < 0 ? path : path.substring(0, dot);
		String rest = dot < 0 ? null : path.substring(dot + 1);
		IDataEntityProperty property = type.getProperty(head);
		if (property instanceof Prop && (((Prop) property).getKind() == Kind.ENTRY || ((Prop) property).getKind() == Kind.MULREF)) {
			if (rest == null) {
				out.add(object.get(head));
				return;
			}
			List<DynamicObject> rows = fixed.containsKey(head) ? Collections.singletonList(fixed.get(head))
					: object.getDynamicObjectCollection(head);
			if (rows.isEmpty()) {
				out.add(null);
			}
			for (DynamicObject row : rows) {
				collect(row, rest, fixed, out);
			}
			return;
		}
		Object value = object.get(head);
		if (rest == null) {
			out.add(value);
		} else if (value instanceof DynamicObject) {
			collect((DynamicObject) value, rest, fixed, out);
		} else {
			out.add(null);
		}
	}

	/** Compares a stored value with a filter value by a comparison operator. */
	public static boolean match(Object left, String cp, Object right) {
		switch (cp.trim().toLowerCase()) {
		case "=":
			return equal(left, right);
		case "!=":
		case "<>":
			return !equal(left, right);
		case ">":
			return compare(left, right) > 0;
		case ">=":
			return compare(left, right) >= 0;
		case "<":
			return compare(left, right) < 0;
		case "<=":
			return compare(left, right) <= 0;
		case "in":
			return in(left, right);
		case "not in":
			return !in(left, right);
		case "like":
			return like(text(left), text(right));
		case "not like":
			return !like(text(left), text(right));
		case "is null":
			return left == null || "".equals(left);
		case "is not null":
			return left != null && !"".equals(left);
		default:
			throw new IllegalArgumentException("Unknown comparison " + cp);
		}
	}

	private static Object plain(Object value) {
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Enum) {
			return value.toString();
		}
		return value;
	}

	private static boolean numeric(Object value) {
		return value instanceof Number || value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?");
	}

	public static boolean equal(Object left, Object right) {
		left = plain(left);
		right = plain(right);
		if (left == null && right == null) {
			return true;
		}
		if (left instanceof Boolean || right instanceof Boolean) {
			return Prop.toBoolean(left) == Prop.toBoolean(right);
		}
		if (left instanceof Date || right instanceof Date) {
			return left != null && right != null && Prop.toDate(left).getTime() == Prop.toDate(right).getTime();
		}
		if ((numeric(left) || left == null) && (numeric(right) || right == null)) {
			return Prop.toDecimal(left).compareTo(Prop.toDecimal(right)) == 0;
		}
		return text(left).equals(text(right));
	}

	/** Orders two values: numbers, dates, then text; a null counts as 0 or the empty text. */
	public static int compare(Object left, Object right) {
		left = plain(left);
		right = plain(right);
		if (left instanceof Date || right instanceof Date) {
			if (left == null || right == null) {
				return left == right ? 0 : left == null ? -1 : 1;
			}
			return Prop.toDate(left).compareTo(Prop.toDate(right));
		}
		if ((numeric(left) || left == null) && (numeric(right) || right == null)) {
			return Prop.toDecimal(left).compareTo(Prop.toDecimal(right));
		}
		if (left instanceof Boolean || right instanceof Boolean) {
			return Boolean.compare(Prop.toBoolean(left), Prop.toBoolean(right));
		}
		return text(left).compareTo(text(right));
	}

	private static boolean in(Object left, Object right) {
		for (Object candidate : items(right)) {
			if (equal(left, candidate)) {
				return true;
			}
		}
		return false;
	}

	/** The members of a collection or array, or the value itself. */
	public static List<Object> items(Object value) {
		List<Object> items = new ArrayList<>();
		if (value instanceof Collection) {
			items.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				items.add(Array.get(value, i));
			}
		} else {
			items.add(value);
		}
		return items;
	}

	public static String text(Object value) {
		value = plain(value);
		if (value == null) {
			return "";
		}
		return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
	}

	private static boolean like(String text, String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
	}
}
