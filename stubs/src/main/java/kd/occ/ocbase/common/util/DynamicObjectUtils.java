// Stand-in for the sibling library: null-safe reads and writes of data object fields.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

import host.Prop;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Every read accepts a null object and then gives the empty value (0, false, "", null). */
public final class DynamicObjectUtils {

	private DynamicObjectUtils() {
	}

	/**
	 * The id held by the field: the id of a reference (read without loading it), or the field's
	 * number; 0 when the object or the value is empty.
	 */
	public static Long getPkValue(DynamicObject object, String key) {
		if (object == null) {
			return 0L;
		}
		IDataEntityProperty property = object.getDataEntityType().getProperty(key);
		Object value = property instanceof Prop && ((Prop) property).isRef() ? object.get(key + "_id") : object.get(key);
		return toLong(value);
	}

	/** The object's own id, 0 for null. */
	public static long getPkValue(DynamicObject object) {
		return object == null ? 0L : toLong(object.getPkValue());
	}

	public static long getDynamicObjectLPkValue(DynamicObject object, String key) {
		return getPkValue(object, key);
	}

	/** Sets the reference by id only (key_id); the object is loaded when first read. */
	public static void setDynamicObjectLPkValue(DynamicObject object, String key, long id) {
		object.set(key + "_id", id);
	}

	public static String getString(DynamicObject object, String key) {
		String value = object == null ? null : object.getString(key);
		return value == null ? "" : value;
	}

	public static boolean getBoolean(DynamicObject object, String key) {
		return object != null && object.getBoolean(key);
	}

	public static long getLong(DynamicObject object, String key) {
		return object == null ? 0L : object.getLong(key);
	}

	public static BigDecimal getBigDecimal(DynamicObject object, String key) {
		BigDecimal value = object == null ? null : object.getBigDecimal(key);
		return value == null ? BigDecimal.ZERO : value;
	}

	public static DynamicObject getDynamicObject(DynamicObject object, String key) {
		return object == null ? null : object.getDynamicObject(key);
	}

	/** The collection, or an empty one when the object is null. */
	public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject object, String key) {
		if (object == null) {
			return new DynamicObjectCollection();
		}
		DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
		return rows == null ? new DynamicObjectCollection() : rows;
	}

	private static long toLong(Object value) {
		try {
			return Prop.toLong(value);
		} catch (NumberFormatException e) {
			return 0L;
		}
	}
}
