// Stand-in for the host form platform: base data services; here exchange rates from the rate rows (bd_exrate).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {

	private BaseDataServiceHelper() {
	}

	/**
	 * How many target currency units one source unit is worth in the rate table on that date: the
	 * row of the pair in force latest (a row of the reverse pair divides); null when there is none.
	 */
	public static BigDecimal getExchangeRate(long exRateTableId, long srcCurrencyId, long destCurrencyId, Date date) {
		BigDecimal rate = rate(exRateTableId, srcCurrencyId, destCurrencyId, date);
		if (rate != null) {
			return rate;
		}
		BigDecimal reverse = rate(exRateTableId, destCurrencyId, srcCurrencyId, date);
		return reverse == null || reverse.signum() == 0 ? null : BigDecimal.ONE.divide(reverse, 10, RoundingMode.HALF_UP);
	}

	private static BigDecimal rate(long tableId, long srcCurrencyId, long destCurrencyId, Date date) {
		QFilter filter = new QFilter("exratetable", "=", tableId).and("orgcur", "=", srcCurrencyId).and("cur", "=", destCurrencyId)
				.and("effectdate", "<=", date);
		DynamicObject latest = null;
		for (DynamicObject row : Query.query("bd_exrate", "excval,effectdate", filter.toArray(), "effectdate", -1)) {
			latest = row;
		}
		return latest == null ? null : latest.getBigDecimal("excval");
	}
}
