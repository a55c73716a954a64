package kd.occ.ocdma.formplugin.order;

import com.alibaba.fastjson.JSONArray;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.OrderQuantityUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {

    /**
     * 构建促销实体
     */
    private void buildPromotionEntryData(DynamicObject order) {
        // This copies the form's promotion rows into the given order, replacing its rows. seq is
        // renumbered from 1 in the form's row order.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection promotionEntry = order.getDynamicObjectCollection("promotion_entry");
        promotionEntry.clear();
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("promotion_entry");
        if (entries != null && !entries.isEmpty()) {
            for (int rowIndex = 0; rowIndex < entries.size(); rowIndex++) {
                DynamicObject entry = entries.get(rowIndex);
                DynamicObject newEntry = promotionEntry.addNew();
                newEntry.set("seq", rowIndex + 1);
                this.setNewEntry(newEntry, "promotion_entry", "promotionpolicyid", rowIndex);
                this.setNewEntry(newEntry, "promotion_entry", "promotiongroupno", rowIndex);
                newEntry.set("promotionispresent", entry.get("promotionispresent"));
                this.setNewEntry(newEntry, "promotion_entry", "itemid_p", rowIndex);
                this.setNewEntry(newEntry, "promotion_entry", "materialid_p", rowIndex);
                this.setNewEntry(newEntry, "promotion_entry", "unitid_p", rowIndex);
                this.setNewEntry(newEntry, "promotion_entry", "auxptyid_p", rowIndex);
                newEntry.set("achieveqty", entry.get("achieveqty"));
                newEntry.set("achieveamount", entry.get("achieveamount"));
                newEntry.set("billachieveqty", entry.get("billachieveqty"));
                newEntry.set("billachieveamount", entry.get("billachieveamount"));
                newEntry.set("pricediscountamount", entry.get("pricediscountamount"));
                newEntry.set("promotionprice", entry.get("promotionprice"));
                newEntry.set("promotiondiscountamount", entry.get("promotiondiscountamount"));
                newEntry.set("discountrate", entry.get("discountrate"));
                newEntry.set("billdiscountrate", entry.get("billdiscountrate"));
                newEntry.set("planedeductamount", entry.get("planedeductamount"));
                newEntry.set("actualdeductamount", entry.get("actualdeductamount"));
                newEntry.set("presentqty", entry.get("presentqty"));
                newEntry.set("presentsumamount", entry.get("presentsumamount"));
                newEntry.set("orderentryid", entry.get("orderentryid"));
                this.setNewEntry(newEntry, "promotion_entry", "presentgroupno", rowIndex);
                this.setNewEntry(newEntry, "promotion_entry", "betweengrouptype", rowIndex);
                this.setNewEntry(newEntry, "promotion_entry", "ingrouptype", rowIndex);
                newEntry.set("presentprice", entry.get("presentprice"));
                newEntry.set("processstatus", entry.get("processstatus"));
                newEntry.set("selectpresent", entry.get("selectpresent"));
                newEntry.set("resultseq", entry.get("resultseq"));
            }
        } else {
            promotionEntry.clear();
        }
        // This loads the referenced base data for the copied rows when any exist.
        if (!CommonUtils.isNull(promotionEntry)) {
            BusinessDataServiceHelper.loadRefence(promotionEntry.toArray(), promotionEntry.getDynamicObjectType());
        }
    }

    /**
     * 初始化一组单据行的公共方法
     */
    private HashMap<Long, DynamicObject> initNewOrderRow(DynamicObjectCollection newEntries, DynamicObjectCollection modelEntries) {
        // The returned map goes from entryid to the existing row kept for it. It is empty on a new
        // bill.
        HashMap<Long, DynamicObject> entryMap = new HashMap<>();
        // On a new bill, no rows are kept. Otherwise, only rows whose primary key appears as a
        // non-zero entryid in the model rows are kept. They are re-added in HashMap iteration
        // order, not their earlier order.
        if (this.isAddNew()) {
            newEntries.clear();
        } else {
            // 以 entryId 为索引
            List<Long> eIdList = modelEntries.stream().filter(k -> k.getLong("entryid") != 0L).map(k -> k.getLong("entryid")).collect(Collectors.toList());
            for (DynamicObject newEntry : newEntries) {
                // The primary key must be a non-null Long, or the cast and unboxing throw.
                long entryId = (Long) newEntry.getPkValue();
                if (eIdList.contains(entryId)) {
                    entryMap.put(entryId, newEntry);
                }
            }
            newEntries.clear();
            newEntries.addAll(entryMap.values());
        }
        return entryMap;
    }

    @SuppressWarnings("unchecked")
	@Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (key) {
            case "selectaddress":
                if (returnData != null) {
                    // The address is cleared before the returned value is set, so the change
                    // handling for receiveaddressid runs even when the same address is picked
                    // again.
                    this.getModel().setValue("receiveaddressid", null);
                    this.getModel().setValue("receiveaddressid", returnData);
                }
                break;
            case "ocdma_select_auxpty":
                if (returnData != null) {
                    HashMap<String, Object> returnDataAuxpty = (HashMap<String, Object>) returnData;
                    // The returned map must hold an Integer index, a Long auxpty and BigDecimal
                    // quantities. A missing index or auxpty throws on unboxing.
                    int index = (Integer) returnDataAuxpty.get("index");
                    long auxptyId = (Long) returnDataAuxpty.get("auxpty");
                    BigDecimal qty = (BigDecimal) returnDataAuxpty.get("qty");
                    BigDecimal auxQty = (BigDecimal) returnDataAuxpty.get("auxqty");
                    setValue("auxptyid", auxptyId, index);
                    setValue("auxqty", auxQty, index);
                    setValue("qty", qty, index);
                }
                break;
            case "present_select":
            case "present_select_submit": // 提交保存时选择赠品，加入promotion_entry 后保存，直接提交
                // jsonArray may be null or empty. In that case, only the automatically kept
                // present rows are used.
                JSONArray jsonArray = (JSONArray) returnData;
                DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
                DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
                if (!CommonUtils.isNull(itemEntryColl)) {
                    // seq is 1-based, so seq - 1 is the row index. All rows flagged ispromotion
                    // are deleted in one call, before the present rows are rebuilt. For example,
                    // seq 3 and 5 become rows 2 and 4.
                    List<Integer> itemEntryRowIndexList = itemEntryColl.stream().filter(obj -> obj.getBoolean("ispromotion")).map(obj -> obj.getInt("seq") - 1).collect(Collectors.toList());
                    if (!CommonUtils.isNull(itemEntryRowIndexList)) {
                        this.getModel().deleteEntryRows("itementry", itemEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
                    }
                }
                // 选中的商品促销，获取的时候同时获取选择了承载赠品和未选择但初始状态是成功的
                Set<Long> selectPromEntryIdSet = new HashSet<Long>(0);
                // This keeps the present promotion rows with processstatus "1" that were not
                // picked by the user. These are the rows that the comment above calls initially
                // successful. They are merged with the rows chosen in jsonArray.
                Set<Long> selectIds2 = promotionEntryColl.stream()
                        .filter(obj -> "1".equals(obj.getString("processstatus")) && obj.getBoolean("promotionispresent") && !obj.getBoolean("selectpresent"))
                        .map(obj -> obj.getLong("id")).collect(Collectors.toSet());
                selectPromEntryIdSet.addAll(selectIds2);
                // 选中加入的赠品
                if (!CollectionUtils.isEmpty(jsonArray)) {
                    Set<Long> selectIds1 = setSelectPresentPromotionEntry(jsonArray, promotionEntryColl);
                    selectPromEntryIdSet.addAll(selectIds1);
                }
                // The item rows for presents are built from promotion_entry before
                // deletePromotionPresentEntry runs on the same collection with the same id set, so
                // they see the promotion rows as they stand before that call.
                this.createPresentItemEntry(promotionEntryColl, selectPromEntryIdSet);
                this.deletePromotionPresentEntry(promotionEntryColl, selectPromEntryIdSet);
                this.getView().updateView("promotion_entry");

                setValue("autodeleterow", true);
                // 设置是否参加促销标志
                /*
                 * 若促销更新时间为空，则不是从促销结果信息界面更新过来
                 * 参加促销复选框根据促销信息表中selectpresent觉得。
                 * 若促销更新时间不等于空，则是从促销结果信息界面更新过来
                 * 不需要进行重新计算了。
                 */
                Date promotionUpdateTime = this.getDateFieldValue("promotionupatetime");
                setIsJoinPromotionByPromotinoEntry();
                if (promotionUpdateTime == null) {
                    this.calculatePromotionDiscount();
                    // 按勾选的赠品重新设置不可编辑性质逻辑
                    this.setPromotionEntityEnable();
                    int rowCount = getModel().getEntryRowCount("promotion_entry");
                    // The update time is stamped only when promotion rows remain. With none, it
                    // stays null, so the next selection recalculates again.
                    getModel().setValue("promotionupatetime", rowCount > 0 ? TimeServiceHelper.now() : null);
                }
                // Only the submit variant saves and submits. The plain present_select leaves the
                // bill unsaved.
                if ("present_select_submit".equals(key)) {
                    this.saveOrder(true);
                    submit();
                }
                break;
            case "itemselect_btn":
                // An empty or null selection returns from the whole method, not just the switch.
                Object[] selectIds = (Object[])closedCallBackEvent.getReturnData();
                if (selectIds == null || selectIds.length == 0) {
                    return;
                }
                DynamicObjectCollection combineItemDynColl = this.queryCombineItemDynColl(selectIds);
                int size = combineItemDynColl.size();
                Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap(size);
                if (!CommonUtils.isNull(combineItemDynColl)) {
                    combineItemDynMap = combineItemDynColl.stream().collect(Collectors.groupingBy(obj -> obj.getLong("combitemid")));
                }

                // One global id is generated per distinct combination item. The parent row takes
                // it as its id, and each component row stores it in combineparentid, which links
                // them before the bill is saved.
                long[] genLongIds = new long[0];
                if (combineItemDynMap.size() > 0) {
                    genLongIds = DB.genGlobalLongIds(combineItemDynMap.size());
                }
                int i = 0;
                for (Object itemId : selectIds) {
                    int rowIndex = this.getModel().createNewEntryRow("itementry");
                    this.setValue("itemid", itemId, rowIndex);
                    // The map is keyed by Long, so a selected id only matches when the returned
                    // array holds Long values. i advances once per parent row that matches.
                    if (combineItemDynMap.containsKey(itemId)) {
                        long genLongId = genLongIds[i++];
                        this.getModel().getEntryRowEntity("itementry", rowIndex).set("id", genLongId);
                        List<DynamicObject> combineItemDynList = combineItemDynMap.get(itemId);
                        if (combineItemDynList == null) {
                            continue;
                        }
                        // The parent row takes the id of its first component as its combinationid.
                        this.setValue("combinationid", combineItemDynList.get(0).getLong("id"), rowIndex);
                        for (DynamicObject combineItem : combineItemDynList) {
                            int combineIndex = this.getModel().createNewEntryRow("itementry");
                            this.setValue("combinationid", combineItem.getLong("id"), combineIndex);
                            this.setValue("itemid", combineItem.getLong("item"), combineIndex);
                            this.setValue("auxptyid", combineItem.getLong("materialassist"), combineIndex);
                            this.setValue("combineparentid", genLongId, combineIndex);
                            this.setValue("subitemqty", combineItem.getBigDecimal("qty"), combineIndex);
                            this.setValue("pricepercent", combineItem.getBigDecimal("pricepercent"), combineIndex);
                            this.setValue("auxptyid", combineItem.getLong("materialassist"), combineIndex);
                        }
                    }
                    this.setValue("orderlinetypeid", Long.valueOf(this.getOrderlinetypeId()), rowIndex);
                    this.setValue("qty", BigDecimal.ONE, rowIndex);
                }
                break;
            case "itemid":
                ListSelectedRowCollection returnRowCollection = (ListSelectedRowCollection) returnData;
                // An empty selection clicks deleteentry, when that control exists, and stops
                // there.
                if (returnRowCollection.isEmpty()) {
                    Button button = (Button) getControl("deleteentry");
                    if (button != null) {
                        button.click();
                    }
                    return;
                }
                this.setValue("itemid", returnRowCollection.get(0).getPrimaryKeyValue(), getCurrentRowIndex("itementry"));
                // The current row index is read again after itemid is set, and used for add and
                // the line type.
                int currentRowIndex = getCurrentRowIndex("itementry");
                this.add(currentRowIndex);
                this.setValue("orderlinetypeid", this.getOrderlinetypeId(), currentRowIndex);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        QFilter qFilter;
        switch (key) {
            case "orderlinetypeid":
                // This finds order line types whose money account is an incentive account with
                // issupportitem "0". Their accounts are OR-ed with the offsettype filter.
                QFilter filter = QFilter.join("moneyaccountid", String.join(".", "ocdbd_incentiveaccount", "id"),
                        new QFilter(String.join(".", "ocdbd_incentiveaccount", "issupportitem"), "=", "0"));
                DynamicObjectCollection dynColl = QueryServiceHelper.query("ocdbd_orderlinetype", "moneyaccountid", filter.toArray());
                qFilter = new QFilter("offsettype", "in", new String[]{"2", "0"});
                if (!CommonUtils.isNull(dynColl)) {
                    Set<Long> accountIdSet = dynColl.stream().map(dynObj -> dynObj.getLong("moneyaccountid")).collect(Collectors.toSet());
                    qFilter = qFilter.or(new QFilter("moneyaccountid", "in", accountIdSet));
                }
                // and is called without using its result, so this relies on it changing qFilter in
                // place.
                qFilter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
                DynamicObject userInfo = UserUtil.getUserInfo();
                //获取用户类型
                MulBasedataDynamicObjectCollection usertypes = (MulBasedataDynamicObjectCollection)userInfo.get("usertypes");
                // Every user type row must hold a base data object with a Long key, or this
                // throws.
                List<Long> pks = usertypes.stream().map(k -> (Long)((DynamicObject)k.get("fbasedataid")).getPkValue())
                        .collect(Collectors.toList());
                // Unless the current user's types include id 1, one fixed order line type is
                // removed from the choices.
                if (!pks.contains(1L)) {
                    qFilter.and("id", "!=", 1275450424601722880L);
                }
                F7Utils.addF7Filter(e, qFilter);
                break;
            case "receiptoffset":
                qFilter = new QFilter("type", "in", new String[]{"1", "3", "4"});
                F7Utils.addF7Filter(e, qFilter);
                DynamicObjectCollection recEntityColl = this.getModel().getEntryEntity("recentryentity");
                // Receipts already chosen on any recentryentity row are excluded. This includes
                // the value on the row being edited.
                Set<Long> idSet = recEntityColl.stream()
                                               .map(dynObj->DynamicObjectUtils.getPkValue(dynObj, "receiptoffset"))
                                               .collect(Collectors.toSet());
                if (!CommonUtils.isNull(idSet)) {
                    qFilter = new QFilter("id", "not in", idSet);
                    F7Utils.addF7Filter(e, qFilter);
                }
                break;
            case "receiveaddressid":
                DynamicObject receiveChannel = this.getModel().getDataEntity().getDynamicObject("orderchannelid");
                // Without an order channel there is nothing to filter addresses by, so the F7 is
                // cancelled.
                if (receiveChannel == null) {
                    this.getView().showTipNotification("请先设置渠道收货地址。");
                    e.setCancel(true);
                    break;
                }
                QFilter addressFilter = new QFilter("orderchannel", "=", receiveChannel.getLong("id"));
                addressFilter.and("status", "=", "C");
                F7Utils.addF7Filter(e, addressFilter);
                break;
            case "invoeicetakerid":
                e.getFormShowParameter().setCustomParam("externalUserType", "all");
                e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
                long orderChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("orderchannelid"));
                long balanceChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("balancechannelid"));
                // The set drops duplicates when the order channel and balance channel are the
                // same. Removing 0 drops a channel that is not set, so with neither set the set is
                // empty.
                Set<Long> idSet1 = new HashSet(2);
                idSet1.add(orderChannelId);
                idSet1.add(balanceChannelId);
                idSet1.remove(0L);
                QFilter filter1 = new QFilter("orderchannelid", "in", idSet1);
                filter1.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
                filter1.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
                dynColl = QueryServiceHelper.query("ocdbd_bizpartneruser", "user", filter1.toArray());
                Set<Long> userIdSet = dynColl.stream().map(o -> o.getLong("user")).collect(Collectors.toSet());
                e.getCustomQFilters().add(new QFilter("id", "in", userIdSet));
                break;
            default:
                break;
        }
    }

    protected Map<String, BigDecimal> getOrderQuantity(int index) {
        return OrderQuantityUtil.getOrderQuantityRlue(this.getSaleOrgId(), this.getOrderChannelId(), this.getItemId(index),
                this.getUnitId(index), this.getAuxptyId(index), this.getPageCache());
    }

    /**
     * 设置结算币别
     */
    private void setSettleCurrency() {
        // The settlement currency follows the order channel's currency and is cleared when no
        // channel is set.
        DynamicObject orderChannelDynObj = this.getF7Value("orderchannelid");
        if (orderChannelDynObj != null) {
            this.setValue("settlecurrencyid", orderChannelDynObj.getLong("currency.id"));
        } else {
            this.setValue("settlecurrencyid", null);
        }
    }

}
