/*
 * Mobile form for choosing in-transit serial numbers for one delivery entry on an electronic
 * receipt, returning the chosen ids to the calling form. Before binding, initSN rebuilds the card
 * entry from serials supplied by the stock service and filtered to on-way status. getSelectRows
 * turns the ids passed in as SNIdList into row indexes, which preselect card rows after binding
 * and may set the select-all box. Row clicks keep the select-all box in step with the card
 * selection, and closing the form sends back the ids of the selected rows.
 */
package kd.occ.ocdma.formplugin.order;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.occ.ocepfp.common.enums.SnStatusEnum;
import kd.occ.ocepfp.common.util.CollectionUtil;

/**
 * 电子签收单选择SN码
 *
 */

public class SaleOrderSignSNPlugin extends OcdmaFormMobPlugin implements RowClickEventListener {

    /**
     * Key of the select-all checkbox, whose changes select or clear every card row in
     * propertyChanged.
     */
    private final static String SELECT_ALL = "selectall";

    private final static String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry entryEntity = this.getView().getControl(ENTRYENTITY);
        // Registering this plugin here is what routes card row clicks to entryRowClick.
        entryEntity.addRowClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 初始化分录数据
        initSN();
        int[] selectRows = getSelectRows();
        int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
        // Only counts are compared, so ids in SNIdList that match no row are ignored; for example,
        // 3 rows and 3 matching ids check the box.
        if(entryRowCount == selectRows.length){
            this.setValue(SELECT_ALL, true,false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        int[] selectRows = getSelectRows();
        // Reselects on the control the same indexes that beforeBindData counted, so preselected
        // serials show as selected.
        cardEntry.selectRows(selectRows,0);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // triggerChangeEvent is inherited; while it is false, changes to the checkbox do not alter
        // the selection.
        if (!triggerChangeEvent){
            return;
        }
        String key = e.getProperty().getName();
        switch (key) {
            case SELECT_ALL:
                boolean selectAll = (boolean) getModel().getValue(SELECT_ALL);
                if(selectAll){
                    selectAllEntry(ENTRYENTITY);
                }else {
                    unSelectAllEntry(ENTRYENTITY);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // 获取选中行数
        CardEntry entryEntity = this.getView().getControl(ENTRYENTITY);
        int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
        int selectRowCount = entryEntity.getSelectRows().length;
        // 如果全选则设置复选框为选中
        if(entryRowCount == selectRowCount){
            this.setValue(SELECT_ALL , true ,false);
        }else {
            // 取消选中
            this.setValue(SELECT_ALL , false ,false);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 获取选中行
        CardEntry cardEntry = this.getView().getControl(ENTRYENTITY);
        int[] selectRows = cardEntry.getSelectRows();
        // 获取SN码
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        List<Long> selectIdList = new ArrayList<>(selectRows.length);
        // Selected indexes are positions in the entry collection, so each one maps straight to
        // that row's id.
        for (int index : selectRows){
            DynamicObject dynamicObject = entryEntity.get(index);
            selectIdList.add(dynamicObject.getLong("id"));
        }
        // 返回
        this.getView().returnDataToParent(selectIdList);
    }

    /**
     * 初始化SN码
     */
    private void initSN(){
        IDataModel model = this.getModel();
        // 先清空分录数据
        model.deleteEntryData(ENTRYENTITY);
        DynamicObjectCollection snInfoList = getSNInfoList();
        if(snInfoList.size() == 0){
            return;
        }
        // After the clear, the new rows take indexes 0 to n-1, so each index also addresses the
        // matching query result.
        int[] indexes = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, snInfoList.size());
        for (int index : indexes){
            DynamicObject SNInfo = snInfoList.get(index);
            DynamicObject dataObject = this.getRowInfo(ENTRYENTITY, index);
            dataObject.set("number",SNInfo.getString("number"));
            dataObject.set("id",SNInfo.getString("id"));
        }
    }

    /**
     * 获取选中行
     */
    private int[] getSelectRows(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // contains compares against getLong values, so ids passed as any other type would match no
        // row.
        List<Long> SNIdList = (List<Long>) customParams.get("SNIdList");
        if(CollectionUtil.isNotNull(SNIdList)){
            // 计算SN码行索引
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRYENTITY);
            List<Integer> selectedRows = new ArrayList<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection){
                if(SNIdList.contains(dynamicObject.getLong("id"))){
                    // seq starts at 1 while row indexes start at 0; seq 3 becomes index 2.
                    selectedRows.add(dynamicObject.getInt("seq") - 1);
                }
            }
            return selectedRows.stream().mapToInt(Integer::intValue).toArray();
        }
        // Without SNIdList nothing is preselected.
        return new int[0];
    }

    /**
     * 获取SN码信息
     */
    private DynamicObjectCollection getSNInfoList(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Both ids arrive as strings; Long.parseLong throws NumberFormatException if one is
        // missing or not numeric.
        long deliveryBillId = Long.parseLong((String) customParams.get("deliveryBillId"));
        long deliveryEntryId = Long.parseLong((String) customParams.get("deliveryEntryId"));
        // 获取可选的SN码列表
        List<String> snIdList = (List<String>)DispatchServiceHelper.invokeBizService("occ", "ocbmall",
                "StockService", "getDeliverySerialList", new Object[]{deliveryBillId,deliveryEntryId});
        // 获取在途的SN码
        QFilter filter = new QFilter("id", "in", CollectionUtil.convertToLong(snIdList));
        // Only serials that the service lists and that are in on-way status are returned.
        filter.and("snstatus", "=", SnStatusEnum.ONWAY.getValue());
        // 查询SN码信息
        return QueryServiceHelper.query("ococic_snmainfile","id,number,itemid.name", filter.toArray());
    }

}
