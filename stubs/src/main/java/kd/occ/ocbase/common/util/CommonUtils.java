// Stand-in for the sibling library: common checks and conversions.
package kd.occ.ocbase.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import host.Prop;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public final class CommonUtils {

	private CommonUtils() {
	}

	/** True for null, an empty text, collection, map or array. */
	public static boolean isNull(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof CharSequence) {
			return ((CharSequence) value).length() == 0;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		return value.getClass().isArray() && Array.getLength(value) == 0;
	}

	/** The value's text, "" for null. */
	public static String convertObjectToString(Object value) {
		return value == null ? "" : value.toString();
	}

	/** A fresh option with no variables set (warnings are not ignored). */
	public static OperateOption getOperateOption() {
		return OperateOption.create();
	}

	/** A number, numeric text or data object (its id) as long; 0 for null or empty text. */
	public static long stringToLong(Object value) {
		return Prop.toLong(value);
	}

	/** The error and validation messages of the result, one a line; its message when it has none. */
	public static String getErrDetail(OperationResult result) {
		return OperationResultUtil.getErrorInfoMsg(result);
	}
}
