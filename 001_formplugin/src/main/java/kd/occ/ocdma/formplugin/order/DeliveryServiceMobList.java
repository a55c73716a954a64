/*
 * Lists delivery records of the logged-in channel, split into not-delivered and delivered tabs by
 * distribution status. getListFilter rebuilds the single filter from the channel, the current tab
 * and the search text. The list refreshes on new data, search, tab switch and after either
 * delivery operation. After confirm or cancel delivery, that operation key is run on the selected
 * row's ocbsoc_delivery_record, any failure is shown as an error, and the list reloads.
 */
package kd.occ.ocdma.formplugin.order;

import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

/**
 * 销售发货单-配送状态页签
 */
public class DeliveryServiceMobList extends OcdmaFormMobPlugin implements TabSelectListener,
		MobileSearchTextChangeListener {

	// 控件properties
	private static final String SEARCHAP = "searchap";// 列表快速过滤
	private static final String BILLLISTAP = "billlistap";// 订单列表
	private static final String TABAP = "tabap";// 分类页签


	/**
	 * These keys are compared with the current tab; any other tab adds no status condition.
	 */
	private static final String TAB_NOTDELIVERY = "tab_notdelivery";//未配送的tab页签
	private static final String TAB_DELIVERY = "tab_delivery";//已配送的tab页签

	/**
	 * These keys are executed unchanged as operations on ocbsoc_delivery_record.
	 */
	private static final String OP_CANCELCONFIRM = "cancelconfirm";// 取消确认配送
	private static final String OP_CONFIRMDELIVERY= "confirmdelivery";//确认配送

	@Override
	public void registerListener(EventObject e) {
		this.addTabSelectListener(this, TABAP);
		MobileSearch search = this.getControl(SEARCHAP);
		// Changes to the search text arrive in click(MobileSearchTextChangeEvent) below.
		search.addMobileSearchTextChangeListener(this);
		super.registerListener(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		//选中页签
		Tab tab = this.getControl(TABAP);
		// The not-delivered tab is made current before the first refresh, so the initial list uses
		// distributionstatus 1.
		tab.selectTab(TAB_NOTDELIVERY);
		tab.activeTab(TAB_NOTDELIVERY);
		//刷新列表
		refreshBillList();
		super.afterCreateNewData(e);
	}

	@Override
	public void click(MobileSearchTextChangeEvent evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			case SEARCHAP:
				// 搜索
				refreshBillList();
				break;
		}
	}

	@Override
	public void tabSelected(TabSelectEvent evt) {
		Control control = (Control) evt.getSource();
		// The key is lower-cased before it is compared with tabap.
		String key = control.getKey().toLowerCase();
		switch (key) {
			case TABAP:
				// 分类页签切换
				refreshBillList();
				break;
		}
	}

	/**
	 * 刷新订单列表
	 */
	private void refreshBillList() {
		BillList billList = this.getControl(BILLLISTAP);
		// A single combined filter replaces the list's conditions.
		MobileControlUtils.BillListRefresh(billList, new QFilter[] { getListFilter() });
	}

	/**
	 * 拼接订单列表过滤条件
	 */
	private QFilter getListFilter() {
		// 基础过滤
		QFilter filter = new QFilter("distributionchannelid", "=", B2BUserHelper.getLoginChannelId());
		//根据页签状态进行过滤
		Tab tab = this.getControl(TABAP);
		// Unlike the confirmation list, no bill status condition is applied; only the channel, tab
		// and search text narrow the rows.
		String curTab = tab.getCurrentTab();
		// For example, on tab_notdelivery with no search text the filter is the login channel and
		// distributionstatus 1.
		if(TAB_NOTDELIVERY.equals(curTab)){
			//未配送
			filter.and("distributionstatus", "=", "1");
		}else if(TAB_DELIVERY.equals(curTab)){
			//已配送
			filter.and("distributionstatus", "=", "2");
		}
		// 快速过滤
		MobileSearch search = this.getControl(SEARCHAP);
		String searchText = search.getText();
		// Whitespace-only text is ignored, while other text is matched untrimmed against billno.
		if (searchText != null && !"".equals(searchText.trim())) {
			filter = filter.and(QMatches.ftlike(new String[] { searchText }, new String[] { "billno" }));
		}
		return filter;
	}

	/**
	 * 操作后执行
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String opKey = args.getOperateKey();
		switch (opKey) {
			case OP_CANCELCONFIRM:
			case OP_CONFIRMDELIVERY:
				BillList billList = this.getControl(BILLLISTAP);
				// Only the current selected row's primary key is passed to the operation.
				Object id = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
				// 执行确认配送或取消确认配送
				OperateOption operateOption = CommonUtils.getOperateOption();
				OperationResult result = OperationServiceHelper.executeOperate(opKey, "ocbsoc_delivery_record", new Object[] { id },
						operateOption);
				if (!result.isSuccess()) {
					this.getView().showErrorNotification(OperationResultUtil.getErrorInfoMsg(result));
				}
				// The list reloads after both success and failure.
				refreshBillList();
				break;
		}
		super.afterDoOperation(args);
	}

}
