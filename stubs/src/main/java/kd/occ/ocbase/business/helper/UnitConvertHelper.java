// Stand-in for the sibling library: unit conversion of quantities by the conversion rows (bd_measureunitconv).
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * A row says one source unit is rate destination units, for one material or (material empty)
 * for all; the material's own row wins. A row read backwards divides.
 */
public final class UnitConvertHelper {

	private UnitConvertHelper() {
	}

	/** The quantity in the destination unit; 0 when no row converts the two units. */
	public static BigDecimal calculateDestQty(BigDecimal qty, long materialId, long srcUnitId, long destUnitId) {
		if (qty == null) {
			return BigDecimal.ZERO;
		}
		if (srcUnitId == destUnitId) {
			return qty;
		}
		BigDecimal rate = rate(materialId, srcUnitId, destUnitId);
		if (rate != null) {
			return qty.multiply(rate);
		}
		rate = rate(materialId, destUnitId, srcUnitId);
		if (rate == null || rate.signum() == 0) {
			return BigDecimal.ZERO;
		}
		return qty.divide(rate, 10, RoundingMode.HALF_UP).stripTrailingZeros();
	}

	private static BigDecimal rate(long materialId, long srcUnitId, long destUnitId) {
		QFilter filter = new QFilter("srcunit", "=", srcUnitId).and("destunit", "=", destUnitId).and("material", "in", new Long[] { 0L, materialId });
		BigDecimal rate = null;
		for (DynamicObject row : Query.query("bd_measureunitconv", "material,rate", filter.toArray(), null, -1)) {
			if (rate == null || row.getLong("material") != 0L) {
				rate = row.getBigDecimal("rate");
			}
		}
		return rate;
	}
}
