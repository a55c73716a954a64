// Stand-in for the sibling library: prices of goods lines from the price list rows (ocdbd_pricelist).
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.constants.SaleSubItem;

/**
 * A price list belongs to a sale org (owner empty) or, when a sale channel supplies, to that
 * channel (owner); it is for one currency and for one customer price channel or, with channel
 * empty, for all. Its rows price an item in a unit, for one variant or (auxpty empty) for all.
 * The most specific row wins: the customer's own list before the general one, the variant's row
 * before the general row.
 */
public final class PriceServiceUtil {

	private PriceServiceUtil() {
	}

	/** Results by the requests' keys; a request without a price row gets the price 0. */
	public static Map<String, PriceFetchResult> batchGetItemPrice(List<PriceFetchParam> params) {
		Map<String, PriceFetchResult> results = new HashMap<>();
		for (PriceFetchParam param : params) {
			results.put(param.getParamUniKey(), getItemPrice(param));
		}
		return results;
	}

	/**
	 * The price of one request (0 without a price row). A combination's parts are priced by their
	 * share (pricepercent) of its price, per unit of the part (its quantity in one combination),
	 * at the currency's price precision.
	 */
	public static PriceFetchResult getItemPrice(PriceFetchParam param) {
		BigDecimal price = find(param);
		price = price == null ? BigDecimal.ZERO : price;
		List<SaleSubItem> parts = new ArrayList<>();
		if (param.isCombItem()) {
			DynamicObject currency = Store.find("bd_currency", param.getCurrencyId());
			int precision = currency == null ? 2 : currency.getInt("priceprecision");
			QFilter filter = new QFilter("combitemid", "=", param.getItemId()).and("status", "=", "C").and("isonsell", "=", "1");
			for (DynamicObject part : Query.query("ocdbd_itemcombination", "itemdetail.item item,itemdetail.qty qty,itemdetail.pricepercent pricepercent",
					filter.toArray(), null, -1)) {
				BigDecimal qty = part.getBigDecimal("qty");
				BigDecimal partPrice = qty == null || qty.signum() == 0 ? BigDecimal.ZERO
						: price.multiply(part.getBigDecimal("pricepercent")).divide(new BigDecimal(100).multiply(qty), precision, RoundingMode.HALF_UP);
				parts.add(new SaleSubItem(part.getLong("item"), partPrice));
			}
		}
		return new PriceFetchResult(price, parts);
	}

	/** The price of the best price row for the request, or null. */
	private static BigDecimal find(PriceFetchParam param) {
		QFilter filter = param.isChannelSupply() ? new QFilter("owner", "=", param.getOwnerId())
				: new QFilter("saleorg", "=", param.getSaleOrgId()).and("owner", "=", 0L);
		filter.and("currency", "=", param.getCurrencyId()).and("channel", "in", new Long[] { 0L, param.getPriceChannelId() })
				.and("priceentry.item", "=", param.getItemId()).and("priceentry.unit", "=", param.getUnitId())
				.and("priceentry.auxpty", "in", new Long[] { 0L, param.getAuxptyId() });
		DynamicObject best = null;
		int bestScore = -1;
		for (DynamicObject row : Query.query("ocdbd_pricelist", "channel,priceentry.auxpty auxpty,priceentry.price price", filter.toArray(), null, -1)) {
			int score = (row.getLong("channel") != 0L ? 2 : 0) + (row.getLong("auxpty") != 0L ? 1 : 0);
			if (score > bestScore) {
				best = row;
				bestScore = score;
			}
		}
		return best == null ? null : best.getBigDecimal("price");
	}
}
