/*
 * Lets a mobile user pick promotion gifts. beforeBindData turns the JSON gift list passed in as a
 * custom parameter into entry rows, sorted so that each result group, and each gift group inside
 * it, forms a contiguous run, and then fills in the group totals. afterBindData shows the group
 * headers only on the first row of each run and sets per-row quantity editing. propertyChanged
 * recalculates amounts, colours and totals, and spreads a selection across the whole gift group.
 * Rows are addressed throughout as rowseq minus one, so rowseq must match each row's position in
 * the entry; on OK the selection is validated and the chosen rows go back to the parent view
 * before the form closes.
 */
package kd.occ.ocdma.formplugin.order;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

public class PromotionPresentEdit extends OcdmaFormMobPlugin {

    private static final String BTNOK = "btnok";
    private static final String ADD = "add";
    private static final String REDUCE = "reduce";
    /**
     * Keys of the map built by getFirstIndex: one list holds the row indexes that start a result
     * group, the other the row indexes that start a gift group.
     */
    private static final String FIRST_RESULT_GROUP_INDEX = "firstResultGroupIndex";
    private static final String FIRST_PRESENT_GROUP_INDEX = "firstPresentGroupIndex";
    /**
     * Entry fields that hold group totals; setGroupAmount writes them only on the first row of
     * each result group and each gift group.
     */
    private static final String RESULT_GROUP_AMOUNT = "result_group_amount";
    private static final String PRESENT_GROUP_AMOUNT = "present_group_amount";

    @Override
    public void registerListener(EventObject e) {
        // ADD and REDUCE are the per-row quantity buttons inside the card entry; BTNOK confirms
        // the selection.
        this.addClickListeners(new String[]{BTNOK, ADD, REDUCE});
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The caller passes the gifts as a JSONArray; without it the entry keeps whatever it had
        // and no totals are computed.
        JSONArray presentJsonArray = fsp.getCustomParam("presentDynObjList");
        if (null != presentJsonArray) {
            DynamicObjectCollection entryColl = this.getView().getModel().getEntryEntity("entryentity");
            // Existing rows are dropped so that the row index of each added row equals its rowseq
            // minus one.
            entryColl.clear();
            // Counts the gifts under each result group and gift group key, so that gift groups
            // holding a single gift can be found below.
            Map<String, List<Object>> presentJsonObjMap = presentJsonArray.stream()
              .collect(Collectors.groupingBy(obj -> this.getPresentGroupNoKey((JSONObject) obj)));
            // 按结果组、赠品组排序
            List<Object> presentJsonObjList = presentJsonArray.stream()
              .sorted(Comparator.comparingInt(jsonObj -> ((JSONObject) jsonObj).getInteger("resultseq"))
                .thenComparingLong(jsonObj -> this.getBaseDataId((JSONObject) jsonObj, "presentgroupno")))
              .collect(Collectors.toList());
            // rowseq is 1-based and assigned in sorted order; getFirstIndex relies on this order
            // to find where each group begins.
            int seq = 1;
            for (Object obj : presentJsonObjList) {
                JSONObject jsonObj = (JSONObject) obj;
                DynamicObject entryDynObj = new DynamicObject(entryColl.getDynamicObjectType());
                this.setEntryDynObj(entryDynObj, jsonObj);
                entryDynObj.set("rowseq", seq);
                List<Object> list = presentJsonObjMap.get(this.getPresentGroupNoKey(jsonObj));
                // A gift group with exactly one gift gets its JSON quantity preset; for in-group
                // types other than the fixed one, setEntryDynObj stored that quantity only as the
                // group cap presentsumqty.
                if (null != list && 1 == list.size()) {
                    entryDynObj.set("presentqty", jsonObj.get("presentqty"));
                }
                entryColl.add(entryDynObj);
                seq++;
            }
            // Resolves the reference fields from the ids set above; getPkValue and the
            // presentgroupno.number lookup used in the messages read these references afterwards.
            BusinessDataServiceHelper.loadRefence(entryColl.toArray(), entryColl.getDynamicObjectType());
            Map<String, List<DynamicObject>> presentGroupNoMap = entryColl.stream()
                    .collect(Collectors.groupingBy(this::getPresentGroupNoKey));
            for (Map.Entry<String, List<DynamicObject>> entry : presentGroupNoMap.entrySet()) {
                List<DynamicObject> dynObjList = entry.getValue();
                // The first row stands for the between-group type of the whole gift group.
                long betweenGroupTypeId = DynamicObjectUtils.getPkValue(dynObjList.get(0), "betweengrouptype");
                if (1102930993175991296L == betweenGroupTypeId) {
                    // 该[结果组-赠品组]中没有领取价大于0的赠品时,整组强制勾选
                    List<DynamicObject> list = dynObjList.stream()
                            .filter(obj -> obj.getBigDecimal("presentprice").compareTo(BigDecimal.ZERO) > 0)
                            .collect(Collectors.toList());
                    // Example: a group whose gifts are all priced 0 gets every row selected, while
                    // a group with one gift priced 5 is left for the user to choose.
                    if (0 == list.size()) {
                        for (DynamicObject entryDynObj : dynObjList) {
                            entryDynObj.set("isselect", true);
                        }
                    }
                }
            }
            // Runs after loading, so the first row of each group shows totals built from the JSON
            // amounts.
            this.setGroupAmount();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entryColl = this.getView().getModel().getEntryEntity("entryentity");
        if (!CommonUtils.isNull(entryColl)) {
            // 获取分录控件,用于隐藏或显示表体合并行
            CardEntry cardEntry = this.getControl("entryentity");
            // Header controls appear only on the first row of each run, so each group reads as one
            // merged block.
            Map<String, List<Integer>> firstIndex = this.getFirstIndex();
            List<Integer> firstResultGroupIndex = firstIndex.get(FIRST_RESULT_GROUP_INDEX);
            List<Integer> firstPresentGroupIndex = firstIndex.get(FIRST_PRESENT_GROUP_INDEX);
            for (DynamicObject entryDynObj : entryColl) {
                int rowIndex = entryDynObj.getInt("rowseq") - 1;
                if (firstResultGroupIndex.contains(rowIndex)) {
                    cardEntry.setChildVisible(true, rowIndex, "result_group");
                    cardEntry.setChildVisible(true, rowIndex, "group_flex");
                } else {
                    cardEntry.setChildVisible(false, rowIndex, "result_group");
                    cardEntry.setChildVisible(false, rowIndex, "group_flex");
                }
                if (firstPresentGroupIndex.contains(rowIndex)) {
                    cardEntry.setChildVisible(true, rowIndex, "present_group");
                } else {
                    cardEntry.setChildVisible(false, rowIndex, "present_group");
                }
                // The fixed-quantity type keeps its preset quantity read-only; other types let the
                // user edit the quantity only while the row is selected.
                long inGroupTypeId = DynamicObjectUtils.getPkValue(entryDynObj,"ingrouptype");
                if (1102930547782602752L == inGroupTypeId) {
                    // 若[组内赠品类型]为【固定数量】
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "presentqty");
                    cardEntry.setChildVisible(Boolean.FALSE, rowIndex, ADD);
                    cardEntry.setChildVisible(Boolean.FALSE, rowIndex, REDUCE);
                } else {
                    // 若组内赠品类型不是【固定数量】
                    boolean isSelect = entryDynObj.getBoolean("isselect");
                    this.getView().setEnable(isSelect, rowIndex, "presentqty");
                    cardEntry.setChildVisible(isSelect, rowIndex, ADD);
                    cardEntry.setChildVisible(isSelect, rowIndex, REDUCE);
                    // 设置赠送数量单元格背景色
                    boolean isRed = entryDynObj.getBigDecimal("presentqty").compareTo(BigDecimal.ZERO) == 0;
                    this.setPresentQtyCellBackColor(cardEntry,(isSelect && isRed), rowIndex);
                }
            }
            // 每个赠品组只保留首行的[选择]列可编辑
            Map<String, List<DynamicObject>> presentGroupNoMap = entryColl.stream()
              .collect(Collectors.groupingBy(this::getPresentGroupNoKey));
            // groupingBy keeps entry order inside each list, so index 0 is the first row of the
            // group; the other rows follow its selection through setSelectPresentByGroupNoIndex.
            for (Map.Entry<String, List<DynamicObject>> entry : presentGroupNoMap.entrySet()) {
                List<DynamicObject> dynObjList = entry.getValue();
                int size = dynObjList.size();
                for (int i = 1; i < size; i++) {
                    this.getView().setEnable(Boolean.FALSE, dynObjList.get(i).getInt("rowseq") - 1, "isselect");
                }
            }
        }
    }

    /***
     ** @param entryDynObj - 分录动态对象,用于接收JSON对象数据
     * ** @param jsonObj - JSON对象
     * ** @return void
     * <p>
     * 描述:从前端获取的JSON对象数据,提取参数使用
     */
    private void setEntryDynObj(DynamicObject entryDynObj, JSONObject jsonObj) {
        // Policy and auxiliary property take the referenced object's id, while item, material,
        // unit, gift group and both type fields take its masterid; a missing nested object yields
        // 0 through the helpers.
        entryDynObj.set("promotionpolicyid_id", this.getBaseDataId(jsonObj, "promotionpolicyid"));
        // 结果组
        entryDynObj.set("promotiongroupno", jsonObj.getInteger("resultseq"));
        // 商品名称
        entryDynObj.set("itemid_id", this.getBaseDataMasterId(jsonObj, "itemid_p"));
        // The thumbnail is copied only when the item object carries one.
        if (jsonObj.get("itemid_p") != null && (jsonObj.getJSONObject("itemid_p") != null)) {
            if (jsonObj.getJSONObject("itemid_p").get("thumbnail") != null) {
                entryDynObj.set("thumbnail", jsonObj.getJSONObject("itemid_p").get("thumbnail"));
            }
        }
        // 物料编码
        entryDynObj.set("materialid_id", this.getBaseDataMasterId(jsonObj, "materialid_p"));
        // 计价单位
        entryDynObj.set("unitid_id", this.getBaseDataMasterId(jsonObj, "unitid_p"));
        // 辅助属性
        entryDynObj.set("auxptyid_id", this.getBaseDataId(jsonObj, "auxptyid_p"));
        // 领取金额
        entryDynObj.set("presentsumamount", jsonObj.get("presentsumamount"));
        // 促销赠品分录id
        entryDynObj.set("promotionentryid", jsonObj.get("id"));
        // 赠品组
        entryDynObj.set("presentgroupno_id", this.getBaseDataMasterId(jsonObj, "presentgroupno"));
        // 组间赠品类型
        long betweenGroupTypeId = this.getBaseDataMasterId(jsonObj, "betweengrouptype");
        entryDynObj.set("betweengrouptype_id", betweenGroupTypeId);
        // 组内赠品类型
        long inGroupTypeId = this.getBaseDataMasterId(jsonObj, "ingrouptype");
        // Below, the JSON presentqty becomes the row quantity for the fixed type and the group cap
        // presentsumqty for other types; verifyInGroupType later checks the summed quantities
        // against that cap.
        entryDynObj.set("ingrouptype_id", inGroupTypeId);
        // 促销价/领取价
        entryDynObj.set("presentprice", jsonObj.get("presentprice"));
        // 根据组内赠品类型,设置赠送数量/合计赠送数量
        if (1102930547782602752L == inGroupTypeId) {
            // 固定数量
            entryDynObj.set("presentqty", jsonObj.get("presentqty"));
        } else {
            // 指定数量
            entryDynObj.set("presentsumqty", jsonObj.get("presentqty"));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        // ADD and REDUCE act on the current entry row, so the row whose button was tapped must be
        // current; REDUCE stops at zero, and propertyChanged recalculates the amount after either
        // change.
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        BigDecimal qty;
        String key = source.getKey();
        switch (key) {
            case ADD:
                // 赠送数量加一
                qty = (BigDecimal) this.getModel().getValue("presentqty", index);
                qty = qty.add(BigDecimal.ONE);
                this.getModel().setValue("presentqty", qty, index);
                break;
            case REDUCE:
                // 赠送数量减一
                qty = (BigDecimal) this.getModel().getValue("presentqty", index);
                // Example: 0 minus 1 gives -1, and max with zero brings it back to 0, so REDUCE
                // cannot take the quantity below zero.
                qty = qty.subtract(BigDecimal.ONE).max(BigDecimal.ZERO);
                this.getModel().setValue("presentqty", qty, index);
                break;
            case BTNOK:
                // The selected rows are read from the model and validated; they are then either
                // reported as a tip or returned to the parent.
                DynamicObjectCollection entryColl = this.getView().getModel().getEntryEntity("entryentity");
                // 回传参数
                JSONArray jsonArray = new JSONArray(10);
                // 若数据不为空
                if (!CommonUtils.isNull(entryColl)) {
                    // 勾选的行索引
                    Set<Integer> selectIndexSet = entryColl.stream()
                      .filter(obj -> obj.getBoolean("isselect"))
                      .map(obj -> obj.getInt("rowseq") - 1).collect(Collectors.toSet());
                    // 转为数组来返回窗体中勾选的行索引
                    int[] selectedRows = selectIndexSet.stream().mapToInt(Integer::valueOf).toArray();
                    // 校验勾选的赠品
                    StringBuilder strBuilder = this.verifyPresentData(entryColl, selectedRows);
                    // Any validation message keeps the form open and returns nothing.
                    if (strBuilder.length() > 0) {
                        this.getView().showTipNotification(strBuilder.toString());
                        return;
                    }
                    // Each selected index comes from rowseq, so entryColl.get returns that same
                    // row; the array is built from a HashSet, so the output order is not tied to
                    // row order.
                    for (int rowIndex : selectedRows) {
                        JSONObject returnData = new JSONObject(2);
                        DynamicObject entryDynObj = entryColl.get(rowIndex);
                        returnData.put("promotionentryid", entryDynObj.get("promotionentryid"));
                        returnData.put("presentqty", entryDynObj.get("presentqty"));
                        returnData.put("presentsumamount", entryDynObj.get("presentsumamount"));
                        jsonArray.add(returnData);
                    }
                }
                // 未勾选任何赠品时回传一个promotionentryid = 0的JSONObject对象
                if (jsonArray.size() == 0) {
                    // The placeholder with promotionentryid 0 is sent when nothing was selected
                    // and validation passed, or when the entry has no rows.
                    JSONObject returnData = new JSONObject(1);
                    returnData.put("promotionentryid", 0);
                    jsonArray.add(returnData);
                }
                this.getView().returnDataToParent(jsonArray);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        int rowIndex = this.getRowIndex(e);
        CardEntry cardEntry = this.getControl("entryentity");
        switch (key) {
            case "presentqty":
                // 促销价
                BigDecimal presentPrice = getNullToZero("presentprice", rowIndex);
                FormShowParameter fsp = this.getView().getFormShowParameter();
                // The amount precision is a custom parameter of the form and is read on each
                // quantity change.
                int amountprecision = (int) fsp.getCustomParam("amountprecision");
                // 赠品数量
                BigDecimal qty = getNullToZero("presentqty", rowIndex);
                // 金额
                BigDecimal taxAmount = qty.multiply(presentPrice).setScale(amountprecision, RoundingMode.HALF_UP);
                // Example: quantity 3 at price 2.335 with precision 2 gives 7.005, which rounds
                // half up to 7.01.
                this.setValue("presentsumamount", taxAmount, rowIndex);
                // 设置赠送数量单元格背景色
                boolean red = qty.compareTo(BigDecimal.ZERO) == 0;
                // The yellow marking applies only when the row is selected and its quantity is
                // zero.
                boolean select = this.getBooleanValue("isselect", rowIndex);
                this.setPresentQtyCellBackColor(select && red, rowIndex);
                // 设置[结果组合计]/[赠品合计]
                this.setGroupAmount();
                break;
            case "isselect":
                DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
                DynamicObject entryDynObj = entryColl.get(rowIndex);
                boolean isSelect = this.getBooleanValue("isselect", rowIndex);
                // 根据明细对象获取[组间赠品类型]
                long betweenGroupTypeId = DynamicObjectUtils.getPkValue(entryDynObj, "betweengrouptype");
                // 同组中领取价大于0的赠品
                List<DynamicObject> presentList = entryColl.stream()
                    .filter(obj -> this.getPresentGroupNoKey(entryDynObj).equals(this.getPresentGroupNoKey(obj)))
                    .filter(obj -> obj.getBigDecimal("presentprice").compareTo(BigDecimal.ZERO) > 0)
                    .collect(Collectors.toList());
                // A gift group of the between-group type handled in beforeBindData that has no
                // priced gift stays selected: an unselect is undone and the group-wide handling
                // below is skipped.
                if (1102930993175991296L == betweenGroupTypeId && 0 == presentList.size()) {
                    // [组间赠品类型]为[同组金额生效]时
                    if (!isSelect) {
                        this.setValue("isselect", true, rowIndex, Boolean.FALSE);
                    }
                    // 当[组间赠品类型]为[同组金额生效]时,选择/取消选择按钮不生效
                    return;
                }
                // 根据[赠品组]将同组明细设为相同的选择状态
                this.setSelectPresentByGroupNoIndex(entryColl,this.getBooleanValue("isselect", rowIndex), rowIndex);
                // 获取[组内赠品类型]
                long inGroupTypeId = DynamicObjectUtils.getPkValue(entryDynObj, "ingrouptype");
                // Only the in-group type tested here changes this row's quantity editing, buttons
                // and colour; the fixed type stays as afterBindData set it.
                if (1102930620486668288L == inGroupTypeId) {
                    // 当[组内赠品类型]为[指定数量]时,设置[赠送数量],[+]按钮,[-]按钮可见性
                    this.getView().setEnable(isSelect, rowIndex, "presentqty");
                    cardEntry.setChildVisible(isSelect, rowIndex, ADD);
                    cardEntry.setChildVisible(isSelect, rowIndex, REDUCE);
                    // 设置赠送数量单元格背景色
                    boolean isRed = entryDynObj.getBigDecimal("presentqty").compareTo(BigDecimal.ZERO) == 0;
                    this.setPresentQtyCellBackColor((isSelect && isRed), rowIndex);
                }
                break;
            default:
                break;
        }
    }

    /***
     ** @param entryColl    - 全部赠品明细
     * ** @param selectedRows - 全部选中的赠品行数组
     * ** @return java.lang.StringBuilder    - 返回校验不通过的提示信息
     * <p>
     * 描述:校验被选中的赠品是否符合条件
     */
    private StringBuilder verifyPresentData(DynamicObjectCollection entryColl, int[] selectedRows) {
        StringBuilder strBuilder = new StringBuilder();
        // With no selection, confirming is allowed only if every gift group holds at least one
        // gift priced above zero.
        if (selectedRows.length == 0) {
            // 未勾选任何赠品时,每个赠品组都须有领取价大于0的赠品,否则提示
            Map<String, List<DynamicObject>> presentGroupNoMap = entryColl.stream()
                    .collect(Collectors.groupingBy(obj -> this.getPresentGroupNoKey(obj)));
            Map<String, List<DynamicObject>> pricePresentGroupNoMap = entryColl.stream()
                    .filter(obj -> obj.getBigDecimal("presentprice").compareTo(BigDecimal.ZERO) > 0)
                    .collect(Collectors.groupingBy(obj -> this.getPresentGroupNoKey(obj)));
            int size = pricePresentGroupNoMap.size();
            // Example: three gift groups of which two have a priced gift give sizes 3 and 2, so
            // the message is added; if every price is zero, the priced map is empty.
            if (0 == size || presentGroupNoMap.size() != size) {
                strBuilder.append("请至少勾选1个赠品组。");
            }
        } else {
            // Holds the rowseq values of groups already checked; verifyInGroupType fills it, so a
            // capped gift group is checked once even when several of its rows are selected.
            Set<Integer> inTypeRowIndexSet = new HashSet<>(10);
            List<DynamicObject> selectPresentDynObjList = new ArrayList<>(10);
            for (int selectRow : selectedRows) {
                // selectRow + 1 turns the row index back into the rowseq stored in the set.
                if (!inTypeRowIndexSet.contains(selectRow + 1)) {
                    // 校验[组内赠品类型]
                    strBuilder.append(this.verifyInGroupType(entryColl, selectRow, inTypeRowIndexSet));
                }
                selectPresentDynObjList.add(entryColl.get(selectRow));
            }
            // 校验[组间赠品类型]
            strBuilder.append(this.verifyBetweenGroupType(selectPresentDynObjList));
        }
        return strBuilder;
    }

    /***
     ** @param entryColl       - 所有赠品明细实体collection
     * ** @param selectRowIndex  - 当前校验的赠品索引
     * ** @param rowIndexSet     - 保存了已校验的明细行号
     * ** @return java.lang.String
     * <p>
     * 校验[组内赠品类型],
     * 当[组内赠品类型]为[指定数量]时,同组赠品明细数量(presentqty)之和不能大于配置数量(presentsumqty),且必须大于0
     * 若不满足则返回提示信息
     */
    private String verifyInGroupType(DynamicObjectCollection entryColl, int selectRowIndex,
                                     Set<Integer> rowIndexSet) {
        String msg = "";
        DynamicObject presentDynObj = entryColl.get(selectRowIndex);
        // 获得[组内赠品类型]
        long inGroupTypeId = DynamicObjectUtils.getPkValue(presentDynObj, "ingrouptype");
        // Only the in-group type with a cap is checked; any other type returns an empty message
        // and marks no rows.
        if (1102930620486668288L == inGroupTypeId) {
            String noKey = this.getPresentGroupNoKey(presentDynObj);
            // 获取[结果组]+[赠品组]下的明细
            List<DynamicObject> detailPresentList = entryColl.stream()
                    .filter(obj -> noKey.equals(this.getPresentGroupNoKey(obj)))
                    .collect(Collectors.toList());
            // 获取[指定合计数量]
            BigDecimal sumQty = this.getNullToZero("presentsumqty", selectRowIndex);
            // 获取全部[赠送数量之和]
            BigDecimal allPresentQty = detailPresentList.stream()
                    .map(obj -> obj.getBigDecimal("presentqty"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // 获取指定明细行号,然后放行这些行
            List<Integer> seqList = detailPresentList.stream()
                    .map(obj -> obj.getInt("rowseq")).collect(Collectors.toList());
            // Marks every row of the gift group as checked through its rowseq.
            rowIndexSet.addAll(seqList);
            String promotionGroupNo = detailPresentList.get(0).getString("promotiongroupno");
            // The gift group number comes from the referenced object that loadRefence resolved in
            // beforeBindData.
            String presentGroupNo = detailPresentList.get(0).getString("presentgroupno.number");
            // Example: a cap of 5 with quantities 2 and 4 sums to 6 and fails the first test;
            // quantities 0 and 0 sum to 0 and fail the second.
            if (sumQty.compareTo(allPresentQty) < 0) {
                // [指定数量]不能小于[已选择的赠送数量之和]
                msg = MessageFormat.format("在结果组{0}的赠品包{1}中," +
                        "同结果组下同一个赠品包中的指定明细数量之和不能大于指定合计总数量。", promotionGroupNo, presentGroupNo);
            } else if (BigDecimal.ZERO.compareTo(allPresentQty) >= 0){
                msg = MessageFormat.format("在结果组{0}的赠品包{1}中," +
                        "同结果组下的同一个赠品包的指定明细数量加起来必须大于0。", promotionGroupNo, presentGroupNo);
            }
        }
        return msg;
    }

    /***
     ** @param selectPresentDynObjList - 被选中的赠品集合
     * ** @return java.lang.String        - 返回提示信息字符串
     * <p>
     * 描述:根据[结果组合]和[组间赠品类型]判断被勾选的赠品组数量是否在可选范围内
     * 若不满足,则获取结果组号进行提示
     */
    private String verifyBetweenGroupType(List<DynamicObject> selectPresentDynObjList) {
        // 按照组间赠品类型分组
        Map<Long, List<DynamicObject>> selectPresentDynObjMap = selectPresentDynObjList.stream()
                .filter(obj -> DynamicObjectUtils.getPkValue(obj, "betweengrouptype") != 1102930993175991296L)
                .collect(Collectors.groupingBy(obj -> DynamicObjectUtils.getPkValue(obj, "betweengrouptype")));
        // Rows whose between-group type was dropped by the filter above get no count limit; the
        // remaining rows are grouped by type, then by result group.
        String msg = "";
        for (Map.Entry<Long, List<DynamicObject>> entry : selectPresentDynObjMap.entrySet()) {
            // 只对非同组金额生效的赠品组进行校验
            List<DynamicObject> dynObjList = entry.getValue();
            // 按照结果组分组
            Map<String, List<DynamicObject>> promotionGroupNoMap = dynObjList.stream()
              .collect(Collectors.groupingBy(obj -> this.getPromotionGroupNoKey(obj)));
            // 获取key
            long key = entry.getKey();
            // Selected rows of the same gift group count once within a result group. Example:
            // under the type id whose limit below is 2, selections from three distinct gift groups
            // in one result group give size 3, which exceeds 2.
            for (Map.Entry<String, List<DynamicObject>> mapEntry : promotionGroupNoMap.entrySet()) {
                // 获取单个结果组下所有的赠品对象
                List<DynamicObject> promotionGroupDynObjList = mapEntry.getValue();
                // 统计赠品组去重后数量
                long size = promotionGroupDynObjList.stream()
                        .map(obj -> this.getPresentGroupNoKey(obj))
                        .distinct().count();
                // 满赠任选一,任选二,任选三,任选四，任选五
                if (key == 1102931071542367232L && size > 1 ||
                    key == 1102931183597146112L && size > 2 ||
                    key == 1102931251427677184L && size > 3 ||
                    key == 1102931317823262720L && size > 4 ||
                    key == 1102931412899992576L && size > 5) {
                    // 获取结果组号用于提示
                    String promotionGroupNo = promotionGroupDynObjList.get(0).getString("promotiongroupno");
                    // Each violation overwrites msg, so at most one message comes back, from the
                    // last violating result group visited.
                    msg = MessageFormat.format("结果组{0}中勾选的赠品组数量不能超过同结果组下“赠品包选择方式”中的任选数量。",
                            promotionGroupNo);
                }
            }
        }
        return msg;
    }

    private BigDecimal getNullToZero(String key, int i) {
        // Unset values read as zero, so callers can do arithmetic without null checks.
        BigDecimal value = (BigDecimal) this.getValue(key, i);
        if (value == null) {
            return BigDecimal.ZERO;
        } else {
            return value;
        }
    }

    /**
     * 从前端获取的jsonObject数据中获取锚点字段对应的masterid
     *
     * @return masterid
     */
    private long getBaseDataMasterId(JSONObject jsonObj, String key) {
        // Returns 0 when the key has no nested object; otherwise returns the nested masterid.
        long id = 0L;
        if (null != jsonObj.getJSONObject(key)) {
            id = jsonObj.getJSONObject(key).getLong("masterid");
        }
        return id;
    }

    /**
     * 从前端获取的jsonObject数据中获取锚点字段对应的baseDataId
     *
     * @return baseDataId
     */
    private long getBaseDataId(JSONObject jsonObj, String key) {
        // Same as getBaseDataMasterId but reads the nested id instead of masterid.
        long id = 0L;
        if (null != jsonObj.getJSONObject(key)) {
            id = jsonObj.getJSONObject(key).getLong("id");
        }
        return id;
    }

    /**
      * 从JSON对象获取[结果组]和[赠品组]拼接的key
      *
      * @return key
      */
    private String getPresentGroupNoKey(JSONObject jsonObj) {
        // Example: resultseq 2 and gift group masterid 77 give "2_77"; a missing gift group gives
        // "2_0".
        return jsonObj.getString("resultseq") + "_" + this.getBaseDataMasterId(jsonObj, "presentgroupno");
    }

    /***
      ** @return java.lang.String
      * <p>
      * 描述:获取[结果组]和[赠品组]拼接的key
      */
    private String getPresentGroupNoKey(DynamicObject presentDynObj) {
        // Built from the two values setEntryDynObj copied from resultseq and the gift group
        // masterid, in the same underscore-joined form as the JSON variant.
        return presentDynObj.getString("promotiongroupno") + "_"
                + DynamicObjectUtils.getPkValue(presentDynObj, "presentgroupno");
    }

    /***
      ** @return java.lang.String
      * <p>
      * 描述:获取[结果组]的key
      */
    private String getPromotionGroupNoKey(DynamicObject promotionEntryDynObj) {
        // Keys rows by result group alone, for result group totals and per-result-group limits.
        return promotionEntryDynObj.getString("promotiongroupno");
    }

    /**
      * <p>
      * 设置赠品数量单元格的背景色
      *
      * @param entryGridControl entry控件
      * @param isSelect       isSelect
      * @param rowIndex       赠品数量所在的行索引
      */
    @SuppressWarnings("unchecked")
    private void setPresentQtyCellBackColor(CardEntry entryGridControl, boolean isSelect, int rowIndex) {
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
        // 0.获取本赠品对象
        DynamicObject presentDynObj = entryColl.get(rowIndex);
        // 1.获取同组赠品集合
        String noKey = this.getPresentGroupNoKey(presentDynObj);
        List<DynamicObject> presentList = entryColl.stream()
                .filter(obj -> noKey.equals(this.getPresentGroupNoKey(obj)))
                .collect(Collectors.toList());
        // The flag passed in turns false at the first group row with a nonzero quantity and stays
        // false for every later row, so only rows before it turn yellow. Example: quantities 0, 3,
        // 0 with the flag true give yellow, grey, grey.
        for (DynamicObject dynObj : presentList) {
            int index = dynObj.getInt("rowseq") - 1;
            if(dynObj.getBigDecimal("presentqty").compareTo(BigDecimal.ZERO) != 0 && isSelect){
                isSelect = false;
            }

            Map<String, Object> mapTextfield = new HashMap<>(1);
            Map<String, Object> labelField = new HashMap<>(1);
            labelField.put("bc", isSelect ? "#ffff00" : "#e5e5e5");
            mapTextfield.put("presentqty", labelField);
            // Sets the background property of the presentqty cell on that card entry row.
            entryGridControl.setCustomProperties(entryGridControl.getKey(), index, mapTextfield);
        }
    }

    /**
     * <p>
     * 设置赠品数量单元格的背景色
     *
     * @param rowIndex 赠品数量所在的行索引
     * @param isSelect 为true时将字段的背景色调整为黄色
     */
    @SuppressWarnings("unchecked")
    private void setPresentQtyCellBackColor(boolean isSelect, int rowIndex) {
        // Overload for callers that have not fetched the card entry control.
        CardEntry entryGridControl = this.getControl("entryentity");
        this.setPresentQtyCellBackColor(entryGridControl, isSelect, rowIndex);
    }

    /***
     ** @param entryColl 全部赠品明细集合
     * ** @param isSelect 当前行是否被勾选
     * ** @param rowIndex 当前行索引
     * ** @return void
     * <p>
     * 描述:根据当前行的勾选状态设置同组赠品明细的选择状态
     */
    private void setSelectPresentByGroupNoIndex(DynamicObjectCollection entryColl, boolean isSelect, int rowIndex) {
        DynamicObject presentDynObj = entryColl.get(rowIndex);
        // 1.获取同组赠品集合
        String noKey = this.getPresentGroupNoKey(presentDynObj);
        List<DynamicObject> presentList = entryColl.stream()
          .filter(obj -> noKey.equals(this.getPresentGroupNoKey(obj)))
          .collect(Collectors.toList());
        for (DynamicObject dynObj : presentList) {
            // 2.遍历同组赠品数据,设为当前行的勾选状态
            int index = dynObj.getInt("rowseq") - 1;
            // Writes the toggled state to every row of the gift group, including the toggled row
            // itself.
            this.setValue("isselect", isSelect, index);
            long inGroupTypeId = DynamicObjectUtils.getPkValue(dynObj, "ingrouptype");
            // 3.若不是固定数量赠品且被取消选择,则将其赠送数量赋0
            if (1102930547782602752L != inGroupTypeId && !isSelect) {
                // Unselected gifts of non-fixed types lose their quantity, so a later reselect
                // starts from zero.
                this.setValue("presentqty", BigDecimal.ZERO, index);
            }
        }
    }

    /***
      ** @return java.util.Map<java.lang.String, java.util.List<java.lang.Integer>>
      * <p>
      * 描述:获取[结果组]和[赠品组]的初始行索引集合
      */
    private Map<String, List<Integer>> getFirstIndex() {
        Map<String, List<Integer>> firstIndexMap = new HashMap<>(2);
        List<Integer> firstResultGroupIndex = new ArrayList<>(4);
        List<Integer> firstPresentGroupIndex = new ArrayList<>(4);
        DynamicObjectCollection entryColl = this.getView().getModel().getEntryEntity("entryentity");
        if (!CommonUtils.isNull(entryColl)) {
            // Starting at -1 makes the first row open both a result group and a gift group, unless
            // its own numbers are -1.
            int preResultGroupNo = -1;
            long prePresentGroupNo = -1;
            for (DynamicObject entryDynObj : entryColl) {
                int rowIndex = entryDynObj.getInt("rowseq") - 1;
                int resultGroupNo = entryDynObj.getInt("promotiongroupno");
                long presentGroupNo = entryDynObj.getLong("presentgroupno_id");
                if (preResultGroupNo != resultGroupNo) {
                    firstResultGroupIndex.add(rowIndex);
                }
                // A gift group starts whenever either number changes. Example: rows
                // (1,A),(1,A),(1,B),(2,B) give result starts [0,3] and gift group starts [0,2,3];
                // this relies on the sorted contiguous order from beforeBindData.
                if (preResultGroupNo != resultGroupNo || prePresentGroupNo != presentGroupNo) {
                    firstPresentGroupIndex.add(rowIndex);
                }
                preResultGroupNo = resultGroupNo;
                prePresentGroupNo = presentGroupNo;
            }
        }
        firstIndexMap.put(FIRST_RESULT_GROUP_INDEX, firstResultGroupIndex);
        firstIndexMap.put(FIRST_PRESENT_GROUP_INDEX, firstPresentGroupIndex);
        return firstIndexMap;
    }

    /***
     ** @return void
     * <p>
     * 描述:根据明细表中的[金额]字段将各个组进行合计,之后同时设置到不同组的首行领取信息的[结果组合计]/[赠品合计][金额]字段上
     */
    private void setGroupAmount() {
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
        Map<String, List<Integer>> firstIndex = this.getFirstIndex();
        List<Integer> firstResultGroupIndex = firstIndex.get(FIRST_RESULT_GROUP_INDEX);
        List<Integer> firstPresentGroupIndex = firstIndex.get(FIRST_PRESENT_GROUP_INDEX);
        for (DynamicObject entryDynObj : entryColl) {
            int rowIndex = entryDynObj.getInt("rowseq") - 1;
            // Example: result group 1, with gift group A amounts 5 and 3 and gift group B amount
            // 2, puts 10 in result_group_amount of row 0, 8 in present_group_amount of row 0 and 2
            // in present_group_amount of row 2.
            if (firstResultGroupIndex.contains(rowIndex)) {
                String promotionGroupNoKey = this.getPromotionGroupNoKey(entryDynObj);
                // Sums presentsumamount over the whole result group, selected or not.
                BigDecimal sum = entryColl.stream()
                  .filter(k -> promotionGroupNoKey.equals(this.getPromotionGroupNoKey(k)))
                  .map(k -> k.getBigDecimal("presentsumamount"))
                  .reduce(BigDecimal.ZERO, BigDecimal::add);
                this.getModel().setValue(RESULT_GROUP_AMOUNT, sum, rowIndex);
            }
            if (firstPresentGroupIndex.contains(rowIndex)) {
                String presentGroupNoKey = this.getPresentGroupNoKey(entryDynObj);
                // Sums over every row of the gift group, selected or not.
                BigDecimal sum = entryColl.stream()
                  .filter(k -> presentGroupNoKey.equals(this.getPresentGroupNoKey(k)))
                  .map(k -> k.getBigDecimal("presentsumamount"))
                  .reduce(BigDecimal.ZERO, BigDecimal::add);
                this.getModel().setValue(PRESENT_GROUP_AMOUNT, sum, rowIndex);
            }
        }
    }
}
