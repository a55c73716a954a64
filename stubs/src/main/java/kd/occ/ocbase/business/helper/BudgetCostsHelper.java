// Stand-in for the sibling library: the budget rows of market costs and their available amounts.
package kd.occ.ocbase.business.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;

public final class BudgetCostsHelper {

	private BudgetCostsHelper() {
	}

	/**
	 * The budget row (ocmem_budgetbalance, with availableamount and number) of the expense type and
	 * currency whose period holds the bill date, for the org and channel given; an org or channel
	 * of 0 takes the rows kept without one. Null when there is none.
	 */
	public static DynamicObject queryBudgetCostsInfo(Long orgId, Long channelId, long currencyId, long expenseTypeId, Date billDate) {
		if (billDate == null) {
			return null;
		}
		QFilter filter = new QFilter("expensetype", "=", expenseTypeId);
		filter.and("currency", "=", currencyId);
		filter.and("org", "=", orgId == null ? 0L : orgId);
		filter.and("channel", "=", channelId == null ? 0L : channelId);
		filter.and("begindate", "<=", billDate);
		filter.and("enddate", ">=", DateUtil.getDayFirst(billDate));
		DynamicObject[] rows = BusinessDataServiceHelper.load("ocmem_budgetbalance", "id,number,availableamount", filter.toArray(), "begindate desc");
		return rows.length == 0 ? null : rows[0];
	}
}
