/*
 * Drives a mobile form that lists the open delivery record lines of one sales order so a user can
 * sign for or refuse the delivered goods and then post the result. On creation, and after each
 * search change or cancel, initDeliveryRecordInfo clears the card entry, reloads records for the
 * orderId custom parameter, filters them and fills rows through createNewEntryRows. Click and
 * property-change handlers step and bound the sign and refuse quantities against each row's
 * maxsignqty, and the F7 hook narrows warehouses and locations. Serial-tracked items get their
 * signqty from a floating serial-number form through closedCallBack. sign checks the selected rows
 * with checkSign, posts them once per delivery bill through a remote service, and then reloads the
 * list.
 */
package kd.occ.ocdma.formplugin.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchCancelListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.MobileSearch;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.occ.ocepfp.common.util.BigDecimalUtil;
import kd.occ.ocepfp.common.util.CollectionUtil;
import kd.occ.ocepfp.common.util.DateUtil;
import kd.occ.ocepfp.common.util.StringUtil;

/**
 * One instance serves as the form plugin and as the listener for search text changes, search
 * cancel, card row clicks and F7 pre-selection; registerListener attaches it to each control.
 */
public class SaleOrderSignPlugin extends OcdmaFormMobPlugin implements MobileSearchTextChangeListener,
        MobileSearchCancelListener, RowClickEventListener, BeforeF7SelectListener {

    /**
     * Comma-separated field list that both queries in getDeliveryRecord use. Each result row is
     * one deliverydetail line joined with its bill header, so header fields such as id, billno and
     * deliverdate repeat on every line of the same bill. Names are built with String.join, for
     * example "deliverydetail.taxprice". Any record field that is read later in the plugin has to
     * appear here.
     */
    private static final String selectField = String.join(",", "id", "billno", "deliverdate", "settlecurrency",
            String.join(".", "deliverydetail", "id"),
            String.join(".", "deliverydetail", "item"),
            String.join(".", "deliverydetail", "taxprice"),
            String.join(".", "deliverydetail", "amountandtax"),
            String.join(".", "deliverydetail", "unit"),
            String.join(".", "deliverydetail", "unit", "name"),
            String.join(".", "deliverydetail", "assistunit"),
            String.join(".", "deliverydetail", "deliverqty"),
            String.join(".", "deliverydetail", "deliverbaseqty"),
            String.join(".", "deliverydetail", "deliverassitqty"),
            String.join(".", "deliverydetail", "mainbillentryid"),
            String.join(".", "deliverydetail", "mainbillnumber"),
            String.join(".", "deliverydetail", "mainbillid"),
            String.join(".", "deliverydetail", "refuseqty"),
            String.join(".", "deliverydetail", "signqty"),
            String.join(".", "deliverydetail", "orderchannelid")
    );
    private static final String SEARCH_AP = "search";
    /**
     * Scale applied when price and amountandtax are copied into rows; the quantities are copied
     * without rescaling.
     */
    private static final int amtPrecision = 2;

    private static final String ENTRYENTITY = "entryentity";
    private static final String WAREHOUSE_PANEL = "warehousepanel";
    private static final String LOCATION_PANEL = "locationpanel";
    private static final String WAREHOUSE = "warehouseid";
    private static final String LOCATION = "locationid";
    private static final String SIGN_ADD = "sign_add";
    private static final String SIGN_REDUCE = "sign_reduce";
    private static final String SIGN_QTY = "signqty";
    private static final String REFUSE_ADD = "refuse_add";
    private static final String REFUSE_REDUCE = "refuse_reduce";
    private static final String REFUSE_QTY = "refuseqty";
    private static final String SELECT_ALL = "selectall";
    private static final String SIGN_BTN = "sign_btn";
    /**
     * Row field that holds the remaining quantity computed when the row was built (delivered minus
     * already signed minus already refused). propertyChanged and checkSign treat it as the cap for
     * signqty plus refuseqty.
     */
    private static final String MAX_SIGN_QTY = "maxsignqty";
    private static final String SELECTSN_BTN = "selectsn_btn";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys are dispatched in click; the two panel keys only forward the tap to the
        // matching basedata field.
        this.addClickListeners(WAREHOUSE_PANEL, LOCATION_PANEL, SELECT_ALL, SIGN_BTN, SIGN_ADD, SIGN_REDUCE, SIGN_QTY,
                REFUSE_ADD, REFUSE_REDUCE, REFUSE_QTY, SELECTSN_BTN);
        this.addF7Listener(this, WAREHOUSE, LOCATION);

        // initDeliveryRecordInfo reads the text of this same search control to filter rows.
        MobileSearch search = this.getView().getControl(SEARCH_AP);
        search.addMobileSearchTextChangeListener(this);
        search.addMobileSearchCancelListener(this);

        CardEntry entryEntity = this.getView().getControl(ENTRYENTITY);
        // Row clicks reach entryRowClick, which keeps the selectall box in step with the card's
        // selected rows.
        entryEntity.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Fills the entry when the form opens; without this call the list would stay empty until
        // the first search event.
        this.initDeliveryRecordInfo();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();

        IDataModel model = this.getModel();
        // The add/reduce buttons and the serial button all act on this current card row, so they
        // depend on the tapped card having become the current row.
        int index = model.getEntryCurrentRowIndex(ENTRYENTITY);

        switch (key) {
            case WAREHOUSE_PANEL:
                BasedataEdit warehouse = getControl(WAREHOUSE);
                if (warehouse != null) {
                    warehouse.click();
                }
                break;
            case LOCATION_PANEL:
                BasedataEdit location = getControl(LOCATION);
                if (location != null) {
                    location.click();
                }
                break;
            case SIGN_BTN:
                // 签收
                this.sign();
                break;
            case SIGN_ADD: {
                // 签收数量+1
                BigDecimal signQty = (BigDecimal) model.getValue(SIGN_QTY, index);
                // The step only writes the value, and propertyChanged applies the bounds
                // afterwards. Example: maxsignqty 5, refuseqty 2, signqty 3; sign_add writes 4,
                // and propertyChanged resets it to 3.
                super.getModel().setValue(SIGN_QTY, signQty.add(BigDecimal.ONE), index);
                break;
            }
            case SIGN_REDUCE: {
                // 签收数量-1
                BigDecimal signQty = (BigDecimal) model.getValue(SIGN_QTY, index);
                // A step below zero is caught the same way: propertyChanged turns -1 back into 0.
                super.getModel().setValue(SIGN_QTY, signQty.subtract(BigDecimal.ONE), index);
                break;
            }
            case REFUSE_ADD: {
                // 拒收数量+1
                BigDecimal refuseQty = (BigDecimal) model.getValue(REFUSE_QTY, index);
                // The cap for refuseqty is maxsignqty minus signqty, and propertyChanged enforces
                // it after this write.
                super.getModel().setValue(REFUSE_QTY, refuseQty.add(BigDecimal.ONE), index);
                break;
            }
            case REFUSE_REDUCE: {
                // 拒收数量-1
                BigDecimal refuseQty = (BigDecimal) model.getValue(REFUSE_QTY, index);
                super.getModel().setValue(REFUSE_QTY, refuseQty.subtract(BigDecimal.ONE), index);
                break;
            }
            case SELECTSN_BTN: {
                // Both ids were stored on the row as text by createNewEntryRows and are handed to
                // the serial form as they are.
                String deliveryBillId = String.valueOf(this.getModel().getValue("deliverybillid", index));
                String deliveryEntryId = String.valueOf(this.getModel().getValue("deliveryentryid", index));

                // closedCallBack writes the comma-separated delivery sub-entry ids into
                // snentryids. They are mapped back to serial ids here so the pop-up can show the
                // earlier choice.
                String snEntryIds = (String) this.getModel().getValue("snentryids", index);
                List<Long> SNSubEntryIdList = CollectionUtil.convertToLong(StringUtil.toList(snEntryIds));
                // 根据sn分录id查询已选过的serialid
                QFilter filter = new QFilter("deliverydetail.subentryentity.id", QCP.in, SNSubEntryIdList);
                DynamicObjectCollection delivery = QueryServiceHelper.query(
                        "ocbsoc_delivery_record", "deliverydetail.subentryentity.ocicserialid", filter.toArray());
                // Starts as an empty list, so the pop-up receives a list even when the query finds
                // nothing.
                List<Long> SNIdList = new ArrayList<>(16);
                if (CollectionUtil.isNotNull(delivery)) {
                    SNIdList = delivery.stream().map(r -> r.getLong("deliverydetail.subentryentity.ocicserialid"))
                            .collect(Collectors.toList());
                }

                MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
                mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                mobileBillShowParameter.setFormId("ocdma_saleorder_sign_sn");
                mobileBillShowParameter.setCustomParam("deliveryBillId", deliveryBillId);
                mobileBillShowParameter.setCustomParam("deliveryEntryId", deliveryEntryId);
                mobileBillShowParameter.setCustomParam("SNIdList", SNIdList);
                // The action id equals the form id. closedCallBack switches on this same string,
                // so the two must change together.
                mobileBillShowParameter.setCloseCallBack(new CloseCallBack(this, "ocdma_saleorder_sign_sn"));
                this.getView().showForm(mobileBillShowParameter);

                break;
            }
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String key = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        // Results go to the current card row, so they reach the row whose button opened the pop-up
        // only if the current row has not changed in the meantime.
        int index = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        switch (key) {
            case "ocdma_saleorder_sign_sn":
                if (returnData != null) {
                    // The pop-up returns the chosen serial ids. Each one is mapped back to its
                    // sub-entry under this row's delivery line, and the row then stores those
                    // sub-entry ids and their count.
                    List<Long> selectIdList = (List<Long>) returnData;
                    String subentryIds = "";
                    // deliveryentryid was stored as a String in createNewEntryRows, which is why
                    // it is cast to String before it is parsed.
                    long deliveryEntryId = Long.parseLong((String) this.getModel().getValue("deliveryentryid", index));
                    QFilter filter = new QFilter("deliverydetail.subentryentity.ocicserialid", QCP.in, selectIdList);
                    // Limiting the query to the row's own delivery line keeps out serials that
                    // belong to other lines of the same record.
                    filter.and("deliverydetail.id", QCP.equals, deliveryEntryId);

                    DynamicObjectCollection delivery = QueryServiceHelper.query(
                            "ocbsoc_delivery_record", "deliverydetail.subentryentity.id,deliverydetail.subentryentity.ocicserialid",
                            filter.toArray());
                    if (delivery != null && delivery.size() > 0) {
                        subentryIds = StringUtil.join(delivery.stream().map(r -> r.getString("deliverydetail.subentryentity.id")).toArray(), ",");
                    }
                    // If no sub-entry matches, an empty string is written, which clears any
                    // earlier choice.
                    this.getModel().setValue("snentryids", subentryIds, index);
                    // signqty becomes the number of serials chosen; for example, three picked
                    // serials give 3. Serial-tracked rows have no other way to change signqty.
                    this.getModel().setValue(SIGN_QTY, selectIdList.size(), index);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        // Every text change reruns the full reload, with new queries and remote calls. Quantities,
        // selections and serial choices already entered on screen are discarded.
        this.initDeliveryRecordInfo();
    }

    @Override
    public void cancel() {
        // Cancelling the search reloads in the same way, filtering by whatever text the search
        // control holds at that point.
        this.initDeliveryRecordInfo();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // triggerChangeEvent is an inherited flag; while it is false, the handler returns before
        // it looks at the property.
        if (!this.triggerChangeEvent) {
            return;
        }
        String key = e.getProperty().getName();
        CardEntry deliveryRecordEntity = this.getView().getControl(ENTRYENTITY);
        int index = this.getRowIndex(e);
        switch (key) {
            case SELECT_ALL: {
                // 选择全部
                boolean selectAll = (boolean) super.getModel().getValue(SELECT_ALL);
                if (selectAll) {
                    selectAllEntry(ENTRYENTITY);
                } else {
                    this.unSelectAllEntry(ENTRYENTITY);
                }
                break;
            }
            case SIGN_QTY: {
                // 签收数量
                BigDecimal maxSignQty = (BigDecimal) super.getModel().getValue(MAX_SIGN_QTY, index);
                BigDecimal signQty = (BigDecimal) super.getModel().getValue(SIGN_QTY, index);
                BigDecimal refuseQty = (BigDecimal) super.getModel().getValue(REFUSE_QTY, index);

                // The upper bound for signqty is maxsignqty minus refuseqty. Example: maxsignqty
                // 10 and refuseqty 3 allow 7, so an entered 9 is reset to 7, and a negative value
                // is reset to 0. The corrective write comes back into this case with a value in
                // range, and the early return ends the current pass.
                BigDecimal canSignQty = maxSignQty.subtract(refuseQty);
                if (signQty.compareTo(canSignQty) > 0) {
                    // 签收数量不能超过可签收数量-拒收数量
                    super.getModel().setValue(SIGN_QTY, canSignQty, index);
                    return;
                } else if (signQty.compareTo(BigDecimal.ZERO) < 0) {
                    super.getModel().setValue(SIGN_QTY, BigDecimal.ZERO, index);
                    return;
                }
                break;
            }
            case REFUSE_QTY: {
                // 拒收数量
                BigDecimal maxSignQty = (BigDecimal) super.getModel().getValue(MAX_SIGN_QTY, index);
                BigDecimal signQty = (BigDecimal) super.getModel().getValue(SIGN_QTY, index);
                BigDecimal refuseQty = (BigDecimal) super.getModel().getValue(REFUSE_QTY, index);

                // The mirror bound for refuseqty is maxsignqty minus signqty. Because signqty
                // starts at the full remaining quantity, refuseqty cannot rise above 0 until
                // signqty is lowered. Example: maxsignqty 10 and signqty 7 allow at most 3.
                BigDecimal canRefuseQty = maxSignQty.subtract(signQty);
                if (refuseQty.compareTo(canRefuseQty) > 0) {
                    // 拒收数量不能超过可签收数量-签收数量
                    super.getModel().setValue(REFUSE_QTY, canRefuseQty, index);
                    return;
                } else if (refuseQty.compareTo(BigDecimal.ZERO) < 0) {
                    super.getModel().setValue(REFUSE_QTY, BigDecimal.ZERO, index);
                    return;
                }
                break;
            }
            case WAREHOUSE: {
                // 选择仓库后，切换仓位默认值
                DynamicObject wareHouse = (DynamicObject) super.getModel().getValue(WAREHOUSE, index);
                // Clearing the warehouse also clears the location, so a location never stays
                // without its warehouse.
                if (wareHouse == null) {
                    super.getModel().setValue(LOCATION, null, index);
                    return;
                }

                // Only warehouses with locations enabled show the location field. The default
                // location comes from ChannelService, keyed by the warehouse id as text. A null
                // map, or a map with no entry for this warehouse, leaves the location empty.
                if (wareHouse.getBoolean("enablelocation")) {
                    deliveryRecordEntity.setChildVisible(true, index, LOCATION);

                    String wareHouseId = wareHouse.getString("id");
                    Map<String, DynamicObject> locationMap = (Map<String, DynamicObject>) DispatchServiceHelper
                            .invokeBizService("occ", "ocbmall", "ChannelService", "getDefaultLocationMap",
                                    new Object[]{Collections.singletonList(wareHouseId)});
                    if (locationMap != null) {
                        super.getModel().setValue(LOCATION, locationMap.get(wareHouseId), index);
                    } else {
                        super.getModel().setValue(LOCATION, null, index);
                    }
                } else {
                    // For warehouses without locations, the field is hidden and cleared, so
                    // checkSign sees no stale location.
                    deliveryRecordEntity.setChildVisible(false, index, LOCATION);
                    super.getModel().setValue(LOCATION, null, index);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        // The filters use the current card row rather than a row taken from the event.
        int index = model.getEntryCurrentRowIndex(ENTRYENTITY);
        long orderChannelId;
        List<QFilter> filters;
        switch (key) {
            case WAREHOUSE:
                // 仓库根据订单渠道过滤
                // The rows are filled with the channel id as text.
                orderChannelId = Long.parseLong(String.valueOf(model.getValue("orderchannelid", index)));
                // Only enabled, audited warehouses owned by the row's order channel are offered.
                filters = new ArrayList<>(3);
                filters.add(new QFilter("enable", QCP.equals, Checked.YES.toString()));
                filters.add(new QFilter("status", QCP.equals, Status.AUDITED.toString()));
                filters.add(new QFilter("ownerchannelid", QCP.equals, orderChannelId));
                F7Utils.addF7Filter(e, filters);
                break;
            case LOCATION:
                // 仓位根据仓库过滤
                long warehouseId = 0;
                DynamicObject warehouseInfo = (DynamicObject) model.getValue(WAREHOUSE, index);
                if (warehouseInfo != null) {
                    warehouseId = warehouseInfo.getLong("id");
                }

                filters = new ArrayList<>(3);
                filters.add(new QFilter("enable", QCP.equals, Checked.YES.toString()));
                filters.add(new QFilter("warehouseid", QCP.equals, warehouseId));
                F7Utils.addF7Filter(e, filters);
                break;
            default:
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry entryEntity = this.getView().getControl(ENTRYENTITY);
        int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
        int selectRowCount = entryEntity.getSelectRows().length;
        // Compares counts only, so the box is ticked exactly when every row is selected; an entry
        // with no rows and no selection also ticks it.
        if (entryRowCount == selectRowCount) {
            this.setValue(SELECT_ALL, true, false);
        } else {
            this.setValue(SELECT_ALL, false, false);
        }
    }

    /**
     * Looks up delivery lines whose source bill is orderId, ordered by line id. If nothing is
     * found, the BOTP tracker lists the sales orders generated from this order, and the query is
     * retried once with the first id that set yields. The result can be null or empty when neither
     * lookup finds anything.
     */
    private DynamicObjectCollection getDeliveryRecord(long orderId) {
        QFilter filter = new QFilter(String.join(".", "deliverydetail", "mainbillid"), QCP.equals, orderId);
        DynamicObjectCollection deliveryRecord = QueryServiceHelper.query("ocbsoc_delivery_record", selectField,
                filter.toArray(), String.join(".", "deliverydetail", "id"));

        // 查不到交货记录时，按下游销售订单重新查询
        if (deliveryRecord == null || deliveryRecord.isEmpty()) {
            Map<String, HashSet<Long>> targetBill = BFTrackerServiceHelper.findTargetBills("ocbsoc_saleorder",
                    new Long[]{orderId});
            if (targetBill != null && !targetBill.isEmpty() && targetBill.get("ocbsoc_saleorder") != null
                    && !targetBill.get("ocbsoc_saleorder").isEmpty()) {
                // The target ids come back in a HashSet, so only the first element of its
                // iteration order is used when there are several.
                orderId = (Long) targetBill.get("ocbsoc_saleorder").toArray()[0];
                filter = new QFilter(String.join(".", "deliverydetail", "mainbillid"), QCP.equals, orderId);
                deliveryRecord = QueryServiceHelper.query("ocbsoc_delivery_record", selectField, filter.toArray(),
                        String.join(".", "deliverydetail", "id"));
            }
        }

        return deliveryRecord;
    }

    /**
     * 根据订单id初始化交货记录分录
     */
    private void initDeliveryRecordInfo() {
        IDataModel model = this.getModel();
        // Existing rows are deleted first, so every reload loses unsaved quantities, selections
        // and serial choices.
        model.deleteEntryData(ENTRYENTITY);

        //1、获取参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The opener must pass orderId as a Long, because the primitive cast unboxes it; a missing
        // value fails at this point.
        long orderId = (long) customParams.get("orderId");

        //2、搜索筛选
        MobileSearch search = this.getView().getControl(SEARCH_AP);
        String searchText = search.getText();

        //3、获取交货记录
        DynamicObjectCollection deliveryRecordCollection = this.getDeliveryRecord(orderId);
        // With no records, the method returns and leaves the entry cleared.
        if (deliveryRecordCollection == null || deliveryRecordCollection.isEmpty()) {
            return;
        }

        //4、获取商品信息
        List<Long> itemIds = deliveryRecordCollection.stream()
                .map(r -> r.getLong(String.join(".", "deliverydetail", "item"))).distinct()
                .collect(Collectors.toList());
        // Item info keyed by item id feeds the search match (name, number) and the row's thumbnail
        // and serial flag.
        Map<Long, DynamicObject> itemInfoMap = (Map<Long, DynamicObject>) DispatchServiceHelper
                .invokeBizService("occ", "ocbmall", "ItemService", "getItemInfoMap", new Object[]{itemIds});

        //5、获取默认仓库、仓位
        List<String> orderChannelIds = deliveryRecordCollection.stream()
                .map(r -> r.getString(String.join(".", "deliverydetail", "orderchannelid"))).distinct()
                .collect(Collectors.toList());
        // The default warehouse is keyed by the order channel id as text. Only warehouses with
        // locations enabled are sent to getDefaultLocationMap, so default locations are requested
        // only for those warehouses.
        Map<String, DynamicObject> warehouseMap = (Map<String, DynamicObject>) DispatchServiceHelper
                .invokeBizService("occ", "ocbmall", "ChannelService", "getDefaultWarehouseMap",
                        new Object[]{orderChannelIds});
        Map<String, DynamicObject> locationMap = new HashMap<>();
        if (warehouseMap != null && warehouseMap.size() > 0) {
            List<String> warehouseIds = new ArrayList<>();
            for (Map.Entry<String, DynamicObject> warehouseEntry : warehouseMap.entrySet()) {
                if (warehouseEntry.getValue().getBoolean("enablelocation")) {
                    warehouseIds.add(warehouseEntry.getValue().getString("id"));
                }
            }
            locationMap = (Map<String, DynamicObject>) DispatchServiceHelper.invokeBizService("occ", "ocbmall",
                    "ChannelService", "getDefaultLocationMap", new Object[]{warehouseIds});
        }

        //6、分组排序分录
        Map<Long, List<DynamicObject>> deliveryRecordMap = deliveryRecordCollection.stream()
                .collect(Collectors.groupingBy(k -> k.getLong("id")));
        List<Entry<Long, List<DynamicObject>>> deliveryRecordGroupList = new ArrayList<>(
                deliveryRecordMap.entrySet());
        deliveryRecordGroupList.sort((Entry<Long, List<DynamicObject>> o1, Entry<Long, List<DynamicObject>> o2) -> {
            Date date1 = o1.getValue().get(0).getDate("deliverdate");
            Date date2 = o2.getValue().get(0).getDate("deliverdate");
            // Arguments are reversed for a newest-first order: a bill delivered on the 5th comes
            // before one delivered on the 3rd. Every line of a group carries the same header date,
            // so the group's first line stands for the group.
            return date2.compareTo(date1);
        });
        for (Entry<Long, List<DynamicObject>> deliveryRecordEntry : deliveryRecordGroupList) {
            List<DynamicObject> deliveryRecordList = deliveryRecordEntry.getValue();
            List<DynamicObject> filterDeliveryRecordList = new ArrayList<>(deliveryRecordList.size());
            // Matching is a case-insensitive substring test on item name, item number or delivery
            // bill number. Blank or whitespace-only text keeps every line. The lowered text is
            // reused for later groups.
            if (searchText != null && !"".equals(searchText.trim())) {
                searchText = searchText.toLowerCase();
                for (DynamicObject deliveryRecord : deliveryRecordList) {
                    long itemId = deliveryRecord.getLong(String.join(".", "deliverydetail", "item"));
                    DynamicObject itemInfo = itemInfoMap.get(itemId);
                    String itemName = itemInfo.getString("name");
                    String itemNumber = itemInfo.getString("number");
                    String billNumber = deliveryRecord.getString("billno");
                    if (itemName.toLowerCase().contains(searchText)
                            || itemNumber.toLowerCase().contains(searchText)
                            || billNumber.toLowerCase().contains(searchText)) {
                        filterDeliveryRecordList.add(deliveryRecord);
                    }
                }
            } else {
                filterDeliveryRecordList = deliveryRecordList;
            }

            List<DynamicObject> validDeliveryRecordList = new ArrayList<>(filterDeliveryRecordList.size());

            //过滤出可签收数量大于0的记录
            for (DynamicObject deliveryRecord : filterDeliveryRecordList) {
                BigDecimal deliverQty = deliveryRecord
                        .getBigDecimal(String.join(".", "deliverydetail", "deliverqty"));
                BigDecimal alreadysignqty = deliveryRecord
                        .getBigDecimal(String.join(".", "deliverydetail", "signqty"));
                BigDecimal alreadyRefuseQty = deliveryRecord
                        .getBigDecimal(String.join(".", "deliverydetail", "refuseqty"));
                // Remaining quantity is delivered minus signed minus refused. For example, 10, 6
                // and 4 leave 0 and the line is dropped, while 10, 6 and 1 leave 3 and the line is
                // kept.
                BigDecimal signQty = deliverQty.subtract(alreadysignqty).subtract(alreadyRefuseQty);
                if (signQty.compareTo(BigDecimal.ZERO) > 0) {
                    validDeliveryRecordList.add(deliveryRecord);
                }
            }

            // A group with no surviving lines adds no rows, so that delivery bill does not appear
            // at all.
            this.createNewEntryRows(validDeliveryRecordList, itemInfoMap, warehouseMap, locationMap);
        }

        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * Creates one row per record in one batch and fills it mostly by writing directly onto the row
     * object. Currency, unit, item, assistant unit and sale unit are instead set by id through the
     * model. The record list and the created indexes line up position by position.
     */
    private void createNewEntryRows(List<DynamicObject> filterDeliveryRecordList,
                                    Map<Long, DynamicObject> itemInfoMap, Map<String, DynamicObject> warehouseMap,
                                    Map<String, DynamicObject> locationMap) {
        if (filterDeliveryRecordList.size() == 0) {
            return;
        }
        CardEntry deliveryRecordEntity = this.getView().getControl(ENTRYENTITY);
        int[] indexes = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, filterDeliveryRecordList.size());
        for (int i = 0; i < indexes.length; i++) {
            int index = indexes[i];
            DynamicObject dataObject = this.getRowInfo(ENTRYENTITY, index);
            DynamicObject deliveryRecord = filterDeliveryRecordList.get(i);
            String orderChannelId = deliveryRecord.getString(String.join(".", "deliverydetail", "orderchannelid"));
            // Assumes each call receives the lines of a single delivery bill, so only the block's
            // first row keeps delivery_info visible.
            if (i != 0) {
                // 只展示首条的交货信息，其余的交货信息需要隐藏
                deliveryRecordEntity.setChildVisible(false, index, "delivery_info");
            }

            // 设置交货信息
            dataObject.set("deliverybillid", deliveryRecord.getString("id"));
            dataObject.set("deliveryentryid", deliveryRecord.getString(String.join(".", "deliverydetail", "id")));
            dataObject.set("deliverybillnumber", deliveryRecord.getString("billno"));
            Date deliveryRecordDate = deliveryRecord.getDate("deliverdate");
            dataObject.set("deliverdate", DateUtil.toDateStr(deliveryRecordDate));

            // 设置商品信息
            long itemId = deliveryRecord.getLong(String.join(".", "deliverydetail", "item"));
            DynamicObject itemInfo = itemInfoMap.get(itemId);

            // 设置缩略图
            dataObject.set("thumbnail", itemInfo.getString("thumbnail"));

            // 设置单价
            BigDecimal price = deliveryRecord
                    .getBigDecimal(String.join(".", "deliverydetail", "taxprice"));
            dataObject.set("price", BigDecimalUtil.setScale(price, amtPrecision));
            // 设置金额
            BigDecimal amountAndTax = deliveryRecord
                    .getBigDecimal(String.join(".", "deliverydetail", "amountandtax"));
            dataObject.set("amountandtax", BigDecimalUtil.setScale(amountAndTax, amtPrecision));
            // 设置交货数量
            BigDecimal deliverQty = deliveryRecord
                    .getBigDecimal(String.join(".", "deliverydetail", "deliverqty"));
            dataObject.set("deliverqty", deliverQty);
            BigDecimal deliverBaseQty = deliveryRecord
                    .getBigDecimal(String.join(".", "deliverydetail", "deliverbaseqty"));
            dataObject.set("deliverbaseqty", deliverBaseQty);
            BigDecimal deliverAssitQty = deliveryRecord
                    .getBigDecimal(String.join(".", "deliverydetail", "deliverassitqty"));
            dataObject.set("deliverassitqty", deliverAssitQty);
            // 设置已签收数量
            BigDecimal alreadysignqty = deliveryRecord
                    .getBigDecimal(String.join(".", "deliverydetail", "signqty"));
            dataObject.set("alreadysignqty", alreadysignqty);
            BigDecimal alreadyRefuseQty = deliveryRecord
                    .getBigDecimal(String.join(".", "deliverydetail", "refuseqty"));
            dataObject.set("alreadyrefuseqty", alreadyRefuseQty);
            // 默认签收数量=交货数量-已签收数量-已拒收数量
            BigDecimal signQty = deliverQty.subtract(alreadysignqty).subtract(alreadyRefuseQty);
            dataObject.set(SIGN_QTY, signQty);
            dataObject.set(MAX_SIGN_QTY, signQty);
            // 默认拒收数量=0
            dataObject.set(REFUSE_QTY, BigDecimal.ZERO);

            // 设置订单渠道
            dataObject.set("orderchannelid", orderChannelId);

            // 默认仓库
            if (warehouseMap != null) {
                // The default warehouse is found by order channel id and the default location by
                // warehouse id, both as text keys. A channel without a default warehouse leaves
                // both fields empty.
                DynamicObject wareHouse = warehouseMap.get(orderChannelId);
                if (wareHouse != null) {
                    String warehouseId = wareHouse.getString("id");
                    dataObject.set(WAREHOUSE, wareHouse);
                    if (locationMap != null) {
                        // 默认仓位
                        dataObject.set(LOCATION, locationMap.get(warehouseId));
                    }
                    if (!wareHouse.getBoolean("enablelocation")) {
                        // 仓库不启用仓位，默认隐藏仓位字段
                        deliveryRecordEntity.setChildVisible(false, index, LOCATION);
                    }
                }
            }

            boolean enableSerial = itemInfo.getBoolean("enableserial");
            // Serial-tracked items start at signqty 0 with the stepper hidden and the field
            // disabled, so their quantity can only come from the serial pop-up.
            if (enableSerial) {
                // 商品启用序列号时，禁止直接录入签收数量，显示选择序列号按钮
                deliveryRecordEntity.setChildVisible(true, index, SELECTSN_BTN);
                this.getView().setEnable(false, index, SIGN_QTY);
                deliveryRecordEntity.setChildVisible(false, index, SIGN_ADD);
                deliveryRecordEntity.setChildVisible(false, index, SIGN_REDUCE);
                this.getView().setEnable(false, index, SIGN_QTY);
                dataObject.set(SIGN_QTY, BigDecimal.ZERO);
            } else {
                // 未启用序列号时隐藏选择序列号按钮
                deliveryRecordEntity.setChildVisible(false, index, SELECTSN_BTN);
            }
            // 设置单位、币别、商品
            long currencyId = deliveryRecord.getLong("settlecurrency");
            // These basedata fields get the ids from the record rather than the objects that the
            // direct writes above use.
            super.getModel().setValue("pricecurrency", currencyId, index);
            long unitId = deliveryRecord.getLong(String.join(".", "deliverydetail", "unit"));
            super.getModel().setValue("unit", unitId, index);
            super.getModel().setValue("item", itemId, index);
            long auxUnitId = deliveryRecord.getLong(String.join(".", "deliverydetail", "assistunit"));
            super.getModel().setValue("assistunit", auxUnitId, index);
            super.getModel().setValue("saleunit", unitId, index);
        }
    }

    private void sign() {
        // 校验是否已选择行
        CardEntry entryGrid = this.getView().getControl(ENTRYENTITY);
        // Nothing is posted unless at least one card row is selected.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification("请先选择行再进行操作。");
            return;
        }

        DynamicObjectCollection allDeliveryRecordCollection = this.getModel().getEntryEntity(ENTRYENTITY);
        DynamicObjectCollection selectDeliveryRecordCollection = new DynamicObjectCollection();
        for (int i = 0; i < selectRows.length; i++) {
            // Selected row objects are collected in the order the card reports them, and checkSign
            // reads them in that order.
            selectDeliveryRecordCollection.add(allDeliveryRecordCollection.get(selectRows[i]));
        }
        // 校验数量及仓位仓库
        String checkResult = this.checkSign(selectDeliveryRecordCollection);
        if (StringUtil.isNotNull(checkResult)) {
            this.getView().showTipNotification(checkResult);
            return;
        }

        // 按交货记录进行签收
        Map<String, List<DynamicObject>> detailMap = selectDeliveryRecordCollection.stream()
                .collect(Collectors.groupingBy(r -> r.getString("deliverybillid")));
        StringBuilder resultMsg = new StringBuilder();
        for (Map.Entry<String, List<DynamicObject>> detail : detailMap.entrySet()) {
            String key = detail.getKey();
            List<DynamicObject> itemList = detail.getValue();
            String result = (String) DispatchServiceHelper.invokeBizService("occ", "ocbmall", "BotpService",
                    "botpToChannelInbill", new Object[]{itemList, key});
            if (StringUtil.isNotNull(result)) {
                // Error texts from several bills are appended with no separator.
                resultMsg.append(result);
            }
        }
        if (resultMsg.length() > 0) {
            this.getView().showTipNotification(resultMsg.toString());
        } else {
            // Success is reported only when no bill returned any text.
            this.getView().showTipNotification("签收成功。");
        }

        // 重新加载可签收交货记录
        this.initDeliveryRecordInfo();
    }

    /**
     * Returns the message for the first failing row, or an empty string when all rows pass; each
     * message shows the row's seq value. A row needs signqty above 0 even when it refuses goods,
     * refuseqty not negative, a sum within maxsignqty (4 plus 2 against 5 fails), and a warehouse.
     * Only the warehouse field is tested.
     */
    private String checkSign(DynamicObjectCollection detailList) {
        for (DynamicObject detail : detailList) {
            int index = detail.getInt("seq");
            BigDecimal signQty = detail.getBigDecimal(SIGN_QTY);
            BigDecimal refuseQty = detail.getBigDecimal(REFUSE_QTY);
            BigDecimal maxSignQty = detail.getBigDecimal(MAX_SIGN_QTY);
            if (signQty.compareTo(BigDecimal.ZERO) <= 0) {
                return String.format("第%1$s行，请先填写签收数量。", index);
            } else if (refuseQty.compareTo(BigDecimal.ZERO) < 0) {
                return String.format("第%1$s行，请先填写拒收数量。", index);
            } else if (signQty.add(refuseQty).compareTo(maxSignQty) > 0) {
                return String.format("第%1$s行，签收数量和拒收数量总数不能大于可签收数量。", index);
            } else if (detail.getDynamicObject(WAREHOUSE) == null) {
                return String.format("第%1$s行，请先填写仓库和仓位再进行操作。", index);
            }
        }
        return "";
    }
}
