package kd.occ.ocdma.formplugin.order;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.business.b2b.ChannelHelper;
import kd.occ.ocbase.business.b2b.OrderHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.PayTypeEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocdma.business.order.SaleOrderHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.sdk.occ.ocdma.extpoint.ISaleOrderMoblie;
import kd.sdk.occ.ocdma.extpoint.SaleOrderMobile;

/**
 * <p>
 * Description: 提交订单页面
 * </p>
 */
public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener  {



    /**挂载saleorder扩展点代理*/
    PluginProxy<ISaleOrderMoblie> pluginProxy = PluginProxy.create(
            new SaleOrderMobile(),
            ISaleOrderMoblie.class,
        "occ.ocdma.ocdma_saleorder_add.ext", null);



    /**
     * Builds the defaults for a new order. Settlement organisation and currency are set before the
     * entry loop because the price lookup reads settlecurrencyid. Extension plugins run last, so
     * they see the finished defaults.
     */
    private void initBaseData() {
        IDataModel model = this.getModel();
        String billNo = CodeRuleUtil.readCodeRule("ocbsoc_saleorder");
        this.setValue("billno", billNo);
        this.setValue("orderdate", TimeServiceHelper.now());
        // 获取默认结算组织、币别，以及汇率表
        this.setSettleOrg(this.getF7Value("saleorgid"));
        this.setSettleCurrency();
        DynamicObject orderChanel = (DynamicObject)model.getValue("orderchannelid");
        if (orderChanel != null) {
            // 初始化默认值,默认的收货地址.
            DynamicObject receiveChannel = orderChanel.getDynamicObject("orderchannel");
            if (receiveChannel != null) {
                DynamicObject receiveAddress = ChannelHelper.getDefaultDeliveryAddressByChannelId(receiveChannel.getLong("id"));
                if (receiveAddress != null) {
                    this.setValue("receiveaddressid", receiveAddress.getLong("id"));
                }
            }

            Long prePriceChannelId = DynamicObjectUtils.getPkValue(orderChanel, "pricechannel");
            // A price channel id that is null or 0 falls back to the order channel itself.
            this.setValue("pricechannelid", prePriceChannelId != null && prePriceChannelId!=0L ? prePriceChannelId : orderChanel.getPkValue());
            this.setValue("balancechannelid", DynamicObjectUtils.getPkValue(orderChanel,"balancechannel"));
            String payType=PayTypeEnum.CHARGE_SALES.getFlagStr();
            DynamicObject supplier = (DynamicObject)model.getValue("supplierid");

            //联动统一支付方式：如果供应商上的“支持只现金”选中，则支付方式（只现金），否则按照管理组织的支付方式
            if(supplier!=null && supplier.getBoolean("onlycash")){
                payType=PayTypeEnum.ONLY_CASH.getFlagStr();
            }else if(StringUtil.isNotNull(orderChanel.getString("paytype"))){
                payType= orderChanel.getString("paytype");
            }
            setValue("paytype", payType);

            // The result is keyed by channel id, and only the first vehicle returned is
            // preselected. An empty or missing list leaves vehicleid unchanged.
            List<Long> vehicleIdList = queryVehicle(orderChanel.getLong("id")).get(orderChanel.getLong("id"));
            if (!CollectionUtils.isEmpty(vehicleIdList)) {
                setValue("vehicleid", vehicleIdList.get(0));
            }
        }

        this.getModel().setValue("requestdate",this.getRequestDate());

        int entryRowCount = this.getModel().getEntryRowCount("itementry");
        List<PriceFetchParam> priceFetchParamList = new ArrayList<>(entryRowCount);
        Long saleOrgId= (Long) getF7PKValue("saleorgid");
        Long priceChannelId= (Long)getF7PKValue("pricechannelid");
        Long saleChannelId = (Long) getF7PKValue("salechannelid");
        Long currencyId=(Long) getF7PKValue("settlecurrencyid");

        String supplyRelation= (String) getValue("supplyrelation");
        //先设定商品、辅助属性、单位、数量，其他辅助字段根据这几个字段显示
        DynamicObjectCollection itemList=getModel().getEntryEntity("itementry");
        if(itemList!=null && !itemList.isEmpty()){
            for(DynamicObject rowItem:itemList){
                int rowIndex = itemList.indexOf(rowItem);
                //初始化一些字段，比如行类型，为自动
                setItemEntityFieldInfo(rowIndex);
                // The line type is set on every row, combination sub-rows included, because this
                // runs before the skip below.
                long orderlineTypeId=getOrderlinetypeId();
                this.setValue("orderlinetypeid",orderlineTypeId, rowIndex);
                //排除组合品子行
                if(rowItem.getLong("combineparentid")!=0){
                    continue;
                }
                long itemId=(Long) getF7PKValue("itemid",rowIndex);
                Long auxpty = (Long) getF7PKValue("auxptyid",rowIndex);
                long unitId= (Long) getF7PKValue("unit",rowIndex);
                BigDecimal qty= (BigDecimal) getValue("qty",rowIndex);
                // A zero quantity is sent as 1 only for the price lookup. The row's own qty is not
                // changed.
                if(qty.compareTo(BigDecimal.ZERO)==0){
                    qty=BigDecimal.ONE;
                }
                // A missing auxiliary property is sent as 0.
                PriceFetchParam priceFetchParam= OrderHelper.builderPriceFetchParam(saleOrgId,priceChannelId,itemId,auxpty!=null?auxpty:0,unitId,currencyId,qty);
                priceFetchParam.setCombItem(getModel().getValue("combinationid", rowIndex) != null);
                priceFetchParam.setOwnerId(saleChannelId == null ? 0 : saleChannelId);
                priceFetchParam.setChannelSupplyRelation(ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation) ? ChannelSupplyRelation.SUPPLY_CHANNEL : ChannelSupplyRelation.SUPPLY_ORG);
                priceFetchParamList.add(priceFetchParam);
                // Stores the request's unique key on the row so the price result can be matched
                // back to it from the batch map.
                rowItem.set("priceuq", priceFetchParam.getParamUniKey());
            }
        }
        // One batch call prices all rows instead of one call per row.
        Map<String, PriceFetchResult> priceMap = PriceServiceUtil.batchGetItemPrice(priceFetchParamList);
        // Runs over every row, sub-rows included, even though sub-rows added no price request.
        for (int rowIndex=0;rowIndex<entryRowCount;rowIndex++) {

            //初始化价格，含补贴之前的价格，金额会自动计算到明细
            fetchTaxPriceV2(rowIndex, priceMap);
            //单价改变之后，金额赋值
            getAlgorithm().calByChange("taxprice", rowIndex);
            setItemAmount(rowIndex);
        }

        //新增的时候,添加一个销售收款成对的记录
        this.createRecEntityAndUseAmount();
        //开始挂载扩展点
        pluginProxy.callAfter(plugin -> {
            plugin.initBaseDataAfter(this.getView());
            return null;
        });
    }



    /**
     * Fills the header from the supply relation passed in, then adds one entry row per cart
     * record. Combination items are followed by their sub-rows.
     */
    private void loadOrderFromCart() {
        Object supplyRelationId = this.getParameter("supplyrelationid");
        this.setValue("supplierid", supplyRelationId);
        // Reads the value back as an object so the organisation and channels can be taken from the
        // selected relation.
        DynamicObject supplyRelationAuth = (DynamicObject)this.getValue("supplierid");
        this.setValue("saleorgid", DynamicObjectUtils.getPkValue(supplyRelationAuth,"saleorg"));
        this.setValue("salechannelid", DynamicObjectUtils.getPkValue(supplyRelationAuth,"salechannel"));
        this.setValue("orderchannelid", DynamicObjectUtils.getPkValue(supplyRelationAuth,"orderchannel"));
        this.setValue("supplyrelation", DynamicObjectUtils.getString(supplyRelationAuth,"supplyrelation"));
        this.setValue("uuid", this.getNewUuid());
        List<Long> cartIdList = this.getCartIdList();
        QFilter filter =new QFilter("id", "in", cartIdList);
        DynamicObjectCollection cartInfos =  SaleOrderHelper.getCartData(filter);
        if (cartInfos != null && !cartInfos.isEmpty()) {
            List<Long> itemIds = cartInfos.stream().map(r -> r.getLong("item")).collect(Collectors.toList());
            DynamicObjectCollection combineItemDynColl = queryCombineItemDynColl(itemIds.toArray());
            int size = combineItemDynColl.size();
            Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap(size);
            if (!CommonUtils.isNull(combineItemDynColl)) {
                // Groups combination detail records by combitemid, so each key is a combination
                // item with its list of sub-items.
                combineItemDynMap = combineItemDynColl.stream().collect(Collectors.groupingBy(obj -> obj.getLong("combitemid")));
            }
            long[] genLongIds = new long[0];
            if (combineItemDynMap.size() > 0) {
                // One global id is generated for each distinct combination item. The index i below
                // takes one id for each cart row whose item is a combination.
                genLongIds = DB.genGlobalLongIds(combineItemDynMap.size());
            }
            int i = 0;
            for (DynamicObject cart : cartInfos) {
                int rowIndex = this.getModel().createNewEntryRow("itementry");
                long itemId = cart.getLong("item");
                this.setValue("itemid",itemId, rowIndex);
                this.setValue("auxptyid",cart.getLong("auxpty"), rowIndex);
                this.setValue("qty",cart.getBigDecimal("qty"), rowIndex);
                this.setValue("auxqty",cart.getBigDecimal("auxqty"), rowIndex);
                this.setValue("auxunit",cart.getLong("auxunit"), rowIndex);
                this.setValue("cartid",cart.getLong("id"), rowIndex);
                if (combineItemDynMap.containsKey(itemId)) {
                    long genLongId = genLongIds[i++];
                    // The parent row gets the generated id as both entryid and entity id, so its
                    // sub-rows can point to it through combineparentid.
                    this.setValue("entryid", genLongId, rowIndex);
                    this.getModel().getEntryRowEntity("itementry",rowIndex).set("id", genLongId);
                    List<DynamicObject> combineItemDynList = (List)combineItemDynMap.get(itemId);
                    if (combineItemDynList == null) {
                        continue;
                    }

                    // The parent row takes the combination id of the first detail record.
                    this.setValue("combinationid", combineItemDynList.get(0).getLong("id"),rowIndex);
                    for(DynamicObject combineItem : combineItemDynList) {
                        int combineIndex = this.getModel().createNewEntryRow("itementry");
                        this.setValue("combinationid", combineItem.getLong("id"),combineIndex);
                        this.setValue("itemid", combineItem.getLong("item"),combineIndex);
                        this.setValue("auxptyid", combineItem.getLong("materialassist"),combineIndex);
                        // Sub-row quantity is the cart quantity times the per-set quantity. For
                        // example, 3 sets × 2 per set gives 6.
                        this.setValue("qty",((BigDecimal)cart.getBigDecimal("qty")).multiply((BigDecimal)combineItem.getBigDecimal("qty")),combineIndex);
                        this.setValue("combineparentid", genLongId,combineIndex);
                        this.setValue("subitemqty",combineItem.getBigDecimal("qty"),combineIndex);
                        this.setValue("pricepercent", combineItem.getBigDecimal("pricepercent"),combineIndex);
                        this.setValue("auxptyid", combineItem.getLong("materialassist"),combineIndex);
                    }
                }
                // Amounts are set here only for the cart rows, not for the sub-rows created above.
                setItemAmount(rowIndex);
            }

        }

    }


    /**
     * Rebuilds a new order from an existing one. It uses approved quantities, not ordered ones.
     * Sub-rows and gift rows are dropped because sub-rows are regenerated from the current
     * combination data.
     */
    private void loadOrderFromList() {
        long orderId = (long) this.getParameter("orderId");
        DynamicObject order = (DynamicObject)SaleOrderHelper.invokeOrderService("getSaleOrder", new Object[]{orderId});
        this.setValue("saleorgid", DynamicObjectUtils.getDynamicObjectLPkValue(order, "saleorgid"));
        this.setValue("salechannelid", DynamicObjectUtils.getDynamicObjectLPkValue(order, "salechannelid"));
        this.setValue("orderchannelid", DynamicObjectUtils.getDynamicObjectLPkValue(order, "orderchannelid"));
        this.setValue("supplierid", DynamicObjectUtils.getDynamicObjectLPkValue(order, "supplierid"));
        this.setValue("supplyrelation", order.getString("supplyrelation"));
        this.setValue("uuid", this.getNewUuid());
        List<DynamicObject> itemEntry = order.getDynamicObjectCollection("itementry");
        List<Object> marketItemId=this.getMarketItemIds();
        if (!itemEntry.isEmpty()) {
            itemEntry.removeIf(r -> r.getLong("combineparentid") != 0L || r.getBoolean("ispresent"));
            //提示不再可销范围内的商品
            StringBuilder resultMsg=new StringBuilder();
            for(DynamicObject item:itemEntry){
                if(!marketItemId.contains(DynamicObjectUtils.getDynamicObjectLPkValue(item, "itemid"))){
                    resultMsg.append(item.getString("itemid.name")).append(",");
                }
            }
            if(resultMsg.length()>0){
                // Names are joined with commas, and the trailing comma is cut off. Those items are
                // then removed from the copy.
                getView().showTipNotification(String.format("商品：%s不在可销范围，不能再次购买。",resultMsg.substring(0,resultMsg.length()-1)));
                itemEntry.removeIf(r -> !marketItemId.contains(DynamicObjectUtils.getDynamicObjectLPkValue(r, "itemid")));
            }
            List<Long> itemIds = itemEntry.stream().map(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "itemid")).collect(Collectors.toList());
            DynamicObjectCollection combineItemDynColl = queryCombineItemDynColl(itemIds.toArray());
            int size = combineItemDynColl.size();
            Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap(size);
            if (!CommonUtils.isNull(combineItemDynColl)) {
                combineItemDynMap = combineItemDynColl.stream().collect(Collectors.groupingBy(obj -> obj.getLong("combitemid")));
            }
            long[] genLongIds = new long[0];
            if (combineItemDynMap.size() > 0) {
                genLongIds = DB.genGlobalLongIds(combineItemDynMap.size());
            }
            int i = 0;
            if (!itemEntry.isEmpty())
                for (DynamicObject item : itemEntry) {
                    int rowIndex = this.getModel().createNewEntryRow("itementry");
                    long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(item, "itemid");
                    this.setValue("itemid", DynamicObjectUtils.getDynamicObjectLPkValue(item, "itemid"), rowIndex);
                    this.setValue("auxptyid", DynamicObjectUtils.getDynamicObjectLPkValue(item, "auxptyid"), rowIndex);
                    this.setValue("qty", item.getBigDecimal("approveqty"), rowIndex);
                    this.setValue("auxqty", item.getBigDecimal("approveassistqty"), rowIndex);
                    this.setValue("auxunit", DynamicObjectUtils.getDynamicObjectLPkValue(item, "assistunitid"), rowIndex);
                    if (combineItemDynMap.containsKey(itemId)) {
                        long genLongId = genLongIds[i++];
                        // Unlike the cart path, only the entity id is set here, not entryid.
                        this.getModel().getEntryRowEntity("itementry",rowIndex).set("id", genLongId);
                        List<DynamicObject> combineItemDynList = combineItemDynMap.get(itemId);
                        if (combineItemDynList == null) {
                            continue;
                        }
                        this.setValue("combinationid", combineItemDynList.get(0).getLong("id"),rowIndex);
                        for (DynamicObject combineItem : combineItemDynList) {
                            int combineIndex = this.getModel().createNewEntryRow("itementry");
                            this.setValue("combinationid", combineItem.getLong("id"), combineIndex);
                            this.setValue("itemid", combineItem.getLong("item"), combineIndex);
                            this.setValue("auxptyid", combineItem.getLong("materialassist"), combineIndex);
                            // Sub-row quantity is the approved quantity times the per-set
                            // quantity.
                            this.setValue("qty", item.getBigDecimal("approveqty").multiply(combineItem.getBigDecimal("qty")), combineIndex);
                            this.setValue("combineparentid", genLongId, combineIndex);
                            this.setValue("subitemqty", combineItem.getBigDecimal("qty"), combineIndex);
                            this.setValue("pricepercent", combineItem.getBigDecimal("pricepercent"), combineIndex);
                            this.setValue("auxptyid", combineItem.getLong("materialassist"), combineIndex);
                        }
                    }
                }
        }
    }

    /**
     * Expects a comma-separated list of numeric ids, such as "11,12". An empty or non-numeric part
     * throws NumberFormatException.
     */
    private List<Long> getCartIdList() {
        String[] cartIds = this.getParameter("cartids").toString().split(",");
        List<Long> cIdList = new ArrayList<Long>(cartIds.length);
        Arrays.asList(cartIds).stream().forEach(c -> cIdList.add(Long.parseLong(c)));
        return cIdList;
    }

    /**
     * For example, "basecurrencyid" gives "basecurrencyid_id".
     */
    private String getObjectPK(String key) {
        return String.join("_", key, "id");
    }

    /**
     * 根据商业组织获取对应结算组织，默认为0
     */
    public long getSettleOrg(long  saleOrgId){
        long settleorgid=0;
        if(saleOrgId !=0L){
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(saleOrgId, Boolean.FALSE, Boolean.TRUE);
            if(!CollectionUtils.isEmpty(map)){
                settleorgid=Long.parseLong (map.get("id").toString());
            }
        }

        return settleorgid;
    }

    /**
     * 初始化汇率表
     */
    private void setExRateTable(long settleOrgId,DynamicObject data){
        Date now = new Date();
        data.set("exratedate", now);
        // Defaults are written first. If there is no accounting system, or its exchange rate table
        // is not positive, the data keeps table 0, base currency 0 and rate 1.
        this.setDefaultExRate(data);
        if(settleOrgId !=0L){
            DynamicObjectCollection accountingsys = QueryServiceHelper.query("bd_accountingsys_base", "id,exratetable,basecurrrency",
                    new QFilter[] { new QFilter("baseacctorg", "=", settleOrgId)});
            if(!CommonUtils.isNull(accountingsys)){
                // Only the first accounting system found for the settlement organisation is used.
                long exratetableId = ((DynamicObject)accountingsys.get(0)).getLong("exratetable");
                if(exratetableId>0L){
                    data.set(this.getObjectPK("exchangeratetable"), exratetableId);
                    long basecurrencyId = ((DynamicObject)accountingsys.get(0)).getLong("basecurrrency");
                    data.set(this.getObjectPK("basecurrencyid"), basecurrencyId);
                    DynamicObject settleCurrency = (DynamicObject)data.getDynamicObject("settlecurrencyid");
                    // With no settlement currency, the rate stays 1.
                    BigDecimal exchangeRate = BigDecimal.ONE;
                    if (settleCurrency != null) {
                        exchangeRate = this.getExchangeRate(settleCurrency.getLong("id"), basecurrencyId, exratetableId, now);
                    }
                    data.set("exchangerate", exchangeRate);
                }
            }

        }
    }

    private void setDefaultExRate(DynamicObject data) {
        data.set(this.getObjectPK("exchangeratetable"), 0L);
        data.set("exchangerate", 1);
        data.set(this.getObjectPK("basecurrencyid"), 0L);
    }

    /**
     * 获取汇率
     */

    private BigDecimal getExchangeRate(long srcCurId, long targetCurId, long exRateTableId, Date date) {
        BigDecimal exchangeRate = BigDecimal.ZERO;
        if (srcCurId == targetCurId) {
            exchangeRate = BigDecimal.ONE;
        } else {
            exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurId, targetCurId, date);
            if (null == exchangeRate || BigDecimal.ZERO.compareTo(exchangeRate) >= 0) {
                exchangeRate = BigDecimal.ONE;
            }
        }

        return exchangeRate;
    }

}
