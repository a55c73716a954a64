package kd.occ.ocdma.formplugin.order;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.helper.PromotionServiceHelper;
import kd.occ.ocbase.common.enums.PromotionDiscounTypeEnum;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.ChannelDeployUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

/**
 * Sale order bill form plugin: promotion matching, promotion and present entry creation,
 * and promotion discount calculation for sale orders.
 */
public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {
    /**
     * 订单单据主实体
     */
    DynamicObject order = null;

    /**
     * 促销匹配
     *
     * @param isFromBtn 是否由按钮触发
     * @return isShowWindow
     */
    private boolean matchPromotion(boolean isFromBtn) {
        boolean isShowWindow = false;
        DynamicObjectCollection pagePromotionEntry = this.getModel().getEntryEntity("promotion_entry");
        // The policy is matched only when the page has no promotion rows yet. Otherwise only
        // pending present choices are handled, and only for the non-button path.
        if (pagePromotionEntry == null || pagePromotionEntry.isEmpty()) {
            long orderId = (long) this.getModel().getValue("id");
            DynamicObject newSaleOrder = getOrder();
            if (newSaleOrder == null) {
                return false;
            }
            DynamicObjectCollection promotionEntryColl = newSaleOrder.getDynamicObjectCollection("promotion_entry");
            List<DynamicObject> orderPromotionEntryList = null;
            try {
                orderPromotionEntryList = PromotionServiceHelper.getSaleOrderPromotionPolicyResult(orderId, promotionEntryColl.getDynamicObjectType());
            } catch (Exception e) {
                if(isFromBtn) {
                    this.getView().showTipNotification("订单已保存,未匹配到促销政策。");
                }
            }
            if (orderPromotionEntryList != null && !orderPromotionEntryList.isEmpty()) {
                createPromotionEntry(orderPromotionEntryList);
                // If any matched entry needs a present choice, the form is shown and discount,
                // present rows and save are left for that form's flow.
                Object[] selectPresent = orderPromotionEntryList.stream().filter(obj -> obj.getBoolean("selectpresent")).toArray();
                // 满赠活动处理
                if (!CommonUtils.isNull(selectPresent)) {
                    List<DynamicObject> presentDynObjList = orderPromotionEntryList.stream()
                            .filter(obj -> obj.getBoolean("promotionispresent") && obj.getBoolean("selectpresent")).collect(Collectors.toList());
                    showPromotionPresentForm(presentDynObjList, isFromBtn);
                    isShowWindow = true;
                } else {
                    // Rows are re-read from the page after createPromotionEntry, so the ids
                    // collected here belong to the newly created rows.
                    DynamicObjectCollection promotionEntry = this.getModel().getEntryEntity("promotion_entry");
                    Set<Long> selectPromEntryIdSet = new HashSet<>(10);
                    for (DynamicObject promotionEntryDynObj : promotionEntry) {
                        if (promotionEntryDynObj.getBoolean("promotionispresent")) {
                            selectPromEntryIdSet.add(promotionEntryDynObj.getLong("id"));
                        }
                    }
                    // 促销赠送生成订单明细赠品
                    createPresentItemEntry(promotionEntry, selectPromEntryIdSet);
                    // 计算优惠金额
                    calculatePromotionDiscount();
                    setPromotionEntityEnable();
                    if(isFromBtn){
                        this.getView().showTipNotification("订单已保存,促销执行成功。");
                    }
                    // 设置明细是否参与促销
                    setIsJoinPromotionByPromotinoEntry();
                    // 设置单据 促销更新时间
                    int rowCount = this.getModel().getEntryRowCount("promotion_entry");
                    // The update time is stamped only when promotion rows exist; otherwise it is
                    // cleared.
                    this.getModel().setValue("promotionupatetime", rowCount > 0 ? TimeServiceHelper.now() : null);
                    if (!isFromBtn){
                        // Only the non-button path saves. Unreceived amount is receivable minus
                        // received, with nulls taken as zero; for example, 100 - 30 = 70.
                        buildRecEntryData(order);
                        // 执行保存操作
                        BigDecimal sumReceivableAmount = getNullToZero(this.getModel().getValue("sumreceivableamount"));
                        BigDecimal sumRecAmount = getNullToZero(this.getModel().getValue("sumrecamount"));
                        order.set("sumrecamount", sumRecAmount);
                        order.set("sumunrecamount", sumReceivableAmount.subtract(sumRecAmount));
                        order.set("uuid",this.getValue("uuid"));
                        buildItemEntryData(order);
                        buildPromotionEntryData(order);
                        OperateOption saveOption = CommonUtils.getOperateOption();
                        // 编辑状态下保存前清空订单明细的子明细
                        if(isEdit()){
                            DynamicObjectCollection itemEntry = order.getDynamicObjectCollection("itementry");
                            if(itemEntry != null) {
                                for(DynamicObject item:itemEntry){
                                    item.getDynamicObjectCollection("subentryentity").clear();
                                }
                            }
                        }
                        OperationResult result = OperationServiceHelper.executeOperate("save", "ocbsoc_saleorder",
                                new DynamicObject[]{order}, saveOption);
                        // A failed save returns false after showing the result, so the caller sees
                        // no window.
                        if(!result.isSuccess()){
                            showMessage(result,false);
                            return false;
                        }
                    }

                }
            } else {
                if(isFromBtn){
                    this.getView().showTipNotification("订单已保存,未匹配到促销政策。");
                }
            }
        } else if(!isFromBtn){
            // A processstatus of "0" marks a present entry whose choice is still open;
            // createPromotionEntry writes "1". Any such entry reopens the present form instead of
            // saving.
            List<DynamicObject> notProcessEntry = pagePromotionEntry.stream()
                    .filter(r -> r.getBoolean("promotionispresent") && "0".equals(r.getString("processstatus")))
                    .collect(Collectors.toList());
            if(notProcessEntry !=null && !notProcessEntry.isEmpty()){
                showPromotionPresentForm(notProcessEntry,isFromBtn);
                return true;
            }
        }
        return isShowWindow;
    }

    /**
     * 取消促销
     */
    private void cancelMatchPromotion() {
        DynamicObjectCollection promotionEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("promotion_entry");
        if (!CommonUtils.isNull(promotionEntryColl)) {
            // seq is 1-based, so the row index is seq - 1.
            List<Integer> promoEntryRowIndexList = promotionEntryColl.stream().map(obj -> obj.getInt("seq") - 1).collect(Collectors.toList());
            this.getModel().deleteEntryRows("promotion_entry", promoEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
        }
        DynamicObjectCollection itemEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
        if (!CommonUtils.isNull(itemEntryColl)) {
            List<Integer> itemEntryRowIndexList = itemEntryColl.stream().filter(obj -> obj.getBoolean("ispromotion"))
                    .map(obj -> obj.getInt("seq") - 1).collect(Collectors.toList());
            if (!itemEntryRowIndexList.isEmpty()) {
                this.getModel().deleteEntryRows("itementry", itemEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
            }
        }
        this.getModel().setValue("promotionupatetime", null);
        // Recalculated after the promotion rows are deleted, so no plan amounts remain for any
        // row.
        calculatePromotionDiscount();
        // 恢复原折扣
        setValue("autoedititementry", true);
        for (DynamicObject itemEntryObj : itemEntryColl) {
            int rowIndex = itemEntryObj.getInt("seq") - 1;
            // The discount rate saved in oldpricediscount is put back on each remaining row.
            setValue("pricediscount", getValue("oldpricediscount", rowIndex), rowIndex);
        }
        setValue("autoedititementry", false);
        // 清除由于促销导致的其他字段的值
        cancelPricediscountByPromotion(itemEntryColl);
    }

    /**
     * 重新创建促销明细promotion_entry并填值
     *
     * @param orderPromotionEntryList
     */
    private void createPromotionEntry(List<DynamicObject> orderPromotionEntryList) {
        this.getModel().deleteEntryData("promotion_entry");
        int size = orderPromotionEntryList.size();
        this.getModel().batchCreateNewEntryRow("promotion_entry", orderPromotionEntryList.size());
        DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
        DataEntityPropertyCollection propertyColl = promotionEntryColl.getDynamicObjectType().getProperties();
        for (int i = 0; i < size; i++) {
            DynamicObject entryDynObj = (DynamicObject) promotionEntryColl.get(i);
            DynamicObject orderPromotionEntry = orderPromotionEntryList.get(i);
            for (IDataEntityProperty iDataEntityProperty : propertyColl) {
                String key = iDataEntityProperty.getName();
                // Every property is copied by name, so source entries must share this entry type;
                // line 59 requests them with exactly that type.
                entryDynObj.set(key, orderPromotionEntry.get(key));
            }
            // seq is renumbered 1..n in list order, and every row is marked processed.
            entryDynObj.set("seq", i + 1);
            entryDynObj.set("processstatus", "1");
        }
        this.getView().updateView("promotion_entry");
    }

    /**
     * 促销赠送生成订单明细赠品
     *
     * @param promotionEntryColl   页面促销明细
     * @param selectPromEntryIdSet 选中的促销明细id
     */
    private void createPresentItemEntry(DynamicObjectCollection promotionEntryColl, Set<Long> selectPromEntryIdSet) {
        if (!selectPromEntryIdSet.isEmpty()) {
            // Only selected entries with a present quantity above zero produce rows.
            List<DynamicObject> selectPresentDynObjList = promotionEntryColl.stream().filter(obj ->
                    selectPromEntryIdSet.contains(obj.getLong("id")) && obj.getBigDecimal("presentqty").compareTo(BigDecimal.ZERO) > 0)
                    .collect(Collectors.toList());
            List<Long> itemIdList = selectPresentDynObjList.stream().map(obj -> DynamicObjectUtils.getPkValue(obj, "itemid_p")).collect(Collectors.toList());
            DynamicObjectCollection combineItemDynColl = queryCombineItemDynColl(itemIdList.toArray());
            int entryCount = selectPresentDynObjList.size();
            if (entryCount == 0) {
                return;
            }
            this.setValue("autoedititementry", true);
            Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap<>(10);
            if (!CommonUtils.isNull(combineItemDynColl)) {
                // Components are grouped by their parent item, which is the key used for lookup
                // below.
                combineItemDynMap = combineItemDynColl.stream().collect(Collectors.groupingBy(obj -> obj.getLong("combitemid")));
                for (Long itemId : itemIdList) {
                    List<DynamicObject> combineItemDynList = combineItemDynMap.get(itemId);
                    if (!CommonUtils.isNull(combineItemDynList)) {
                        // Each present takes one row and each combination component takes one
                        // more. For example, two presents where one is a 3-part combination need 2
                        // + 3 = 5 new rows.
                        entryCount += combineItemDynList.size();
                    }
                }
            }
            int[] addRowIndexs = this.getModel().batchCreateNewEntryRow("itementry", entryCount);
            int index = 0;
            for (DynamicObject promotionEntryDynObj : selectPresentDynObjList) {
                long selectItemId = DynamicObjectUtils.getPkValue(promotionEntryDynObj, "itemid_p");
                List<DynamicObject> combineItemDynList = combineItemDynMap.get(selectItemId);
                // Index advances by one for a single item and by component count plus one for a
                // combination, so addRowIndexs[index] is always the next present's main row and
                // its components fill the rows right after it.
                int rowIndex = addRowIndexs[index];
                setValue("ispromotion", true, rowIndex);
                setValue("isjoinpromotion", true, rowIndex);
                BigDecimal presentPrice = promotionEntryDynObj.getBigDecimal("presentprice");
                // A row counts as a present only when its price is exactly zero; compareTo ignores
                // scale, so 0.00 also counts.
                setValue("ispresent", BigDecimal.ZERO.compareTo(presentPrice) == 0, rowIndex);
                // 若赠品为单商品
                if (CommonUtils.isNull(combineItemDynList)) {
                    setValue("itemid", selectItemId, rowIndex);
                    setAddPresentDynObj(promotionEntryDynObj, rowIndex);
                    index++;
                } else {
                    // 若赠品为组合商品的处理
                    fillSubItemEntryData(combineItemDynList, selectItemId, combineItemDynList.get(0).getLong("id"), rowIndex);
                    setAddPresentDynObj(promotionEntryDynObj, rowIndex);
                    index += combineItemDynList.size() + 1;
                }
            }
        }
        // Reset even when no entry was selected.
        this.setValue("autoedititementry", false);
    }

    /**
     * 计算优惠金额
     */
    private void calculatePromotionDiscount() {
        DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
        Map<Long, BigDecimal> planeDeductAmountMap = getPlaneDeductAmountMap(promotionEntryColl);
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
        String discountType = ChannelDeployUtil.getPromotionType();
        boolean isSelectPromotionDiscount = false;
        boolean isSelectPriceDiscount = true;
        int amountPrecision = getAmtPrecision();
        for (DynamicObject itemEntryObj : itemEntryColl) {
            // Present rows and combination component rows never get a promotion discount.
            if (itemEntryObj.getBoolean("ispromotion") || itemEntryObj.getLong("combineparentid") > 0) {
                continue;
            }
            long entryId = itemEntryObj.getLong("id");
            BigDecimal planeDeductAmount = planeDeductAmountMap.get(entryId);
            planeDeductAmount = planeDeductAmount != null ? planeDeductAmount : BigDecimal.ZERO;
            if (planeDeductAmount.compareTo(BigDecimal.ZERO) > 0) {
                /*
                 * 是否优惠金额叠加促销折扣优惠
                 * CUSOMTER_PROMOTIONDISCOUNT客户级促销折扣优惠
                 * COMPANY_PROMOTIONDISCOUNT企业级促销折扣优惠
                 * 只有为这两个值时,才需要计算折扣金额
                 */
                BigDecimal priceDiscount = BigDecimal.ZERO;
                if (PromotionDiscounTypeEnum.CUSOMTER_PROMOTIONDISCOUNT.getValue().equals(discountType)
                        || PromotionDiscounTypeEnum.COMPANY_PROMOTIONDISCOUNT.getValue().equals(discountType)) {
                    // Discount amount is qty times pricediscount, rounded half-up to amount
                    // precision. For example, 3 x 1.255 = 3.765 gives 3.77 at precision 2. For
                    // other discount types zero is passed on.
                    priceDiscount = itemEntryObj.getBigDecimal("qty").multiply(itemEntryObj.getBigDecimal("pricediscount"))
                            .setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                }
                boolean[] selectDiscount = getDiscountType(discountType, priceDiscount, planeDeductAmount);
                // 是否启用优惠金额
                isSelectPromotionDiscount = selectDiscount[0];
                // 是否启用价格折扣
                isSelectPriceDiscount = selectDiscount[1];
            }
            int rowIndex = itemEntryObj.getInt("seq") - 1;
            BigDecimal promotionDiscount = BigDecimal.ZERO;
            if (isSelectPromotionDiscount) {
                // 优惠金额取可优惠金额与明细金额中的较小值
                BigDecimal taxAmount = isSelectPriceDiscount?(BigDecimal) getValue("taxamount", rowIndex):(BigDecimal)getValue("beforetaxamount", rowIndex);
                if (taxAmount.compareTo(BigDecimal.ZERO) > 0 && planeDeductAmount.compareTo(BigDecimal.ZERO) > 0) {
                    // The discount is capped by the row amount. For example, base 80 and plan 100
                    // give 80, and that value is written back as the actual deduct amount.
                    promotionDiscount = BigDecimalUtil.min(taxAmount, planeDeductAmount);
                    setActualDeductAmount(promotionEntryColl, entryId, promotionDiscount);
                }
            }
            // Written on every row, so rows without a plan amount get zero.
            setValue("promotiondiscount", promotionDiscount, rowIndex);
            // 折扣优惠
            if (!isSelectPriceDiscount) {
                // 折扣率为空
                setValue("autoedititementry", true);
                // When the price discount is not selected, the row's discount rate is emptied and
                // only the promotion amount applies.
                setValue("pricediscount", null, rowIndex);
                setValue("autoedititementry", false);
            }
        }
    }

    /**
     * 促销行的数量不可编辑
     */
    private void setPromotionEntityEnable() {
        DynamicObjectCollection itemEntityColl = this.getModel().getEntryEntity("itementry");
        int size = itemEntityColl.size();
        for (int i = 0; i < size; i++) {
            Boolean isPromotionEntry = (Boolean) getValue("ispromotion", i);
            // Promotion rows get a locked quantity; all other rows stay editable.
            getView().setEnable(!isPromotionEntry, i, "qty");
        }
    }

    /**
     * 恢复由于促销修改的字段
     * 如:恢复原折扣率,取消参与促销
     * @param itemEntryColl
     */
    private void cancelPricediscountByPromotion(DynamicObjectCollection itemEntryColl) {
        if (itemEntryColl != null && itemEntryColl.size() > 0) {
            this.setValue("autoedititementry", true);
            for (DynamicObject itemEntryObj : itemEntryColl) {
                int rowIndex = itemEntryObj.getInt("seq") - 1;
                // Restores the saved discount rate and drops the promotion flag on every row
                // passed in.
                setValue("pricediscount", getValue("oldpricediscount", rowIndex), rowIndex);
                setValue("isjoinpromotion", false, rowIndex);
            }
            this.setValue("autoedititementry", false);
        }
    }

    /**
     * 查询组合商品明细信息
     *
     * @param itemIds 商品组合的父商品
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection queryCombineItemDynColl(Object[] itemIds) {
        String selectFields = String.join(",", "id", "combitemid",
                getEntityFieldKey("itemdetail", "item"), getEntityFieldKey("itemdetail", "qty"),
                getEntityFieldKey("itemdetail", "pricepercent"), getEntityFieldKey("itemdetail", "materialassist"));
        QFilter qFilter = new QFilter("combitemid", "in", itemIds);
        // Only combinations with status "C" and isonsell "1" are returned.
        qFilter = qFilter.and(new QFilter("status", "=", "C"));
        qFilter = qFilter.and(new QFilter("isonsell", "=", "1"));
        return QueryServiceHelper.query("ocdbd_itemcombination", selectFields, qFilter.toArray());
    }

    /**
     * 赠品主行赋值
     *
     * @param promotionEntryDynObj 促销动态对象
     * @param rowIndex             行索引
     */
    private void setAddPresentDynObj(DynamicObject promotionEntryDynObj, int rowIndex) {
        setValue("unit", DynamicObjectUtils.getPkValue(promotionEntryDynObj, "unitid_p"), rowIndex);
        setValue("auxptyid", DynamicObjectUtils.getPkValue(promotionEntryDynObj, "auxptyid_p"), rowIndex);
        setValue("qty", promotionEntryDynObj.getBigDecimal("presentqty"), rowIndex);
        setValue("taxprice", promotionEntryDynObj.getBigDecimal("presentprice"), rowIndex);
        setValue("isjoinpromotion", true, rowIndex);
    }

    /**
     * 填充子明细信息
     *
     * @param combineItemDynList 商品组合信息
     * @param comParentItemId    商品组合父ID
     * @param combinationId      商品组合ID
     * @param currentRowIndex    当前行索引
     */
    private void fillSubItemEntryData(List<DynamicObject> combineItemDynList, long comParentItemId,
                                      long combinationId, int currentRowIndex) {
        setValue("itemid", comParentItemId, currentRowIndex, false);
        setItemEntityFieldInfo(currentRowIndex);
        Object orderlineTypeId = this.getF7PKValue("orderlinetypeid", currentRowIndex);

        setValue("combinationid", combinationId, currentRowIndex, false);
        // The parent row's quantity is cleared; the quantities live on the component rows.
        setValue("qty", null, currentRowIndex, true);
        // 生成父ID
        DynamicObject newEntry = BusinessDataServiceHelper.newDynamicObject(getModelName())
                .getDynamicObjectCollection("itementry").addNew();
        long genLongId = DB.genLongId(newEntry.getDataEntityType().getAlias());
        DynamicObject combineEntryRow = getModel().getEntryRowEntity("itementry", currentRowIndex);
        combineEntryRow.set("id", genLongId);
        // 是否是赠品
        boolean isPresent = getBooleanValue("ispresent", currentRowIndex);
        boolean isPromotion = getBooleanValue("ispromotion", currentRowIndex);
        boolean isJoinPromotion = getBooleanValue("isjoinpromotion", currentRowIndex);
        // Component rows sit directly below the parent row, matching the row block reserved in
        // createPresentItemEntry.
        currentRowIndex++;
        for (DynamicObject subItemDynObj : combineItemDynList) {
            long subItemId = subItemDynObj.getLong("item");
            setValue("itemid", subItemId, currentRowIndex, false);
            setValue("combineparentid", genLongId, currentRowIndex, false);
            setValue("qty", subItemDynObj.getBigDecimal("qty"), currentRowIndex, false);
            // 记录子商品数量
            setValue("subitemqty", subItemDynObj.getBigDecimal("qty"), currentRowIndex, false);
            setValue("pricepercent", subItemDynObj.getBigDecimal("pricepercent"), currentRowIndex, false);
            setValue("auxptyid", subItemDynObj.getLong("materialassist"), currentRowIndex, false);
            setValue("ispresent", isPresent, currentRowIndex, false);
            setValue("ispromotion", isPromotion, currentRowIndex, false);
            setValue("isjoinpromotion", isJoinPromotion, currentRowIndex, false);
            setValue("orderlinetypeid", orderlineTypeId, currentRowIndex, false);
            triggerChangeEvent = true;
            // 对组合商品的处理
            this.combineSubItemChange(subItemDynObj.getLong("id"), currentRowIndex);
            long auxptyid = subItemDynObj.getLong("materialassist");
            // 若子商品存在辅助属性,则触发一下计算
            if (auxptyid > 0) {
                // With an auxiliary property present, references are loaded and the value is set
                // again before the next row.
                BusinessDataServiceHelper.loadRefence(new Object[]{subItemDynObj}, subItemDynObj.getDynamicObjectType());
                setValue("auxptyid", subItemDynObj.getLong("materialassist"), currentRowIndex, false);
                triggerChangeEvent = true;
            }
            currentRowIndex++;
        }
    }

    /**
     * 按订单明细汇总计划扣减金额
     *
     * @param promotionEntryColl 促销明细
     * @return planeDeductAmountMap 订单明细ID-计划扣减金额
     */
    private Map<Long, BigDecimal> getPlaneDeductAmountMap(List<DynamicObject> promotionEntryColl) {
        Map<Long, BigDecimal> planeDeductAmountMap = new HashMap<>(10);
        for (DynamicObject entryDynObj : promotionEntryColl) {
            long orderEntryId = entryDynObj.getLong("orderentryid");
            BigDecimal planeDeductAmount = entryDynObj.getBigDecimal("planedeductamount");
            // Only positive amounts are summed per order entry. For example, 20 and 15 on one line
            // give 35, and zero rows add no key.
            if (planeDeductAmount.compareTo(BigDecimal.ZERO) > 0) {
                if (!planeDeductAmountMap.containsKey(orderEntryId)) {
                    planeDeductAmountMap.put(orderEntryId, planeDeductAmount);
                } else {
                    planeDeductAmountMap.put(orderEntryId, planeDeductAmountMap.get(orderEntryId).add(planeDeductAmount));
                }
            }
        }
        return planeDeductAmountMap;
    }

}
