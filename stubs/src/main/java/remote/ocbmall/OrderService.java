// Stand-in for the remote mall order service: the goods a supplier sells, the login user's cart lines, the goods shown on the home page and sale orders.
package remote.ocbmall;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Clock;
import host.Meta;
import host.Query;
import host.Session;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Sellable goods: the items (ocdbd_iteminfo) of the supplier's sale ranges (ocdbd_salerange: a
 * sale org, or a sale org's sale channel when the channel supplies) that the caller's filter
 * takes, ordered by number. Cart lines (ocepfp_cart) are the login user's, in one supplier group
 * (order channel, sale org, sale channel, supply relation).
 */
public final class OrderService {

	private static final String GOODS = "id,number,name,thumbnail,material,orderunit,orderunit.id,orderunit.name,assistunit,assistunit.id,"
			+ "barcodenumber,modelnum,picture1,picture2,picture3,picture4,picture5,material.taxrate.taxrate";
	private static final String CART = "id,item,auxpty,unit,auxunit,qty,auxqty";

	private OrderService() {
	}

	public static DynamicObjectCollection getMarketableGoods(long saleOrgId, long saleChannelId, long orderChannelId, QFilter filter) {
		return sellable(saleOrgId, saleChannelId, filter, 0, -1);
	}

	/** One page (from 1) of those goods. */
	public static DynamicObjectCollection getMarketableGoods(long saleOrgId, long saleChannelId, long orderChannelId, QFilter filter, int pageIndex,
			int pageRows) {
		return sellable(saleOrgId, saleChannelId, filter, Math.max(0, (pageIndex - 1) * pageRows), pageRows);
	}

	private static DynamicObjectCollection sellable(long saleOrgId, long saleChannelId, QFilter filter, int start, int limit) {
		QFilter range = new QFilter("id", "in", rangeItems(saleOrgId, saleChannelId));
		return Query.query("ocdbd_iteminfo", GOODS, new QFilter[] { range, filter }, "number", start, limit);
	}

	public static int getMarketableGoodsRecordCount(long saleOrgId, long saleChannelId, long orderChannelId, QFilter filter) {
		return getMarketableGoods(saleOrgId, saleChannelId, orderChannelId, filter).size();
	}

	public static List<Long> getMarketableGoodsId(long saleOrgId, long saleChannelId, long orderChannelId, QFilter filter) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject goods : getMarketableGoods(saleOrgId, saleChannelId, orderChannelId, filter)) {
			ids.add(goods.getLong("id"));
		}
		return ids;
	}

	private static List<Long> rangeItems(long saleOrgId, long saleChannelId) {
		List<Long> ids = new ArrayList<>();
		QFilter filter = new QFilter("saleorg", "=", saleOrgId).and("salechannel", "=", saleChannelId);
		for (DynamicObject range : Query.load("ocdbd_salerange", filter.toArray(), null)) {
			for (DynamicObject item : range.getDynamicObjectCollection("items")) {
				ids.add(item.getLong("fbasedataid_id"));
			}
		}
		return ids;
	}

	// ---- cart ----

	/** The line of the item and variant, or null. */
	public static DynamicObject getCartData(long itemId, long auxptyId, long orderChannelId, long saleOrgId, long saleChannelId, String supplyRelation) {
		QFilter filter = group(orderChannelId, saleOrgId, saleChannelId, supplyRelation).and("item", "=", itemId).and("auxpty", "=", auxptyId);
		DynamicObjectCollection rows = Query.query("ocepfp_cart", CART, filter.toArray(), null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The lines of these items (ids as text or numbers), every variant. */
	public static DynamicObjectCollection getCartData(List<?> itemIds, long orderChannelId, long saleOrgId, long saleChannelId, String supplyRelation) {
		QFilter filter = group(orderChannelId, saleOrgId, saleChannelId, supplyRelation).and("item", "in", itemIds);
		return Query.query("ocepfp_cart", CART, filter.toArray(), null, -1);
	}

	/** Deletes the login user's lines of these ids (and of these items, when given); gives how many went. */
	public static int deleteCartByIds(List<?> cartIds, List<?> itemIds) {
		QFilter filter = new QFilter("user", "=", Session.userId()).and("id", "in", cartIds);
		if (itemIds != null) {
			filter.and("item", "in", itemIds);
		}
		return DeleteServiceHelper.delete("ocepfp_cart", filter.toArray());
	}

	public static void deleteCartBySupplyRelation(long orderChannelId, long saleOrgId, long saleChannelId, String supplyRelation) {
		DeleteServiceHelper.delete("ocepfp_cart", group(orderChannelId, saleOrgId, saleChannelId, supplyRelation).toArray());
	}

	/** Each given line (item, auxpty, unit, auxunit, qty, auxqty) replaces the quantities of the user's line, or becomes one. */
	public static void replaceCartQtyByQuickOrder(long orderChannelId, long saleOrgId, long saleChannelId, String supplyRelation, List<DynamicObject> lines) {
		write(orderChannelId, saleOrgId, saleChannelId, supplyRelation, lines, false);
	}

	/** The same, but the quantities are added to those of the user's line. */
	public static void saveCartByQuickOrder(long orderChannelId, long saleOrgId, long saleChannelId, String supplyRelation, List<DynamicObject> lines) {
		write(orderChannelId, saleOrgId, saleChannelId, supplyRelation, lines, true);
	}

	public static void updateCartQtyById(long cartId, BigDecimal qty, BigDecimal auxQty) {
		DynamicObject line = Store.find("ocepfp_cart", cartId);
		if (line != null) {
			line.set("qty", qty);
			line.set("auxqty", auxQty);
			Store.save(line);
		}
	}

	public static void updateCartAuxptyById(long cartId, long auxptyId) {
		DynamicObject line = Store.find("ocepfp_cart", cartId);
		if (line != null) {
			line.set("auxpty", auxptyId);
			Store.save(line);
		}
	}

	private static void write(long orderChannelId, long saleOrgId, long saleChannelId, String supplyRelation, List<DynamicObject> lines, boolean add) {
		for (DynamicObject given : lines) {
			long itemId = given.getLong("item_id");
			long auxptyId = given.getLong("auxpty_id");
			QFilter filter = group(orderChannelId, saleOrgId, saleChannelId, supplyRelation).and("item", "=", itemId).and("auxpty", "=", auxptyId);
			List<DynamicObject> found = Query.load("ocepfp_cart", filter.toArray(), null);
			DynamicObject line = found.isEmpty() ? newLine(orderChannelId, saleOrgId, saleChannelId, supplyRelation) : found.get(0);
			BigDecimal qty = zero(given.getBigDecimal("qty"));
			BigDecimal auxQty = zero(given.getBigDecimal("auxqty"));
			line.set("item", itemId);
			line.set("auxpty", auxptyId);
			line.set("unit", given.getLong("unit_id"));
			if (given.getLong("auxunit_id") != 0L || !add) {
				line.set("auxunit", given.getLong("auxunit_id"));
			}
			line.set("qty", add ? zero(line.getBigDecimal("qty")).add(qty) : qty);
			line.set("auxqty", add ? zero(line.getBigDecimal("auxqty")).add(auxQty) : auxQty);
			Store.save(line);
		}
	}

	private static DynamicObject newLine(long orderChannelId, long saleOrgId, long saleChannelId, String supplyRelation) {
		DynamicObject line = new DynamicObject(Meta.of("ocepfp_cart").getType());
		line.set("user", Session.userId());
		line.set("orderchannel", orderChannelId);
		line.set("saleorg", saleOrgId);
		line.set("salechannel", saleChannelId);
		line.set("supplyrelation", supplyRelation);
		DynamicObject channel = Store.find("ocdbd_channel", orderChannelId);
		line.set("currency", channel == null ? 0L : channel.getLong("currency_id"));
		return line;
	}

	private static QFilter group(long orderChannelId, long saleOrgId, long saleChannelId, String supplyRelation) {
		return new QFilter("user", "=", Session.userId()).and("orderchannel", "=", orderChannelId).and("saleorg", "=", saleOrgId)
				.and("salechannel", "=", saleChannelId).and("supplyrelation", "=", supplyRelation);
	}

	private static BigDecimal zero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	// ---- sale orders ----

	/** The sale order (ocbsoc_saleorder) with all its entries, the item rows in seq order; null when there is none. */
	public static DynamicObject getSaleOrder(Object orderId) {
		DynamicObject order = Store.find("ocbsoc_saleorder", orderId);
		if (order != null) {
			order.getDynamicObjectCollection("itementry").sort(Comparator.comparingInt(row -> row.getInt("seq")));
		}
		return order;
	}

	/**
	 * Per order found, "qty" and "auxqty": the approved quantities of its rows that are not
	 * combination parents (a combination's parts carry them).
	 */
	public static Map<Long, Map<String, BigDecimal>> getOrderItemsQty(List<?> orderIds) {
		Map<Long, Map<String, BigDecimal>> totals = new HashMap<>();
		for (DynamicObject order : Query.load("ocbsoc_saleorder", new QFilter("id", "in", orderIds).toArray(), null)) {
			BigDecimal qty = BigDecimal.ZERO;
			BigDecimal auxQty = BigDecimal.ZERO;
			for (DynamicObject row : order.getDynamicObjectCollection("itementry")) {
				if (row.getLong("combinationid_id") == 0L || row.getLong("combineparentid") != 0L) {
					qty = qty.add(zero(row.getBigDecimal("approveqty")));
					auxQty = auxQty.add(zero(row.getBigDecimal("approveassistqty")));
				}
			}
			Map<String, BigDecimal> total = new HashMap<>(2);
			total.put("qty", qty);
			total.put("auxqty", auxQty);
			totals.put(order.getLong("id"), total);
		}
		return totals;
	}

	// ---- home page windows ----

	/**
	 * The goods of the channel's orders (submitted or later) dated within the last month, by
	 * ordered quantity, most first; one entry per item and supplier.
	 */
	public static List<JSONObject> getMostAmountOrderGoods(long orderChannelId) {
		Calendar monthAgo = Calendar.getInstance();
		monthAgo.setTime(Clock.now());
		monthAgo.add(Calendar.MONTH, -1);
		QFilter filter = new QFilter("orderchannelid", "=", orderChannelId).and("billstatus", "!=", "A").and("orderdate", ">=", monthAgo.getTime());
		Map<String, BigDecimal> amounts = new LinkedHashMap<>();
		Map<String, JSONObject> goods = new LinkedHashMap<>();
		for (DynamicObject order : Query.load("ocbsoc_saleorder", filter.toArray(), null)) {
			for (DynamicObject row : order.getDynamicObjectCollection("itementry")) {
				DynamicObject item = row.getDynamicObject("itemid");
				if (item == null) {
					continue;
				}
				String key = item.getPkValue() + "_" + order.getLong("saleorgid_id") + "_" + order.getLong("salechannelid_id");
				goods.computeIfAbsent(key, k -> goods(item, order.getLong("saleorgid_id"), order.getLong("salechannelid_id"), order.getString("supplyrelation")));
				amounts.merge(key, zero(row.getBigDecimal("approveqty")), BigDecimal::add);
			}
		}
		List<String> keys = new ArrayList<>(goods.keySet());
		keys.sort((a, b) -> amounts.get(b).compareTo(amounts.get(a)));
		List<JSONObject> result = new ArrayList<>();
		for (String key : keys) {
			result.add(goods.get(key));
		}
		return result;
	}

	/**
	 * For each window row (its id) of the home page configuration, the goods of its goods class
	 * (itemclass, sub-classes included) that the channel's enabled suppliers sell.
	 */
	public static Map<Long, List<JSONObject>> getShowItemListGroupByType(long orderChannelId, DynamicObjectCollection itemTypes) {
		Map<Long, List<JSONObject>> windows = new LinkedHashMap<>();
		QFilter filter = new QFilter("orderchannel", "=", orderChannelId).and("enable", "=", "1");
		List<DynamicObject> relations = Query.load("ocdbd_channel_authorize", filter.toArray(), null);
		for (DynamicObject itemType : itemTypes) {
			List<JSONObject> list = new ArrayList<>();
			for (DynamicObject relation : relations) {
				long saleOrgId = relation.getLong("saleorg_id");
				long saleChannelId = relation.getLong("salechannel_id");
				DynamicObject itemClass = itemType.getDynamicObject("itemclass");
				QFilter ofType = new QFilter("itemclassentity.goodsclasssid.longnumber", "like", (itemClass == null ? "" : itemClass.getString("longnumber")) + "%");
				for (DynamicObject row : getMarketableGoods(saleOrgId, saleChannelId, orderChannelId, ofType)) {
					list.add(goods(Store.find("ocdbd_iteminfo", row.get("id")), saleOrgId, saleChannelId, relation.getString("supplyrelation")));
				}
			}
			windows.put(itemType.getLong("id"), list);
		}
		return windows;
	}

	private static JSONObject goods(DynamicObject item, long saleOrgId, long saleChannelId, String supplyRelation) {
		JSONObject json = new JSONObject();
		json.put("id", item.getPkValue());
		json.put("name", item.getString("name"));
		json.put("number", item.getString("number"));
		json.put("thumbnail", item.getString("thumbnail"));
		json.put("saleorgid", saleOrgId);
		json.put("saleCustomerId", saleChannelId);
		DynamicObject supplier = saleChannelId != 0L ? Store.find("ocdbd_channel", saleChannelId) : Store.find("bos_org", saleOrgId);
		json.put("saleCustomerName", supplier == null ? "" : supplier.getString("name"));
		json.put("supplyRelation", supplyRelation);
		return json;
	}
}
