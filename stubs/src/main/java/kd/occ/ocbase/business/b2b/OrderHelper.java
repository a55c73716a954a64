// Stand-in for the sibling library: price requests of goods lines and the price figures of a line.
package kd.occ.ocbase.business.b2b;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.util.PriceServiceUtil;

public final class OrderHelper {

	private OrderHelper() {
	}

	public static PriceFetchParam builderPriceFetchParam(long saleOrgId, long priceChannelId, long itemId, long auxptyId, long unitId, long currencyId,
			BigDecimal qty) {
		return new PriceFetchParam(saleOrgId, priceChannelId, itemId, auxptyId, unitId, currencyId, qty);
	}

	/**
	 * The figures of a line priced by the result: taxprice (list price with tax), pricediscount
	 * (no discount comes from a price list row: 0) and actualtaxprice, at the currency's price
	 * precision (2 without a currency). The last two arguments give no discount here either.
	 */
	public static HashMap<String, Object> getPriceMap(PriceFetchResult result, DynamicObject settleCurrency, BigDecimal qty, BigDecimal taxRate,
			BigDecimal discountRate, BigDecimal discountAmount) {
		int precision = settleCurrency == null ? 2 : settleCurrency.getInt("priceprecision");
		BigDecimal taxPrice = (result == null ? BigDecimal.ZERO : result.getTaxPrice()).setScale(precision, RoundingMode.HALF_UP);
		HashMap<String, Object> prices = new HashMap<>();
		prices.put("taxprice", taxPrice);
		prices.put("pricediscount", BigDecimal.ZERO);
		prices.put("actualtaxprice", taxPrice);
		return prices;
	}

	/** The same figures for a request priced now; a request without a price row gives 0. */
	public static HashMap<String, Object> getPriceMap(PriceFetchParam param, DynamicObject settleCurrency, BigDecimal qty, BigDecimal taxRate) {
		return getPriceMap(PriceServiceUtil.getItemPrice(param), settleCurrency, qty, taxRate, BigDecimal.ZERO, BigDecimal.ZERO);
	}
}
