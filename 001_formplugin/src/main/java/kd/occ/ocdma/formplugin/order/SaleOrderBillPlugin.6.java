package kd.occ.ocdma.formplugin.order;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocdma.business.algorithm.SaleOrderAlgorithmForMobile;
import kd.occ.ocdma.business.order.SaleOrderHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener{

    private void buildHeaderData(DynamicObject order) {
        IDataModel model = getModel();

        order.set("modifier_id", model.getValue("modifier_id"));
        order.set("modifytime", model.getValue("modifytime"));
        order.set("requestdate",model.getValue("requestdate"));
        order.set("orderremark", model.getValue("orderremark"));
        if (isAddNew()) {
            order.set("creator_id", model.getValue("creator_id"));
            order.set("createtime", model.getValue("createtime"));
           // 订单来源
            String sourceApply = getSourceApp(getView());
            order.set("sourceapply",sourceApply);
            order.set("sourceplatform", "2");
            order.set("orderdate", model.getValue("orderdate"));
            order.set("billstatus", "A");
            order.set("confirmstatus", "A");
            order.set("signstatus", "A");
            order.set("closestatus", "A");
            order.set("isvaletorder", "0");
            // The cast unboxes the value, so an order channel must be selected or a
            // NullPointerException is thrown.
            long orderChannelId = (long) getF7PKValue("orderchannelid");
            DynamicObjectUtils.setDynamicObjectLPkValue(order, "orderchannelid", orderChannelId);

            DynamicObject orderChannelDynObj = (DynamicObject)getF7Value("orderchannelid");
            DynamicObjectUtils.setDynamicObjectLPkValue(order, "customerid", (long)DynamicObjectUtils.getPkValue(orderChannelDynObj, "customer"));
            DynamicObjectUtils.setDynamicObjectLPkValue(order, "rebatechannelid", (long)DynamicObjectUtils.getPkValue(orderChannelDynObj, "rebatechannel"));
            DynamicObjectUtils.setDynamicObjectLPkValue(order, "businesschannelid", (long)DynamicObjectUtils.getPkValue(orderChannelDynObj, "businesschannel"));
            DynamicObjectUtils.setDynamicObjectLPkValue(order, "pricechannelid", (long)DynamicObjectUtils.getPkValue(orderChannelDynObj, "pricechannel"));
            DynamicObjectUtils.setDynamicObjectLPkValue(order, "balancechannelid", (long)DynamicObjectUtils.getPkValue(orderChannelDynObj, "balancechannel"));
            DynamicObjectUtils.setDynamicObjectLPkValue(order, "distributionchannelid", (long)DynamicObjectUtils.getPkValue(orderChannelDynObj, "dispatchchannel"));

            long distributionChannelId = order.getLong("distributionchannelid_id");
            // Distribution status is "1" only when the channel has a dispatch channel.
            order.set("distributionstatus", distributionChannelId > 0 ? "1" : "0");
            List<DynamicObject> channelSaleOrgInfoList = SaleOrderBusinessHelper.getChannelSaleOrgInfoList(orderChannelDynObj,
                    (long) model.getValue("saleorgid_id"));
            // Only the first sales-org entry of the channel supplies the saler and department.
            if (!CommonUtils.isNull(channelSaleOrgInfoList)) {
                DynamicObject dynObj = channelSaleOrgInfoList.get(0);
                // 销售信息
                order.set("salerid_id",(long) DynamicObjectUtils.getPkValue(dynObj, "saler"));
                order.set("departmentid_id",(long) DynamicObjectUtils.getPkValue(dynObj, "department"));
            }
            // 设置默认地区
            initDefaultRegion(order);
            order.set("invoicetype",getValue("invoicetype"));
            Object invoeiceTakerObject = getF7PKValue("invoeicetakerid");
            if(invoeiceTakerObject != null){
                DynamicObjectUtils.setDynamicObjectLPkValue(order, "invoeicetakerid", (Long) invoeiceTakerObject);
            }
            order.set("invoeicetakerid_id",getValue("invoeicetakerid_id"));
            order.set("invoicephone",getValue("invoicephone"));
            order.set("invoiceaddress",getValue("invoiceaddress"));

            // Loads reference objects for the ids set so far. Sale org, settlement and channel
            // values are assigned as objects afterwards.
            BusinessDataServiceHelper.loadRefence(new DynamicObject[]{order},order.getDynamicObjectType());
            DynamicObject saleOrg = (DynamicObject) model.getValue("saleorgid");
            order.set("saleorgid", saleOrg);
            order.set("settleorgid", model.getValue("settleorgid"));
            order.set("settlecurrencyid", model.getValue("settlecurrencyid"));
            order.set("salechannelid", model.getValue("salechannelid"));
            // Requires a sale org in the model. A null value throws here.
            setExRateTable(saleOrg.getLong("id"),order);


            DynamicObject supplier = (DynamicObject) getF7Value("supplierid");
            long billTypeId = 0L;
            if(supplier != null){
                long suplierId = supplier.getLong("id");
                order.set("supplierid",suplierId);
                String supplyrelation  = supplier.getString("supplyrelation");
                order.set("supplyrelation",supplyrelation);
                DynamicObject orderChannel = BusinessDataServiceHelper.loadSingle(orderChannelId,"ocdbd_channel");
                billTypeId = orderChannel.getLong("orderbilltype_id");
                // If the channel has an order bill type, it is kept unless its customer-owner
                // parameter conflicts with the supplier's relation. Owner "A" with a
                // supply-channel relation switches to 100004, and owner "B" with a supply-org
                // relation switches to 100000. Without a channel bill type, relation "A" maps to
                // 100000, "B" to 100004, and anything else leaves 0.
                if(billTypeId != 0){
                    // 校验BBC供应商关系与billtype的客户所有权参数是否匹配
                    DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants("ocbsoc_saleorder",billTypeId);
                    if(billTypeParam != null ){
                        String bbcCustomerOwenr = billTypeParam.getString("customerowner");
                        // 供货平台，总部是我
                        if(bbcCustomerOwenr.equalsIgnoreCase("A") && ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyrelation)){
                            billTypeId = 100004;
                            // 供货组织，通路是我
                        }else if(bbcCustomerOwenr.equalsIgnoreCase("B") && ChannelSupplyRelation.SUPPLY_ORG.getValue().equals(supplyrelation)){
                            billTypeId = 100000;
                        }
                    }
                }else {
                    // A 供货平台，总部是我  B供货组织，通路是我
                    if("A".equals(supplyrelation)){
                        billTypeId = 100000;
                    }else if ("B".equals(supplyrelation)){
                        billTypeId = 100004;
                    }
                }
            }
            // With no supplier selected, no branch above runs and the bill type stays 0. Otherwise
            // it is the channel's order bill type, possibly swapped below, or a type chosen from
            // the supply relation.
            order.set(String.join("_",new String[]{"billtypeid","id"}),billTypeId);
            // 业务类型
            DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants("ocbsoc_saleorder",billTypeId);
            long businessTypeId = 0;
            if(billTypeParam != null){
                DynamicObject businesstype = billTypeParam.getDynamicObject("businesstype");
                if(businesstype != null){
                    businessTypeId = businesstype.getLong("id");
                }
            }
            DynamicObjectUtils.setDynamicObjectLPkValue(order, "businesstypeid", businessTypeId);
            order.set("istax", Boolean.TRUE);// 必须含税
            order.set("paytype", model.getValue("paytype"));
            order.set("paystatus", "A");
            order.set("changestatus", "A");
            order.set("version", 1);
            order.set("closestatus", "A");

            // A selected vehicle always forces delivery way "B".
            if (model.getValue("vehicleid") != null) {
                order.set("vehicleid", model.getValue("vehicleid"));
                order.set("deliveryway", "B");
            }
            order.set("iscontrolorderqty", orderChannelDynObj.get("iscontrolorderqty"));

            order.set("pickingstatus", "A");
        } else if (isEdit()) {
        }

        // This runs for both new and edited orders.
        order.set("promotionupatetime", model.getValue("promotionupatetime"));
    }

    /**
     * 设置默认地区
     *
     * @param saleOrder
     */
    private void initDefaultRegion(DynamicObject saleOrder) {
        long departmentId = DynamicObjectUtils.getPkValue(saleOrder, "departmentid");
        long regionId = SaleOrderBusinessHelper.getRegionidByDepartment(departmentId);
        // A department with no region leaves regionid_id unchanged.
        if (regionId != 0) {
            saleOrder.set("regionid_id", regionId);
        }
    }

    /**
     * 上层form id是oc开头,则递归获取app
     * @param view
     * @return
     */
    private String getSourceApp(IFormView view) {
        IFormView parentView =  view.getParentView();
        // Climbs the parent chain while the parent form id starts with "oc", so the topmost such
        // form decides the source. For example, an ocdma form opened from a non-"oc" form returns
        // "2". The starting view must have a form id.
        if (parentView != null && parentView.getEntityId() != null && parentView.getEntityId().startsWith("oc")) {
            return getSourceApp( parentView);
        }
        return view.getEntityId().startsWith("ocdma") ? "2" : "4";
    }


    /**
     * 根据收货地址设置 受货人电话 地址 详细地址
     * @param entry 订单行实体
     */
    private void setEntryReceiveAddress(DynamicObject entry) {
        DynamicObject receiveAddressDynObj = (DynamicObject) getF7Value("receiveaddressid");
        // Without a receive address, the text fields become empty strings and the address id
        // becomes null.
        entry.set("entrycontactname", receiveAddressDynObj == null ? "" : receiveAddressDynObj.get("contactname"));
        entry.set("entrytelephone", receiveAddressDynObj == null ? "" : receiveAddressDynObj.get("telephone"));
        entry.set("entryaddressid", receiveAddressDynObj == null ? null : receiveAddressDynObj.get("address"));
        entry.set("entrydetailaddress", receiveAddressDynObj == null ? "" : receiveAddressDynObj.get("address2"));
    }

    /**
     * 递归关闭订单进入的后台to 订单列表
     * @param view
     */
    private void toOrderList(IFormView view){
        // Stops at a null view, a form id not starting with "oc", or the order list. The home page
        // and the customer order form are sent an operation instead of being closed.
        if (null != view && view.getEntityId() != null && view.getEntityId().startsWith("oc")) {
            switch (view.getEntityId()) {
                case "ocdma_saleorder_list":
                    break;
                case "ocdma_homeindex":
                    view.invokeOperation("saleorder");
                    getView().sendFormAction(view);
                    break;
                case "ocsaa_customerorder_add":
                    view.invokeOperation("order");
                    getView().sendFormAction(view);
                    break;
                default:
                    // Other "oc" forms close this view, send the action to the parent, and
                    // continue one level up.
                    getView().close();
                    getView().sendFormAction(view);
                    toOrderList(view.getParentView());

            }
        }

    }

    /**
     * 展示满促禮品表單
     *
     * @param presentDynObjList
     */
    private void showPromotionPresentForm( List<DynamicObject> presentDynObjList, boolean isFromBtn) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ocdma_saleorder_gift");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("presentDynObjList", presentDynObjList);
        parameter.setCustomParam("amountprecision", getAmtPrecision());
        // Separate callback keys let the close handler tell a button-triggered gift selection from
        // one raised during submit.
        parameter.setCloseCallBack(new CloseCallBack(this, isFromBtn? "present_select" : "present_select_submit"));
        getView().showForm(parameter);
    }

    /**
     * 获取金额精度
     * @return 金额精度
     */
    private int getAmtPrecision() {
        // 获取默认金额精度
        int amountPrecision = 2;
        DynamicObject settleCurrencyDynObj = (DynamicObject) getF7Value("settlecurrencyid");
        if (settleCurrencyDynObj != null) {
            amountPrecision = settleCurrencyDynObj.getInt("amtprecision");
        }
        return amountPrecision;
    }

    //订单行
    private void buildItemEntryData(DynamicObject order) {
        IDataModel model = getModel();
        DynamicObjectCollection newEntries = order.getDynamicObjectCollection("itementry");
        DynamicObjectCollection modelEntries = model.getEntryEntity("itementry");
        // An empty grid removes all order rows.
        if (modelEntries == null || modelEntries.isEmpty()) {
         newEntries.clear();
        } else {

            HashMap<Long, DynamicObject> entryMap = initNewOrderRow(newEntries,modelEntries);
            for (int rowIndex = 0; rowIndex < modelEntries.size(); rowIndex++) {
                DynamicObject modelEntry = modelEntries.get(rowIndex);
                long eId = modelEntry.getLong("entryid");
                DynamicObject newEntry;

                // When editing, an existing row is reused if its entryid is found in the map. Rows
                // without an id or with an unknown id are appended.
                if(!isAddNew() && eId != 0 && entryMap.get(eId) != null){
                    newEntry = entryMap.get(eId);
                }else {
                    newEntry = newEntries.addNew();
                }
                // A new order keeps the model's entryid as the row id.
                if(eId != 0 && isAddNew()){
                    //eid新增时带入id
                    newEntry.set("id",eId);
                }
                setNewEntry(newEntry, "itementry", "combinationid", rowIndex);
                // 套餐字段
                newEntry.set("combinationid", modelEntry.get("combinationid"));
                newEntry.set("combineparentid", modelEntry.get("combineparentid"));
                newEntry.set("pricepercent", modelEntry.get("pricepercent"));
                newEntry.set("subitemqty", modelEntry.get("subitemqty"));

                newEntry.set("saleattrid", null);// 销售属性
                newEntry.set("stocktype", null);// 库存状态
                // seq is 1-based.
                newEntry.set("seq", rowIndex + 1);
                DynamicObject itemDynObj = (DynamicObject)modelEntry.getDynamicObject("itemid");
                // The unboxing cast throws if the row has no item. Unit, order channel and receive
                // address are required in the same way below.
                long itemId = (long)getEntryF7PKValue("itementry", "itemid",rowIndex);
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "itemid",itemId);
                newEntry.set("ispresent", modelEntry.get("ispresent"));
                newEntry.set("ispromotion", modelEntry.get("ispromotion"));// 每一行都需要满促赠才能过算法
                newEntry.set("isjoinpromotion", modelEntry.get("isjoinpromotion"));// 每一行都需要满促赠才能过算法
                Object materialObject = getEntryF7PKValue("itementry", "materialid", rowIndex);

                // A missing material becomes 0, which skips both unit conversions below.
                long materialId = materialObject == null ? 0 : (long) materialObject;
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "materialid", materialId);
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "auxptyid", getAuxptyId(rowIndex));
                long unitId = (long)getEntryF7PKValue("itementry", "unit",rowIndex);
                long auxUnitId = 0;
                Object auxUnit = getEntryF7PKValue("itementry", "auxunit", rowIndex);
                if (auxUnit  != null) {
                    auxUnitId = CommonUtils.stringToLong(auxUnit);
                }
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "unit", unitId);
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "assistunitid", auxUnitId);

                long baseUnitId = 0;
                long assistUnitId = 0;
                if (itemDynObj != null) {
                     DynamicObject baseUnit =  itemDynObj.getDynamicObject("baseunit");
                     DynamicObject assistUnit = itemDynObj.getDynamicObject("assistunit");
                    baseUnitId = baseUnit  != null ? baseUnit.getLong("id") : 0;
                    assistUnitId =assistUnit != null ? assistUnit.getLong("id") : 0;
                }

                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "baseunit", baseUnitId);
                // This overwrites the assist unit set from the row's auxunit with the item's own
                // assist unit, or 0 if the item has none.
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "assistunitid",assistUnitId);

                newEntry.set("reqqty", modelEntry.get("qty"));
                newEntry.set("approveqty", modelEntry.get("qty"));
                newEntry.set("assistreqqty", modelEntry.get("auxqty"));
                newEntry.set("approveassistqty", modelEntry.get("auxqty"));

                BigDecimal alterQty = modelEntry.getBigDecimal("qty");
                // 可改字段
                BigDecimal qty = modelEntry.getBigDecimal("qty");
                BigDecimal alterBaseQty = BigDecimal.ZERO;
                BigDecimal baseQty = BigDecimal.ZERO;
                // 购买数量
                if (unitId != 0 && baseUnitId != 0 && materialId != 0) {
                    alterBaseQty = SaleOrderHelper.unitConvert(alterQty, baseUnitId, unitId, materialId);
                    baseQty = SaleOrderHelper.unitConvert(qty, baseUnitId, unitId, materialId);
                }

                // A conversion result of zero falls back to the entered qty. For example, qty 5
                // with no base unit gives a base qty of 5.
                newEntry.set("reqbaseqty", alterBaseQty.compareTo(BigDecimal.ZERO) == 0 ? qty : alterBaseQty);
                newEntry.set("approvebaseqty", baseQty.compareTo(BigDecimal.ZERO) == 0 ? qty : baseQty);
                // 辅单位
                BigDecimal alterAssistQty = BigDecimal.ZERO;
                BigDecimal assistQty = BigDecimal.ZERO;
                if (unitId != 0 && assistUnitId != 0 && materialId != 0) {
                    alterAssistQty = SaleOrderHelper.unitConvert(alterQty, assistUnitId, unitId, materialId);
                    assistQty = SaleOrderHelper.unitConvert(qty, assistUnitId, unitId, materialId);
                }

                // Unlike the base quantities, assist quantities have no fallback. Without an item
                // assist unit they stay 0, replacing the values copied from auxqty above.
                newEntry.set("assistreqqty", alterAssistQty);
                newEntry.set("approveassistqty", assistQty);
                
                newEntry.set("taxprice", modelEntry.get("taxprice"));

                Object  taxrateObject = getEntryF7PKValue("itementry", "taxrateid", rowIndex);
                if(taxrateObject != null){
                    DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "taxrateid", (Long) taxrateObject);
                }
                newEntry.set("taxrate", modelEntry.get("taxrate"));
                newEntry.set("pricediscount", modelEntry.get("pricediscount"));
                newEntry.set("oldpricediscount", modelEntry.get("oldpricediscount"));
                newEntry.set("unitdiscount", modelEntry.get("unitdiscount"));
                newEntry.set("promotiondiscount", modelEntry.get("promotiondiscount"));
                newEntry.set("recdiscount", modelEntry.get("recdiscount"));
                newEntry.set("discountamount", modelEntry.get("discountamount"));


                newEntry.set("entryrequestdate", model.getValue("requestdate"));
                // 渠道
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "entryreceivechannelid", (long) getF7PKValue("orderchannelid"));

                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "entryreceiveaddressid", (long)getF7PKValue("receiveaddressid"));
                setEntryReceiveAddress(newEntry);
                long channelWarehouseId = 0;
                long billTypeId = order.getLong("billtypeid_id");
                // The default channel warehouse is set only for bill type 100002. This reads
                // billtypeid_id from the order, so on a new order the header must be built before
                // the rows.
                if(100002 == billTypeId){
                    channelWarehouseId = SaleOrderBusinessHelper.getDefaultErpChanelWarehouse((long)getF7PKValue("orderchannelid"));
                    DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "channelwarehouseid", channelWarehouseId);
                }

                newEntry.set("entrypickingstatus", "A");
                newEntry.set("entryclosestatus", "A");
                Object orderlineTypeId = getEntryF7PKValue("itementry", "orderlinetypeid", rowIndex);
                // Rows without an order line type get the default one.
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "orderlinetypeid" ,orderlineTypeId == null ? getOrderlinetypeId() : (long) orderlineTypeId);
                DynamicObject orderLindeTypeDynObj = modelEntry.getDynamicObject("orderlinetypeid");
                if (orderLindeTypeDynObj != null) {
                    newEntry.set("issale",orderLindeTypeDynObj.getBoolean("issale"));
                    newEntry.set("isrebate", orderLindeTypeDynObj.getBoolean("isrebate"));
                    newEntry.set("isbudget",orderLindeTypeDynObj.getBoolean("isbudget"));
                }
                // 揉面费
                setIsKneadPrice(rowIndex, newEntry);
            }
        }

        if(!CommonUtils.isNull(newEntries)){
            BusinessDataServiceHelper.loadRefence(newEntries.toArray(),newEntries.getDynamicObjectType());
        }
        for (int rowIndex = 0; rowIndex < newEntries.size(); rowIndex++) {
            DynamicObject newEntry = newEntries.get(rowIndex);

            // Recalculates row amounts from taxprice on the order itself. Reference data for the
            // rows must already be loaded by the step above.
            new SaleOrderAlgorithmForMobile(order).calByEntryChange("taxprice", rowIndex);
            //获取赠品标识
            boolean isPresent = getBooleanValue("ispresent", rowIndex);
            if(!isPresent){
                newEntry.set("standardprice",getValue("actualtaxprice", rowIndex));
            }else {
                newEntry.set("standardprice",getValue("standardprice", rowIndex));
            }
            BigDecimal standardprice = (BigDecimal)  newEntry.get("standardprice");
            BigDecimal qty = (BigDecimal)  newEntry.get("approveqty");
            // Rounds half up to the currency precision. For example, qty 3 at price 10.005 with
            // precision 2 gives 30.015, which becomes 30.02. A null approveqty or standardprice
            // throws here.
            BigDecimal standardAmount = qty.multiply(standardprice).setScale(getAmtPrecision(),BigDecimal.ROUND_HALF_UP);
            newEntry.set("standardamount",standardAmount);
        }

    }
}
