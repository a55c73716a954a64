package kd.occ.ocdma.formplugin.order;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.OperationUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.business.order.SaleOrderHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.occ.ocepfp.common.util.StringUtil;

public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {

    /**
     * 显示操作结果中的错误信息；提交时仅有警告则弹出确认框
     */
    private void showMessage(OperationResult result, boolean isSubmit) {
        if (result.isSuccess()) {
            return;
        }
        List<OperateErrorInfo> allError = result.getAllErrorInfo();
        // Errors at operation level take priority, and once shown, the validation messages are not
        // shown at all.
        if (!allError.isEmpty()) {
            List<String> allErrorMessageList = new ArrayList<>(1);
            for (OperateErrorInfo error : allError) {
                allErrorMessageList.add(error.getMessage());
            }
            getView().showErrorNotification(String.join(",", allErrorMessageList));
            return;
        }
        List<ValidateResult> validResultList = result.getValidateResult().getValidateErrors();
        List<String> fatalErrorMessageList = new ArrayList<>(1);
        List<String> errorMessageList = new ArrayList<>(1);
        List<String> warningMessageList = new ArrayList<>(1);
        // 按错误级别归类校验信息
        for (ValidateResult validation : validResultList) {
            List<OperateErrorInfo> allErrorInfo = validation.getAllErrorInfo();
            for (OperateErrorInfo errorInfo : allErrorInfo) {
                ErrorLevel errorLevel = errorInfo.getLevel();
                switch (errorLevel) {
                    case FatalError:
                        fatalErrorMessageList.add(errorInfo.getMessage());
                        break;
                    case Error:
                        errorMessageList.add(errorInfo.getMessage());
                        break;
                    case Warning:
                        warningMessageList.add(errorInfo.getMessage());
                        break;
                    default:
                        break;
                }
            }
        }
        // Only the most severe level is shown: fatal errors first, then errors. Warnings open a
        // confirm box only on submit, and its callback id must match the case in confirmCallBack.
        if (!fatalErrorMessageList.isEmpty()) {
            getView().showErrorNotification(String.join(",", fatalErrorMessageList));
        } else if (!errorMessageList.isEmpty()) {
            getView().showErrorNotification(String.join(",", errorMessageList));
        } else if (!warningMessageList.isEmpty() && isSubmit) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submitConfirmCallBack", this);
            String message = MessageFormat.format("{0} - {1}", result.getMessage(),
                    String.join(",", warningMessageList));
            getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks);
        } else if (StringUtils.isNotNull(result.getMessage())) {
            getView().showErrorNotification(result.getMessage());
        }
    }

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String callBackId = e.getCallBackId();
		// The literal "null" in the custom value stands for a null field value. For example,
		// "qty_2_5_8" sets 8 on row 2 when confirmed and restores 5 when cancelled.
		boolean isYes = e.getResult().equals(MessageBoxResult.Yes);
		switch (callBackId) {
  			case "submitConfirmCallBack":
                if (isYes) {
                    DynamicObject newOrder = buildSaleOrder();
                    if (newOrder == null)
                        return;
                    OperateOption operateOption = OperateOption.create();
                    // 设置忽略告警
                    operateOption.setVariableValue("ignorewarn", String.valueOf(true));
                    String operationMsg = OperationUtil.invokeOperationToStr(new DynamicObject[] { newOrder }, "submit",
                            operateOption);
                    // An empty message from the operation means the submit succeeded.
                    if (StringUtils.isEmpty(operationMsg)) {
                        toOrderList(getView());
                    } else {
                        this.getView().showErrorNotification(operationMsg);
                    }
                }
                break;
			case "matchPromotion":
                // The order matters: the existing promotion is cleared, the order is saved, and
                // only then is the promotion matched again.
                if (e.getResult() == MessageBoxResult.Yes) {
                    cancelMatchPromotion();
                    saveOrder(true);
                    matchPromotion(true);
                }
                break;
			case "cancelmatchPromotion":
                if (isYes) {
                    cancelMatchPromotion();
                }
                String customVaule = e.getCustomVaule();
                if (StringUtils.isNotEmpty(customVaule)) {
                    String[] strs = customVaule.split("_");
                    String keyStr = strs[0];
                    String rowIndex = strs[1];
                    String oldValue = "null".equals(strs[2]) ? null : strs[2];
                    String newValue = "null".equals(strs[3]) ? null : strs[3];
                    // 确认则取新值，否则恢复原值
                    String value = isYes ? newValue : oldValue;
                    DynamicObjectCollection itemEntryColl = this.getModel().getDataEntity(true)
                            .getDynamicObjectCollection("itementry");
                    int editRowIndex = Integer.parseInt(rowIndex);
                    int size = itemEntryColl.size();
                    // Rows may have been removed since the prompt opened, so an out-of-range index
                    // is clamped to the last row.
                    if (editRowIndex >= size)
                        editRowIndex = size - 1;
                    this.setValue(keyStr, StringUtils.isNotEmpty(value) ? value : null, editRowIndex, isYes);
                }
                // This runs whether or not the user confirmed, so the auto-edit flag is always
                // reset and the totals are always recalculated.
                this.setValue("autoedititementry", false);
                this.calcOrderData();
                break;
			case "close":
                if (isYes) {
                    // Confirming here deletes the saved bill before the view closes. Cancelling
                    // keeps it and returns to the order list.
                    long billId = (long) this.getModel().getValue("id");
                    OperationServiceHelper.executeOperate("delete", "ocbsoc_saleorder", new Object[] { billId },
                            CommonUtils.getOperateOption());
                    getView().close();
                } else {
                    //只能返回订货列表
                    toOrderList(getView());
                }
                break;
			case "submit":
                if (isYes) {
                    // A new uuid is written before every confirmed submit that goes through
                    // submitByLock.
                    this.getModel().setValue("uuid", Long.toString(DB.genGlobalLongId()));
                    submitByLock();
                }
                break;
            default:
                break;
        }
	}

	/**
     * 校验收货地址、渠道及商品行，未通过时显示提示信息并返回false
     */
    private boolean validator() {
        IDataModel proxy = this.getModel();
        DynamicObject dataEntity = proxy.getDataEntity(true);

        // 收货地址
        DynamicObject receiveAddress = dataEntity.getDynamicObject("receiveaddressid");
        if (receiveAddress == null) {
            this.getView().showTipNotification("请填写收货地址。");
            return false;
        }

        // 验证订货渠道及销售渠道
        // 获取订货渠道
        Long orderChannelId = (Long) this.getModel().getValue(String.join("_", "orderchannelid", "id"));
        // 获取销售渠道Id
        Long saleChannelId = (Long) this.getModel().getValue(String.join("_", "salechannelid", "id"));

        // 查询客户是否存在授权的销售渠道
        if (saleChannelId < 1) {
            // 取渠道授权
            Long supplierId = (Long) this.getModel().getValue(String.join("_", "supplierid", "id"));
            DynamicObject channelAuthorize = BusinessDataServiceHelper.loadSingle(supplierId,
                    "ocdbd_channel_authorize",
                    String.join(",", "saleorg", String.join(".", "saleorg", "name"), "salechannel",
                            String.join(".", "salechannel", "name")));

            if (null != channelAuthorize && channelAuthorize.get("salechannel") != null) {
                DynamicObject saleChannel = channelAuthorize.getDynamicObject("salechannel");
                saleChannelId = saleChannel.getLong("id");
            }
        }

        // 验证订货渠道和销售渠道是否存在
        List<Long> channelIds = new ArrayList<>(2);
        channelIds.add(orderChannelId);
        channelIds.add(saleChannelId);

        DynamicObject[] channels = BusinessDataServiceHelper.load("ocdbd_channel",
                String.join(",", "name", "enable", "id"),
                new QFilter[] { new QFilter("id", "in", channelIds.toArray()) });
        if (channels == null || channelIds.isEmpty()) {
            this.getView().showTipNotification("订货渠道或销售渠道已不存在，请重新选择。");
            return false;
        }

        // 验证渠道是否被禁用
        for (DynamicObject temp : channels) {

            if (StringUtils.isNotEmpty(temp.getString("enable"))
                    && EnableStatusEnum.DISABLE.getValue().equals(temp.getString("enable"))) {
                this.getView().showTipNotification("订货渠道或销售渠道已禁用，请重新选择。");
                return false;
            }
        }

        // 检查商品行
        DynamicObjectCollection entries = this.getModel().getEntryEntity("itementry");
        if (entries == null || entries.isEmpty()) {
            this.getView().showTipNotification("至少要有一条商品明细分录。");
            return false;
        }

        // 检查商品数量及价格
        int rowIndex = 0;
        for (DynamicObject entry : entries) {
            rowIndex++;
            Object qty = entry.get("qty");
            // A zero or negative quantity is rejected on every row, including gift rows.
            if (BigDecimalUtil.toBigDecimal(qty).compareTo(BigDecimal.ZERO) <= 0) {
                this.getView().showTipNotification(
                		String.format("第%1$s行商品数量不能为0。", rowIndex));
                return false;
            }

            // 非赠品的单价必须大于0
            BigDecimal price = entry.getBigDecimal("price");
            boolean isPresent = entry.getBoolean("ispresent");
            // Gift rows may have a zero price. All other rows need a price greater than 0.
            if (!isPresent && price.compareTo(BigDecimal.ZERO) <= 0) {
                this.getView().showTipNotification(String.format(
                        "第%1$s行商品单价不能为0， "
                                + "请联系价格管理员维护正确的价格。",
                        rowIndex));
                return false;
            }
        }

        return true;
    }
    
    /**
     * 将界面上的收款分录复制到订单
     */
    private void buildRecEntryData(DynamicObject newOrder) {
        DynamicObjectCollection recEntrys = newOrder.getDynamicObjectCollection("recentryentity");
        // The entries are cleared first so that rebuilding does not duplicate rows. When the
        // rebate parameter is off, the order keeps no receipt entries.
        recEntrys.clear();

        boolean isUseRebateAmount = SysParamsUtil.isUseRebateAmount();
        if (!isUseRebateAmount) {
            return;
        }

        IDataModel model = getModel();
        DynamicObjectCollection modelRecEntries = model.getEntryEntity("recentryentity");

        if (modelRecEntries != null) {
            for (int rowIndex = 0; rowIndex < modelRecEntries.size(); rowIndex++) {
                DynamicObject entry = (DynamicObject) modelRecEntries.get(rowIndex);
                DynamicObject newRecEntry = recEntrys.addNew();
                newRecEntry.set("seq", entry.get("seq"));

                Object receiptOffsetObject = this.getEntryF7PKValue("recentryentity", "receiptoffset", rowIndex);

                // The F7 references are set only when the page row has a value.
                if (receiptOffsetObject != null) {
                    DynamicObjectUtils.setDynamicObjectLPkValue(newRecEntry, "receiptoffsetid",
                            (Long) receiptOffsetObject);
                }

                Object accountTypeObject = this.getEntryF7PKValue("recentryentity", "accounttype", rowIndex);

                if (accountTypeObject != null) {
                    DynamicObjectUtils.setDynamicObjectLPkValue(newRecEntry, "accounttypeid",
                            (Long) accountTypeObject);
                }

                newRecEntry.set("availablebalance", entry.get("availablebalance"));
                newRecEntry.set("billamount", entry.get("billamount"));
                newRecEntry.set("usedamount", entry.get("usedamount"));
                newRecEntry.set("isenough", entry.get("isenough"));
                newRecEntry.set("isshareoffset", entry.get("isshareoffset"));
                newRecEntry.set("tipmsg", entry.get("tipmsg"));
            }
        }

        // This loads the referenced objects for the new rows so that their related fields are
        // filled.
        if (!CommonUtils.isNull(recEntrys)) {
            BusinessDataServiceHelper.loadRefence(recEntrys.toArray(), recEntrys.getDynamicObjectType());
        }
    }
    
    /*
     * 判断行数据是否是组合商品行
     */
    private boolean isCombEntry(DynamicObject itemDynObj) {
        // A null row is never a combination row. The item type id is compared as a string.
        return itemDynObj != null && GoodsTypeEnum.COMBINEGOODS.getValue()
                .equals(itemDynObj.getString(String.join("_", "itemtypeid", "id")));
    }
    
    /**
     * The delivery plan holds a single row, so its sequence is fixed at 1.
     */
    protected void setDeliverPlanEntry(DynamicObject deliverEntryDynObj, DynamicObject parentEntryDynObj) {
        deliverEntryDynObj.set("seq", 1);
        setSubRowInfo(deliverEntryDynObj, parentEntryDynObj);
    }
    
    private void setSubRowInfo(DynamicObject planEntryDynObj, DynamicObject parentEntryDynObj) {
        // The sub quantities are taken from the approved quantities, not the ordered ones.
        planEntryDynObj.set("sub_itemid", parentEntryDynObj.get("itemid"));
        planEntryDynObj.set("sub_saleattrid", parentEntryDynObj.get("saleattrid"));
        planEntryDynObj.set("sub_unitid", parentEntryDynObj.get("unit"));
        planEntryDynObj.set("sub_qty", parentEntryDynObj.get("approveqty"));
        planEntryDynObj.set("sub_baseunitid", parentEntryDynObj.get("baseunit"));
        planEntryDynObj.set("sub_baseqty", parentEntryDynObj.get("approvebaseqty"));
        planEntryDynObj.set("sub_assistunitid", parentEntryDynObj.get("assistunitid"));
        planEntryDynObj.set("sub_assistqty", parentEntryDynObj.get("approveassistqty"));
        planEntryDynObj.set("sub_requestdate", parentEntryDynObj.get("entryrequestdate"));
    }
    
    /**
     * 下单后删除购物车
     */
    private void deleteCartAfterSave(DynamicObject newOrder) {
        DynamicObjectCollection pageEntry = getModel().getEntryEntity("itementry");
        // 获取购物车id
        List<Long> cartIdList = pageEntry.stream().filter(r -> r.getLong("cartid") != 0).map(r -> r.getLong("cartid"))
                .collect(Collectors.toList());
        List<Long> itemIds = new ArrayList<>();
        // 获取下单商品id，组合商品的子行不计入
        if (newOrder != null) {
            DynamicObjectCollection itemEntry = newOrder.getDynamicObjectCollection("itementry");
            // Child rows of a combination item (combineparentid other than 0) are left out, so
            // only top-level items are matched against the cart.
            List<Long> ids = itemEntry.stream().filter(r -> r.getLong("combineparentid") == 0)
                    .map(r -> r.getLong(String.join("_", "itemid", "id"))).collect(Collectors.toList());
            itemIds.addAll(ids);
        }
        // 下单商品是否存在购物车中，存在删除购物车，不存在不做处理
        if (StringUtil.isNotNull(cartIdList)) {

            int deleteCount = SaleOrderHelper.deleteCartByIds(cartIdList, itemIds);
            // Fewer deletions than cart rows means another order has already taken some of them.
            // In that case the submit is undone and the exception stops the save.
            if (deleteCount < cartIdList.size()) {
                this.getView().close();
                this.getView().showTipNotification("操作失败，此购物车有商品已被他人下单");
                setCartBadgeInfo();
                // 撤销当前订单的提交，调用单据unsubmit操作
                long id = (long) this.getModel().getValue("id");
                // The unsubmit has to run before the throw, or the order would stay submitted.
                OperationServiceHelper.executeOperate("unsubmit", "ocbsoc_saleorder", new Long[] { id },
                        CommonUtils.getOperateOption());
                throw new KDBizException("操作失败，此购物车有商品已被他人下单");
            }

        }
    }
}
