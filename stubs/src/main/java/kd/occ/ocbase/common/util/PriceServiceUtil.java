// Stand-in for the sibling library: prices of goods lines from the price list rows (ocdbd_pricelist).
package kd.occ.ocbase.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;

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

	/** Results by the requests' keys; a request without a price row has no entry. */
	public static Map<String, PriceFetchResult> batchGetItemPrice(List<PriceFetchParam> params) {
		Map<String, PriceFetchResult> results = new HashMap<>();
		for (PriceFetchParam param : params) {
			PriceFetchResult result = find(param);
			if (result != null) {
				results.put(param.getParamUniKey(), result);
			}
		}
		return results;
	}

	/** The price row for the request, or null. */
	private static PriceFetchResult find(PriceFetchParam param) {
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
		return best == null ? null : new PriceFetchResult(best.getBigDecimal("price"));
	}
}
