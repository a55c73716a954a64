/*
 * Lists the flow entries of one rebate account, identified by the ids that RebateBalanceList
 * passes in, optionally narrowed to a date range. Every filter value except the dates comes from
 * the form's string custom parameters. The list is set to load virtually, receives its filter
 * before binding, and is refreshed whenever the start or end date changes.
 */
package kd.occ.ocdma.formplugin.rebate;

import java.util.Date;
import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.helper.BillViewHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

/**
 * 反利账户-流水信息
 */
 
public class RebateFlowList extends OcdmaFormMobPlugin {
	private static final String enddate = "enddate";
	private static final String startdate = "startdate";
	private static final String incentivelist = "incentivelist";

	@Override
	public void initialize() {
		super.initialize();
		
		BillViewHelper.setisVirtualLoad(getView(), incentivelist);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "back" });
	}

	@Override
	public void beforeBindData(EventObject e) {
		BillList incentiveList = this.getControl(incentivelist);
		// The filter is set on the list before binding, using the same conditions that the
		// date-change refresh rebuilds.
		MobileControlUtils.setFilter(incentiveList, new QFilter[] { getCustomerFilter() });
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		switch (key) {
			case enddate:
			case startdate:
				BillList incentiveList = this.getControl(incentivelist);
				MobileControlUtils.BillListRefresh(incentiveList, new QFilter[] { getCustomerFilter() });
				break;
		}
		super.propertyChanged(e);
	}
	
	private QFilter getCustomerFilter() {
		long channelId = getLongCustomParam("channelid");
		long accountTypeId = getLongCustomParam("accounttypeid");
		String type = (String) getView().getFormShowParameter().getCustomParam("type");
		long orgId = getLongCustomParam("orgid");
		long receiveChannelId = getLongCustomParam("receivechannelid");
		long customerId = getLongCustomParam("customerid");

		QFilter filter = new QFilter("channel", "=", channelId);
		// The account type id is matched against the field "accout".
		filter.and("accout", "=", accountTypeId);
		filter.and("customer", "=", customerId);
		// Type "A" adds an org condition and "B" adds a receiving channel condition. Any other
		// type, including a missing one, adds neither.
		if ("A".equals(type)) {
			filter.and("org", "=", orgId);
		} else if ("B".equals(type)) {
			filter.and("receivechannel", "=", receiveChannelId);
		}
		Date startDate = (Date) this.getValue(startdate);
		Date endDate = (Date) this.getValue(enddate);
		// The range applies only when both dates are set; a single date adds no condition.
		// getDayFirst and getDayLast widen it to whole days, so equal start and end dates cover
		// that full day.
		if (startDate != null && endDate != null) {
			filter.and("createtime", ">=", DateUtil.getDayFirst(startDate));
			filter.and("createtime", "<=", DateUtil.getDayLast(endDate));
		}
		return filter;
	}

	private long getLongCustomParam(String param) {
		// The cast expects string parameters, which is how RebateBalanceList sends them.
		String paramStr = (String) getView().getFormShowParameter().getCustomParam(param);
		if (StringUtils.isNotNull(paramStr)) {
			return Long.parseLong(paramStr);
		}
		// A missing or empty parameter yields 0, which still becomes an "= 0" condition in the
		// filter.
		return 0;
	}
}
