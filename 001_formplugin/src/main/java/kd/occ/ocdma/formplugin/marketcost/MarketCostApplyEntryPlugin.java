/*
 * Drives a mobile form that edits one row of the parent form's "entryentity" for a market cost
 * application. On bind, the expense type's bill configuration decides which fields are visible and
 * required. In edit mode the parent's current row is first copied into this form. Editing price or
 * qty recomputes amount, and save is refused when a displayed amount is not positive. After save
 * the row is returned to the parent as new data or written back into the parent row, adjusting the
 * parent's total and date range, and the form then closes.
 */
package kd.occ.ocdma.formplugin.marketcost;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.memutil.OCMEMFilterUtil;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;

/**
 * Works only as a child of a MobileFormView parent: several methods cast getParentView() to it and
 * read the parent's orderchannel, expensetype, totalamount, begindate, enddate and entryentity.
 */
public class MarketCostApplyEntryPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {

    /**
     * Name of the parent header field holding the sum of all row amounts, kept in step by
     * setParentValue.
     */
    public static final String TOTALAMOUNT = "totalamount";
    public static final String SAVE = "save";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the F7 listener for "shop" only, so beforeF7Select sees no
        // other field.
        this.addF7Listener(this, "shop");
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent arg) {
        // The order channel comes from the parent header; when it is empty the id stays 0, so the
        // shop picker filters on parent = 0.
        Object orderchannel = this.getView().getParentView().getModel().getValue("orderchannel");
        long orderchannelId = 0;
        if (orderchannel != null){
            orderchannelId = ((DynamicObject)orderchannel).getLong("id");
        }
        String key = arg.getProperty().getName();
        switch (key) {
            case "shop":
                QFilter filter = new QFilter("parent", "=", orderchannelId);
                filter.and("enable", "=", "1");
                // Combines three conditions: shop under the order channel, enabled flag "1", and
                // channel type within the set built by getFilterChannels.
                filter.and(getFilterChannels());
                F7Utils.addF7Filter(arg, filter);
                break;
            default:
                break;
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        MobileFormView mobile = (MobileFormView) e.getSource();
        // The expense type arrives as a custom show parameter rather than from the parent model; a
        // blank or absent value leaves every field's visibility unchanged.
        final String expensetypeId = mobile.getFormShowParameter().getCustomParam("expensetypeId");
        DynamicObject expenseType =null;
        if (StringUtils.isNotBlank(expensetypeId)){
            expenseType = BusinessDataServiceHelper.loadSingle(expensetypeId, "ocdbd_expensetype");
        }
        if (expenseType!=null){
            // The returned visibility map is not used here; only the control changes made inside
            // the call matter.
            this.disPlayMarketCostEntry(expenseType);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Add mode keeps the new blank entity, while edit mode loads the parent's selected row
        // into it.
        if (this.isEdit()){
            setModifyValue();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String key = e.getProperty().getName();
        switch (key){
            case "price":
            case "qty":
                BigDecimal price = dataEntity.getBigDecimal("price");
                BigDecimal qty = dataEntity.getBigDecimal("qty");
                // Amount is price times qty, for example 12.5 × 4 = 50; the case then falls
                // through to the empty default.
                this.getModel().setValue("amount", price.multiply(qty));
                this.getView().updateView("amount");
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        switch (key){
            // The save rule depends on the parent's expense type; an id of 0 or no bill config
            // skips the check entirely.
            case SAVE: {
                DynamicObject parentDataEntity = this.getView().getParentView().getModel().getDataEntity();
                long expenseTypePk = parentDataEntity.getLong("expensetype_id");
                if (expenseTypePk > 0L){
                    DynamicObject BillConfig = getBillConfigExpenseType(expenseTypePk);
                    if (BillConfig!=null){
                        DynamicObjectCollection dynamicObjectCollection = BillConfig.getDynamicObjectCollection("billconfigentry");
                        if (dynamicObjectCollection!=null && dynamicObjectCollection.size()>0){
                            // The positive-amount rule applies only when the bill config displays
                            // the "amount" field for the parent's expense type. A hidden amount is
                            // not checked, and a config row with no field is skipped.
                            long count = dynamicObjectCollection.stream().filter(r->r.getBoolean("isdisplay")).filter(r-> r.getDynamicObject("fieldname") != null && r.getDynamicObject("fieldname").getString("number").equals("amount")).count();
                            if (count>0){
                                BigDecimal amount = this.getModel().getDataEntity().getBigDecimal("amount");
                                if (amount==null || amount.compareTo(BigDecimal.ZERO)<=0){
                                    throw new KDBizException("申请金额必须大于0。");
                                }
                            }
                        }
                    }
                }
            }
            default:{

            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key){
            case SAVE:
                // A new row is handed back whole through returnDataToParent, whereas an edited row
                // is written into the parent directly, so the total adjustment in setParentValue
                // runs only for edits.
                if (this.isAddNew()){
                    DynamicObject dataEntity = this.getModel().getDataEntity();
                    this.getView().returnDataToParent(dataEntity);
                } else if (isEdit()){
                    setParentValue();
                }
                // Runs after either branch and only for save; the case then falls through to the
                // empty default.
                this.getView().close();
            default:
                break;
        }
    }

    /**
     * Copies every property of this form's entity type from the parent's currently selected entry
     * row by name, so each of those names must also exist on the parent row.
     */
    private void setModifyValue() {
        MobileFormView parentMobileFormView = (MobileFormView)this.getView().getParentView();
        IDataModel parentDataModel = parentMobileFormView.getModel();
        int row = parentDataModel.getEntryCurrentRowIndex("entryentity");
        DynamicObject entry = parentDataModel.getEntryRowEntity("entryentity", row);
        DataEntityPropertyCollection properties = this.getView().getModel().getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String fieldName = property.getName();
            this.getModel().setValue(fieldName,entry.get(fieldName));
        }
    }

    /**
     * Returns a map from field number to its isdisplay flag for each configured field that exists
     * on this form; a field listed twice ends with its last row's settings.
     */
    public Map<Object, Object> disPlayMarketCostEntry(final DynamicObject expenseType) {
        List<String> fieldStrList = this.getPropertyNames();
        for (String field : fieldStrList) {
            FieldEdit fieldEdit = this.getView().getControl(field);
            // Every field is hidden first, so a field missing from the bill config, or with no
            // config at all, stays hidden.
            fieldEdit.setVisible("", false);
        }

        Map<Object, Object> map = new HashMap();
        Object expensetypePk = expenseType.getPkValue();
        if (expensetypePk != null) {
            DynamicObject BillConfig = getBillConfigExpenseType(expensetypePk);
            if (BillConfig!=null) {
            DynamicObjectCollection dynamicObjectCollection = BillConfig.getDynamicObjectCollection("billconfigentry");
             for (DynamicObject dynamicObject:dynamicObjectCollection) {
                DynamicObject fieldName = dynamicObject.getDynamicObject("fieldname");
                if (fieldName==null) {
                 continue;
                }
                // Config rows naming a field this form lacks are ignored, which avoids asking the
                // view for a nonexistent control.
                if (fieldStrList.contains(fieldName.getString("number"))) {
                    FieldEdit fe = this.getView().getControl(fieldName.getString("number"));
                    fe.setVisible("", dynamicObject.getBoolean("isdisplay"));
                    fe.setMustInput(dynamicObject.getBoolean("isrequired"));
                    map.put(fieldName.get("number"), dynamicObject.getBoolean("isdisplay"));
                }
            }
        }
     }
        return map;
  }

    /**
     * Property names minus any containing "_id", so the companion id properties are not treated as
     * controls to hide or show.
     */
    private List<String> getPropertyNames() {
        DataEntityPropertyCollection dataEntityPropertyCollection = this.getModel().getDataEntityType().getProperties();
        return dataEntityPropertyCollection.stream().map((r) -> {
            return r.getName();
        }).filter((s) -> {
            return !s.contains("_id");
        }).collect(Collectors.toList());
    }


    private void setParentValue() {
        MobileFormView parentMobileFormView = (MobileFormView)this.getView().getParentView();
        IDataModel parentDataModel = parentMobileFormView.getModel();
        int row = parentDataModel.getEntryCurrentRowIndex("entryentity");
        DynamicObject entry = parentDataModel.getEntryRowEntity("entryentity", row);
        //设置总费用
        BigDecimal oldAmount = entry.getBigDecimal("amount");
        BigDecimal totalamount = parentDataModel.getDataEntity().getBigDecimal(TOTALAMOUNT);
        BigDecimal newAmount = this.getModel().getDataEntity().getBigDecimal("amount");
        // Replaces the old amount with the new one: a total of 500 with the row edited from 100 to
        // 150 becomes 500 − 100 + 150 = 550.
        parentDataModel.setValue(TOTALAMOUNT,totalamount.subtract(oldAmount).add(newAmount));
        Date beginDate = this.getModel().getDataEntity().getDate("entrybegindate");
        Date endDate = this.getModel().getDataEntity().getDate("entryenddate");
        Date parentBeginDate = parentDataModel.getDataEntity().getDate("begindate");
        Date parentEndDate = parentDataModel.getDataEntity().getDate("enddate");
        // The parent period only widens: an earlier row start moves begindate back and a later row
        // end moves enddate forward, and neither changes when either side is null.
        if (beginDate!=null && parentBeginDate!=null && beginDate.compareTo(parentBeginDate)<0){
            parentDataModel.setValue("begindate",beginDate);
        }
        if (endDate!=null && parentEndDate!=null && endDate.compareTo(parentEndDate)>0){
            parentDataModel.setValue("enddate",endDate);
        }
        // Writes every property back into the parent row, the mirror of setModifyValue.
        DataEntityPropertyCollection properties = this.getView().getModel().getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String fieldName = property.getName();
            entry.set(fieldName,this.getModel().getValue(fieldName));
        }
        // Refreshes the parent's entry grid so the edited row shows without reloading.
        parentMobileFormView.updateView("entryentity");
    }

   /**
    * Loads bill configurations matched to the expense type and returns the first one found, or
    * null when none match; both the bind step and the save check use it.
    */
   public static DynamicObject getBillConfigExpenseType(Object expensetypePk) {
      QFilter[] qFilters = OCMEMFilterUtil.getQFilter("expensetype",expensetypePk);
      String selectFields = "id,name,number,billconfigentry.fieldname,isdisplay,isrequired";
      DynamicObject[] expensetypes = BusinessDataServiceHelper.load("ocdbd_billconfig", selectFields, qFilters);
      if (expensetypes.length>0){
          return expensetypes[0];
      }
      return null;
  }
  private QFilter getFilterChannels() {
      // Collects the fixed typeid codes whose channel types are allowed for the shop picker.
      List<String> typeid =new ArrayList<>(8);
      //分类
      typeid.add("B");
      typeid.add("C");
      typeid.add("D");
      typeid.add("E");
      typeid.add("F");
      typeid.add("G");
      // Resolves the codes to channel type ids with one query, so the shop filter compares ids
      // rather than codes.
      DynamicObject[] dos = BusinessDataServiceHelper.load("ocdbd_channel_type", "id", new QFilter[]{new QFilter("typeid", "in", typeid)});
      List<Long> ids = Stream.of(dos).map((r)->r.getLong("id")).collect(Collectors.toList());
      return new QFilter("channeltype","in",ids);
  }


}
