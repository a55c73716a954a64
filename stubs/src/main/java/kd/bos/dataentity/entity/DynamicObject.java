// Stand-in for the host form platform: a data object typed by entity metadata.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import host.Printer;
import host.Prop;
import host.Prop.Kind;
import host.Store;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Values by property name. A reference property holds the referenced object; set by id, it is
 * loaded from the store when first read ({@code xxx_id} reads the id without loading). Dotted
 * paths read through references. A type without declared properties (a query row) takes any name.
 */
public class DynamicObject {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();

	/** An id set into a reference property that is not loaded yet. */
	private static final class RefId {
		final Object id;

		RefId(Object id) {
			this.id = id;
		}
	}

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getPkValue() {
		return prop("id") != null || values.containsKey("id") ? get("id") : null;
	}

	private Prop prop(String name) {
		IDataEntityProperty property = type.getProperty(name);
		return property instanceof Prop ? (Prop) property : null;
	}

	public Object get(String name) {
		Prop p = prop(name);
		if (p != null) {
			return read(p);
		}
		if (values.containsKey(name)) {
			return values.get(name);
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			Object head = get(name.substring(0, dot));
			return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
		}
		Prop base = refBase(name);
		if (base != null) {
			Object raw = values.get(base.getName());
			Object id = raw instanceof RefId ? ((RefId) raw).id : raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : null;
			return id == null ? Long.valueOf(0L) : id;
		}
		if (type.isOpen()) {
			return null;
		}
		throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
	}

	private Prop refBase(String name) {
		if (!name.endsWith("_id")) {
			return null;
		}
		Prop base = prop(name.substring(0, name.length() - 3));
		return base != null && base.isRef() ? base : null;
	}

	private Object read(Prop p) {
		String name = p.getName();
		Object raw = values.get(name);
		switch (p.getKind()) {
		case REF:
			if (raw instanceof RefId) {
				DynamicObject loaded = Store.find(p.getRefEntity(), ((RefId) raw).id);
				if (loaded != null) {
					values.put(name, loaded);
				}
				return loaded;
			}
			return raw;
		case ENTRY:
		case MULREF:
			if (raw == null) {
				raw = p.getKind() == Kind.MULREF ? new MulBasedataDynamicObjectCollection(p.getItemType(), this)
						: new DynamicObjectCollection(p.getItemType(), this);
				values.put(name, raw);
			}
			return raw;
		default:
			if (raw == null && !values.containsKey(name)) {
				raw = p.defaultValue();
				values.put(name, raw);
			}
			return raw;
		}
	}

	public void set(String name, Object value) {
		Prop p = prop(name);
		if (p == null) {
			Prop base = refBase(name);
			if (base != null) {
				values.put(base.getName(), refOf(value));
			} else if (type.isOpen() || values.containsKey(name)) {
				values.put(name, value);
			} else {
				throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
			}
			return;
		}
		switch (p.getKind()) {
		case REF:
			values.put(name, refOf(value));
			break;
		case MULREF:
			DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(p.getItemType(), this);
			if (value instanceof Collection) {
				for (Object item : (Collection<?>) value) {
					DynamicObject row = item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType() == p.getItemType()
							? (DynamicObject) item : null;
					if (row == null) {
						row = new DynamicObject(p.getItemType());
						row.set("fbasedataid", item);
					}
					rows.add(row);
				}
			}
			values.put(name, rows);
			break;
		case ENTRY:
			DynamicObjectCollection entry = new DynamicObjectCollection(p.getItemType(), this);
			if (value instanceof Collection) {
				for (Object row : (Collection<?>) value) {
					entry.add((DynamicObject) row);
				}
			}
			values.put(name, entry);
			break;
		default:
			values.put(name, p.convert(value));
		}
	}

	private static Object refOf(Object value) {
		if (value instanceof DynamicObject) {
			DynamicObject object = (DynamicObject) value;
			return object.getDataEntityType().isOpen() ? refOf(object.getPkValue()) : object;
		}
		if (value == null || value instanceof Number && ((Number) value).longValue() == 0L) {
			return null;
		}
		if (value instanceof Number) {
			return new RefId(((Number) value).longValue());
		}
		String text = value.toString().trim();
		if (text.isEmpty() || "0".equals(text)) {
			return null;
		}
		return new RefId(text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text);
	}

	/** A deep copy whose references are ids again, loaded afresh when read. */
	public DynamicObject copy() {
		return copyAs(type);
	}

	/** The same deep copy typed by another type with these properties (another entity over the same table). */
	public DynamicObject copyAs(DynamicObjectType as) {
		DynamicObject copy = new DynamicObject(as);
		for (Map.Entry<String, Object> e : values.entrySet()) {
			Object value = e.getValue();
			Prop p = prop(e.getKey());
			Prop target = as == type ? p : copy.prop(e.getKey());
			if (p != null && target == null) {
				continue;
			}
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection source = (DynamicObjectCollection) value;
				DynamicObjectType rowType = as == type ? source.getDynamicObjectType() : target.getItemType();
				DynamicObjectCollection rows = source instanceof MulBasedataDynamicObjectCollection
						? new MulBasedataDynamicObjectCollection(rowType, copy)
						: new DynamicObjectCollection(rowType, copy);
				for (DynamicObject row : source) {
					rows.add(row.copyAs(rowType));
				}
				value = rows;
			} else if (value instanceof DynamicObject && p != null && p.isRef()) {
				value = refOf(((DynamicObject) value).getPkValue());
			}
			copy.values.put(e.getKey(), value);
		}
		return copy;
	}

	public String getString(String name) {
		Object value = get(name);
		if (value == null) {
			return null;
		}
		if (value instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) value).getPkValue());
		}
		return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
	}

	public long getLong(String name) {
		return Prop.toLong(get(name));
	}

	public int getInt(String name) {
		return (int) Prop.toLong(get(name));
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		return value == null ? null : Prop.toDecimal(value);
	}

	public boolean getBoolean(String name) {
		return Prop.toBoolean(get(name));
	}

	public Date getDate(String name) {
		return Prop.toDate(get(name));
	}

	public DynamicObject getDynamicObject(String name) {
		Object value = get(name);
		return value instanceof DynamicObject ? (DynamicObject) value : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	public LocaleString getLocaleString(String name) {
		return new LocaleString(getString(name));
	}

	/** Type and id; a row of an open type (a query row) lists its values. */
	@Override
	public String toString() {
		if (!type.isOpen()) {
			return type.getName() + "(" + getPkValue() + ")";
		}
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, Object> e : new java.util.TreeMap<>(values).entrySet()) {
			Object value = e.getValue() instanceof Date ? Printer.date((Date) e.getValue()) : e.getValue();
			text.append(text.length() == 0 ? "" : " ").append(e.getKey()).append('=').append(value);
		}
		return text.toString();
	}
}
