package kd.occ.ocdma.business.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.helper.CUserHelper;

/**
 * Order helpers over the login user's cart, the goods an order channel may buy, the orders it may
 * see and the order service.
 */
public final class SaleOrderHelper {

	private SaleOrderHelper() {
	}

	/**
	 * Calls a method of the order service: "getSaleOrder" {orderId} gives the whole sale order
	 * (null when there is none), "getOrderItemsQty" {orderIds} the ordered quantities by order id.
	 */
	public static Object invokeOrderService(String method, Object[] args) {
		// All calls go to the mall app's OrderService. The untyped result must be cast by each
		// caller.
		return DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", method, args);
	}

	/** The login user's cart lines the filter takes (id, item, auxpty, unit, auxunit, qty, auxqty), oldest first. */
	public static DynamicObjectCollection getCartData(QFilter filter) {
		// This limits the query to the current user's lines. It is joined by AND with the caller's
		// filter and sorted by id ascending.
		QFilter ofUser = new QFilter("user", "=", RequestContext.get().getCurrUserId());
		return QueryServiceHelper.query("ocepfp_cart", "id,item,auxpty,unit,auxunit,qty,auxqty", new QFilter[] { ofUser, filter }, "id");
	}

	/** Deletes the login user's cart lines of these ids that hold one of these items; gives how many went. */
	public static int deleteCartByIds(List<Long> cartIds, List<Long> itemIds) {
		// The service must return an integer, because the cast unboxes it.
		return (int) invokeOrderService("deleteCartByIds", new Object[] { cartIds, itemIds });
	}

	/** Filters (a list the caller may add to) of the enabled items the supplier sells to the order channel. */
	@SuppressWarnings("unchecked")
	public static List<QFilter> getItemFilter(long saleOrgId, long saleChannelId, long orderChannelId) {
		List<Long> itemIds = (List<Long>) invokeOrderService("getMarketableGoodsId",
				new Object[] { saleOrgId, saleChannelId, orderChannelId, new QFilter("enable", "=", "1") });
		// The capacity of 2 leaves room for the one filter a caller adds.
		List<QFilter> filters = new ArrayList<>(2);
		filters.add(new QFilter("id", "in", itemIds));
		return filters;
	}

	/** The quantity in srcUnit converted to destUnit for the material; 0 when the units do not convert. */
	public static BigDecimal unitConvert(BigDecimal qty, long destUnitId, long srcUnitId, long materialId) {
		// The argument order differs here: this method takes dest before src, and the helper takes
		// src before dest.
		return UnitConvertHelper.calculateDestQty(qty, materialId, srcUnitId, destUnitId);
	}

	/** Orders of the channels the login user may order for (a new filter the caller may add to). */
	public static QFilter getOrderChannelFilter() {
		// This is a new filter on each call, so callers may change it freely.
		return new QFilter("orderchannelid", "in", CUserHelper.getAuthorizedChannelIdList());
	}
}
