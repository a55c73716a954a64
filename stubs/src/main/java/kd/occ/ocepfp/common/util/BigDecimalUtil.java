// Stand-in for the sibling library: decimal rounding.
package kd.occ.ocepfp.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class BigDecimalUtil {

	private BigDecimalUtil() {
	}

	/** Rounded half up to that scale; null gives 0 at that scale. */
	public static BigDecimal setScale(BigDecimal value, int scale) {
		return (value == null ? BigDecimal.ZERO : value).setScale(scale, RoundingMode.HALF_UP);
	}
}
