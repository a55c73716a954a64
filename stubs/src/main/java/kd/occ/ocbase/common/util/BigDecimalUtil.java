// Stand-in for the sibling library: null-safe decimal helpers.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

import host.Prop;
import kd.bos.dataentity.entity.DynamicObject;

public final class BigDecimalUtil {

	private BigDecimalUtil() {
	}

	/** A number or numeric text as BigDecimal; 0 for null or empty text. */
	public static BigDecimal toBigDecimal(Object value) {
		return Prop.toDecimal(value);
	}

	/** The decimal field of the object; 0 when the object or the value is null. */
	public static BigDecimal getNullToZero(DynamicObject object, String key) {
		return object == null ? BigDecimal.ZERO : toBigDecimal(object.get(key));
	}

	/** The smaller one; null counts as 0. */
	public static BigDecimal min(BigDecimal a, BigDecimal b) {
		BigDecimal x = a == null ? BigDecimal.ZERO : a;
		BigDecimal y = b == null ? BigDecimal.ZERO : b;
		return x.compareTo(y) <= 0 ? x : y;
	}
}
