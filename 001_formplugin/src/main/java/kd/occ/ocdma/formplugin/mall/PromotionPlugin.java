/*
 * Lists the promotions that apply to one item on a mobile form. On new data it parses ids from
 * string custom parameters, asks the ocbmall PromotionService for policies under a single key
 * built from the item and unit ids, and stops if none come back. filterPromotionPolicy then
 * reduces the list per policy id, and each remaining policy becomes a card entry row with its date
 * range, description and up to LABEL_NUMBER labels. getPromotionStrategyIdString supplies the
 * grouping key for the last filtering step.
 */
package kd.occ.ocdma.formplugin.mall;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.pojo.PromotionItemVo;
import kd.occ.ocbase.formplugin.base.OcbaseFormMobPlugin;
import kd.occ.ocepfp.common.util.CollectionUtil;
import kd.occ.ocepfp.common.util.StringUtil;

/**
 * 促销界面显示
 */
public class PromotionPlugin extends OcbaseFormMobPlugin {
    private static final String PROMOTION_ENTITY = "promotion_entity";
    /**
     * Each entry row has label fields label0 to label7, so at most this many labels are shown.
     */
    private static int LABEL_NUMBER = 8;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Each id parameter must be a decimal string; Long.parseLong throws NumberFormatException
        // on null or non-numeric text.
        long itemId = Long.parseLong((String) customParams.get("itemId"));
        long unitId = Long.parseLong((String) customParams.get("unitId"));
        long orderChannelId = Long.parseLong((String) customParams.get("orderChannelId"));
        long saleOrgId = Long.parseLong((String) customParams.get("saleOrgId"));
        long saleChannelId = Long.parseLong((String) customParams.get("saleChannelId"));
        String supplyRelation = (String) customParams.get("supplyRelation");
        // The result map is read back with this same key, for example item 100 and unit 7 give
        // "100_0_7".
        String key = itemId + "_" + 0L + "_" + unitId;
        List<String> itemInfo = Collections.singletonList(key);
        Map<String, List<PromotionItemVo>> promotionPolicyMap = (Map<String, List<PromotionItemVo>>) DispatchServiceHelper.invokeBizService("occ", "ocbmall",
                "PromotionService", "getPromotionPolicy",
                new Object[]{orderChannelId, saleOrgId, saleChannelId, supplyRelation, itemInfo});
        List<PromotionItemVo> promotionPolicyList = promotionPolicyMap.get(key);
        if (promotionPolicyList == null || promotionPolicyList.isEmpty()) {
            return;
        }
        List<PromotionItemVo> promotionPolicyFilteredList = filterPromotionPolicy(promotionPolicyList);
        CardEntry promotionEntity = this.getView().getControl(PROMOTION_ENTITY);
        // The entry starts empty, so each returned index is both the entry row and the position in
        // the filtered list.
        int[] indexes = this.getModel().batchCreateNewEntryRow(PROMOTION_ENTITY, promotionPolicyFilteredList.size());
        for (int index : indexes) {
            PromotionItemVo promotionPolicy = promotionPolicyFilteredList.get(index);
            DynamicObject dataObject = this.getRowInfo(PROMOTION_ENTITY, index);
            Date effectiveDate = promotionPolicy.getEffectiveDate();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String effectiveDateFormat = simpleDateFormat.format(effectiveDate);
            Date expirationDate = promotionPolicy.getExpirationDate();
            String expirationDateFormat = simpleDateFormat.format(expirationDate);
            // The row's date text is the start and end, each formatted as yyyy-MM-dd HH:mm, joined
            // by " 至 ".
            dataObject.set("date", effectiveDateFormat + " 至 " + expirationDateFormat);
            dataObject.set("content", promotionPolicy.getDescribe());
            List<String> promotionLabelList = promotionPolicy.getLable();
            if (CollectionUtil.isNotNull(promotionLabelList)) {
                // Labels are deduplicated, stripped of empty strings and sorted; for example ["b",
                // "", "a", "b"] becomes ["a", "b"].
                List<String> labelList = promotionLabelList.stream().distinct().filter(StringUtils::isNotEmpty).sorted().collect(Collectors.toList());
                // Labels beyond the eighth are dropped.
                for (int i = 0; i < labelList.size() && i < LABEL_NUMBER; i++) {
                    this.getModel().setValue("label" + i, labelList.get(i), index);
                }
                // Hides unused label slots; with three labels, label3 to label7 are hidden, and
                // with eight or more nothing is hidden.
                for (int i = labelList.size(); i < LABEL_NUMBER; i++) {
                    promotionEntity.setChildVisible(false, index, "label" + i);
                }
            } else {
                // When the label list fails CollectionUtil.isNotNull, the whole label panel is
                // hidden instead of single slots.
                promotionEntity.setChildVisible(false, index, "labelpanel");
            }
        }
    }

    /**
     * 删除重复促销
     *
     * @param promotionPolicyList 原有列表
     *
     * @return 过滤后促销列表
     */
    private List<PromotionItemVo> filterPromotionPolicy(List<PromotionItemVo> promotionPolicyList) {
        // Policies are handled per policy id; for each id, a row whose dates and strategies an
        // earlier row already covers is dropped, rows with equal dates are merged, then rows with
        // the same strategy set are joined where their periods overlap or touch.
        Map<Long, List<PromotionItemVo>> promotionPolicyGroupById = promotionPolicyList.stream().collect(Collectors.groupingBy(PromotionItemVo::getPolicyId));
        for (Map.Entry<Long, List<PromotionItemVo>> promotionPolicyEntry : promotionPolicyGroupById.entrySet()) {
            long key = promotionPolicyEntry.getKey();
            List<PromotionItemVo> promotionPolicySameId = promotionPolicyEntry.getValue();
            // Walks backwards so remove(i) only shifts rows already visited, and compares each row
            // only with earlier ones, so the earliest of covering rows is kept. For example A with
            // strategies [1, 2] at index 0 and B with [1] at index 1, same dates, drops B; with
            // the order swapped neither is dropped here and the next pass merges them.
            for (int i = promotionPolicySameId.size() - 1; i >= 0; i--) {
                PromotionItemVo promotionItemVo = promotionPolicySameId.get(i);
                // 根据促销策略关键字段判断促销策略来源是否相同
                for (int j = 0; j < i; j++) {
                    PromotionItemVo itemVo = promotionPolicySameId.get(j);
                    if (promotionItemVo.getEffectiveDate().equals(itemVo.getEffectiveDate())
                            && promotionItemVo.getExpirationDate().equals(itemVo.getExpirationDate())
                            && itemVo.getPromStrategyId().containsAll(promotionItemVo.getPromStrategyId())) {
                        promotionPolicySameId.remove(i);
                        break;
                    }
                }
            }
            // 不同策略、同有效时间，则做合并
            for (int i = promotionPolicySameId.size() - 1; i >= 0; i--) {
                PromotionItemVo promotionItemVo = promotionPolicySameId.get(i);
                for (int j = 0; j < i; j++) {
                    PromotionItemVo itemVo = promotionPolicySameId.get(j);
                    if (promotionItemVo.getEffectiveDate().equals(itemVo.getEffectiveDate())
                            && promotionItemVo.getExpirationDate().equals(itemVo.getExpirationDate())) {
                        // The later row's strategies come first, then the earlier row's, with
                        // repeats removed; for example [2, 3] from row i and [1, 2] from row j
                        // give [2, 3, 1] on row j.
                        List<Long> distinctStrategyId = Stream.of(promotionItemVo.getPromStrategyId(), itemVo.getPromStrategyId())
                                .flatMap(Collection::stream)
                                .distinct()
                                .collect(Collectors.toList());
                        itemVo.setPromStrategyId((ArrayList<Long>) distinctStrategyId);
                        List<String> distinctStrategyLabel = Stream.of(promotionItemVo.getLable(), itemVo.getLable())
                                .flatMap(Collection::stream)
                                .distinct()
                                .collect(Collectors.toList());
                        itemVo.setLable((ArrayList<String>) distinctStrategyLabel);
                        // Row i is removed only after its strategies and labels have been folded
                        // into the earlier row j.
                        promotionPolicySameId.remove(i);
                        break;
                    }
                }
            }
            // Collects the merged rows of this policy id and replaces its group at the end of the
            // loop.
            List<PromotionItemVo> promotionPolicyFilterSameStrategy = new ArrayList<>(10);
            // Rows are grouped by their sorted strategy ids, so [5, 3] and [3, 5] fall in the same
            // group.
            Map<String, List<PromotionItemVo>> promotionPolicySameStrategy = promotionPolicySameId.stream().collect(Collectors.groupingBy(this::getPromotionStrategyIdString));
            for (List<PromotionItemVo> promotionItemVos : promotionPolicySameStrategy.values()) {
                // After sorting by start date, each row either extends the current run when it
                // starts no later than the run's end, or begins a new run. For example 1-10 and
                // 5-20 become 1-20, 1-20 and 5-10 stay 1-20, while 1-10 and 12-20 stay apart.
                promotionItemVos.sort(Comparator.comparing(PromotionItemVo::getEffectiveDate));
                // groupingBy never makes an empty group, so every group has a first row.
                PromotionItemVo firstPromotionItemVo = promotionItemVos.get(0);
                promotionPolicyFilterSameStrategy.add(firstPromotionItemVo);
                for (int i = 1; i < promotionItemVos.size(); i++) {
                    PromotionItemVo promotionItemVo = promotionItemVos.get(i);
                    // Touching periods count as overlapping: a run ending exactly when the next
                    // row starts is extended. The extension is written onto the run's first row
                    // object itself, so later rows are absorbed into it and are not added to the
                    // result.
                    if (!firstPromotionItemVo.getExpirationDate().before(promotionItemVo.getEffectiveDate())) {
                        if (promotionItemVo.getExpirationDate().after(firstPromotionItemVo.getExpirationDate())) {
                            firstPromotionItemVo.setExpirationDate(promotionItemVo.getExpirationDate());
                        }
                    } else {
                        // A gap after the current run's end starts a new run with this row, which
                        // is added to the result.
                        firstPromotionItemVo = promotionItemVo;
                        promotionPolicyFilterSameStrategy.add(firstPromotionItemVo);
                    }
                }
            }
            promotionPolicyGroupById.put(key, promotionPolicyFilterSameStrategy);
        }
        // Flattens the per-id lists into one list; the order across policy ids follows the map's
        // iteration order.
        return promotionPolicyGroupById.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    private String getPromotionStrategyIdString(PromotionItemVo k) {
        ArrayList<Long> promStrategyId = k.getPromStrategyId();
        // Sorts the row's own strategy list in place, so the grouping key is the same for any
        // order; for example [5, 3] becomes "3_5" and the row keeps [3, 5].
        promStrategyId.sort((o1, o2) -> Long.compare(o1, o2));
        return StringUtil.join(promStrategyId.toArray(new Object[0]), "_");
    }
}
