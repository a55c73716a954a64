package kd.occ.ocdma.formplugin.order;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.OrderHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.constants.PolicySubItem;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.constants.SaleSubItem;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {

    protected void fetchTaxPrice(String key, int rowIndex){
        switch (key){
            case "orderchannelid":
                // 遍历商品列表获取含税单价
                DynamicObjectCollection itemEntryColl = (DynamicObjectCollection) this.getModel().getEntryEntity("itementry");
                // When a header field changes, every row's price is fetched again.
                for (int index = 0; index < itemEntryColl.size(); index++) {
                    fetchTaxPrice(index, itemEntryColl.size());
                }
                break;
            case "settlecurrencyid":
            case "orderdate":
            case "pricetypeid":
                // 遍历商品列表获取含税单价
                itemEntryColl = (DynamicObjectCollection) this.getModel().getEntryEntity("itementry");
                for (int index = 0; index < itemEntryColl.size(); index++) {
                    fetchTaxPrice(index, itemEntryColl.size());
                }
                break;
            case "stocktype":
            case "operationmodeid":
            case "itemid":
            case "unit":
            case "saleattrid":
            case "qty":
            case "auxptyid":
            case "approveassistqty":
            case "ispresent":
                // 获取含税单价
                itemEntryColl = (DynamicObjectCollection)this.getModel().getEntryEntity("itementry");
                // When a row field changes, only that row's price is fetched again.
                fetchTaxPrice(rowIndex, itemEntryColl.size());
                break;
            default:
                break;
        }
    }

    private void fetchTaxPriceV2(int rowIndex, Map<String, PriceFetchResult> priceFetchResultMap){
        Object itemId = this.getValue("itemid", rowIndex);
        Object parentEntryId = this.getValue("combineparentid", rowIndex);
        // 组合品子品无需执行此方法
        if (itemId == null || (!(parentEntryId == null) && Long.parseLong(parentEntryId.toString()) > 0)) {
            return;
        }

        boolean isPresent = this.getBooleanValue("ispresent", rowIndex);
        boolean isPromotionEntry = this.getBooleanValue("ispromotion", rowIndex);
        // 如果是促销母行直接返回
        if(isPromotionEntry && !isPresent){
            return;
        }

        IDataModel model = this.getModel();
        DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrencyid");
        DynamicObjectCollection itemList = (DynamicObjectCollection) this.getModel().getEntryEntity("itementry");
        // 当前商品条目
        DynamicObject item = itemList.get(rowIndex);
        BigDecimal qty = BigDecimalUtil.getNullToZero(item, "qty");
        // A quantity of zero is treated as one for the price lookup only. The row's own qty is
        // left unchanged.
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            qty = BigDecimal.ONE;
        }
        BigDecimal taxRate = item.getBigDecimal("taxrate");
        String priceuq = item.getString("priceuq");
        // The price result is taken from the prefetched map, keyed by this row's priceuq. No price
        // service call is made here.
        PriceFetchResult priceFetchResult = priceFetchResultMap.get(priceuq);
        // 更新该商品含税单价信息
        HashMap<String, Object> priceMap = OrderHelper.getPriceMap(priceFetchResult, settleCurrency, qty, taxRate, BigDecimal.ZERO, BigDecimal.ZERO);
        // 如果是赠品，则设置标准价赋值即可
        if(isPresent){
            // Gifts get only a standard price. Their tax price and discounts are not touched.
            setValue("standardprice", priceMap.get("taxprice"), rowIndex, true);
            return;
        }
        // 清空金额折扣和单价策略折扣，要以下方设置的为准
        this.setValue("pricediscount", null, rowIndex);
        this.setValue("oldpricediscount", null,rowIndex);
        model.setValue("taxprice", priceMap.get("taxprice"), rowIndex);
        model.setValue("pricediscount", priceMap.get("pricediscount"), rowIndex);
        model.setValue("oldpricediscount", priceMap.get("pricediscount"), rowIndex);

        // This overwrites the tax price written above with the policy price, or the item price
        // when the policy price is zero. The discounts from priceMap stay as they are.
        this.setTaxPriceByPolicy(priceFetchResult, rowIndex, itemList.size());

        // 组合品赋值子品
        setSubItemPriceDiscount(rowIndex);
        // This is set only when a price was written. The early returns above leave it unchanged.
        triggerChangeEvent = true;
    }

    /**
     * 设置子品的单价金额折扣
     */
    private void setSubItemPriceDiscount(int rowIndex){
        DynamicObjectCollection entryColl = (DynamicObjectCollection) this.getModel().getEntryEntity("itementry");
        long combineParentId = getCombineParentId(rowIndex);
        if(combineParentId > 0){
            BigDecimal priceDiscount = (BigDecimal) this.getValue("pricediscount", rowIndex);

            // 累计金额
            BigDecimal sumSubPriceDiscount = BigDecimal.ZERO;
            // 最后一个子品要特殊处理，使子品折扣之和等于主品折扣
            int count = 1;
            // 使用尾差处理，将子品按含税单价从小到大排序
            List<DynamicObject> subEntryDynObjList = entryColl.stream().filter(entryDynObj -> (combineParentId == DynamicObjectUtils.getLong(entryDynObj, "combineparentid")))
                    .collect(Collectors.toList());
            // Children are sorted by tax price, lowest first, so the rounding remainder lands on
            // the highest-priced child.
            subEntryDynObjList = subEntryDynObjList.stream().sorted(Comparator.comparing(obj->obj.getBigDecimal("taxprice"))).collect(Collectors.toList());
            for(DynamicObject entryDynObj : subEntryDynObjList){
                // 确定行号
                int index = entryDynObj.getInt("seq") - 1;
                BigDecimal subPriceDiscount;
                // 如果是最后一个子品则使用主品的金额折扣减去前面金额折扣的和
                if(count == subEntryDynObjList.size()){
                    // The last child takes the parent's discount minus the shares already given
                    // out, so the children always add up exactly to the parent despite the
                    // 10-place rounding. For example, a discount of 10 split evenly over three
                    // children gives 3.3333333333, 3.3333333333 and 3.3333333334.
                    subPriceDiscount = priceDiscount.subtract(sumSubPriceDiscount);
                } else {
                    // 使用子品数量和总配比数量，按配比匹配计算。需将已经匹配好的折扣累加
                    subPriceDiscount = getSubItemPriceDiscount(entryColl, priceDiscount, combineParentId, index);
                    sumSubPriceDiscount = sumSubPriceDiscount.add(subPriceDiscount);
                }
                // 金额折扣除以子品的数量得到单价折扣
                BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(this.getValue("subitemqty", index));
                // The child's share of the amount is turned into a per-unit discount by dividing
                // by its ratio quantity. A ratio quantity of zero gives zero instead of a division
                // error.
                subPriceDiscount = BigDecimal.ZERO.compareTo(subItemQty) == 0 ? BigDecimal.ZERO : subPriceDiscount.divide(subItemQty, 10, RoundingMode.HALF_UP);
                this.setValue("pricediscount", subPriceDiscount, index);
                this.setValue("oldpricediscount", subPriceDiscount, index);

                // 促销品的促销金额不需要根据子品的含税单价重算
                boolean isPresent = this.getBooleanValue("ispresent", index);
                if(!isPresent){
                    // 含税单价重算之后在设置标准价
                    this.setValue("standardprice", this.getValue("actualtaxprice", index), index);
                }

                // 序号累加
                count++;
            }
        }
    }

    /**
     * 按子品含税金额占比分摊主品金额，再除以子品配比数量
     */
    private BigDecimal getSubItemAmount(DynamicObjectCollection entryColl, BigDecimal parentAmount,
            long combineParentId, int index, int amountPrecision){
        BigDecimal sumTaxAmount = entryColl.stream().filter(obj -> combineParentId == obj.getLong("combineparentid"))
                .map(obj -> obj.getBigDecimal("taxprice").multiply(obj.getBigDecimal("qty")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal subTaxAmount = ((BigDecimal) this.getValue("taxprice", index)).multiply((BigDecimal) this.getValue("qty", index));
        BigDecimal subItemQty = (BigDecimal) this.getValue("subitemqty", index);
        // The parent amount is shared by tax price times quantity, then divided by the ratio
        // quantity, both at amount precision. For example, a parent amount of 90 with children at
        // 30 and 60 gives the first child 30; with a ratio quantity of 3 that is 10 each.
        BigDecimal subAmount = BigDecimal.ZERO.compareTo(sumTaxAmount) == 0 ? BigDecimal.ZERO : subTaxAmount.multiply(parentAmount).divide(sumTaxAmount, amountPrecision, RoundingMode.HALF_UP);
        subAmount = BigDecimal.ZERO.compareTo(subItemQty) == 0 ? BigDecimal.ZERO : subAmount.divide(subItemQty, amountPrecision, RoundingMode.HALF_UP);
        return subAmount;
    }

    /**
     * 按子品含税单价乘配比数量的占比分摊主品的金额折扣
     */
    private BigDecimal getSubItemPriceDiscount(DynamicObjectCollection entryColl, BigDecimal priceDiscount,
            long combineParentId, int index){
        BigDecimal sumTaxPrice = entryColl.stream().filter(obj -> combineParentId == obj.getLong("combineparentid"))
                .map(obj -> obj.getBigDecimal("taxprice").multiply(obj.getBigDecimal("subitemqty")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(this.getValue("subitemqty", index));
        BigDecimal subTaxPrice = BigDecimalUtil.toBigDecimal(this.getValue("taxprice", index)).multiply(subItemQty);
        // Each child's share is its weight over the total weight, where weight is tax price times
        // ratio quantity. For example, A at 20 x 1 and B at 10 x 3 give weights 20 and 30 out of
        // 50, so a discount of 10 splits 4 and 6. If the total weight is zero, every share is
        // zero.
        BigDecimal subPriceDiscount = BigDecimal.ZERO.compareTo(sumTaxPrice) == 0 ? BigDecimal.ZERO : subTaxPrice.multiply(priceDiscount).divide(sumTaxPrice, 10, RoundingMode.HALF_UP);
        return subPriceDiscount;
    }

    /**
     * 根据引用的价格策略设置含税单价
     * 策略含税价优先，其次商品含税价
     */
    private void setTaxPriceByPolicy(PriceFetchResult result, int rowIndex, int entryCount){
        // 没有组合品子品信息时只设置当前行
        if(CommonUtils.isNull(result.getPolicySubItem()) && CommonUtils.isNull(result.getSaleSubItem())){
            // 政策价为0时使用商品价
            if(result.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0){
                this.setValue("taxprice", result.getItemPrice(), rowIndex);
            } else {
                this.setValue("taxprice", result.getPolicyPrice(), rowIndex);
            }
        } else {
            if(result.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0){
                this.setValue("taxprice", result.getItemPrice(), rowIndex);
            } else {
                this.setValue("taxprice", result.getPolicyPrice(), rowIndex);
            }
            DynamicObjectCollection itemList = (DynamicObjectCollection) this.getModel().getEntryEntity("itementry");
            DynamicObject entryInfo = itemList.get(rowIndex);
            // 设置组合品子品含税价
            if(entryInfo != null && entryCount > 0){
                setSubItemTaxPrice(result, rowIndex, entryCount);
            }
        }

        // 促销品的促销金额不需要根据子品的含税单价重算
        boolean isPresent = this.getBooleanValue("ispresent", rowIndex);
        if(isPresent){
            return;
        }
        // 含税单价重算之后在设置标准价
        this.setValue("standardprice", this.getValue("actualtaxprice", rowIndex), rowIndex);
    }

    /**
     * 设置组合品子品的含税单价
     */
    private void setSubItemTaxPrice(PriceFetchResult result, int rowIndex, int entryCount){
        int index = 1;
        long entryId = getCombineParentId(rowIndex);
        int count = entryCount - rowIndex;
        // Only the rows after the parent are checked, so children must come after their
        // combination parent. A row counts as a child only when its combineparentid equals the
        // parent's id.
        for (int i = 1; i < count; i++) {
            index = rowIndex + i;
            DynamicObject entryDynObj = (DynamicObject) this.getModel().getEntryRowEntity("itementry", index);
            if(!(entryDynObj == null) && entryId > 0 && entryId == entryDynObj.getLong(
                    "combineparentid")) {
                // 获取组合品子品含税单价
                BigDecimal taxPrice = getSubItemTaxPrice(result, index);

                this.setValue("taxprice", taxPrice, index);

                // 促销品的促销金额不需要根据子品的含税单价重算
                boolean isPresent = this.getBooleanValue("ispresent", index);
                if(isPresent){
                    continue;
                }
                // 含税单价重算之后在设置标准价
                this.setValue("standardprice", this.getValue("actualtaxprice", index), index);
            }
        }
    }

    /**
     * 从引用的策略中获取子品的单价
     */
    private BigDecimal getSubItemTaxPrice(PriceFetchResult result, int index){
        BigDecimal taxPrice = BigDecimal.ZERO;
        DynamicObject entryDynObj = (DynamicObject) this.getModel().getEntryRowEntity("itementry", index);
        long subItemId = DynamicObjectUtils.getPkValue(entryDynObj, "itemid");
        // 策略组合品
        if(!CommonUtils.isNull(result.getPolicySubItem())){
            for(PolicySubItem policySubItem : result.getPolicySubItem()){
                // When nothing matches, the price stays zero. If the same item appears more than
                // once, the last match wins.
                if(policySubItem.getItemId() == subItemId){
                    taxPrice = policySubItem.getSalePrice();
                }
            }
        } else {
            for(SaleSubItem saleSubItem : result.getSaleSubItem()){
                if(saleSubItem.getItemId() == subItemId){
                    taxPrice = saleSubItem.getSalePrice();
                }
            }
        }
        return taxPrice;
    }

    private void fetchTaxPrice(int rowIndex, int entryCount){
        Object itemId = this.getValue("itemid", rowIndex);
        Object parentEntryId = this.getValue("combineparentid", rowIndex);
        // 组合品子品无需执行此方法
        if (itemId == null || (!(parentEntryId == null) && Long.parseLong(parentEntryId.toString()) > 0)) {
            return;
        }

        boolean isPresent = this.getBooleanValue("ispresent", rowIndex);
        boolean isPromotionEntry = this.getBooleanValue("ispromotion", rowIndex);
        // 如果是促销母行直接返回
        if(isPromotionEntry && !isPresent){
            return;
        }

        IDataModel model = this.getModel();
        DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrencyid");
        long currencyId = settleCurrency.getLong("id");
        long saleOrgId = (Long) model.getValue("saleorgid" + "_" + "id");
        long priceChannelId = (Long) model.getValue("pricechannelid" + "_" + "id");
        // OwnerId用销售渠道
        long saleChannelId = (Long) model.getValue("salechannelid" + "_" + "id");

        DynamicObjectCollection itemList = (DynamicObjectCollection) this.getModel().getEntryEntity("itementry");

        // 供货关系
        String supplyRelation = (String) this.getValue("supplyrelation");

        // 当前商品条目
        DynamicObject item = itemList.get(rowIndex);
        long auxptyId = item.getLong("auxptyid" + "_" + "id");
        long unitId = item.getLong("unit" + "_" + "id");
        BigDecimal qty = BigDecimalUtil.getNullToZero(item, "qty");
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            qty = BigDecimal.ONE;
        }

        BigDecimal taxRate = item.getBigDecimal("taxrate");
        // 获取商品含税单价
        PriceFetchParam params = OrderHelper.builderPriceFetchParam(saleOrgId, priceChannelId, this.getItemId(rowIndex), auxptyId, unitId, currencyId, qty);
        params.setOwnerId(saleChannelId);

        // 根据供货关系设置供货渠道或供货组织
        params.setChannelSupplyRelation(ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation) ? ChannelSupplyRelation.SUPPLY_CHANNEL : ChannelSupplyRelation.SUPPLY_ORG);
        PriceFetchResult result = PriceServiceUtil.getItemPrice(params);
        // 更新该商品含税单价信息
        HashMap<String, Object> priceMap = OrderHelper.getPriceMap(result, settleCurrency, qty, taxRate, BigDecimal.ZERO, BigDecimal.ZERO);
        // 如果是赠品，则设置标准价赋值即可
        if(isPresent){
            // Gifts get only a standard price. Their tax price and discounts are not touched.
            this.setValue("standardprice", priceMap.get("taxprice"), rowIndex, true);
            return;
        }
        // 清空金额折扣和单价策略折扣，要以下方设置的为准
        this.setValue("pricediscount", null, rowIndex);
        this.setValue("oldpricediscount", null,rowIndex);
        model.setValue("taxprice", priceMap.get("taxprice"), rowIndex);
        model.setValue("pricediscount", priceMap.get("pricediscount"), rowIndex);
        model.setValue("oldpricediscount", priceMap.get("pricediscount"), rowIndex);

        // The tax price is overwritten here by the policy price or the item price, and the
        // children are then updated from it.
        this.setTaxPriceByPolicy(result, rowIndex, entryCount);
        // The parent's price discount is split across its children after the prices are final.
        this.setCombineSubItemField("pricediscount", rowIndex);
        triggerChangeEvent = true;
    }

    private void setCombineSubItemField(String key, int rowIndex){
        int amountPrecision = getAmtPrecision();
        DynamicObjectCollection entryColl = (DynamicObjectCollection) this.getModel().getEntryEntity("itementry");
        long entryId = getCombineParentId(rowIndex);
        // Rows that are not a combination parent have nothing to copy to.
        if (entryId == 0) {
            return;
        }
        int count;
        int index;
        switch (key){
            case "saleattrid":
            case "operationmodeid":
            case "stocktype":
            case "taxrateid"://税率
            case "entryrequestdate"://交货日期
            case "entryreceivechannelid"://收货渠道
            case "entryreceiveaddressid"://收货地址childid
            case "ispresent":
            case "orderlinetypeid": // 订单行类型
            case "channelwarehouseid": // 供货仓库
            case "ispromotion":
            case "isjoinpromotion":
                index = 1;
                count = entryColl.size() - rowIndex;
                for (int i = 1; i < count; i++) {
                    index = rowIndex + i;
                    DynamicObject entryDynObj = this.getRowInfo("itementry", index);
                    if (!(entryDynObj == null) && entryId > 0 && entryId == entryDynObj.getLong("combineparentid")) {
                        // Each child takes the parent's current value for this field.
                        this.setValue(key, this.getValue(key, rowIndex), index);
                    }
                }
                break;
            case "taxprice":
                count = entryColl.size() - rowIndex;
                for (int i = 1; i < count; i++) {
                    index = rowIndex + i;
                    DynamicObject entryDynObj = this.getRowInfo("itementry", index);
                    if (!(entryDynObj == null) && entryId > 0 && entryId == entryDynObj.getLong("combineparentid")) {
                        BigDecimal taxPrice = (BigDecimal) this.getValue("taxprice", rowIndex);
                        BigDecimal pricePercent = (BigDecimal) this.getValue("pricepercent", index);
                        BigDecimal subItemQty = (BigDecimal) this.getValue("subitemqty", index);
                        // Child price = parent price x pricepercent / 100 / ratio quantity. For
                        // example, 100 x 30% / 2 = 15. Dividing by one hundred always ends, so the
                        // inner division needs no scale.
                        BigDecimal subTaxPrice = BigDecimal.ZERO.compareTo(subItemQty) == 0 ? BigDecimal.ZERO : taxPrice.multiply((pricePercent.divide(BigDecimalConstants.ONEHUNDRED))).divide(subItemQty, amountPrecision, RoundingMode.HALF_UP);
                        this.setValue("taxprice", subTaxPrice, index);
                    }
                }
                // 重新设置子品折扣
                this.setSubItemPriceDiscount(entryColl, entryId, rowIndex);
                break;
            case "approveqty":
            case "pricediscount":
                // 重新设置子品折扣
                this.setSubItemPriceDiscount(entryColl, entryId, rowIndex);
                break;
            case "promotiondiscount":
                // 重新设置子品折扣
                this.setSubItemPromotionDiscount(entryColl, entryId, rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 付款信息数据变更后调用
     */
    private void paymentInfoChange() {
        DynamicObjectCollection recEntryEntity = this.getModel().getEntryEntity("recentryentity");
        // 过滤出已用金额大于0的行，并排除指定账户类型
        List<DynamicObject> recFilteredEntryEntity = recEntryEntity.stream().filter(k -> (k.getBigDecimal("usedamount")).compareTo(BigDecimal.ZERO) > 0).filter(k -> ((Long) k.getDynamicObject("accounttype").getPkValue()).longValue() != 1176015964144286720L).collect(Collectors.toList());

        // 将账户信息带入付款信息
        this.getModel().deleteEntryData("paymententryentity");
        if (recFilteredEntryEntity.size() > 0) {
            int[] addRowIndexs = this.getModel().batchCreateNewEntryRow("paymententryentity", recFilteredEntryEntity.size());
            int index = 0;
            for (DynamicObject dynamicObject : recFilteredEntryEntity) {
                // New rows are filled in the same order as the filtered account rows.
                int rowIndex = addRowIndexs[index];
                this.setValue("usedamount_p", dynamicObject.get("usedamount"), rowIndex);
                this.setValue("accounttypeid_p", dynamicObject.get("accounttype"), rowIndex);
                index++;
            }
        }
    }

    private void initRecEntryEntity() {
        // Used amounts are set before the rows are enabled and the tips are built, since both read
        // them.
        setUseAmountByRecEntity();
        DynamicObjectCollection recEntityColl = (DynamicObjectCollection) this.getModel().getEntryEntity("recentryentity");
        for (DynamicObject recEntryDynObj : recEntityColl) {
            setRecentryentityEnable(recEntryDynObj.getInt("seq") - 1);
        }
        if (!CommonUtils.isNull(recEntityColl)) {
            // Rebate account amounts are loaded once, before the tips for each row are built.
            getRebateAccountAmountInfo("orderchannelid", 0);
            for (DynamicObject recEntryDynObj : recEntityColl) {
                int index = recEntryDynObj.getInt("seq") - 1;
                // 根据单据金额设置账户金额动态提示信息
                setTipMsgByBillAmount(index);
            }
        }
    }

    /**
     * 设置是否揉价 isKneadPrice
     *
     * @param rowIndex    当前行
     * @param newEntry     当前行记录
     */
    private void setIsKneadPrice(int rowIndex, DynamicObject newEntry){
        boolean param_isKneadPrice = CustomerParamsUtil.isKneadPrice(this.getF7PKValue("saleorgid"));
        DynamicObject itemDynObj = this.getF7Value("itemid", rowIndex);
        // Both the sales org setting and the item's own flag must be on.
        boolean isKneadPrice = param_isKneadPrice && DynamicObjectUtils.getBoolean(itemDynObj, "iskneadprice");
        newEntry.set("iskneadprice", isKneadPrice);
    }

    private void setOrderLineTypeEnable(){
        DynamicObjectCollection itemEntryColl = (DynamicObjectCollection) this.getModel().getEntryEntity("itementry");
        if(!CommonUtils.isNull(itemEntryColl)){
            List<Long> idList = itemEntryColl.stream().map(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "orderlinetypeid")).collect(Collectors.toList());
            // This finds the order line types whose money account supports items.
            QFilter filter = QFilter.join("moneyaccountid", String.join(".", "ocdbd_incentiveaccount", "id"), new QFilter(String.join(".", "ocdbd_incentiveaccount", "issupportitem"), "=", "1"));
            filter = filter.and(new QFilter("id", "in", idList));
            DynamicObjectCollection dynColl = QueryServiceHelper.query("ocdbd_orderlinetype", "id", filter.toArray());
            List<Integer> rowIndexList = itemEntryColl.stream().map(dynObj-> dynObj.getInt("seq")-1).collect(Collectors.toList());
            if(!CommonUtils.isNull(dynColl)){
                List<Long> lineTypeIdList = dynColl.stream().map(dynObj -> dynObj.getLong("id")).collect(Collectors.toList());
                List<Integer> indexList = itemEntryColl.stream().filter(dynObj -> lineTypeIdList.contains(DynamicObjectUtils.getPkValue(dynObj, "orderlinetypeid"))).map(dynObj -> dynObj.getInt("seq")-1).collect(Collectors.toList());
                // Rows with such a line type get a locked line type. Every other row is enabled,
                // including all rows when the query finds nothing.
                setOrderLineTypeEnable(indexList, Boolean.FALSE);
                rowIndexList.removeAll(indexList);
            }
            setOrderLineTypeEnable(rowIndexList, Boolean.TRUE);
        }
    }

    private void setOrderLineTypeEnable(List<Integer> rowIndexList, Boolean isEnable){
        for(Integer rowIndex : rowIndexList){
            this.getView().setEnable(isEnable, rowIndex, "orderlinetypeid");
        }
    }
}
