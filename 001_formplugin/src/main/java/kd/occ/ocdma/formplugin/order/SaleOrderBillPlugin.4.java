package kd.occ.ocdma.formplugin.order;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.control.Label;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.ChannelDeployUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.business.order.SaleOrderHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.sdk.occ.ocdma.extpoint.ISaleOrderMoblie;
import kd.sdk.occ.ocdma.extpoint.SaleOrderMobile;

public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(SaleOrderBillPlugin.class);
    /**
     * Rec entries count toward incdeduction only when their receiptoffsetid id equals this value
     * and their accounttypeid id equals accountTypeId.
     */
    private final static Long receiptOffsetId = 1026781252864431104l;
    private final static Long accountTypeId = 1027343189390260224l;
    DynamicObject order = null;
    PluginProxy<ISaleOrderMoblie> pluginProxy = PluginProxy.create(new SaleOrderMobile(), ISaleOrderMoblie.class,
            "occ.ocdma.ocdma_saleorder_add.ext", null);

    private void viewOrder() {
        long orderId = (Long) this.getParameter("orderId");
        this.getModel().setValue("id", orderId);
        DynamicObject order = this.getOrder();
        IDataModel model = this.getModel();
        model.setValue("billno", order.get("billno"));
        String billStatus = this.getBillStatus4View(order.get("billstatus"));
        String signStatus = this.getSignStatus4View(order.get("signstatus"));
        MobileControlUtils.LabelSetValue((Label) this.getControl("signstatus"), signStatus);
        MobileControlUtils.LabelSetValue((Label) this.getControl("billstatus"), billStatus);
        model.setValue("orderdate", order.get("orderdate"));
        model.setValue("supplierid", order.get("supplierid"));
        model.setValue("orderchannelid", order.get("orderchannelid"));
        model.setValue("balancechannelid", order.get("balancechannelid"));
        model.setValue("pricechannelid", order.get("pricechannelid"));
        model.setValue("settlecurrencyid", order.get("settlecurrencyid"));
        model.setValue("billtypeid", order.get("billtypeid"));
        model.setValue("exchangerate", order.get("exchangerate"));
        model.setValue("sumdiscountamount", order.get("sumdiscountamount"));
        model.setValue("orderamount", order.get("sumreceivableamount"));
        model.setValue("payamount", order.get("sumunrecamount"));

        DynamicObjectCollection recEntryEntity = order.getDynamicObjectCollection("recentryentity");
        BigDecimal incdeduction = BigDecimal.ZERO;
        if (recEntryEntity != null && recEntryEntity.size() > 0) {
            for (DynamicObject entry : recEntryEntity) {
                DynamicObject receiptOffsetDynObj = entry.getDynamicObject("receiptoffsetid");
                DynamicObject accountTypeDynObj = entry.getDynamicObject("accounttypeid");
                // Both references must be non-null. getLong returns a primitive, so each Long
                // constant is unboxed and compared by value.
                if ((receiptOffsetDynObj != null && accountTypeDynObj != null) && (
                        receiptOffsetDynObj.getLong("id") == receiptOffsetId) && (accountTypeDynObj.getLong(
                        "id") == accountTypeId)) {
                    incdeduction = incdeduction.add(entry.getBigDecimal("usedamount"));
                }
            }
        }

        // The panel is shown only for a positive total. A zero or negative sum, or no matching rec
        // entries, hides it.
        if (incdeduction.compareTo(BigDecimal.ZERO) > 0) {
            model.setValue("incdeduction", incdeduction);
            this.setVisible(new String[]{"flexpanelapinc"});
        } else {
            this.setDisVisible(new String[]{"flexpanelapinc"});
        }

        model.setValue("auditor", order.get("auditor"));
        model.setValue("auditdate", order.get("auditdate"));
        model.setValue("orderremark", order.get("orderremark"));
        model.setValue("vehicleid", order.get("vehicleid"));
        this.setValue("invoicetype", order.get("invoicetype"));
        this.setValue("invoeicetakerid", order.get("invoeicetakerid"));
        this.setValue("invoicephone", order.get("invoicephone"));
        this.setValue("invoiceaddress", order.get("invoiceaddress"));

        DynamicObjectCollection itemEntry = order.getDynamicObjectCollection("itementry");
        if (itemEntry != null && !itemEntry.isEmpty()) {
            int[] rowIndexes = model.batchCreateNewEntryRow("itementry", itemEntry.size());
            model.setValue("entrycount", itemEntry.size());
            for (int i = 0; i < itemEntry.size(); i++) {
                DynamicObject item = (DynamicObject) itemEntry.get(i);
                int rowIndex = rowIndexes[i];
                this.setValue("itemid", item.get("itemid"), rowIndex);
                this.setValue("materialid", item.get("materialid"), rowIndex);
                this.setValue("auxptyid", item.get("auxptyid"), rowIndex);
                // The view fills qty and auxqty from the approved quantities, not the ordered
                // ones.
                this.setValue("qty", item.getBigDecimal("approveqty"), rowIndex);
                this.setValue("auxqty", item.getBigDecimal("approveassistqty"), rowIndex);
                this.setValue("unit", item.get("unit"), rowIndex);
                this.setValue("auxunit", item.get("assistunitid"), rowIndex);
                this.setValue("price", item.getBigDecimal("price"), rowIndex);
                this.setValue("combinationid", item.get("combinationid"), rowIndex);
                this.setValue("combineparentid", item.get("combineparentid"), rowIndex);
                this.setValue("actualtaxprice", item.getBigDecimal("actualtaxprice"), rowIndex);
                this.setValue("taxamount", item.get("taxamount"), rowIndex);
                DynamicObject itemDynObj = this.getEntryF7Value("itementry", "itemid", rowIndex);
                if (itemDynObj != null) {
                    this.setValue("thumbnail", itemDynObj.get("thumbnail"), rowIndex);
                }
            }
        }
        Map<String, BigDecimal> totalMap = calcTotalQty();
        BigDecimal totalQty = totalMap.get("qty");
        BigDecimal totalAuxQty = totalMap.get("auxqty");
        // stripTrailingZeros plus toPlainString gives a plain string: 100.00 becomes "100" (not
        // "1E+2"), and 12.500 becomes "12.5".
        model.setValue("totalqty", totalQty.stripTrailingZeros().toPlainString());
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // totalauxqty is written only when the form's entity type declares it. Otherwise setValue
        // would target a missing property.
        if (dataEntity.getDynamicObjectType().getProperties().containsKey("totalauxqty")) {
            model.setValue("totalauxqty", totalAuxQty.stripTrailingZeros().toPlainString());
        }
    }

    // 单据状态显示文本
    private String getBillStatus4View(Object v) {
        String billStatus = "";
        // A null status shows the literal text "null". A code outside A–F leaves the empty string.
        if (v == null) {
            return "null";
        }
        switch (v.toString()) {
            case "A":
                billStatus = "暂存";
                break;
            case "B":
                billStatus = "已提交";
                break;
            case "C":
                billStatus = "已审核";
                break;
            case "D":
                billStatus = "部分发货";
                break;
            case "E":
                billStatus = "已发货";
                break;
            case "F":
                billStatus = "已完成";
                break;
        }
        return billStatus;
    }

    // 签收状态显示文本
    private String getSignStatus4View(Object v) {
        String signStatus = "";
        // As with bill status, null shows "null" and a code outside A–D shows an empty string.
        if (v == null) {
            return "null";
        }
        switch (v.toString()) {
            case "A":
                signStatus = "未发货";
                break;
            case "B":
                signStatus = "待签收";
                break;
            case "C":
                signStatus = "部分签收";
                break;
            case "D":
                signStatus = "签收完成";
                break;
        }
        return signStatus;
    }

    private void setItemEntityFieldInfo(int rowIndex) {
        DynamicObject itemDynObj = this.getEntryF7Value("itementry", "itemid", rowIndex);
        // If no item is selected, materialid and unit are set to 0 rather than null.
        // setTaxrateTable then skips the lookup.
        long materialId = 0;
        long unitId = 0;
        if (itemDynObj != null) {
            materialId =
                    itemDynObj.getDynamicObject("material") != null ? itemDynObj.getDynamicObject("material").getLong("id") : 0;
            unitId = itemDynObj.getDynamicObject("orderunit") != null ? itemDynObj.getDynamicObject("orderunit").getLong("id") : 0;
            this.setValue("thumbnail", itemDynObj.get("thumbnail"), rowIndex,false);
        }

        // Only materialid raises the change event. unit and thumbnail are set silently.
        this.setValue("materialid", materialId,rowIndex,true);
        this.setValue("unit", unitId,rowIndex,false);
        Object objUnit = getValue("unit", rowIndex);
        if (objUnit!= null) {
            DynamicObject unit = (DynamicObject)objUnit;
            this.setValue("unitname", DynamicObjectUtils.getString(unit,"name"),rowIndex,false);
        }
        // 设置税率
        setTaxrateTable(rowIndex, materialId);

        DynamicObject material =(DynamicObject) this.getValue("materialid", rowIndex);
        if(material!=null){
            String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
            boolean isUseAuxpty = DynamicObjectUtils.getBoolean(material,"isuseauxpty");
            // When the multi-unit parameter is "A", auxpty selection opens only for materials that
            // use auxpty. For any other value it always opens. The flag is only ever set to true
            // here and never cleared.
            boolean isOpenSelectAuxpty = (isUseAuxpty && StringUtils.equals(multiUnitOrder, "A"))||(! StringUtils.equals(multiUnitOrder, "A"));
            if(isOpenSelectAuxpty){
                this.setValue("isuseauxpty",true, rowIndex);
            }
        }
        // Change events are switched back on after the silent assignments above.
        this.triggerChangeEvent = true;
    }

    /**
     * materialid is cleared with its change event. Every price, tax and amount field is reset to
     * zero without events.
     */
    private void clearItemData(int rowIndex) {
        this.setValue("materialid", null, rowIndex,true);
        this.setValue("unit", null,rowIndex,false);
        this.setValue("thumbnail", null,rowIndex,false);
        this.setValue("taxrateid", null,rowIndex,false);
        this.setValue("taxrate", BigDecimal.ZERO,rowIndex,false);
        this.setValue("taxprice", BigDecimal.ZERO,rowIndex,false);
        this.setValue("pricediscount", BigDecimal.ZERO,rowIndex,false);
        this.setValue("discountamount", BigDecimal.ZERO,rowIndex,false);
        this.setValue("unitdiscount", BigDecimal.ZERO,rowIndex,false);
        this.setValue("taxamount", BigDecimal.ZERO,rowIndex,false);
        this.setValue("tax", BigDecimal.ZERO,rowIndex,false);
        this.setValue("amount", BigDecimal.ZERO,rowIndex,false);
        this.setValue("actualtaxprice", BigDecimal.ZERO,rowIndex,false);
        this.setValue("actualprice", BigDecimal.ZERO,rowIndex,false);
        this.setValue("price", BigDecimal.ZERO,rowIndex,false);
    }

    private void setTaxrateTable(int rowIndex, long materialId) {
        if (materialId == 0) {
            return;
        }
        // The material is reloaded from bd_material on each call to read its tax rate. If the
        // material or its tax rate is missing, both tax fields keep their old values.
        DynamicObject material = BusinessDataServiceHelper.loadSingle(materialId,"bd_material");
        if (material != null) {
            DynamicObject taxrate = material.getDynamicObject("taxrate");
            if (taxrate != null) {
                this.setValue("taxrateid", taxrate,rowIndex);
                this.setValue("taxrate", taxrate.get("taxrate"),rowIndex);
            }
        }
    }


    private Map<String, BigDecimal> calcTotalQty() {
        IDataModel model = this.getModel();
        DynamicObjectCollection itemList = model.getDataEntity(true).getDynamicObjectCollection("itementry");
        // Rows with no combination are kept, as are combination rows with a nonzero
        // combineparentid. Combination rows whose combineparentid is 0 are left out of the totals.
        List<DynamicObject> itemEntryList = itemList.stream().filter(
                r -> r.getLong("combinationid_id") == 0 || (r.getLong("combinationid_id") != 0 && r.getLong(
                        "combineparentid") != 0)).collect(Collectors.toList());

        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal totalAuxQty = BigDecimal.ZERO;
        if (itemEntryList != null && !itemEntryList.isEmpty()) {
            for (DynamicObject item : itemEntryList) {
                totalQty = totalQty.add(item.getBigDecimal("qty"));
                // 辅助数量
                if (item.getDynamicObjectType().getProperties().containsKey("auxqty")) {
                    totalAuxQty = totalAuxQty.add(item.getBigDecimal("auxqty"));
                }
            }
        }
        Map<String, BigDecimal> totalMap = new HashMap<>(0);
        totalMap.put("qty", totalQty);
        totalMap.put("auxqty", totalAuxQty);
        return totalMap;
    }

    private void calcOrderData() {
        IDataModel model = (IDataModel) this.getModel();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection itemList = model.getDataEntity(true).getDynamicObjectCollection("itementry");
        // This is the same filter as calcTotalQty, so entrycount counts only the rows that are
        // summed.
        List<DynamicObject> itemEntryList = itemList.stream().filter(
                        r -> r.getLong("combinationid_id") == 0 || (r.getLong("combinationid_id")!=0 && r.getLong("combineparentid")!=0)).
                collect(Collectors.toList());
        if (itemEntryList != null && !itemEntryList.isEmpty()) {
            // 汇总数量

            model.setValue("entrycount", itemEntryList.size());

            Map<String, BigDecimal> totalMap = calcTotalQty();
            BigDecimal totalQty = totalMap.get("qty");
            BigDecimal totalAuxQty = totalMap.get("auxqty");


            model.setValue("totalqty", totalQty.stripTrailingZeros().toPlainString());


            if (dataEntity.getDynamicObjectType().getProperties().containsKey("totalauxqty")) {

                model.setValue("totalauxqty", totalAuxQty.stripTrailingZeros().toPlainString());

            }
        } else {
            // With no counted rows, every total becomes 0, including when all rows were excluded
            // by the filter.
            model.setValue("entrycount", 0);
            model.setValue("totalqty", 0);

            if (dataEntity.getDynamicObjectType().getProperties().containsKey("totalauxqty")) {

                model.setValue("totalauxqty", 0);
            }
        }
    }


    /**
     * Synchronized on this plugin instance because the build mutates the shared order field. A
     * failed validator() returns null and nothing is built.
     */
    private synchronized DynamicObject buildSaleOrder() {

        // 1 有效性验证
        if (!validator()) {
            return null;
        }
        getOrder();
        // 暂存状态
        if (order != null && !Status.SAVED.toString().equals(this.order.getString("billstatus"))) {
            throw new KDBizException("只有暂存状态才允许提交");
        }

        // 2.订单表头
        if (order == null) {
            order = BusinessDataServiceHelper.newDynamicObject("ocbsoc_saleorder");
        }
        buildHeaderData(order);

        this.getAlgorithmForMobile();

        // 4.订单收款核销明细
        buildRecEntryData(order);
        // 同步订单的核销金额和待收金额
        BigDecimal sumReceivableAmount = getNullToZero(this.getModel().getValue("sumreceivableamount"));
        BigDecimal sumRecAmount = getNullToZero(this.getModel().getValue("sumrecamount"));

        // The unreceived amount is receivable minus received, e.g. 1000 − 300 = 700.
        order.set("sumrecamount", sumRecAmount);
        order.set("sumunrecamount", sumReceivableAmount.subtract(sumRecAmount));

        order.set("uuid", this.getValue("uuid"));

        // 5 构建订单行
        buildItemEntryData(order);
        // 6. 构建订单优惠行
        buildPromotionEntryData(order);
        return order;
    }

    /**
     *
     * @return 返回是否可以提交。当返回0时表示可以提交，其余返回值表示需要等待的秒数后才能提交
     */
    private long getSubmitTime() {
        DLock dLock = null;
        try {
            dLock = createDLock();
            // Waits up to 60 s for the lock. If the lock is not obtained, the caller is told to
            // retry in 5 s.
            if (!dLock.tryLock(60 * 1000)) {
                return 5;
            }

            String submitTime = this.getPageCache().get("nextsubmittime");
            long currentTime = KDDateUtils.now().getTime();

            // 没有下次可提交时间或已到该时间，则记录新的下次可提交时间（当前时间+5s）并允许提交
            if ((submitTime == null) || currentTime >= Long.parseLong(submitTime)) {
                this.getPageCache().put("nextsubmittime", Long.toString(currentTime + 5 * 1000));
                return 0;
            }
            // Remaining time is truncated to whole seconds, and 0 is raised to 1 so the message
            // never says 0. For example, 4300 ms gives 4 and 800 ms gives 1.
            long t = (Long.parseLong(submitTime) - currentTime) / 1000;
            return t == 0 ? 1 : t;
        } catch (Exception e) {
            // Any failure, including an unparsable cached time, is logged and treated as "wait 5
            // s".
            log.error(e.getMessage(), e);
            return 5;
        } finally {
            if (dLock != null) {
                dLock.unlock();
            }
        }

    }


    private void submitByLock() {
        long sumbitTime = getSubmitTime();
        if (sumbitTime > 0) {
            this.getView().showErrorNotification(MessageFormat.format("订单正在提交中，请{0}秒后再提交", sumbitTime));
            return;
        }
        // The order is saved before promotion matching, so it exists even when a promotion window
        // interrupts the flow.
        this.saveOrder(true);

        //查询促销开关
        long saleOrgId = DynamicObjectUtils.getPkValue(getF7Value("saleorgid"));
        boolean isOpenPromotion = ChannelDeployUtil.getOpenPromotion(saleOrgId);
        boolean isOpenAutoPromotion = ChannelDeployUtil.getOpenAutoPromotion(saleOrgId);
        // 末端促销匹配
        if (isOpenPromotion && isOpenAutoPromotion) {
            boolean isShowWindow = matchPromotion(false);
            // If a promotion window opens, the submit is not made and the 5-second window is left
            // in place.
            if (isShowWindow) {
                return;
            }
        }

        // 提交单据
        this.submit();

        // Resetting to "0" lets the next submit through at once, because any current time is ≥ 0.
        // This runs whether submit() succeeded or not.
        this.getPageCache().put("nextsubmittime", "0");
    }



    private void saveOrder(boolean ignoreAutoPromotion) {
        order = buildSaleOrder();
        if (order == null) {
            return;
        }

        // Extension plugins run against the built order before it is saved.
        this.pluginProxy.callAfter(p -> saveOrderCallback(p));

        // 保存单据
        OperateOption saveOption = CommonUtils.getOperateOption();
        long orderId = order.getLong("id");
        String parentFormId = getView().getFormShowParameter().getParentFormId();
        // forceuuid is set only for a new, never-saved order that was not opened from the sale
        // order list.
        if ((isAddNew()) && (orderId == 0L) && (!"ocdma_saleorder_list".equals(parentFormId))) {
            saveOption.setVariableValue("forceuuid", "1");
        }
        if (ignoreAutoPromotion) {
            saveOption.setVariableValue("ignoreautopromotion", "1");
        }
        // 去掉订单行子单据体
        if (this.isEdit()) {
            DynamicObjectCollection itemEntry = order.getDynamicObjectCollection("itementry");
            if (itemEntry != null) {
                for (DynamicObject item : itemEntry) {
                    item.getDynamicObjectCollection("subentryentity").clear();
                }
            }
        }

        OperationResult result =
                OperationServiceHelper.executeOperate("save", "ocbsoc_saleorder", new DynamicObject[]{order},
                        saveOption);
        if (!result.isSuccess()) {
            showMessage(result, false);
            return;
        }

        // 根据保存结果刷新本地order
        orderId = Long.parseLong(result.getSuccessPkIds().get(0).toString());
        this.getModel().setValue("id", orderId);
        order = (DynamicObject) SaleOrderHelper.invokeOrderService("getSaleOrder", new Object[]{orderId});
        DynamicObjectCollection orderItemEntryEntity = order.getDynamicObjectCollection("itementry");
        if (orderItemEntryEntity != null && !orderItemEntryEntity.isEmpty()) {
            // Entry ids are copied back by position. This relies on the reloaded itementry keeping
            // the same row order as the page rows.
            for (int i = 0; i < orderItemEntryEntity.size(); i++) {
                DynamicObject itemEntry = orderItemEntryEntity.get(i);
                long itemEntryId = itemEntry.getLong("id");
                this.setValue("itementry.id", itemEntryId, i);
            }
        }
    }

    private void submit() {
        Object cartIds = this.getParameter("cartids");
        long id = (Long) this.getModel().getValue("id");
        // The presence of cartids decides whether a successful submit also clears the cart.
        String fromPage = StringUtil.isNotNull(cartIds) ? "ocdma_cart" : "ocdma_saleorder_list";
        boolean isSuccess =false;

        try {
            // 提交单据
            OperateOption submitOption = CommonUtils.getOperateOption();
            submitOption.setVariableValue("isfrommobilesubmit", "1");
            submitOption.setVariableValue("resetsubentry", String.valueOf("true"));
            OperationResult result =
                    OperationServiceHelper.executeOperate("submit", "ocbsoc_saleorder", new Long[]{id},
                            submitOption);



            if (result.isSuccess()) {
                if (fromPage.equals("ocdma_cart")) {
                    // 清除购物车数据
                    deleteCartAfterSave(order);

                    this.setCartBadgeInfo();
                }
                this.setValue("id", id);
                // Marking the page as EDIT means later failures no longer delete the order.
                this.getPageCache().put("operationStatus", OperationStatus.EDIT.toString());
                toOrderList(this.getView());
                isSuccess = true;
            } else {
                showMessage(result, true);
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown. isSuccess stays false, so the finally block
            // still runs its cleanup.
            log.error(e.getMessage(), e);
        }finally {
            // When submit fails on a page not in edit mode, the saved order and its uuid record in
            // ocbsoc_saleorderunique are deleted and id is reset to 0. This leaves no saved draft
            // behind.
            if(! isSuccess && !this.isEdit()){
                OperateOption option = CommonUtils.getOperateOption();
                OperationServiceHelper.executeOperate("delete", "ocbsoc_saleorder", new Long[]{id},
                        option);
                this.setValue("id", 0L);
                DeleteServiceHelper.delete("ocbsoc_saleorderunique",new QFilter[]{new QFilter("uuid","=",(String) this.getModel().getValue("uuid"))});
            }
        }
    }
}
