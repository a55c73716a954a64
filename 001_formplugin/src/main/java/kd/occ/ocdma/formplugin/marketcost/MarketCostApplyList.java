/*
 * Drives a mobile list of market cost apply bills. Each refresh rebuilds the filters from the
 * status span, the date span, the search text and the login channel, then hands them to the bill
 * list along with an optional sort order. The toolbar buttons run submit, unsubmit, delete or
 * close on the focused row through the operation service, throw on failure and then refresh the
 * list. The customer button cycles a sort stored in the model field "ordernum". Clicking a row
 * opens the bill form to view it, and modify opens it to edit only when the selected bill has
 * status "A".
 */
package kd.occ.ocdma.formplugin.marketcost;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;
import kd.occ.ocepfp.common.util.DateUtil;

/**
 * 移动端我的市场费用申请单列表。
 *
 */
public class MarketCostApplyList extends OcbaseFormMobPlugin
    implements ListRowClickListener, MobileSearchTextChangeListener {
    /**
     * 常量字段
     */
    private static final String SEARCH_AP = "search";
    /**
     * Keys of the view controls and model fields that this plugin reads or refreshes.
     */
    private static final String STATUSSPAN = "statusspan";
    private static final String ORDERDATESPAN = "orderdatespan";
    private static final String BILLLISTAP = "billlistap";
    private static final String BILLDATE = "billdate";
    private static final String CUSTOMERBUTTON = "customerbutton";
    
    /**
     * These keys serve both as button keys in click() and as the operation selectors in
     * doOperation().
     */
    public static final String BT_NEW = "new";
    public static final String SUBMIT = "submit";
    public static final String UNSUBMIT = "unsubmit";
    public static final String DELETE = "delete";
    public static final String MODIFY = "modify";
    public static final String CLOSEBILL = "closebill";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these keys are routed to click(EventObject).
        this.addClickListeners(new String[] { CUSTOMERBUTTON, BT_NEW, SUBMIT, UNSUBMIT, DELETE, MODIFY, CLOSEBILL});
        MobileSearch search = getView().getControl(SEARCH_AP);
        // Text changes in the search box are routed to click(MobileSearchTextChangeEvent), which
        // reruns every filter.
        search.addMobileSearchTextChangeListener(this);
        BillList billList = this.getControl(BILLLISTAP);
        billList.addListRowClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        List<QFilter> tbFilters;
        BillList billList = this.getControl(BILLLISTAP);
        // STATUSSPAN has no break, so a status change first updates the buttons and then refreshes
        // the list like a date change.
        switch (key) {            
            case STATUSSPAN:              
                setButtonVisibleByStatus();
                // 状态变化后同样刷新列表
            case ORDERDATESPAN:              
                tbFilters = getAllFilters();
                // A null order leaves the list's current sort in place, because BillListRefresh
                // only sets a non-empty order.
                BillListRefresh(billList, tbFilters, null);
                break;          
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Applies the sort held in "ordernum" on first bind, and also advances it, so the next
        // customer-button click uses the following sort in the cycle.
        orderByCustomer();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {            
            case CUSTOMERBUTTON:
                orderByCustomer();
                break;
            case BT_NEW:
            	showNewBill();
                break;
            case SUBMIT:
                // doOperation throws KDBizException when the operation fails, so the success
                // notification is shown only after a successful run.
                doOperation(SUBMIT);
                this.getView().showSuccessNotification("提交成功。");
                break;
            case DELETE:
                // The delete runs later in confirmCallBack, matched by this callback id, and only
                // if the user answers Yes.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deleteItemCallBack", this);
                this.getView().showConfirm(
				ResManager.loadKDString("确定删除吗？", "MarketCostApplyList_1", "occ-ocdma-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, ConfirmTypes.Wait, confirmCallBacks);
                break;
            case UNSUBMIT:
                doOperation(UNSUBMIT);
                this.getView().showSuccessNotification("撤销成功。");
                break;
            case MODIFY:
                // Throws unless the selected bill has status "A", so the edit form never opens for
                // other statuses.
                validateStatus();
                showFormBill(OperationStatus.EDIT);
                break;
            case CLOSEBILL:
                doOperation(CLOSEBILL);
                this.getView().showSuccessNotification("关闭成功。");
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Any answer other than Yes ends here without running an operation.
        boolean isYes = messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes);
        if (!isYes) {
            return;
        }
        switch (callBackId) {
            case "deleteItemCallBack":
                doOperation(DELETE);
                getView().showSuccessNotification("删除成功。");
                break;
            default:
                break;
        }
    }


    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListRowClickListener.super.listRowClick(evt);
        // Opens the focused row's bill read-only.
        showFormBill(OperationStatus.VIEW);
    }
    
    /**
     * 打开新增表单
     */
    private void showNewBill() {
    	// No "billId" parameter is set here, so the form opens without an existing bill, unlike
    	// showFormBill.
    	MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
    	mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
    	mobileBillShowParameter.setFormId("ocdma_marketcost_add");
        getView().showForm(mobileBillShowParameter);
    }

    private void showFormBill(OperationStatus operationStatus) {
        BillList billList = this.getControl(BILLLISTAP);
        // The focused row's primary key is passed to the form as the string custom parameter
        // "billId".
        Object billId = billList.getFocusRowPkId();
        MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
        //设置form的打开方式为浮动
        mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileBillShowParameter.setStatus(operationStatus);
        mobileBillShowParameter.setCustomParam("billId", String.valueOf(billId));
        mobileBillShowParameter.setFormId("ocdma_marketcost_add");
        getView().showForm(mobileBillShowParameter);

    }
    
   /**
    * 校验状态是否为暂存
    */
	private void validateStatus() {
		BillList billList = this.getControl(BILLLISTAP);
		// Checks the current selected row's status, while showFormBill opens the focused row.
		ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
		String billStatus = listSelectedRow.getBillStatus();
		if (!StringUtils.equals("A", billStatus)) {
			throw new KDBizException("只有暂存状态的单据才能修改");
		}
	}
    
    public void orderByCustomer() {
        String asc = "orderchannel.name asc";
        String desc = "orderchannel.name desc";
        Control iconup = getView().getControl("iconup");
        Control icondowm = getView().getControl("icondowm");
        // Reads the current step of the sort cycle: 1 means ascending by channel name, 2 means
        // descending, and any other value means bill date then create time, both descending.
        int ordernum = (int)getModel().getValue("ordernum");
        List<QFilter> tbFilters = getAllFilters();
        BillList billList = this.getControl(BILLLISTAP);
        // The highlighted icon (#16b0f1) marks the active direction, and #666666 marks an inactive
        // one.
        if (ordernum == 1) {
            MobileControlUtils.ControlSetFrontAndBackColor(iconup, "#16b0f1", null);
            MobileControlUtils.ControlSetFrontAndBackColor(icondowm, "#666666", null);
            BillListRefresh(billList, tbFilters, asc);
        }
        else if (ordernum ==2) {
            MobileControlUtils.ControlSetFrontAndBackColor(iconup, "#666666", null);
            MobileControlUtils.ControlSetFrontAndBackColor(icondowm, "#16b0f1", null);
            BillListRefresh(billList, tbFilters, desc);
        }
        else {
            MobileControlUtils.ControlSetFrontAndBackColor(iconup, "#666666", null);
            MobileControlUtils.ControlSetFrontAndBackColor(icondowm, "#666666", null);
            BillListRefresh(billList, tbFilters, BILLDATE + " desc, createtime desc");
        }     
        // Advances the cycle after the sort is applied. For example 1 becomes 2, 2 becomes 0 (3 %
        // 3), and 0 becomes 1, so repeated clicks go asc, desc, date order, asc.
        ordernum ++;
        ordernum = ordernum %3;
        this.getModel().setValue("ordernum", ordernum);
    }
    
    private QFilter getStatusFilter() {
        QFilter filter = null;
        String status = (String)this.getModel().getValue(STATUSSPAN);
        // Status "1" adds no status condition. The list is then limited only by the date, text and
        // channel filters. Any other status, voided "H" included, keeps the bills of that status.
        if (StringUtils.equals(status, "1")) { //所有
            filter = null;
        }
        else { //其他
            filter = new QFilter("billstatus", "=", status);
        }
        return filter;
    }
    
    private QFilter getDateFilter() {
        QFilter filter = null;
        String orderDate = (String)this.getModel().getValue(ORDERDATESPAN);
        // "A" keeps bills dated within this week's first and last day, and "B" keeps those within
        // this month's. "C" keeps bills dated strictly after 90 days before now. Any other value
        // returns null, so no date condition is added.
        switch (orderDate) {         
            case "A":
                filter = new QFilter(BILLDATE, ">=", DateUtil.getFirstDayOfWeek());
                filter.and(BILLDATE, "<=", DateUtil.getLastDayOfWeek());
                break;
            case "B":
                filter = new QFilter(BILLDATE, ">=", DateUtil.getFirstDayOfMonth());
                filter.and(BILLDATE, "<=", DateUtil.getLastDayOfMonth());
                break;
            case "C":
                filter = new QFilter(BILLDATE, ">", DateUtil.asDate(LocalDateTime.now().minusDays(90)));
                break;
            default: 
                break;
        }
        return filter;
    }

    private QFilter getTextSearchFilter() {
        MobileSearch search = this.getControl(SEARCH_AP);
        String searchText = search.getText();
        QFilter filter = null;
        // Blank or whitespace-only text adds no condition. Otherwise the untrimmed text is
        // full-text matched against the bill number and the channel name.
        if (searchText != null && !"".equals(searchText.trim())) {
        	filter = QMatches.ftlike(new String[]{searchText}, new String[]{"billno","orderchannel.name"});
        }

        return filter;
    }

    private List<QFilter> getAllFilters() {
        // Conditions are collected in the order status, date, text, channel. Only the channel
        // condition is added every time, so the list never shows other channels' bills.
        List<QFilter> tbFilters = new ArrayList<>(4);
        QFilter StatusFilter = getStatusFilter();
        QFilter DateFilter = getDateFilter();
        QFilter searchFilter = getTextSearchFilter();
        if (StatusFilter != null) {
            addFilter(tbFilters, StatusFilter);
        }
        if (DateFilter != null) {
            addFilter(tbFilters, DateFilter);
        }
        if (searchFilter != null) {
            addFilter(tbFilters, searchFilter);
        }
        // 只显示当前登录渠道的单据
        addFilter(tbFilters, getLoginUserQFilter());
        return tbFilters;
    }

    public void BillListRefresh(BillList control, List<QFilter> tbFilters, String orderBy) {
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.setQFilters(tbFilters);
        // The sort is applied only when given. Passing null or "" keeps the order the list already
        // has.
        if (orderBy != null && orderBy.length() > 0) {
            control.setOrderBy(orderBy);
        }
        // The new filter parameter replaces the previous one, so every refresh must pass the full
        // filter list and not only the changed condition.
        control.setQueryFilterParameter(filterParameter);
        control.refresh();
    }

    private void addFilter(List<QFilter> tbFilters, QFilter filter) {
        // Skips a null condition, so optional filters can be passed without a check at the call
        // site.
        if (filter != null) {
            tbFilters.add(filter);
        }
    }

    @Override
    public void click(MobileSearchTextChangeEvent event) {
        // Reruns all filters with the existing sort, so the search text is combined with the
        // current status, date and channel conditions.
        BillList billList = this.getControl(BILLLISTAP);
        List<QFilter> tbFilters = getAllFilters();
        BillListRefresh(billList, tbFilters, null);     
    }

    /**
     * 按单据状态进行show/hide操作按钮
     */
    private void setButtonVisibleByStatus() {
        String status = (String)getModel().getValue(STATUSSPAN);
        // Status "1" shows every action, and an unknown status hides them all.
        switch (status) {
            case "A": // 暂存
                getView().setVisible(true, SUBMIT, DELETE, MODIFY);
                getView().setVisible(false, UNSUBMIT, CLOSEBILL);
                break;
            case "B": // 提交
                getView().setVisible(true, UNSUBMIT);
                getView().setVisible(false, SUBMIT, DELETE, MODIFY, CLOSEBILL);
                break;
            case "E": // 审核
            case "F": // 终止
                getView().setVisible(true, CLOSEBILL);
                getView().setVisible(false, SUBMIT, DELETE, MODIFY, UNSUBMIT);
                break;
            case "1": // 所有
                getView().setVisible(true, SUBMIT, DELETE, MODIFY, UNSUBMIT,
                    CLOSEBILL);
                break;
            default:
                getView().setVisible(false, SUBMIT, DELETE, MODIFY, UNSUBMIT,
                    CLOSEBILL);
                break;
        }
        // Pushes the visibility changes of all five buttons to the client.
        getView().updateView(SUBMIT);
        getView().updateView(DELETE);
        getView().updateView(MODIFY);
        getView().updateView(UNSUBMIT);
        getView().updateView(CLOSEBILL);
    }
    
	private void doOperation(String operationKey) {
		BillList billList = this.getControl(BILLLISTAP);
		Object billId = billList.getFocusRowPkId();
		OperateOption option = OperateOption.create();
		// Sets the option variables "ignorewarn", "ignoreinteraction" and "strictvalidation" to
		// "true" for the operation call.
		option.setVariableValue("ignorewarn", String.valueOf(true));
		option.setVariableValue("ignoreinteraction", String.valueOf(true));
		option.setVariableValue("strictvalidation", String.valueOf(true));
		OperationResult operationResult = null;
		String message = "";
		// Each supported key runs the operation of the same name on bill type
		// "ocmem_marketcost_apply" for the focused bill only. The word stored in message is used
		// only in the failure text.
		switch (operationKey) {
		case SUBMIT:
			operationResult = OperationServiceHelper.executeOperate("submit", "ocmem_marketcost_apply", new Object[] { billId }, option);
			message = "提交";
			break;
		case UNSUBMIT:
			operationResult = OperationServiceHelper.executeOperate("unsubmit", "ocmem_marketcost_apply", new Object[] { billId }, option);
			message = "撤销";
			break;
		case DELETE:
			operationResult = OperationServiceHelper.executeOperate("delete", "ocmem_marketcost_apply", new Object[] { billId }, option);
			message = "删除";
			break;
		case CLOSEBILL:
			operationResult = OperationServiceHelper.executeOperate("closebill", "ocmem_marketcost_apply", new Object[] { billId }, option);
			message = "关闭";
			break;
		default:
			// An unknown key leaves operationResult null, so the error check below is skipped and
			// the list is just refreshed.
			break;
		}
        // On failure the text reads prefix, action word, "失败：", then the result message if
        // non-empty, then every error or validation message appended with no separator. It is
        // thrown as KDBizException, so the list is not refreshed.
        if (operationResult != null && !operationResult.isSuccess()){
    		StringBuilder detailMessage = new StringBuilder();
    		detailMessage.append("市场费用申请单");
    		detailMessage.append(message);
    		detailMessage.append("失败：");
    		if(operationResult.getMessage() != null && operationResult.getMessage().length() > 0) {
    			detailMessage.append(operationResult.getMessage());
    		}
			for (IOperateInfo errInfo : operationResult.getAllErrorOrValidateInfo()) {
				detailMessage.append(errInfo.getMessage());
			}
			throw new KDBizException(detailMessage.toString());
        }
        // The list is refreshed only after a successful or skipped operation, so it shows the
        // bill's new status.
        billList.refresh();
	}
	
	/**
	 * 获取登陆用户下的QFilter
	 */
	private QFilter getLoginUserQFilter() {
		// Limits the list to bills whose order channel equals the logged-in user's channel id.
		long channelId = B2BUserHelper.getLoginChannelId();
		return new QFilter("orderchannel", "=", channelId);

	}

}
