/*
 * Fills a mobile card entry of goods from custom parameters passed by the opening form, and opens
 * a goods detail form when a row is tapped. After new data is created, setData reads a title and a
 * list of JSON items, puts the title on a label and writes one entry row per item. The row click
 * listener, registered in registerListener, reads the tapped row's goods id back from the model
 * and passes it, with the row index and the supplyRelationId custom parameter, to
 * ItemHelper.openGoodsDetail.
 */
package kd.occ.ocdma.formplugin.home;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocdma.business.item.ItemHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

public class ShowWindowPlugin extends OcdmaFormMobPlugin implements RowClickEventListener {

    public static final String META = "ocdma_showwindow";

    /**
     * Used both as the custom parameter key for the title text and as the key of the label control
     * that shows it.
     */
    public static final String TITLE = "title";
    public static final String ITEMLIST = "itemList";
    public static final String PARAM_SUPPLYRELATIONID = "supplyRelationId";

    /**
     * 基本字段
     */
    private static final String E_GOODS = "goodsentity";
    private static final String EF_GOODS_ID = "goodsid";
    private static final String EF_GOODS_NUMBER = "goodsnumber";
    private static final String EF_GOODS_NAME = "goodsname";
    private static final String EF_GOODS_THUMBNAIL = "goodsthumbnail";
    private static final String EF_SALECUSTOMERID = "salecustomerid";
    private static final String EF_SALEORGID = "saleorgid";
    private static final String EF_SALECUSTOMERNAME = "salecustomername";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration entryRowClick is never called for taps on goods rows.
        CardEntry goodsEntity = getControl(E_GOODS);
        goodsEntity.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        // The event's row index matches the model row, since setShowWindow fills rows 0 to count-1
        // in list order.
        DynamicObject good = this.getModel().getEntryRowEntity(E_GOODS, row);
        long goodId = good.getLong(EF_GOODS_ID);
        long saleCustomerId = good.getLong(EF_SALECUSTOMERID);
        long saleOrgId = good.getLong(EF_SALEORGID);
        // The opener must pass supplyRelationId as a Long, because getSupplyRelationId casts and
        // unboxes it.
        long supplyRelationId = getSupplyRelationId();
        MobileFormShowParameter mobileFormShowParameter = ItemHelper.openGoodsDetail(row,goodId,0L,supplyRelationId);
        this.getView().showForm(mobileFormShowParameter);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        setData();
    }
    private void setData(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if(formShowParameter!=null) {

            String title = (String) formShowParameter.getCustomParam(TITLE);
            setTitle(title);
            // The opener must pass a list of JSONObject under itemList, or the elements fail when
            // read in setShowWindow.
            List<JSONObject> itemList = (List<JSONObject>) formShowParameter.getCustomParam(ITEMLIST);
            setShowWindow(itemList);

        }
    }

    /**
     * 橱窗商品展示
     */
    private void setShowWindow(List<JSONObject> itemList){
        // A null or empty list creates no rows, but the panel below is still made visible.
        if(!CollectionUtils.isEmpty(itemList)) {
            int count = itemList.size();
            // All rows are written between beginInit and endInit and then the container is
            // refreshed once with updateView.
            this.getModel().beginInit();
            // The entry is empty on new data, so the created rows take indexes 0 to count-1 and
            // line up with the loop index i.
            this.getModel().batchCreateNewEntryRow(E_GOODS, count);
            for (int i = 0; i < count; i++) {
                this.getModel().setValue(EF_GOODS_ID, itemList.get(i).getLong("id"), i);
                this.getModel().setValue(EF_GOODS_NAME, itemList.get(i).get("name"), i);
                this.getModel().setValue(EF_GOODS_NUMBER, itemList.get(i).get("number"), i);
                this.getModel().setValue(EF_GOODS_THUMBNAIL, itemList.get(i).get("thumbnail"), i);
                this.getModel().setValue(EF_SALECUSTOMERNAME, itemList.get(i).getString("saleCustomerName"), i);
                // Stored as a string here, and read back with getLong when a row is clicked.
                this.getModel().setValue(EF_SALECUSTOMERID, itemList.get(i).getString("saleCustomerId"), i);
                this.getModel().setValue(EF_SALEORGID, itemList.get(i).getString("saleorgid"), i);
            }
            this.getModel().endInit();
            this.getView().updateView("showwindflex");
        }
       // Shown whether or not any goods rows were created.
       this.getView().setVisible(true,"flexpanelap");
    }

    private void setTitle(String title) {
        Label label = this.getView().getControl(TITLE);
        label.setText(title);
    }

    private long getSupplyRelationId(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (Long)formShowParameter.getCustomParam(PARAM_SUPPLYRELATIONID);
    }
}
