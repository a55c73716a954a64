/*
 * Backs a mobile card form for a prepayment bill that the payer's channel fills in and sends for
 * approval. When the caller passes an "id", beforeBindData copies the stored bill and its entry
 * rows into the form model. Otherwise afterCreateNewData fills defaults from the login channel,
 * its customer's bank rows and the channel's authorised organisations. propertyChanged keeps
 * dependent fields in step: currency, customer, bank text, the settlement values on row 0, and the
 * even split of the total across rows. The save and submit buttons copy the model into a stored
 * record through saveNewData, which validates and saves it; submit then runs the submit operation
 * on that same record.
 */
package kd.occ.ocdma.formplugin.payment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocbase.common.util.OperationUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocdma.business.channel.ChannelAuthHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

/**
 * @desc 预付款单卡片表单插件 （云·悦分销商户端）
 */
public class MoneyIncomeBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {

    //按钮保存标识
    private static final String btn_save = "btn_save";
    //按钮提交标识
    private static final String btn_submit = "btn_submit";
    //关闭按钮
    private static final String btn_close = "btn_close";
    //选择付款账号按钮
    private static final String btn_payaccount = "btn_payaccount";

    /**
     * Written to only when the code-rule lookup in afterCreateNewData throws.
     */
    private final static Log log = LogFactory.getLog(MoneyIncomeBillPlugin.class);

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The buttons and F7 filters are wired only when isView() is false, so in view mode clicks
        // and lookups get none of the handling below.
        if (!isView()) {
            addClickListeners(btn_save, btn_submit, btn_close, btn_payaccount);
            addF7Listener(this, "paychannelid", "moneytypeid", "recaccountid");
        }
    }


    /**
     * 绑定数据前事件
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        //获取父窗口传过来的ID
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Only a caller-supplied "id" makes this an existing bill. Without it the model keeps the
        // defaults from afterCreateNewData.
        Map<String, Object> customParams = fsp.getCustomParams();
        if (customParams.get("id") != null) {
            //预付款单ID
            long id = Long.parseLong(customParams.get("id").toString());
            //赋值单据主键ID
            this.getModel().setValue("id", id);
            //根据ID查询对应的预付款单
            DynamicObject data = BusinessDataServiceHelper.loadSingle(id, "occba_moneyincome");

            // Header fields are copied one at a time from the loaded record into the model fields
            // of the same name.
            this.getModel().setValue("billno", data.getString("billno"));
            this.getModel().setValue("pooltype", data.getString("pooltype"));
            this.getModel().setValue("billdate", data.getDate("billdate"));
            this.getModel().setValue("moneytypeid", data.get("moneytypeid"));
            this.getModel().setValue("paytype", data.get("paytype"));
            this.getModel().setValue("billstatus", data.get("billstatus"));
            this.getModel().setValue("currencyid", data.get("currencyid"));
            this.getModel().setValue("sumrecamount", data.get("sumrecamount"));
            this.getModel().setValue("remark", data.get("remark"));
            this.getModel().setValue("moneyorgid", data.get("moneyorgid"));
            this.getModel().setValue("receivechannel", data.get("receivechannel"));
            this.getModel().setValue("recaccount", data.get("recaccount"));
            this.getModel().setValue("recaccountid", data.get("recaccountid"));
            this.getModel().setValue("recbank", data.get("recbank"));
            this.getModel().setValue("paychannelid", data.get("paychannelid"));
            this.getModel().setValue("payaccount", data.get("payaccount"));
            this.getModel().setValue("paybank", data.get("paybank"));
            this.getModel().setValue("moneyaccountid", data.get("moneyaccountid"));
            this.getModel().setValue("datasources", data.get("datasources"));
            this.getModel().setValue("paycustomerid", data.get("paycustomerid"));

            //赋值关联到账金额和付款渠道
            QFilter filter = new QFilter("id", QCP.equals, id);
            // A second load by the same id fetches only the four entry fields that the grid needs.
            DynamicObject[] entryDatas = BusinessDataServiceHelper.load("occba_moneyincome",
                    String.join(",", "entryentity.id", "entryentity.settleorgid", "entryentity.settlechannel", "entryentity.recamount"), filter.toArray());

            if (entryDatas != null) {
                //赋值关联到账金额和付款渠道
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                // Clearing first leaves only the stored rows in the grid, so any row already in
                // the model, such as a blank default row, is not kept beside them.
                entryEntity.clear();
                for (DynamicObject entry : entryDatas[0].getDynamicObjectCollection("entryentity")) {
                    DynamicObject row = entryEntity.addNew();
                    // The stored entry id is kept on each row because saveNewData matches model
                    // rows to stored rows by this id; a row without it would be appended again as
                    // new.
                    row.set("id", entry.getLong("id"));
                    row.set("settleorgid", entry.get("settleorgid"));
                    row.set("settlechannel", entry.get("settlechannel"));
                    row.set("recamount", entry.getBigDecimal("recamount"));
                }
            }

            //付款渠道
            //状态为已暂存,修改和审核节点受付款渠道影响
            if (Status.SAVED.toString().equals(data.getString("billstatus"))) {
                setPoolType();
            }

        }

        // The parent runs after the model is filled, so it sees the loaded values.
        super.beforeBindData(e);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // If the code-rule lookup throws, the error is logged and the bill opens without a number.
        // An empty number also leaves billno untouched.
        try {
            // 预收款单编码
            String number = CodeRuleUtil.getCodeRule("occba_moneyincome");
            if (StringUtils.isNotEmpty(number)) {
                this.getModel().setValue("billno", number);
            }
        } catch (Exception e1) {
            log.error(e1);
        }

        this.getModel().setValue("moneytypeid", 1176015964144286720L);
        this.getModel().setValue("datasources", 3);
        this.getModel().setValue("billdate", DateUtil.getDayFirst(new Date()));
        // A new bill starts in status "A". A successful submit in click moves it to "B".
        this.getModel().setValue("billstatus", "A");
        //默认赋值商家
        this.getModel().setValue("moneyaccountid", 1176015964144286720L);
        // A login channel id of 0 means no channel, so the pay channel, currency, customer and
        // payment account stay empty.
        long currentChannelId = B2BUserHelper.getLoginChannelId();


        if (currentChannelId != 0) {
            this.getModel().setValue("paychannelid", currentChannelId);
            DynamicObject channel = BusinessDataServiceHelper.loadSingle(currentChannelId, "ocdbd_channel");
            if (channel != null) {
                this.getModel().setValue("currencyid", channel.getDynamicObject("currency"));
                this.getModel().setValue("paycustomerid", channel.getDynamicObject("customer"));
                //设置付款信息
                if (channel.getDynamicObject("customer") != null) {
                    String payaccount = "";
                    String paybank = "";
                    // The channel's customer is loaded with only its bank fields, so the
                    // entry_bank rows can be read below.
                    DynamicObject customerDynObj = BusinessDataServiceHelper.loadSingle("bd_customer", String.join(",", "bankaccount", "accountname", "bank", "currency", "isdefault_bank"), new QFilter[]{new QFilter("id", QCP.equals, channel.getLong("customer_id"))});
                    DynamicObjectCollection entryBanks = DynamicObjectUtils.getDynamicObjectCollection(customerDynObj, "entry_bank");
                    // A row flagged as default wins and ends the loop; otherwise the first row is
                    // kept. For rows [X, Y] with only Y flagged, X is taken first and then Y
                    // replaces it. With no flag, X stays, because later rows find payaccount
                    // already set.
                    for (DynamicObject bank : entryBanks) {
                        if (bank.getBoolean("isdefault_bank")) {
                            payaccount = bank.getString("bankaccount");
                            paybank = bank.getString("bank.name");
                            break;
                        } else if (StringUtils.isEmpty(payaccount) && StringUtils.isEmpty(paybank)) {
                            //如果没有默认账号，赋值第一个账号
                            payaccount = bank.getString("bankaccount");
                            paybank = bank.getString("bank.name");
                        }
                    }
                    this.getModel().setValue("payaccount", payaccount);
                    this.getModel().setValue("paybank", paybank);
                }
            }
        }
        //根据付款渠道性质判断预收款池类型赋值
        this.getModel().setValue("moneytypeid", 1174603728347505664L);
        // The pool type is derived here, after paychannelid has been set above, because it reads
        // the channel's property.
        setPoolType();

        //初始化一行关联收款信息

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // One blank row gives index 0, which the settleorgid and settlechannel writes below
        // target.
        entryEntity.addNew();

        // Pool "A" takes its settlement organisation from the channel's authorised sale
        // organisations. Any other pool takes the receiving channel instead.
        if ("A".equals(this.getModel().getValue("pooltype"))){
            //默认取渠道授权组织中第一个找到的资金组织
            DynamicObjectCollection channelAuth = ChannelAuthHelper.getChannelAuthOrgByOrderChannel(currentChannelId);
            long bankrollOrg = 0;
            if (channelAuth != null) {
                // The ids go into a Set, so duplicates are checked only once. Collectors.toSet
                // promises no order, so which non-zero result counts as first follows the set's
                // iteration order.
                Set<Long> orgIds = channelAuth.stream().map(r -> r.getLong("saleorg")).collect(Collectors.toSet());
                //筛选第一个非零组织值
                for (Long orgId : orgIds) {
                    // getSuperiorOrg returns 0 when no funds organisation is found above this one,
                    // so the loop moves on to the next org.
                    bankrollOrg = getSuperiorOrg(orgId);
                    if (bankrollOrg != 0) {
                        break;
                    }

                }
                if (bankrollOrg !=0){
                    this.getModel().setValue("moneyorgid", bankrollOrg);
                }
            }

            //先赋值收款信息默认值结算组织
            this.getModel().setValue("settleorgid",bankrollOrg,0);
        }else {
            //  赋值结算渠道
            this.getModel().setValue("settlechannel",this.getModel().getValue("receivechannel"), 0);

        }

        super.afterCreateNewData(e);
    }

    /**
     * 设置预收款池类型
     */
    private void setPoolType() {
        // With no pay channel, channelProperty stays "" and falls to the default case, so the pool
        // becomes "A".
        DynamicObject payChannel = (DynamicObject) this.getModel().getValue("paychannelid");
        String channelProperty = "";
        if (payChannel != null) {
            channelProperty = payChannel.getString("channelproperty");
        }
        //A=企业，B=个人
        switch (channelProperty) {
            // Values "A" and "B" fix the pool and lock the field. "C" and unknown values set "A"
            // but leave the field's enabled state as it was.
            case "A":
                this.getModel().setValue("pooltype", "A");
                //企业付款对公， 限定为A池
                this.getView().setEnable(false, "pooltype");
                break;
            case "B":
                this.getModel().setValue("pooltype", "B");
                //个人付款，限定为B池
                this.getView().setEnable(false, "pooltype");
                break;
            case "C":
                this.getModel().setValue("pooltype", "A");
                break;
            default:
                this.getModel().setValue("pooltype", "A");
                break;
        }
    }

    /**
     * 向上查找资金组织，找不到返回0
     */
    private long getSuperiorOrg(long orgId) {
        // An id of 0 ends the upward walk when the previous level had no parent.
        if (orgId == 0) {
            return 0;
        }
        QFilter filter = new QFilter("org", QCP.equals, orgId);
        // The org's own level is looked up first, so the next query can narrow to that level.
        DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org_structure", "level", filter.toArray());

        filter = new QFilter("org", QCP.equals, orgId);
        // Filtering on org, level and view 1 picks one structure row, which carries the parent id
        // and the funds flags of both the org and its parent.
        filter = filter.and(new QFilter("level", QCP.equals, orgDyn.getInt("level")));
        filter = filter.and(new QFilter("view", QCP.equals, 1L));
        DynamicObject org = QueryServiceHelper.queryOne("bos_org_structure", String.join(",", "parent", "parent.fisbankroll", "org.fisbankroll"), filter.toArray());
        if (org == null) {
            return 0;
        }
        // The walk checks the org itself, then its parent, then recurses from the parent. For org
        // 10 unflagged, parent 20 unflagged and grandparent 30 flagged: the call for 10 recurses
        // to 20, where the parent flag on 30 returns 30.
        if (org.getBoolean("org.fisbankroll")) {
            return orgId;
        }
        if (org.getBoolean("parent.fisbankroll")) {
            return org.getLong("parent");
        }
        return getSuperiorOrg(org.getLong("parent"));
    }

    @Override
    public void afterBindData(EventObject e) {
        // An id of 0 marks a bill never saved. After binding, its pay channel is reset to the
        // login channel.
        if (getModel().getDataEntity().getLong("id") == 0) {
            long currentChannelId = B2BUserHelper.getLoginChannelId();
            this.getModel().setValue("paychannelid", currentChannelId);
        }
        super.afterBindData(e);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "paychannelid":
                //付款渠道
                DynamicObject paychannel = (DynamicObject) (e.getChangeSet()[0].getNewValue());
                if (paychannel != null) {
                    //付款渠道联动赋值币别
                    this.getModel().setValue("currencyid", paychannel.getDynamicObject("currency"));
                    this.getModel().setValue("paycustomerid", paychannel.getDynamicObject("customer"));
                } else {
                    this.getModel().setValue("currencyid", null);
                    this.getModel().setValue("paycustomerid",null);
                }
                break;
            case "sumrecamount":
                //到账总额   平均分到各行
                BigDecimal sumamount = (BigDecimal) (e.getChangeSet()[0].getNewValue());
                DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("entryentity");
                if (entryDatas != null && entryDatas.size() > 0) {
                    BigDecimal recamount = sumamount.divide(new BigDecimal(entryDatas.size()), 2, RoundingMode.HALF_UP);
                    AtomicInteger index = new AtomicInteger();
                    for (DynamicObject entryData : entryDatas) {
                        int rowId = index.getAndIncrement();
                        // The last row gets the remainder. For 100.00 over 3 rows the rows become
                        // 33.33, 33.33 and 33.34; 100.01 over 2 rows gives 50.01 and 50.00.
                        if (entryDatas.size() == rowId + 1) {
                            //金额分摊，尾行调整小数位精度，加上剩余的差
                            this.getModel().setValue("recamount", sumamount.subtract(recamount.multiply(new BigDecimal(rowId))), rowId);
                        } else {
                            this.getModel().setValue("recamount", recamount, rowId);
                        }
                    }
                }
                break;
            case "recaccountid":
                // Choosing a receiving account fills its number and bank name into the text
                // fields. Clearing it empties both.
                DynamicObject recBankAccount = (DynamicObject) (e.getChangeSet()[0].getNewValue());
                String recaccount = "";
                String recbank = "";
                if (recBankAccount != null) {
                    recaccount = recBankAccount.getString("bankaccountnumber");
                    recbank = recBankAccount.getString("bank.name");
                }
                this.getModel().setValue("recbank", recbank);
                this.getModel().setValue("recaccount", recaccount);
                break;
            case "receivechannel":
                // Only row 0 follows the receiving channel; other rows keep their own settlement
                // channel.
                this.getModel().setValue("settlechannel",this.getModel().getValue("receivechannel"), 0);
                break;
            case "moneyorgid":
                // Likewise, only row 0's settlement organisation follows the funds organisation.
                this.getModel().setValue("settleorgid",this.getModel().getValue("moneyorgid"), 0);
                break;
            default:
                break;
        }
        super.propertyChanged(e);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case btn_save:
            case btn_submit:
                // An existing id loads the stored record, so its entry rows keep their ids and can
                // be matched in saveNewData. A new bill starts from an empty object.
                long id = getModel().getDataEntity().getLong("id");
                DynamicObject newData = null;
                if (id > 0) {
                    newData = BusinessDataServiceHelper.loadSingle(id, "occba_moneyincome_b2b");
                } else {
                    newData = BusinessDataServiceHelper.newDynamicObject("occba_moneyincome_b2b");
                }
                // saveNewData shows its own message when it fails, so a false result only stops
                // the flow here.
                boolean isSuccess = saveNewData(newData);
                // Save returns here. Submit goes on only when the save succeeded.
                if (isSuccess && btn_save.equals(key)) {
                    //保存
                    this.getView().showSuccessNotification("保存成功");
                    return;
                }
                // Submit runs on the same object that was just saved. Only a successful result
                // changes the model status to "B".
                if (isSuccess && btn_submit.equals(key)) {
                    try {
                        //提交审核，状态变为审核状态
                        OperationResult result = OperationUtil.invokeOperation(new DynamicObject[]{newData}, "submit", CommonUtils.getOperateOption());
                        if (result.isSuccess()) {
                            this.getView().showSuccessNotification("提交成功");
                            this.getModel().setValue("billstatus", "B");
                        }
                    } catch (Exception e) {
                        // A thrown exception becomes a tip showing its message; the status is left
                        // as it was.
                        this.getView().showTipNotification(e.getMessage());
                    }
                }
                break;
            case btn_close:
                //打开付款记录页面
                MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
                mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                mobileBillShowParameter.setFormId("ocdma_amountindex");
                mobileBillShowParameter.setCustomParam("view", "paymenthistory");
                this.getView().showForm(mobileBillShowParameter);
                break;
            case btn_payaccount:
                showCustomerBankInfoF7();
                break;
        }
        // The parent click runs after every case above, including after a failed save.
        super.click(evt);
    }


    /**
     * 展示客户银行信息
     */
    private void showCustomerBankInfoF7() {
        MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
        mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileBillShowParameter.setFormId("ocdma_selectpayaccount");
        // The picker receives the payer customer's id as a string, so it can list that customer's
        // bank rows.
        long customerid = (Long) this.getModel().getValue("paycustomerid_id");
        mobileBillShowParameter.setCustomParam("customerid", customerid + "");
        // The action id "selectpayacount" must match the case in closedCallBack, or the picked
        // account is ignored.
        mobileBillShowParameter.setCloseCallBack(new CloseCallBack(this, "selectpayacount"));
        this.getView().showForm(mobileBillShowParameter);
    }
    /**
     * 关闭对话框回传值处理
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId){
            case "selectpayacount":
                // The picker returns the chosen bank-row id. Null means nothing was chosen, and
                // the fields stay unchanged.
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData != null){
                    long payAccountId = Long.parseLong(returnData.toString());
                    QFilter filter = new QFilter("entry_bank.id",QCP.equals,payAccountId);
                    // The customer is found through the bank-row id, and the matching row is then
                    // searched for by id. If none matches, account and bank are set to empty
                    // strings.
                    DynamicObject customerDynObj = BusinessDataServiceHelper.loadSingle("bd_customer", String.join(",", "bankaccount", "accountname", "bank", "currency", "isdefault_bank"), filter.toArray());
                    DynamicObjectCollection entryBanks = DynamicObjectUtils.getDynamicObjectCollection(customerDynObj, "entry_bank");
                    String payaccount = "";
                    String paybank = "";
                    if (entryBanks != null && entryBanks.size() > 0) {
                        for (DynamicObject bank : entryBanks) {
                            if (bank.getLong("id") == payAccountId){
                                payaccount = bank.getString("bankaccount");
                                paybank = bank.getString("bank.name");
                                break;
                            }
                        }
                    }
                    this.getModel().setValue("payaccount",payaccount);
                    this.getModel().setValue("paybank",paybank);
                    this.getModel().setValue("payaccountid",returnData);
                }
                break;
        }
    }

    /**
     * 根据页面参数保存数据
     *
     * @return true-保存成功，false-保存失败
     */
    private boolean saveNewData(DynamicObject newData) {
        //主表赋值
        newData.set("billno", this.getModel().getValue("billno"));
        // Every header field, including billstatus, is copied from the model, so the stored record
        // takes whatever the form shows.
        newData.set("pooltype", this.getModel().getValue("pooltype"));
        newData.set("moneyorgid", this.getModel().getValue("moneyorgid"));
        newData.set("receivechannel", this.getModel().getValue("receivechannel"));
        newData.set("moneytypeid", this.getModel().getValue("moneytypeid"));
        newData.set("billdate", this.getModel().getValue("billdate"));
        newData.set("paytype", this.getModel().getValue("paytype"));
        newData.set("billstatus", this.getModel().getValue("billstatus"));
        newData.set("moneyaccountid", this.getModel().getValue("moneyaccountid"));
        newData.set("datasources", this.getModel().getValue("datasources"));
        newData.set("remark",this.getModel().getValue("remark"));
        newData.set("paychannelid",this.getModel().getValue("paychannelid"));
        newData.set("payaccount",this.getModel().getValue("payaccount"));
        newData.set("paybank",this.getModel().getValue("paybank"));
        newData.set("paycustomerid",this.getModel().getValue("paycustomerid"));
        newData.set("recaccountid",this.getModel().getValue("recaccountid"));
        newData.set("recaccount",this.getModel().getValue("recaccount"));
        newData.set("recbank",this.getModel().getValue("recbank"));
        newData.set("currencyid",this.getModel().getValue("currencyid"));
        newData.set("sumrecamount",this.getModel().getValue("sumrecamount"));


        //从表行赋值
        DynamicObjectCollection newEntryList = newData.getDynamicObjectCollection("entryentity");
        // Maps each stored entry id to its position in the stored collection. Stored ids [101,
        // 102] give {101:0, 102:1}: a model row with id 102 updates position 1, and a model row
        // whose id is not in the map is appended as a new row.
        Map<Long, Integer> idSeqMap = new HashMap<>();
        if (newEntryList != null) {
            AtomicInteger index = new AtomicInteger(0);
            for (DynamicObject entry : newEntryList) {
                idSeqMap.put(entry.getLong("id"), index.getAndIncrement());
            }

            DynamicObjectCollection entryList = getModel().getEntryEntity("entryentity");
            if (entryList != null) {
                for (DynamicObject entry : entryList) {
                    if (idSeqMap.containsKey(entry.getLong("id"))) {
                        newEntryList.get(idSeqMap.get(entry.getLong("id"))).set("settleorgid", entry.get("settleorgid"));
                        newEntryList.get(idSeqMap.get(entry.getLong("id"))).set("settlechannel", entry.get("settlechannel"));
                        newEntryList.get(idSeqMap.get(entry.getLong("id"))).set("recamount", entry.get("recamount"));
                    } else {
                        //新增关联收款行
                        DynamicObject newEntry = newEntryList.addNew();
                        newEntry.set("settleorgid", entry.get("settleorgid"));
                        newEntry.set("recamount", entry.get("recamount"));
                        newEntry.set("settlechannel", entry.get("settlechannel"));
                    }
                }
            }
        }

        // Validation runs after all values are copied and before any save. A non-empty message
        // aborts the save.
        String checkMsg = checkSaveData(newData);
        if (StringUtils.isNotEmpty(checkMsg)) {
            this.getView().showTipNotification(checkMsg);
            return false;
        }

        //保存到数据库中
        try {
            // After a successful save, the persisted id goes back into the model, and each saved
            // entry id goes back to the row at the same index. A second save then updates these
            // rows instead of appending copies.
            OperationResult result = OperationUtil.invokeOperation(new DynamicObject[]{newData}, "save", CommonUtils.getOperateOption());
            if (result.isSuccess()) {
                getModel().setValue("id", newData.get("id"));

                this.getModel().getEntryEntity("entryentity");
                AtomicInteger rowIndex = new AtomicInteger(0);
                for (DynamicObject entry : newData.getDynamicObjectCollection("entryentity")) {
                    int rowId = rowIndex.getAndIncrement();
                    this.getModel().setValue("entryentity.id", entry.getLong("id"), rowId);
                }
            } else {
                // A refused save shows its errors and reports failure.
                this.getView().showTipNotification(OperationResultUtil.getErrorInfoMsg(result));
                return false;
            }
            return true;
        } catch (Exception e) {
            // An exception from the save shows its message and ends in the final false.
            this.getView().showTipNotification(e.getMessage());
        }
        return false;
    }


    /**
     * 校验需要保存的数据 进行保存前处理
     *
     * @return 校验提示信息，为空表示通过
     */
    private String checkSaveData(DynamicObject newData) {
        // A null record yields an empty message, which the caller treats as passing.
        if (newData == null) {
            return "";
        }
        //充值总额不能为0/负数的情况
        if (BigDecimal.ZERO.compareTo(newData.getBigDecimal("sumrecamount")) >= 0) {
            return "付款总额不能为0";
        }
        return "";
    }

    /**
     * F7弹出前动态过滤
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only the receiving account gets a filter. The other fields registered for lookup open
        // with their default list.
        String key = e.getProperty().getName();
        switch (key) {
            case "recaccountid":
                long moneyorgid = (Long) this.getModel().getValue("moneyorgid_id");

                // Receiving accounts are limited to those whose company is the bill's funds
                // organisation, by its id.
                QFilter filter = new QFilter("company", QCP.equals, moneyorgid);
                F7Utils.addF7Filter(e, filter);
                break;
        }
    }



}
