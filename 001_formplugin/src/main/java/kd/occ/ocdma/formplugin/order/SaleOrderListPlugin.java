/*
 * Drives a mobile sales-order list. It filters the bill list by the selected tab, the search text
 * and a date range, and routes button clicks to view, add, edit, delete, sign or return-request
 * forms. Most refreshes go through refreshBillList, which reads the current tab and builds one
 * QFilter through getOrderFilter and setDateFilter. tabSelected instead builds that filter from
 * the event's tab key. A custom list data provider fills two display columns per page from one
 * batch quantity call. Child forms carry a close callback keyed by their form id so closedCallBack
 * can refresh the list, and deletion waits for a Yes in confirmCallBack.
 */
package kd.occ.ocdma.formplugin.order;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.helper.BotpHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.common.util.OperationUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocdma.business.order.SaleOrderHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

/**
 * @description 订单列表插件
 */
public class SaleOrderListPlugin extends OcdmaFormMobPlugin implements TabSelectListener, MobileSearchTextChangeListener, CreateListDataProviderListener, ListRowClickListener {
    /**
     * Possible values of the fromFormId parameter. In afterBindData they decide whether the close
     * button shows, and OCSAA_CHANNEL also makes getOrderFilter restrict the list to the channelId
     * parameter.
     */
    public static final String OCSAA_CHANNEL = "ocsaa_channel";
    public static final String OCSAA_BUSINESS = "ocsaa_business";
    /**
     * Shown only when the list was opened from the home form or one of the two forms above, and
     * hidden otherwise.
     */
    public static final String BTNCLOSE = "btnclose";


    //单据状态范围标记[D 已审核、E已确认]
    private static final String[] billStatusArray = new String[]{"D", "E"};
    // 单据列表控件
    private static final String op_billlistap = "billlistap";
    // 标签面板控件
    private static final String op_tabap = "tabap";
    // 搜索框控件
    private static final String op_ordersearch = "ordersearch";
    // 日期过滤字段
    private static final String enddate = "enddate";
    /**
     * When both startdate and enddate hold a value, they replace the orderdatespan preset in
     * setDateFilter.
     */
    private static final String startdate = "startdate";
    // 订单备注字段
    private static final String orderremark = "orderremark";
    // 同步错误信息字段
    private static final String synerrormsg = "synerrormsg";
    // 新增按钮
    private static final String op_btnadd = "btnadd";
    private static final String op_btnsign = "btnsign"; // 订单签收按钮
    // 编辑按钮
    private static final String op_btnedit = "btnedit";
    // 删除按钮
    private static final String op_delete = "btndelete";
    // 退货按钮
    private static final String op_retorder = "btnretorder";
    // 撤销提交
    private static final String op_unsubmit = "unsubmit";
    // 订单日期范围字段
    private static final String orderdatespan = "orderdatespan";
    // 订单单据标识
    private static final String OCDMA_SALEORDER_ADD = "ocdma_saleorder_add";
    /**
     * Read-only order form that opens when any list row is clicked.
     */
    private static final String OCDMA_SALEORDER_VIEW = "ocdma_saleorder_view";
    // 退货申请单标识
    private static final String OCSAA_RETORDER_REQ_ADD = "ocsaa_retorder_req_add";
    // 订单签收单标识
    private static final String page_sign = "ocdma_saleorder_sign";


    /**
     * Hooks createListDataProvider so the bill list uses the quantity-filling provider defined
     * further down.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl(op_billlistap);
        billList.addCreateListDataProviderListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册标签
        this.addTabSelectListener(this, op_tabap);
        // 注册按钮点击事件
        this.addClickListeners(op_btnadd, op_btnedit, op_delete, op_retorder, op_btnsign);
        // 注册搜索框
        MobileSearch search = this.getControl(op_ordersearch);
        search.addMobileSearchTextChangeListener(this);
        // 注册列表选中行监听
        BillList billList = this.getControl(op_billlistap);
        billList.addListRowClickListener(this);
    }

    /**
     * Picks the starting tab and then loads the list once. Both tab choices below must come before
     * refreshBillList, because that method reads the current tab.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Object opKey = this.getParameter("opkey");
        if (StringUtils.isNotNull(opKey)) {
            Tab tab = this.getControl(op_tabap);
            String tbKey = opKey.toString();
            tab.selectTab(tbKey);
            tab.activeTab(tbKey);
        }
        // 如果上一页面有参数，切换标签为已审批
        String isOrderSign = this.getView().getParentView().getPageCache().get("ordersign");
        // This check runs after the opkey check, so when both are present the parent's ordersign
        // cache entry wins and tab "d" (audited and confirmed) is shown.
        if (StringUtils.isNotNull(isOrderSign)) {
            String tbKey = "d";
            Tab tab = this.getControl(op_tabap);
            tab.selectTab(tbKey);
            tab.activeTab(tbKey);
        }
        this.refreshBillList();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object fromFormId = this.getParameter("fromFormId");
        // The constants sit on the left of equals, so a missing fromFormId just hides the button.
        if ("ocsaa_home".equals(fromFormId) || OCSAA_CHANNEL.equals(fromFormId) || OCSAA_BUSINESS.equals(fromFormId)) {
            this.setVisible(BTNCLOSE);
        } else {
            this.setDisVisible(BTNCLOSE);
        }
    }

    /**
     * Only the delete confirmation is acted on, and a No answer returns before any work. The order
     * that gets deleted is the row selected when the user answers.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
            return;
        }
        switch (callBackId) {
            case op_delete:
                BillList billList = this.getControl(op_billlistap);
                // 构造取值条件
                Object pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                // Reloads the full order through the order service, then runs the delete operation
                // on it. The list refreshes only when the delete succeeds, and a failed delete
                // shows nothing here.
                DynamicObject order = (DynamicObject) SaleOrderHelper.invokeOrderService("getSaleOrder", new Object[]{pkId});
                // 执行删除
                OperationResult delResult = OperationUtil.invokeOperation(order, "delete");
                if (delResult.isSuccess()) {
                    this.refreshBillList();
                }
                break;
            default:
                break;
        }
    }

    /**
     * After the unsubmit operation, the selected row must have status "B". In that case the order
     * is loaded and the unsubmit operation runs on it. Otherwise the user is told only
     * pending-approval orders can be withdrawn.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case op_unsubmit:
                BillList billList = this.getControl(op_billlistap);
                if (billList.getCurrentSelectedRowInfo().getBillStatus().equals("B")) {
                    Object pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                    DynamicObject order = (DynamicObject) SaleOrderHelper.invokeOrderService("getSaleOrder", new Object[]{pkId});
                    OperationResult result = OperationUtil.invokeOperation(order, "unsubmit");
                    if (result.isSuccess()) {
                        this.refreshBillList();
                    }
                } else {
                    this.getView().showTipNotification("只能撤销待审核的订单。");
                }
            default:
                break;
        }
    }

    /**
     * Opens formId as a floating mobile form and passes the selected row's primary key as
     * "orderId", including for ADDNEW. The close callback's action id is formId itself, and
     * closedCallBack switches on that id.
     */
    private void showForm(OperationStatus operationStatus, String formId) {
        BillList billList = this.getControl(op_billlistap);
        Object pkId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileFormShowParameter.setFormId(formId);
        mobileFormShowParameter.setStatus(operationStatus);
        mobileFormShowParameter.setCustomParam("orderId", pkId);
        mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
        this.getView().showForm(mobileFormShowParameter);
    }

    /**
     * Handles the return from child forms. After the add form closes, a span already at "F"
     * (today) is refreshed directly. Any other span is set to "F", and propertyChanged then does
     * the refresh, so the list loads exactly once either way. Closing the return-request form
     * leads to no refresh.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        switch (key) {
            case OCDMA_SALEORDER_ADD:
                String orderDateSpan = (String) this.getModel().getValue(orderdatespan);
                if ("F".equals(orderDateSpan)) {
                    this.refreshBillList();
                } else {
                    this.setValue(orderdatespan, "F");
                }
                break;
            case page_sign:
                this.refreshBillList();
            default:
                break;
        }
    }

    /**
     * @description 刷新单据列表
     */
    private void refreshBillList() {
        // Uses the tab that is current on the control, so the tab, search and date controls all
        // land in the same filter.
        BillList billList = this.getControl(op_billlistap);
        Tab tab = this.getControl(op_tabap);
        String curTabKey = tab.getCurrentTab();
        MobileControlUtils.BillListRefresh(billList, getOrderFilter(curTabKey));
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // A click on any row opens the view form for the current selected row, in VIEW status.
        ListRowClickListener.super.listRowClick(evt);
        this.showForm(OperationStatus.VIEW, OCDMA_SALEORDER_VIEW);
    }

    /**
     * Reads the selected row and loads its order before choosing a branch, so every button,
     * including add, works from the currently selected order.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        BillList billList = this.getControl(op_billlistap);
        // 获取选中订单ID
        long orderId = (long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        // 获取选中订单供货关系
        DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(orderId, "ocbsoc_saleorder");
        // supplyRelationId stays 0 when the order cannot be loaded, and that 0 is then passed to the supply
        // relation check.
        long supplyRelationId = 0L;
        if (saleOrder != null) {
            supplyRelationId = saleOrder.getLong("supplierid.id");
        }
        switch (key) {
            case op_btnadd:
                if (this.isSupplyRelationExist(supplyRelationId)) {
                    this.showForm(OperationStatus.ADDNEW, OCDMA_SALEORDER_ADD);
                } else {
                    this.getView().showTipNotification("要货订单供货关系已被禁用，请启用供货关系再继续操作。");
                }
                break;
            case op_btnedit:
                // Editing needs draft status "A" and a positive result from isSupplyRelationExist
                // for the order's supplier id. The two checks give different tips.
                if (billList.getCurrentSelectedRowInfo().getBillStatus().equals("A")) {
                    if (this.isSupplyRelationExist(supplyRelationId)) {
                        this.showForm(OperationStatus.EDIT, OCDMA_SALEORDER_ADD);
                    } else {
                        this.getView().showTipNotification("要货订单供货关系已被禁用，请启用供货关系再继续操作。");
                    }
                } else {
                    this.getView().showTipNotification("只能修改暂存的订单。");
                }
                break;
            case op_delete:
                // Only draft orders may be deleted. The delete itself happens in confirmCallBack
                // under the callback id op_delete.
                if (billList.getCurrentSelectedRowInfo().getBillStatus().equals("A")) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(op_delete, this);
                    this.getView().showConfirm("是否删除选中订单？", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                } else {
                    this.getView().showTipNotification("只能删除暂存的订单。");
                }
                break;
            case op_retorder:
                // Returns are refused for statuses "A" and "B". Every other status goes on to the
                // whole-order-return check.
                if (billList.getCurrentSelectedRowInfo().getBillStatus().equals("A")
                    || billList.getCurrentSelectedRowInfo().getBillStatus().equals("B")) {
                    this.getView().showTipNotification("不能对暂存，已提交，变更中订单进行退货");
                    break;
                } else {
                    // Compares the total returned base quantity with the total requested quantity,
                    // counting only positive, non-null values. For example, reqqty values 5 and 3
                    // give 8. A returned total of 8 blocks the return (8 <= 8), and 6 lets it
                    // proceed. An order with no entries gives 0 <= 0 and is blocked.
                    if (saleOrder != null && saleOrder.get("itementry") != null) {
                        DynamicObjectCollection itemEntry = saleOrder.getDynamicObjectCollection("itementry");
                        // 订单商品条目退货数量总和
                        BigDecimal retSumQty = itemEntry.stream().filter(temp -> temp.get("joinreturnbaseqty") != null
                                && temp.getBigDecimal("joinreturnbaseqty").compareTo(BigDecimal.ZERO) > 0)
                                .map(item -> item.getBigDecimal("joinreturnbaseqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        // 订单商品条目数量总和
                        BigDecimal reqSumQty = itemEntry.stream().filter(temp -> temp.get("reqqty") != null
                                && temp.getBigDecimal("reqqty").compareTo(BigDecimal.ZERO) > 0)
                                .map(item -> item.getBigDecimal("reqqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        if (reqSumQty.compareTo(retSumQty) <= 0) {
                            this.getView().showTipNotification("该单据已进行整单退货，请检查单据");
                            break;
                        }
                    }
                    // 通过转换规则生成退货申请单
                    List<ListSelectedRow> needPushRowList = this.getNeedPushSelectRowList(orderId);
                    List<DynamicObject> pushList = BotpHelper.getConvertResultBill(needPushRowList, "ocbsoc_saleorder", "ocbsoc_returnorder", "1068008610845813760");
                    if (!CommonUtils.isNull(pushList)) {
                        OperationResult submitResult = OperationServiceHelper.executeOperate(
                                "save", "ocbsoc_returnorder", pushList.toArray(new DynamicObject[0]), CommonUtils.getOperateOption());
                        // 获取退货申请单ID
                        List<Object> successPkIds = submitResult.getSuccessPkIds();
                        if (!CommonUtils.isNull(successPkIds)) {
                            // Only the first saved id is opened. The request form gets both ids as
                            // strings and opens in EDIT status.
                            long returnOrderId = (long) successPkIds.get(0);
                            MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
                            mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                            mobileFormShowParameter.setFormId(OCSAA_RETORDER_REQ_ADD);
                            // 参数包含订单ID和退货申请单ID
                            mobileFormShowParameter.setCustomParam("returnOrderId", String.valueOf(returnOrderId));
                            mobileFormShowParameter.setCustomParam("orderId", String.valueOf(orderId));
                            mobileFormShowParameter.setStatus(OperationStatus.EDIT);
                            mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, OCSAA_RETORDER_REQ_ADD));
                            this.getView().showForm(mobileFormShowParameter);
                        } else {
                            // When no id was saved, an error is shown only if the save failed. A
                            // successful save with no ids ends with no message.
                            if (submitResult.isSuccess() == false) {
                                this.getView().showMessage(MessageFormat.format("自动提交失败：{0}", CommonUtils.getErrDetail(submitResult)));
                            }
                            return;
                        }
                    }
                    // Also reached when the conversion produced no bills, and in that case the
                    // user sees no message.
                    return;
                }
            // Opens the sign form as a new bill, and showForm passes it the selected order's id.
            case op_btnsign:
                this.showForm(OperationStatus.ADDNEW, page_sign);
        }
    }

    /**
     * Any text change in the search box reloads the list with the current tab and the new text.
     */
    @Override
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        String key = ((Control) mobileSearchTextChangeEvent.getSource()).getKey();
        switch (key) {
            case op_ordersearch:
                this.refreshBillList();
        }
    }


    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The control key is lower-cased before it is compared with op_tabap.
        String key = ((Control) tabSelectEvent.getSource()).getKey().toLowerCase();
        switch (key) {
            case op_tabap:
                BillList billList = this.getControl(op_billlistap);
                // Uses the tab key carried by the event, not the one read from the tab control as
                // refreshBillList does.
                MobileControlUtils.BillListRefresh(billList, getOrderFilter(tabSelectEvent.getTabKey()));
            default:
                break;
        }

    }

    /**
     * A change to the start date, the end date or the date-span preset each reloads the list.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case enddate:
            case startdate:
            case orderdatespan:
                this.refreshBillList();
                break;
            default:
                break;
        }
    }

    /**
     * 获取订单列表过滤条件
     */
    private QFilter getOrderFilter(String key) {
        // Starts from the order-channel filter and always excludes bill type 100001. The tab key
        // then sets the status: "tp_all" adds no status, "d" matches D or E, and any other key is
        // upper-cased, so tab "a" gives billstatus = "A".
        QFilter filter = SaleOrderHelper.getOrderChannelFilter();//订单渠道参数
        filter.and("billtypeid", "!=", 100001L);
        switch (key) {
            case "tp_all": // 所有订单
                break;
            case "d": // 已审核和已确认
                filter.and("billstatus", "in", billStatusArray);
                break;
            default:
                filter.and("billstatus", "=", key.toUpperCase());
                break;
        }
        // Blank or whitespace-only text adds nothing. Otherwise a full-text match runs over the
        // bill number and the item name and number of the entries.
        MobileSearch search = this.getControl(op_ordersearch);
        String searchText = search.getText();
        if (searchText != null && !"".equals(searchText.trim())) {
            filter = filter.and(QMatches.ftlike(new String[]{searchText}, new String[]{"billno,itementry.itemid.name,itementry.itemid.number"}));
        }
        // setDateFilter adds its conditions to this same filter object in place, so it must run
        // before the filter is returned.
        setDateFilter(filter);
        Object fromFormId = this.getParameter("fromFormId");
        if (OCSAA_CHANNEL.equals(fromFormId)) {
            // When opened from the channel form, a channelId parameter must be present and must be
            // a long, because it is cast straight to long.
            long channelId = (long) this.getParameter("channelId");
            filter.and("orderchannelid", "=", channelId);
        }
        return filter;

    }

    /**
     * @Description 获取日期搜索的过滤条件
     */
    private void setDateFilter(QFilter filter) {
        // With both dates set, the range covers whole days, from the first moment of the start day
        // to the last moment of the end day, inclusive. With either date missing, the
        // orderdatespan preset applies, and a null preset becomes "F".
        Date startDate = (Date) this.getValue(startdate);
        Date endDate = (Date) this.getValue(enddate);
        if (startDate != null && endDate != null) {
            filter.and("orderdate", ">=", DateUtil.getDayFirst(startDate));
            filter.and("orderdate", "<=", DateUtil.getDayLast(endDate));
        } else {
            Object orderDateSpan = this.getValue(orderdatespan);
            String selectDate = "F";
            if (!CommonUtils.isNull(orderDateSpan)) {
                selectDate = orderDateSpan.toString();
            }
            switch (selectDate) {
                // Seven days including today: from the start of the day six days back, with no
                // upper bound.
                case "A": //最近1周
                    filter.and("orderdate", ">=", DateUtil.getDayFirst(DateUtil.asDate(
                            LocalDateTime.now().minusDays(6))));
                    break;
                case "B": //本月
                    filter.and("orderdate", ">=", DateUtil.getDayFirst(DateUtil.getFirstDayOfMonth()));
                    break;
                case "C": //最近3月
                    // From the start of the day 90 days back, with no upper bound.
                    filter.and("orderdate", ">=", DateUtil.getDayFirst(DateUtil.asDate(
                            LocalDateTime.now().minusDays(90))));
                    break;
                case "D": // 前天
                    // Single-day presets use a start-of-day lower bound and a strictly-less-than
                    // end-of-day upper bound.
                    filter.and("orderdate", ">=", DateUtil.getDayFirst(DateUtil.asDate(
                            LocalDateTime.now().minusDays(2))));
                    filter.and("orderdate", "<", DateUtil.getDayLast(DateUtil.asDate(
                            LocalDateTime.now().minusDays(2))));
                    break;
                case "E":// 昨天
                    filter.and("orderdate", ">=", DateUtil.getDayFirst(DateUtil.asDate(
                            LocalDateTime.now().minusDays(1))));
                    filter.and("orderdate", "<", DateUtil.getDayLast(DateUtil.asDate(
                            LocalDateTime.now().minusDays(1))));
                    break;
                case "F": //今天
                // Any unknown preset code falls here and is treated as today.
                default:
                    filter.and("orderdate", ">=", DateUtil.getDayFirst(DateUtil.getNowDate()));
                    filter.and("orderdate", "<", DateUtil.getDayLast(DateUtil.getNowDate()));
                    break;
                case "G": //明天
                    filter.and("orderdate", ">=", DateUtil.getDayFirst(DateUtil.asDate(
                            LocalDateTime.now().plusDays(1))));
                    filter.and("orderdate", "<", DateUtil.getDayLast(DateUtil.asDate(
                            LocalDateTime.now().plusDays(1))));
                    break;
            }

        }
    }


    /**
     * Wraps the list's standard data provider so each loaded page gets quantity display values.
     */
    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs e) {

        e.setListDataProvider(new ListDataProvider(){

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Loads the page as usual. An empty page returns early and makes no service call.
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                /*
                 * 生成订单ID列表，并批量查询订单商品类数和商品总数填入行中
                 */
                List<Long> orderIds = new ArrayList<>(rows.size());
                for (DynamicObject row : rows) {
                    orderIds.add(row.getLong("id"));
                }
                // One batch call for all ids on the page. A null result leaves the rows as loaded,
                // and orders missing from the map are skipped.
                Map<Long, Map<String, BigDecimal>> results = (Map<Long, Map<String, BigDecimal>>) SaleOrderHelper.invokeOrderService("getOrderItemsQty", new Object[] { orderIds });
                if (results == null) {
                    return rows;
                }
                for (DynamicObject row : rows) {
                    long orderId = row.getLong("id");
                    Map<String, BigDecimal> mapQty = results.get(orderId);
                    if (mapQty == null) {
                        continue;
                    }
                    BigDecimal qty = mapQty.get("qty");
                    BigDecimal auxQty = mapQty.get("auxqty");
                    // Reuses the orderremark and synerrormsg fields to show qty and auxqty.
                    // stripTrailingZeros with toPlainString turns 12.500 into "12.5" and 100.00
                    // into "100", not "1E+2".
                    row.set(orderremark, qty.stripTrailingZeros().toPlainString());
                    row.set(synerrormsg, auxQty.stripTrailingZeros().toPlainString());
                }
                return rows;
            }

        });
    }

    /**
     * 获取所需下推的转换规则选中行列表
     */
    private List<ListSelectedRow> getNeedPushSelectRowList(long orderId) {
        // The query flattens the entry id, so it returns one row per order entry. Each row becomes
        // a selected row on itementry, which means every entry is pushed. An order that is not
        // found gives an empty list.
        QFilter filter = new QFilter("id", "=", orderId);
        DynamicObjectCollection dynColl = QueryServiceHelper.query("ocbsoc_saleorder", String.join(",",
                "id", String.join(".", "itementry", "id")), filter.toArray());
        List<ListSelectedRow> needPushRowList = new ArrayList<ListSelectedRow>(1);
        for (DynamicObject dynObj : dynColl) {
            ListSelectedRow selectRow = new ListSelectedRow(dynObj.getLong("id"));
            selectRow.setEntryEntityKey("itementry");
            selectRow.setEntryPrimaryKeyValue(dynObj.getLong(String.join(".", "itementry", "id")));
            needPushRowList.add(selectRow);
        }
        return needPushRowList;
    }
}
