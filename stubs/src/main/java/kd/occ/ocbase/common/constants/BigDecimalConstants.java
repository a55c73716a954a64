// Stand-in for the sibling library: decimal constants.
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

public final class BigDecimalConstants {

	public static final BigDecimal ONEHUNDRED = new BigDecimal(100);

	private BigDecimalConstants() {
	}
}
