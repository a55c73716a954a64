package kd.occ.ocdma.formplugin.order;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.ChannelDeployUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {
    /**
     * 日志
     **/
    private static final Log log = LogFactory.getLog(SaleOrderBillPlugin.class);

    /**
     * 订单数据
     */
    DynamicObject order = null;

    private void setPriceByPresent(int rowIndex) {
        // Present rows lose their discount and price and have those fields locked. istax decides
        // whether taxprice or price is the field affected.
        boolean isPresent = (boolean) this.getModel().getValue("ispresent", rowIndex);
        boolean isTax = (boolean) this.getValue("istax");
        if (isTax) {
            if (isPresent) {
                //当前行为赠品行，禁止修改含税单价，取消折扣率值、置含税单价为空
                this.setValue("pricediscount", null, rowIndex);
                this.setValue("oldpricediscount", null, rowIndex);
                this.setValue("taxprice", null, rowIndex);
                // 设置行折扣率、含税单价不可编辑
                this.setUnEnable(rowIndex, new String[]{"taxprice", "pricediscount"});
            } else {
                this.setEnable(rowIndex, new String[]{"taxprice", "pricediscount"});
            }
        } else {
            if (isPresent) {
                //当前行为赠品行，禁止修改单价，取消折扣率值、置单价为空
                this.setValue("pricediscount", null, rowIndex);
                this.setValue("oldpricediscount", null, rowIndex);
                this.setValue("price", null, rowIndex);
                // 设置行折扣率、单价不可编辑
                this.setUnEnable(rowIndex, new String[]{"price", "pricediscount"});
            } else {
                this.setEnable(rowIndex, new String[]{"price", "pricediscount"});
            }
        }
        // A present row always gets the fixed line type. Other rows take the type from
        // getOrderlinetypeId.
        long orderLindeType = isPresent ? 1275450424601722880L : this.getOrderlinetypeId();
        this.setValue("orderlinetypeid", orderLindeType, rowIndex);
    }

    /**
     * Null becomes zero. Any non-null value must already be a BigDecimal or the cast throws.
     */
    protected BigDecimal getNullToZero(Object value) {
        return (value == null) ? BigDecimal.ZERO : (BigDecimal) value;
    }

    /**
     * 设置选中的赠品行信息
     *
     * @param jsonArray          选中的赠品数据
     * @param promotionEntryColl 营销执行分录
     * @return 选中的满赠行主键集合
     */
    private Set<Long> setSelectPresentPromotionEntry(JSONArray jsonArray, DynamicObjectCollection promotionEntryColl) {
        // 选中的满赠行主键
        Set<Long> selectPromEntryIdSet = new HashSet<>(10);
        // Each selected entry is matched to promotion rows by id. Unmatched entries are ignored,
        // and a repeated id is written again with the later values. Both the entity and the view
        // row are updated, and seq - 1 is the view row index.
        for (Object object : jsonArray) {
            JSONObject jsonObj = (JSONObject) object;
            for (DynamicObject promotionEntryDynObj : promotionEntryColl) {
                long promEntryId = promotionEntryDynObj.getLong("id");
                if (promEntryId == jsonObj.getLongValue("promotionentryid")) {
                    int rowIndex = promotionEntryDynObj.getInt("seq") - 1;
                    // 赠品数量
                    promotionEntryDynObj.set("presentqty", jsonObj.get("presentqty"));
                    this.setValue("presentqty", jsonObj.get("presentqty"), rowIndex);
                    // 赠品总金额
                    promotionEntryDynObj.set("presentsumamount", jsonObj.get("presentsumamount"));
                    this.setValue("presentsumamount", jsonObj.get("presentsumamount"), rowIndex);
                    // 已选赠品
                    promotionEntryDynObj.set("processstatus", "1");
                    // Status "1" is what setIsJoinPromotionByPromotinoEntry reads to flag joined
                    // rows.
                    this.setValue("processstatus", "1", rowIndex);
                    selectPromEntryIdSet.add(promEntryId);
                }
            }
        }
        return selectPromEntryIdSet;
    }

    /**
     * 删除售中促销，且-未选中-的赠品行
     *
     * @param promotionEntryColl   营销执行分录
     * @param selectPromEntryIdSet 已选中的满赠行主键集合
     */
    private void deletePromotionPresentEntry(DynamicObjectCollection promotionEntryColl, Set<Long> selectPromEntryIdSet) {
        // 删除分录索引
        Set<Integer> deleteIndexSet = new HashSet<>(10);
        // 删除分录对应的营销组合号
        Set<String> promotionGroupNoSet = new HashSet<>(10);

        // 在售中促销中、已选中、赠品；但是没有在已选择的条件中，标记删除
        for (DynamicObject promotionEntryDynObj : promotionEntryColl) {
            // 满足赠品组赠品执行【赠品行】
            if (promotionEntryDynObj.getBoolean("promotionispresent")
                    && promotionEntryDynObj.getBoolean("selectpresent")
                    && !selectPromEntryIdSet.contains(promotionEntryDynObj.getLong("id"))) {
                // 没有选中时删除
                // 标记删除的行索引
                deleteIndexSet.add(promotionEntryDynObj.getInt("seq") - 1);
                // 促销组合号记录
                promotionGroupNoSet.add(this.getPromotionGroupNoKey(promotionEntryDynObj));
                // 置属性为不是赠品行
                promotionEntryDynObj.set("promotionispresent", false);
            }
        }
        // 按促销方案、组合号、结果行号对营销组进行分组，判断组是否存在未被标记删除的赠品分录
        Map<String, List<DynamicObject>> promotionEntryMap = promotionEntryColl.stream()
                .collect(Collectors.groupingBy(obj -> this.getPromotionGroupNoKey(obj)));
        for (Map.Entry<String, List<DynamicObject>> entry : promotionEntryMap.entrySet()) {
            // 该组有赠品行被删除，且组内已没有赠品行时，把整组从营销执行分录中删除
            if (promotionGroupNoSet.contains(entry.getKey())) {
                List<DynamicObject> promotionDynObjList = entry.getValue();
                // 赠品分录行
                List<DynamicObject> presentDynObjList =promotionDynObjList.stream()
                        .filter(obj -> obj.getBoolean("promotionispresent"))
                        .collect(Collectors.toList());
                // A group is removed as a whole only when it lost a present row and none remain.
                if (CommonUtils.isNull(presentDynObjList)) {
                    for (DynamicObject promotionEntryDynObj : promotionDynObjList) {
                        deleteIndexSet.add(promotionEntryDynObj.getInt("seq") - 1);
                    }
                }
            }
        }
        // 删除分录
        if (!CommonUtils.isNull(deleteIndexSet)) {
            // Indexes come from a set, so they are unique but in no fixed order.
            int[] deleteIndexs = deleteIndexSet.stream().mapToInt(Integer::valueOf).toArray();
            this.getModel().deleteEntryRows("promotion_entry", deleteIndexs);
            // 重新设置行号
            promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
            int seq = 1;
            for (DynamicObject promotionEntryDynObj : promotionEntryColl) {
                promotionEntryDynObj.set("seq", seq);
                seq++;
            }
        }
    }

    /**
     * 获取营销执行分录满赠组单号
     *
     * @param promotionEntryDynObj 营销执行分录动态对象
     * @return 满赠组单号，格式：{[营销方案]_[组合号]_[组行号]}
     **/
    private String getPromotionGroupNoKey(DynamicObject promotionEntryDynObj) {
        // The key is policy pk, group number pk and resultseq joined by "_", for example
        // "100_7_2". Rows with equal keys form one group.
        return DynamicObjectUtils.getPkValue(promotionEntryDynObj, "promotionpolicyid") + "_" +
                DynamicObjectUtils.getPkValue(promotionEntryDynObj, "promotiongroupno") + "_" +
                promotionEntryDynObj.getInt("resultseq");

    }

    /**
     * 给新增的动态对象赋值
     *
     * @param newEntry  新增的动态对象
     * @param entryName 属性名
     * @param key       主键字段
     * @param rowIndex  行索引
     */
    private void setNewEntry(DynamicObject newEntry, String entryName, String key, int rowIndex) {
        Object entryF7PKValue = this.getEntryF7PKValue(entryName, key, rowIndex);
        // A missing F7 value is stored as id 0. A non-null value must be a Long.
        long id = entryF7PKValue == null ? 0 : (long) entryF7PKValue;
        DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, key, id);
    }

    /**
     * 获取组合父ID
     *
     * @param rowIndex
     * @return
     */
    private long getCombineParentId(int rowIndex) {
        // The row's own entry pk is returned. Children point at it through combineparentid.
        DynamicObject itemEntryDynObj = this.getRowInfo("itementry", rowIndex);
        long entryId = DynamicObjectUtils.getPkValue(itemEntryDynObj);
        return entryId;
    }

    /**
     * 组合商品：将组合父折扣额平摊给子项，再按子项数量折算
     *
     * @param entryColl       订单分录
     * @param combineParentId 组合父ID
     * @param rowIndex        组合父行索引
     */
    private void setSubItemPriceDiscount(DynamicObjectCollection entryColl, long combineParentId, int rowIndex) {
        // Only a combine parent (id above 0) spreads its discount. Children are found by their
        // combineparentid matching this row's entry id.
        if (combineParentId > 0) {
            BigDecimal priceDiscount = BigDecimalUtil.toBigDecimal(this.getValue("pricediscount", rowIndex));
            BigDecimal sumSubPriceDiscount = BigDecimal.ZERO;
            List<DynamicObject> subEntryDynObjList = entryColl.stream()
                    .filter(entryDynObj -> combineParentId == DynamicObjectUtils.getLong(entryDynObj, "combineparentid"))
                    .collect(Collectors.toList());
            int count = 1;
            // Children are sorted by ascending taxprice, so the child with the highest taxprice is
            // handled last and takes the remainder.
            subEntryDynObjList = subEntryDynObjList.stream().sorted(Comparator.comparing(obj -> obj.getBigDecimal("taxprice"))).collect(Collectors.toList());
            for (DynamicObject entryDynObj : subEntryDynObjList) {
                int index = entryDynObj.getInt("seq") - 1;
                BigDecimal subPriceDiscount;
                // The last child gets the parent discount minus what the others received, so the
                // shares add up to the parent exactly. For example, with a parent of 10.00, if A
                // gets 3.33 then B gets 6.67.
                if (count == subEntryDynObjList.size()) {
                    // 最后一个子项取剩余值
                    subPriceDiscount = priceDiscount.subtract(sumSubPriceDiscount);
                } else {
                    subPriceDiscount = this.getSubItemPriceDiscount(entryColl, priceDiscount, combineParentId, index);
                    sumSubPriceDiscount = sumSubPriceDiscount.add(subPriceDiscount);
                }
                BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(this.getValue("subitemqty", index));
                // The share is turned into a per-unit value at 10 decimals. If B has subitemqty 2,
                // 6.67 becomes 3.3350000000. A zero quantity gives 0 instead of a division error.
                subPriceDiscount = BigDecimal.ZERO.compareTo(subItemQty)==0? BigDecimal.ZERO:subPriceDiscount.divide(subItemQty,10, BigDecimal.ROUND_HALF_UP);
                this.setValue("pricediscount", subPriceDiscount, index);
                count++;
            }
        }
    }

    /**
     * 组合商品：将组合父优惠金额，平摊给子项
     *
     * @param entryColl
     * @param combineParentId
     * @param rowIndex
     */
    private void setSubItemPromotionDiscount(DynamicObjectCollection entryColl, long combineParentId, int rowIndex) {
        if (combineParentId > 0) {
            BigDecimal promotionDiscount = (BigDecimal) this.getValue("promotiondiscount", rowIndex);
            BigDecimal sumSubPromotionDiscount = BigDecimal.ZERO;
            int amountPrecision = this.getAmtPrecision();

            List<DynamicObject> subEntryDynObjList = entryColl.stream()
                    .filter(entryDynObj -> combineParentId == DynamicObjectUtils.getLong(entryDynObj, "combineparentid"))
                    .collect(Collectors.toList());
            int count = 1;
            for (DynamicObject entryDynObj : subEntryDynObjList) {
                int index = entryDynObj.getInt("seq") - 1;
                BigDecimal subPromotionDiscount;
                // The same remainder rule applies, but children keep collection order and the
                // amount is not divided by quantity.
                if (count == subEntryDynObjList.size()) {
                    // 最后一个子项取剩余值
                    subPromotionDiscount = promotionDiscount.subtract(sumSubPromotionDiscount);
                } else {
                    subPromotionDiscount = this.getSubItemAmount(entryColl, promotionDiscount, combineParentId, index, amountPrecision);
                    sumSubPromotionDiscount = sumSubPromotionDiscount.add(subPromotionDiscount);
                }
                this.setValue("promotiondiscount", subPromotionDiscount, index);
                count++;
            }
        }
    }

    /**
     * 取消匹配促销
     * 已执行促销且未自动撤销时，修改影响促销的字段，
     * 弹出提醒框提示：检测到已执行促销，如需变动订单内容需要先撤销原有促销，确认撤销吗？
     *
     * @param key      字段名
     * @param oldValue 修改前的值
     * @param newValue 修改后的值
     * @param rowIndex 行索引
     * @return true:已弹出提醒
     */
    private boolean cancelMatchPromotion(String key, Object oldValue, Object newValue, int rowIndex) {
        // A prompt is only possible while autoedititementry is false and a promotion update time
        // exists. Any other key returns false without a prompt.
        boolean autoCancel = this.getBooleanValue("autoedititementry");
        Date promotionUpateTime = this.getDateFieldValue("promotionupatetime");
        boolean isShowConfirm = false;
        if ((autoCancel == false) && promotionUpateTime != null) {

            String customValue = null;
            String newCustomValue = null;
            switch (key) {
                case "ispresent":
                case "reqqty":
                case "assistreqqty":
                case "qty":
                case "approveassistqty":
                case "taxprice":
                case "price":
                case "pricediscount":
                    // Plain values are compared as strings, dates to the second, and F7 values by
                    // primary key.
                    customValue = oldValue != null ? oldValue.toString() : null;
                    newCustomValue = newValue != null ? newValue.toString() : null;
                    isShowConfirm = true;
                    break;
                case "orderdate":
                    customValue = oldValue != null ? DateUtil.getDateFormat((Date) oldValue, "yyyy-MM-dd HH:mm:ss") : null;
                    newCustomValue = newValue != null ? DateUtil.getDateFormat((Date) newValue, "yyyy-MM-dd HH:mm:ss") : null;
                    isShowConfirm = true;
                    break;
                //销售物料，辅助属性，销售单位，结算币别，库存类型,销售属性
                case "itemid":
                case "auxptyid":
                case "unit":
                case "settlecurrencyid":
                case "stocktype":
                case "saleattrid":
                    customValue = oldValue != null ? ((DynamicObject) oldValue).getPkValue().toString() : null;
                    newCustomValue = newValue != null ? ((DynamicObject) newValue).getPkValue().toString() : null;
                    isShowConfirm = true;
                    break;
            }
            if (isShowConfirm) {
                // The answer payload is key, row index, old value and new value joined by "_", for
                // example "qty_0_5_8".
                this.showCancelmatchPromotionConfirm(kd.occ.ocbase.common.util.StringUtils.join("_",
                        new Object[]{key, rowIndex, customValue, newCustomValue}));
                // Setting the flag means later calls skip the prompt.
                this.setValue("autoedititementry", true);
            }
        }
        return isShowConfirm;
    }


    /**
     * 弹出撤销促销确认框
     */
    private void showCancelmatchPromotionConfirm(String customValue) {
        // The callback id "cancelmatchPromotion" routes the Yes/No answer back to this plugin.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cancelmatchPromotion", this);
        this.getView().showConfirm("检测到已执行促销，如需变动订单内容需要先撤销原有促销，确认撤销吗？", "",
                MessageBoxOptions.YesNo, ConfirmTypes.Default,
                confirmCallBacks, null, customValue);
    }




    /**
     * 根据销售组织是否启用促销控制促销执行面板的显示
     */
    private void setItemEntityFiledVisible() {
        if (!isView()) {
            //显示/隐藏促销分组
            boolean isOpenPromotion = ChannelDeployUtil.getOpenPromotion(this.getSaleOrgId());
            this.getView().setVisible(isOpenPromotion, new String[]{"promotion_execute_flex"});
        }
    }



    /**
     * key:订单渠道ID
     * value:车辆id集合
     *
     * @param orderChannelId
     * @return
     */
    private Map<Long, List<Long>> queryVehicle(long orderChannelId) {
        // Only vehicles with status "C" that are enabled and linked to the channel are returned,
        // so the map has at most one key. No match gives an empty map, never null.
        DynamicObjectCollection resultCol = QueryServiceHelper.query("ocdbd_vehicle", "id,channelentryentity.channelid",
                new QFilter("channelentryentity.channelid", "=", orderChannelId)
                        .and("status", "=", "C")
                        .and("enable", "=", EnableStatusEnum.ENABLE.getValue()).toArray()
        );
        if (!CollectionUtils.isEmpty(resultCol)) {
            return resultCol.stream().collect(
                    Collectors.groupingBy(r -> r.getLong("channelentryentity.channelid"),
                            Collectors.mapping(r -> r.getLong("id"), Collectors.toList())
                    )
            );
        } else {
            return new HashMap<>(0);
        }
    }


    /**
     * 创建订单提交分布式锁
     *
     * @return
     */
    private DLock createDLock() {
        // The lock name includes the page id, so two pages for the same order get different locks.
        return DLock.create("kd.occ.ocdma.formplugin.order.SaleOrderBillPlugin" + this.getView().getPageId(),
                "全渠道云移动端订单提交分布式锁"
        );
    }


    /**
     * 获取订单UUID：从订单列表打开时取已有订单的UUID，否则生成新的
     *
     * @return
     */
    private String getNewUuid() {
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        //列表查看订单不产生新的UUID
        if ("ocdma_saleorder_list".equals(parentFormId)) {
            // The orderId parameter must be present as a long. If no order is found, a new id is
            // generated instead.
            long orderId = (long) this.getParameter("orderId");
            QFilter filter = new QFilter("id", "=", orderId);
            DynamicObject data = QueryServiceHelper.queryOne("ocbsoc_saleorder", "uuid", filter.toArray());
            if (data != null) {
                return data.getString("uuid");
            }
        }
        return Long.toString(DB.genGlobalLongId());
    }

    /**
     * 获取订单行业务类型：有销售渠道时取固定类型，否则取默认行业务类型
     */
    private long getOrderlinetypeId() {
        // The salechannelid_id value must be a non-null long. Any channel gives the fixed line
        // type.
        long saleChannelId = (long) this.getModel().getValue("salechannelid_id");
        if (saleChannelId != 0) {
            return  1275450144497713152L;
        }
        //获取订单默认行业务类型
        return super.getDefaultOrderlinetypeId();
    }

    /**
     * 按系统参数控制是否按商品状态过滤，ocsaa与ocbmall来源分别控制
     */
    private void getItemStatusQFilter(List<QFilter> filters) {
        boolean isFromOcsaa = this.getIsFromOCSAA();
        String itemStatusControl = SysParamsUtil.getItemStatusControl();
        // The parameter is tested by substring. "1" governs sources other than ocsaa and "3"
        // governs ocsaa.
        boolean ocbmallControl = itemStatusControl.contains("1");
        boolean ocsaaControl = itemStatusControl.contains("3");
        if ((isFromOcsaa && ocsaaControl) || (!isFromOcsaa && ocbmallControl)) {
            filters.add(new QFilter("itemstatus", "=", "0"));
        }
    }

    /**
     * 来源应用是否为ocsaa
     */
    private boolean getIsFromOCSAA() {
        return "4".equals(this.getSourceApp(this.getView()));
    }


    @Override
    public void pageRelease(EventObject evt) {
        // This releases the mutex whose order id was kept in the page cache. The mutex info must
        // match what was requested for the release to apply.
        String mutexorder = this.getView().getPageCache().get("mutexorder");
        if (!kd.occ.ocbase.common.util.StringUtils.isNull(mutexorder)) {
            long orderId = Long.parseLong(mutexorder);
            List<Map<String, Object>> mutexData = new ArrayList<>();
            this.createMetexInfo(orderId, mutexData);
            try (DataMutex dataMutex = DataMutex.create()) {
                dataMutex.batchRelease(mutexData);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
        super.pageRelease(evt);
    }

    /**
     * 对订单加数据互斥锁，加锁失败时按需提示并返回false
     */
    private boolean createDataMutex(String billNo, long orderId, boolean isShowMsg) {
        // Order id 0 locks nothing and returns true.
        if (orderId != 0) {
            List<Map<String, Object>> mutexData = new ArrayList<>();
            this.createMetexInfo(orderId, mutexData);
            StringBuilder sb = new StringBuilder();
            try (DataMutex dataMutex = DataMutex.create()) {
                Map<String, Boolean> dataMap = dataMutex.batchrequire(mutexData);
                for (Map.Entry<String, Boolean> mutexitem : dataMap.entrySet()) {
                    // Any entry that was not granted adds a message and makes the result false.
                    // With isShowMsg false the failure is silent.
                    if (Boolean.FALSE.equals(mutexitem.getValue())) {
                        sb.append(String.format("单据%s:其他人正在编辑该记录，请稍后再试或联系系统管理员。", billNo));
                    }
                }
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
            if (sb.length() > 0) {
                if (isShowMsg) {
                    this.getView().showErrorNotification("修改失败。".concat(sb.toString()));
                }
                return false;
            }
        }
        return true;
    }

    private void createMetexInfo(long orderId, List<Map<String, Object>> mutexData) {
        // These values must be identical between batchrequire and batchRelease.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("dataObjId", orderId + "");
        dataMap.put("entityKey", "ocbsoc_saleorder");
        dataMap.put("operationKey", "modify");
        dataMap.put("groupId", "default_netctrl");
        dataMap.put("isStrict", true);
        mutexData.add(dataMap);
    }

    private void setIsJoinPromotionByPromotinoEntry() {
        DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
        Set<Long> orderEntryIdSet = promotionEntryColl.stream()
                // 已执行的营销执行分录
                .filter(obj -> "1".equals(obj.getString("processstatus")))
                .map(obj -> obj.getLong("orderentryid"))
                .collect(Collectors.toSet());
        for (DynamicObject itemEntryObj : itemEntryColl) {
            long entryId = itemEntryObj.getLong("id");
            int rowIndex = itemEntryObj.getInt("seq") - 1;
            // A row is flagged only if its entry id appears on a promotion row with processstatus
            // "1".
            this.setValue("isjoinpromotion", orderEntryIdSet.contains(entryId), rowIndex);
        }
    }

    /**
     * 设置行物料金额
     *
     * @param rowIndex
     */
    private void setItemAmount(int rowIndex) {
        DynamicObject itemEntry = this.getModel().getEntryRowEntity("itementry", rowIndex);
        if (itemEntry != null) {
            // 数量
            BigDecimal qty = DynamicObjectUtils.getBigDecimal(itemEntry, "qty");
            // 含税实际单价
            BigDecimal actualTaxPrice = DynamicObjectUtils.getBigDecimal(itemEntry, "actualtaxprice");
            // 物料金额
            this.setValue("itemamt", qty.multiply(actualTaxPrice), rowIndex);
        }
    }
}
