/*
 * Lists the logged-in customer's payment bills in a mobile bill list and lets the user open,
 * delete, submit or withdraw the selected bill. Every refresh path rebuilds the same filter
 * through getFilter: form binding, tab selection, date field changes and search text changes.
 * getFilter reads the current tab, the search box and both date fields from the view, so each
 * refresh applies all of them together. Button clicks act on the list's currently selected row.
 * Delete, submit and withdraw load the bill, run the named operation, and on success show a tip
 * and redraw the view.
 */
package kd.occ.ocdma.formplugin.payment;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.common.util.OperationUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;
import kd.occ.ocepfp.common.util.DateUtil;
import kd.occ.ocepfp.core.servicehelper.userinfo.UserInfoHelper;

/**
 * 付款历史记录
 */
public class PaymentHistoryListPlugin extends OcbaseFormMobPlugin implements TabSelectListener, ListRowClickListener, MobileSearchTextChangeListener {
    /**
     * These constants are both registered as click targets and used as case labels in click, so
     * they must match the control keys on the form.
     */
    private static final String btn_edit="btn_edit";
    private static final String btn_delete="btn_delete";
    private static final String btn_submit="btn_submit";
    private static final String btn_unsubmit="btn_unsubmit";
    private static final String SEARCH_AP = "search";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{btn_edit,btn_delete,btn_submit,btn_unsubmit});
        // Only the tab container "tabap" is watched for tab selection; tabSelected compares
        // against this key after lowercasing it.
        this.addTabSelectListener(this,new String[]{"tabap"});
        MobileSearch search = this.getView().getControl(SEARCH_AP);
        search.addMobileSearchTextChangeListener(this);
    }


    @Override
    public void click(MobileSearchTextChangeEvent event) {
        // The event's text is not used here; getFilter reads the search box itself, so any text
        // change leads to a full list refresh.
        search();
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        Control ctl = (Control) tabSelectEvent.getSource();
        // Lowercasing lets "tabap" match however the control key is cased.
        String key = ctl.getKey().toLowerCase();
        switch (key) {
            case "tabap":
                BillList billList=this.getControl("billlistap");
                MobileControlUtils.BillListRefresh(billList,new QFilter[]{this.getFilter()});
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billList=this.getControl("billlistap");
        // The filter is applied before the first bind, so the initial load already carries the
        // customer, tab and date restrictions.
        MobileControlUtils.BillListRefresh(billList,new QFilter[]{this.getFilter()});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();

        switch (key) {
            case "enddate":
            case "startdate":
            // A change to any of these three fields refreshes the list. getFilter never reads
            // "daterange", but changing it still reapplies the current start and end dates.
            case "daterange":
                BillList billList=this.getControl("billlistap");
                MobileControlUtils.BillListRefresh(billList,new QFilter[]{this.getFilter()});
                break;
        }
    }

    private void search()
    {
        BillList billList=this.getControl("billlistap");
        MobileControlUtils.BillListRefresh(billList,new QFilter[]{this.getFilter()});
    }

    private QFilter getFilter() {
        Tab tab = this.getControl("tabap");
        String curTabKey = tab.getCurrentTab();
        QFilter filter = null;

        long payChannelId=UserInfoHelper.getLoginCustomerId();
        // The base condition ties every row to the logged-in customer through the pay channel id;
        // every later clause is ANDed onto it.
        filter = new QFilter(String.join(".", "paychannelid", "id"), "=", payChannelId);
        MobileSearch mob = this.getControl(SEARCH_AP);
        String searchText=mob.getText();
        // Null, empty or whitespace-only text adds no clause. Any other text adds a full-text
        // match on the receiving org name.
        if (searchText != null && !"".equals(searchText.trim())) {
                filter.and(QMatches.ftlike(new String[]{searchText},new String[]{"moneyorgid.name"}));
        }

        // Tab keys other than these three add no date bound. For example, "thisweek" bounds
        // billdate from the first day of the week to the end of its last day.
        switch (curTabKey) {
            case "today":
                filter.and("billdate", ">=", DateUtil.getCurrentDate(DateUtil.DateResetType.min));
                filter.and("billdate", "<=", DateUtil.getCurrentDate(DateUtil.DateResetType.max));
                break;
            case "thisweek":
                filter.and("billdate", ">=", DateUtil.getFirstDayOfWeek());
                filter.and("billdate", "<=", DateUtil.getLastDayOfWeek(DateUtil.DateResetType.max));
                break;
            case "thismooth":
                filter.and("billdate", ">=", DateUtil.getFirstDayOfMonth());
                filter.and("billdate", "<=", DateUtil.getLastDayOfMonth(DateUtil.DateResetType.max));
                break;
        }

        // 起始日期
        Date startDate = (Date) this.getValue("startdate");
        // The start and end dates are ANDed with any tab range, so the effective window is the
        // overlap of the two. For example, "today" combined with an earlier start date still shows
        // only today.
        if (startDate!=null) {
            filter.and("billdate", ">=",startDate );
        }
        //结束日期
        Date endDate = (Date) this.getValue("enddate");
        if (endDate!=null) {
            // The end date is moved to 23:59:59 on its own day so that bills dated later that day
            // are included. Without this, a date picked at midnight would leave out that whole
            // day.
            Calendar cal = Calendar.getInstance();
            cal.setTime(endDate);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            endDate = cal.getTime();
            filter.and("billdate", "<=", endDate);
        }
        // A fixed data-source condition is appended to every query this form builds.
        filter.and("datasources", "=", "3");
        return filter;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case btn_edit:
            {
                BillList billList=this.getControl("billlistap");
                // With no row selected there is no bill to open.
                if (billList.getCurrentSelectedRowInfo() == null) {
                    break;
                }
                Object pkId= billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
                // The bill form opens as a floating page and receives the selected primary key as
                // the string custom parameter "id".
                mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                mobileBillShowParameter.setFormId("ocdma_moneyincome");
                mobileBillShowParameter.setCustomParam("id",pkId.toString());
                this.getView().showForm(mobileBillShowParameter);
                break;
            }
            case btn_delete:
                try
                {
                    BillList billList=this.getControl("billlistap");
                    // Any exception thrown while loading the bill or running the operation is
                    // caught below, and its message is shown as a tip; the return there skips
                    // super.click.
                    Object pkId= billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                    DynamicObject data = BusinessDataServiceHelper.loadSingle(pkId, "occba_moneyincome");
                    OperationResult result = OperationUtil.invokeOperation(data,"delete");
                    // A failed operation breaks out of the switch without a tip, so control
                    // reaches super.click. Only a successful operation returns early.
                    if (!result.isSuccess()) {
                        break;
                    }
                    this.getView().showTipNotification("删除成功");
                    // updateView redraws the form so the list reflects the bill's new state.
                    this.getView().updateView();
                    return;
                }
                catch (Exception e)
                {
                    this.getView().showTipNotification(e.getMessage());
                    return;
                }
            case btn_submit:
                try
                {
                    BillList billList=this.getControl("billlistap");
                    Object pkId= billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                    // Submit loads the bill as "occba_moneyincome_b2b" before invoking "submit";
                    // success and failure are handled the same way as for delete.
                    DynamicObject data = BusinessDataServiceHelper.loadSingle(pkId, "occba_moneyincome_b2b");
                    OperationResult result = OperationUtil.invokeOperation(data,"submit");
                    if (!result.isSuccess()) {
                        break;
                    }
                    this.getView().showTipNotification("提交成功");
                    this.getView().updateView();
                    return;
                }
                catch (Exception e)
                {
                    this.getView().showTipNotification(e.getMessage());
                    return;
                }
            case btn_unsubmit:
                try
                {
                    BillList billList=this.getControl("billlistap");
                    Object pkId= billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                    DynamicObject data = BusinessDataServiceHelper.loadSingle(pkId, "occba_moneyincome");
                    // Withdrawing runs the "unsubmit" operation with the same tip, redraw and
                    // early return on success.
                    OperationResult result = OperationUtil.invokeOperation(data,"unsubmit");
                    if (!result.isSuccess()) {
                        break;
                    }
                    this.getView().showTipNotification("撤销成功");
                    this.getView().updateView();
                    return;
                }
                catch (Exception e)
                {
                    this.getView().showTipNotification(e.getMessage());
                    return;
                }
            default:
                break;
        }
        // This line is reached for unmatched keys, after edit, and after a failed operation.
        // Successful and exception-raising operations return before it.
        super.click(evt);
    }
}
