// Stand-in for the sibling library: sale order lookups (channel sales staff, region, warehouse, receipt offsets, account balances).
package kd.occ.ocbase.business.helper.saleorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class SaleOrderBusinessHelper {

	private SaleOrderBusinessHelper() {
	}

	/** The channel's sales staff rows (salesorginfo: saler, department) for that sale org, in entry order. */
	public static List<DynamicObject> getChannelSaleOrgInfoList(DynamicObject orderChannel, long saleOrgId) {
		List<DynamicObject> rows = new ArrayList<>();
		if (orderChannel != null) {
			for (DynamicObject row : orderChannel.getDynamicObjectCollection("salesorginfo")) {
				if (row.getLong("entrysaleorg_id") == saleOrgId) {
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/** The sales region (bd_region) the department belongs to, 0 when none. */
	public static long getRegionidByDepartment(long departmentId) {
		if (departmentId == 0L) {
			return 0L;
		}
		DynamicObject region = QueryServiceHelper.queryOne("bd_region", "id", new QFilter("departments.fbasedataid", "=", departmentId).toArray());
		return region == null ? 0L : region.getLong("id");
	}

	/** The channel's enabled default warehouse, 0 when none. */
	public static long getDefaultErpChanelWarehouse(long orderChannelId) {
		QFilter filter = new QFilter("ownerchannelid", "=", orderChannelId).and("isdefault", "=", true).and("enable", "=", "1");
		DynamicObject warehouse = QueryServiceHelper.queryOne("ocdbd_warehouse", "id", filter.toArray());
		return warehouse == null ? 0L : warehouse.getLong("id");
	}

	/** Every receipt-offset item (id, type, moneyaccountid, isshareoffset), by number. */
	public static DynamicObjectCollection getReceiptOffsetDynObjColl() {
		return QueryServiceHelper.query("ocdbd_receiptoffset", "id,type,moneyaccountid,isshareoffset", null, "number");
	}

	/**
	 * The available balance of the customer's account rows of that account type with the
	 * settlement org, for the balance channel in that currency, received from the sale channel
	 * when one supplies, else from the org.
	 */
	public static BigDecimal getAvailableBalanceAmount(long settleOrgId, long customerId, long balanceChannelId, long saleChannelId, long settleCurrencyId,
			long accountId) {
		QFilter filter = new QFilter("channel", "=", balanceChannelId).and("accounttype", "=", accountId).and("setcurrency", "=", settleCurrencyId)
				.and("receivechannel", "=", saleChannelId).and("org", "=", settleOrgId).and("customer", "=", customerId);
		BigDecimal balance = BigDecimal.ZERO;
		for (DynamicObject account : Query.query("ocdbd_rebateaccount", "availablebalance", filter.toArray(), null, -1)) {
			balance = balance.add(account.getBigDecimal("availablebalance"));
		}
		return balance;
	}
}
