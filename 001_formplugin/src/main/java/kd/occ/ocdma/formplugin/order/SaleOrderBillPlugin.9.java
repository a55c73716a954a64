package kd.occ.ocdma.formplugin.order;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.enums.PromotionDiscounTypeEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.occ.ocepfp.common.entity.Auxpty;
import kd.occ.ocepfp.core.service.auxpty.AuxptyHelper;

public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {

    /**
     * Returns {promotion selected, price selected}. An unmatched or null type leaves both false.
     * In the customer and company branches, priceDiscount and planeDeductAmount must be non-null.
     * A tie picks promotion in both branches.
     */
    private boolean[] getDiscountType(String discountType, BigDecimal priceDiscount, BigDecimal planeDeductAmount) {
        boolean isSelectPriceDiscount = false;
        boolean isSelectPromotionDiscount = false;
        if (PromotionDiscounTypeEnum.PROMOTIONDISCOUNT.getValue().equals(discountType)) {
            isSelectPromotionDiscount = true;
            isSelectPriceDiscount = false;
        } else if (PromotionDiscounTypeEnum.PROMOTION_PRICEDISCOUNT.getValue().equals(discountType)) {
            isSelectPromotionDiscount = true;
            isSelectPriceDiscount = true;
        } else if (PromotionDiscounTypeEnum.CUSOMTER_PROMOTIONDISCOUNT.getValue().equals(discountType)) {
            //金额相等时取促销优惠
            if (priceDiscount.compareTo(planeDeductAmount) > 0) {
                isSelectPromotionDiscount = false;
                isSelectPriceDiscount = true;
            } else {
                isSelectPromotionDiscount = true;
                isSelectPriceDiscount = false;

            }
        } else if (PromotionDiscounTypeEnum.COMPANY_PROMOTIONDISCOUNT.getValue().equals(discountType)) {
            //金额相等时取促销优惠
            if (priceDiscount.compareTo(planeDeductAmount) < 0) {
                isSelectPromotionDiscount = false;
                isSelectPriceDiscount = true;

            } else {
                isSelectPromotionDiscount = true;
                isSelectPriceDiscount = false;

            }
        }
        boolean[] select = new boolean[2];
        select[0] = isSelectPromotionDiscount;
        select[1] = isSelectPriceDiscount;
        return select;
    }

    /**
     * @param promotionEntryColl 品项优惠分配明细
     * @param entryId            品项分录id
     * @param promotionDiscount  优惠金额
     */
    private void setActualDeductAmount(List<DynamicObject> promotionEntryColl, long entryId, BigDecimal promotionDiscount) {
        int size = promotionEntryColl.size();
        for (int i = 0; i < size; i++) {
            long orderEntryId = promotionEntryColl.get(i).getLong("orderentryid");
            DynamicObject promotionEntryDynObj = promotionEntryColl.get(i);
            BigDecimal planeAmount = promotionEntryDynObj.getBigDecimal("planedeductamount");
            if (orderEntryId == entryId && promotionDiscount.compareTo(BigDecimal.ZERO) > 0 && planeAmount.compareTo(BigDecimal.ZERO) > 0) { // 优惠大于0，并且当前分录存在应分配金额，才进行分配。

                // A row gets at most its planned amount. The remainder drops by the full planned
                // amount, not by what was assigned. For a discount of 100 over rows planned 60 and
                // 70: 60, then 40, leaving -30. Once the remainder is zero or below, later rows
                // are skipped.
                BigDecimal actualAmount = planeAmount.compareTo(promotionDiscount) <= 0 ? planeAmount : promotionDiscount;
                //设置实际扣除金额
                getModel().setValue("actualdeductamount", actualAmount, promotionEntryDynObj.getInt("seq") - 1);
                //剩余分配的优惠金额
                promotionDiscount = promotionDiscount.subtract(planeAmount);
            }
        }
    }

    /**
     * @param entityKey entryentity
     * @param fieldKey  qty
     * @return entryentity.qty qty
     */
    private String getEntityFieldKey(String entityKey, String fieldKey) {
        // For ("entryentity", "qty") the result is "entryentity.qty qty", i.e. the path followed
        // by the field key as alias.
        return String.join(".", entityKey, fieldKey) + " " + fieldKey;
    }

    /**
     * 组合品项 变更
     *
     * @param combineItemId 组合品项id
     * @param rowIndex      组合品项所在行
     */
    private void combineSubItemChange(long combineItemId, int rowIndex) {

        // The item fields are set before combinationid. Change handling is turned back on
        // afterwards.
        setItemEntityFieldInfo(rowIndex);
        setValue("combinationid", combineItemId, rowIndex, false);
        triggerChangeEvent = true;
    }

    private long getAuxptyId(int index) {
        Object auxpty = getEntryF7PKValue("itementry", "auxptyid", index);
        // A missing auxiliary property maps to 0. The item and unit getters below unbox directly,
        // so a null value there fails.
        return auxpty == null ? 0 : (long) auxpty;
    }

    private long getItemId(int index) {
        return (long) getEntryF7PKValue("itementry", "itemid", index);
    }

    private long getUnitId(int index) {
        return (long) getEntryF7PKValue("itementry", "unit", index);
    }

    private long getSupplyRelationId(int index) {
        return (long) getF7PKValue("supplierid");
    }



    private void setAuxptyValue(int index) {
        CardEntry cardEntry = (CardEntry) getControl("itementry");
        long auxptyId = getAuxptyId(index);
        // Without an auxiliary property, or without a name found for it, the card row's label
        // keeps its previous text.
        if (auxptyId != 0) {
            Auxpty auxpty = AuxptyHelper.getAuxptyName(auxptyId);
            if (auxpty != null) {
                Map<String, Object> mapTextfield = new HashMap<>(1);
                Map<String, Object> labelField = new HashMap<>(1);
                labelField.put("text", auxpty.getAuxptyName());
                mapTextfield.put("auxpty_value", labelField);
                cardEntry.setCustomProperties(cardEntry.getKey(), index, mapTextfield);
            }
        }
    }



    /**
     * 设置字段可用和可见
     */
    private void setFiledEnableAndVisible() {
        setItemEntityFiledVisible();
        setFeildMustInputByInvoiceType();
    }

    /**
     * 由开票类型控制开票抬头、开票电话、开票地址
     *
     */
    private void setFeildMustInputByInvoiceType() {
        Object invoiceType=getValue("invoicetype");
        // The invoice taker, phone and address are required only for a non-empty invoice type
        // other than "2". The same rule enables the taker and address fields.
        boolean flag=!kd.occ.ocbase.common.util.StringUtils.isEmpty(invoiceType) && !"2".equals(invoiceType);

        setMustInput("invoeicetakerid",flag);
        setMustInput("invoicephone",flag);
        setMustInput("invoiceaddress",flag);


        //按开票类型设置开票抬头和地址是否可录
        getView().setEnable(flag,"invoeicetakerid","invoiceaddress");

    }


    private long getOrderChannelId() {
        return (Long) getF7PKValue("orderchannelid");
    }

    private long getSaleOrgId() {
        return (Long) getF7PKValue("saleorgid");
    }



    /**
     * 创建收款分录 行 并设置可用金额
     */
    private void createRecEntityAndUseAmount() {
        createRecEntityNewEntryRow();
        setUseAmountByRecEntity();
    }

    /**
     * 创建收款分录 行
     */
    private void createRecEntityNewEntryRow() {
        DynamicObjectCollection offsetDynObjColl = SaleOrderBusinessHelper.getReceiptOffsetDynObjColl();
        if (CommonUtils.isNull(offsetDynObjColl)) {
            return;
        }

        DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");

        // 获得已经在收款分录中存在的 收款抵扣项id集合
        Set<Long> offsetIdSet = recEntryColl.stream().map(obj -> DynamicObjectUtils.getPkValue(obj,"receiptoffsetid")).collect(Collectors.toSet());
        // 除去 收款分录中已存在的 收款抵扣项
        List<DynamicObject> offsetDynObjList = offsetDynObjColl.stream().filter(obj -> !offsetIdSet.contains(obj.getLong("id"))).collect(Collectors.toList());
        if (CommonUtils.isNull(offsetDynObjList)) {
            return;
        }

        // The returned indexes follow the order of offsetDynObjList, which the loop relies on.
        int[] addRowIndexs= getModel().batchCreateNewEntryRow("recentryentity",offsetDynObjList.size());
        int index=0;
        // Change handling is switched off while new rows are filled, so the three values go in
        // without firing per-field reactions. It is switched back on after the loop.
        triggerChangeEvent=false;
        for (DynamicObject offsetDynObj : offsetDynObjList) {
            int rowIndex = addRowIndexs[index];
            setValue("receiptoffset", offsetDynObj.getLong("id"), rowIndex);
            setValue("accounttype", offsetDynObj.getLong("moneyaccountid"), rowIndex);
            setValue("isshareoffset", offsetDynObj.getLong("isshareoffset"), rowIndex);
            index++;
        }
        triggerChangeEvent=true;

    }

    /**
     * 品项分录 根据 收款分录 设置可使用金额
     */
    private void setUseAmountByRecEntity() {
        DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");
        if (CommonUtils.isNull(recEntryColl)) {
            return;
        }
        DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
        for (DynamicObject entryDynObj : itemEntryColl) {
            // seq is 1-based; the model row index is seq - 1, here and throughout.
            calculateRecBillAmount("orderlinetypeid", entryDynObj.getInt("seq") - 1);
        }
    }

    /**
     * 根据 订货品项行特性 支付账户 品项行金额 计算收款分录各账户的单据金额
     *
     * @param key
     * @param index
     */
    private void calculateRecBillAmount(String key, int index) {
        // Cases fall through on purpose. "orderlinetypeid" first resets ispresent, then runs the
        // standard-price step of the qty/price group, then reaches the shared break. Only keys
        // listed here go on to recalculate; any other key returns.
        switch (key) {
            case "orderlinetypeid":
                if (index < 0) {
                    break;
                }
                boolean autoEdit = getBooleanValue("autoedititementry");
                if (!autoEdit) {
                    long orderLineTypeId = DynamicObjectUtils.getPkValue(getF7Value("orderlinetypeid", index));
                    // ispresent is true only for this one fixed line-type id; every other line
                    // type, including none (id 0), sets it false.
                    boolean isPresent = 1275450424601722880L == orderLineTypeId;
                    setValue("ispresent", isPresent, index);
                }
            case "qty":
            case "price":
            case "taxprice":
            case "pricediscount":
            case "promotiondiscount":
                if (index < 0) {
                    break;
                }
                // Rows not flagged ispresent take actualtaxprice as standardprice; flagged rows
                // keep their standardprice.
                boolean isPresent = getBooleanValue("ispresent", index);
                if (!isPresent) {
                    setValue("standardprice", getValue("actualtaxprice", index), index);
                }
            case "settlecurrencyid":
            case "settleorgid":
                break;
            default:
                return;
        }


        //获得收款账户分录
        DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");
        List<DynamicObject> recEntryList = new ArrayList<>(recEntryColl);

        //获得订货品项行特性抵扣方式为1的品项分录,按支付账户分组
        DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
        // Only item rows whose line type has offsettype "1" count. They are grouped by the line
        // type's money account, and rows without an account fall under key 0, which is skipped
        // below.
        Map<Long, List<DynamicObject>> orderLindeTypeMap = itemEntryColl.stream().filter(dynObj -> "1".equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype")))
                .collect(Collectors.groupingBy(dynObj -> DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid")));
        //初始化收款分录金额
        for (DynamicObject recEntryDynObj : recEntryList) {
            int rowIndex = recEntryDynObj.getInt("seq") - 1;
            setValue("billamount", null, rowIndex);
            setValue("usedamount", null, rowIndex);//使用金额
            setValue("tipmsg", null, rowIndex);//提示
            setValue("isenough", Boolean.FALSE, rowIndex);//是否充足
        }
        //计算 收款分录 各账户 单据金额
        for (Map.Entry<Long, List<DynamicObject>> entry : orderLindeTypeMap.entrySet()) {
            long accountId = entry.getKey();
            if (accountId == 0) {//未设置支付账户
                continue;
            }
            List<DynamicObject> itemEntryDynObjList = entry.getValue();

            //同一支付账户汇总非组合品项行的 含税金额之和
            BigDecimal sumTaxAmount = itemEntryDynObjList.stream().filter(dynObj -> !isCombEntry(dynObj.getDynamicObject("itemid"))).map(dynObj -> dynObj.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

            List<DynamicObject> recEntryDynObjList = recEntryList.stream().filter(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "accounttype") == accountId).collect(Collectors.toList());
            if (CommonUtils.isNull(recEntryDynObjList)) {//当前 账户 在 收款分录 不存在
                continue;
            }
            // Only the first receipt row for an account receives its bill amount. Other rows for
            // the same account stay cleared.
            int rowIndex = recEntryDynObjList.get(0).getInt("seq") - 1;

            setValue("usedamount", null, rowIndex);//使用金额
            setValue("billamount", sumTaxAmount, rowIndex);//设置 单据金额
        }
        // Lock state is re-evaluated because the accounts used by item rows may have changed.
        setRecentryentityEnable(recEntryColl);
    }

    /**
     * 设置收款分录行的可录状态
     *
     * @param rowIndex
     */
    private void setRecentryentityEnable(int rowIndex) {
        DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
        //品项分录中抵扣方式为1的账户集合
        List<Long> itemEntryList = itemEntryColl.stream()
                .filter(obj -> "1".equals(DynamicObjectUtils.getString(obj.getDynamicObject("orderlinetypeid"), "offsettype")))
                .map(obj -> DynamicObjectUtils.getPkValue(obj.getDynamicObject("orderlinetypeid"), "moneyaccountid"))
                .collect(Collectors.toList());
        String type = DynamicObjectUtils.getString(getF7Value("receiptoffset", rowIndex), "type");
        DynamicObject accountDynObj = getF7Value("accounttype", rowIndex);
        long accountId = DynamicObjectUtils.getPkValue(accountDynObj);
        Boolean isEnable = Boolean.TRUE;
        // A row is locked when its offset type is "2", when an offset-type-1 item row already uses
        // its account, or when the account supports items.
        if ("2".equals(type) || itemEntryList.contains(accountId)
                || DynamicObjectUtils.getBoolean(accountDynObj, "issupportitem")) { //类型为2、账户已被品项使用或账户支持物品时 不可录入
            isEnable = Boolean.FALSE;
        }
        getView().setEnable(isEnable, rowIndex, "receiptoffset");

        String recUseTypeStr = CustomerParamsUtil.getRecUseType(getF7PKValue("saleorgid"));
        boolean flag = "1".equals(recUseTypeStr);
        // usedamount is editable only when the sales org's receipt use type is "1" and the row is
        // not locked. The grey background marks the locked state.
        getView().setEnable(flag && isEnable, rowIndex, "usedamount");
        setCellBackColor("recentryentity", "usedamount", rowIndex,
                flag&&isEnable ? "#ffffff" : "#f2f2f2");
    }

    /**
     * 根据支付账户 和 结算组织 结算币信息  获得账户可用余额
     * @param key
     * @param rowIndex
     */
    private void getRebateAccountAmountInfo(String key,int rowIndex) {
    	boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();//是否使用返利余额
    	if(!isuserebateamount) {
    		return;
    	}
		
		switch(key) {
		case "accounttype"://支付账户
		case "settlecurrencyid"://结算币种
		case "settleorgid"://结算组织
		case "orderchannelid"://订货渠道
			// A new account affects only its own row. The header keys change the balance of every
			// row, so all rows are refreshed. rowIndex is counted from 0 in collection order.
			if("accounttype".equals(key)){
				DynamicObject accounTypeDynObj = getEntryF7Value("recentryentity", "accounttype", rowIndex);//返利账户F7 业务数据
				setAvailableBalance( accounTypeDynObj, rowIndex);
			}else{//重新设置可用余额
				DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");
				rowIndex=0;
				for(DynamicObject recEntryDynObj : recEntryColl){
					DynamicObject accounTypeDynObj = recEntryDynObj.getDynamicObject("accounttype");//返利账户F7 业务数据
					setAvailableBalance( accounTypeDynObj, rowIndex);
					rowIndex++;
				}
			}
			DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");//收款分录
			int size = recEntryColl.size();
			for (int i = 0; i < size; i++) {
				// Rows of offset type "2" are locked again after any balance refresh.
				boolean isPayment = "2".equals(
						DynamicObjectUtils.getString(getEntryF7Value("recentryentity", "receiptoffset", i), "type"));
				if(isPayment){
					getView().setEnable(Boolean.FALSE, i, "receiptoffset", "usedamount");
				}
			}

		
		}
	}
	
	/**
	 * 获得账户可用余额,并设置到收款分录里可用余额字段
	 * @param receiptOffsetDynObj
	 * @param rowIndex
	 */
	private void setAvailableBalance(DynamicObject receiptOffsetDynObj, int rowIndex) {
		long accountId=0L;
		if(receiptOffsetDynObj!=null){
			accountId= receiptOffsetDynObj.getLong("id");
		}
		BigDecimal availableBalanceAmount = BigDecimal.ZERO;
        // With no account the balance stays zero and no lookup is made. Otherwise the header ids
        // are unboxed, so settle org, balance channel, sale channel and settle currency must all
        // be set.
        if (accountId > 0) {
			long settleOrgId = (long) getModel().getValue("settleorgid_id");
			long channelId = (long) getModel().getValue("balancechannelid_id");
			long saleChannelId = (long) getModel().getValue("salechannelid_id");
			long customerId = 0L;
			DynamicObject balanceChannel = (DynamicObject) getModel().getValue("balancechannelid");
			if (balanceChannel != null) {
				customerId = balanceChannel.getLong("customer_id");
			}
			long settleCurrencyId = (long) getModel().getValue("settlecurrencyid_id");
			availableBalanceAmount = SaleOrderBusinessHelper.getAvailableBalanceAmount(settleOrgId, customerId, channelId, saleChannelId, settleCurrencyId,
					accountId);
        }
		setValue("availablebalance", availableBalanceAmount, rowIndex);
	}
	
	
	/**
	 * 设置收款分录每一行可录
	 * @param recEntryColl
	 */
	private void setRecentryentityEnable(DynamicObjectCollection recEntryColl){
		for(DynamicObject recEntryDynObj : recEntryColl){
			setRecentryentityEnable(recEntryDynObj.getInt("seq") - 1);
		}
	}

	/**
	 * 收款分录-使用金额变化后事件
	 * @param oldValue
	 * @param rowIndex
	 */
	private void usedAmountChange(Object oldValue, int rowIndex){
		DynamicObject receiptOffsetDynObj = getEntryF7Value("recentryentity", "receiptoffset", rowIndex);//收款抵扣项F7 业务数据
		String typeStr = "";//收款抵扣项类型
		if(receiptOffsetDynObj!=null){
			typeStr = receiptOffsetDynObj.getString("type");
		}
		// Only type "3" (manual adjustment) may go negative. Other types restore the previous
		// value and show a tip.
		if(!"3".equals(typeStr)){//类型不为3时 输入值需大于等于0
			BigDecimal usedAmount = (BigDecimal) getValue("usedamount", rowIndex);//使用金额
			if(usedAmount.compareTo(BigDecimal.ZERO)<0){//负数
				setValue("usedamount", oldValue, rowIndex, false);
				getView().showTipNotification(ResManager.loadKDString("非手工调整的收款抵扣类型不允许输入负数。","SaleOrderEdit_9", "occ-ocbsoc-formplugin"));
				return;
			}
		}
		
		//启用返利金额且类型为1时 金额不能大于当前可用余额
		boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();
		// When rebate balance is used, a type "1" row cannot exceed its available balance. A value
		// over it is rolled back.
		if(isuserebateamount && "1".equals(typeStr)){
			BigDecimal usedAmount = (BigDecimal) getValue("usedamount", rowIndex);//使用金额
			BigDecimal availableBalanceAmount = (BigDecimal) getValue("availablebalance", rowIndex);//可用余额
			if(usedAmount.compareTo(availableBalanceAmount) > 0){//超过可用余额
				
				setValue("usedamount", oldValue, rowIndex, false);
				
				getView().showTipNotification(ResManager.loadKDString("本次抵扣金额不能大于当前可用余额。","SaleOrderEdit_10","occ-ocbsoc-formplugin"));
				
				return;
			}
			
		}
		
		// Totals are recalculated only after the new value passes both checks.
		calcualteSumUnRecAmount();
	}

	/**
	 * 清除 收款抵扣项为指定项 且账户不在品项分录抵扣账户中的 收款分录的使用金额。
	 */
	private void clearPaymentRecEntry() {
		DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
		//品项分录中抵扣方式为1的账户集合
		Set<Long> accountIdSet = itemEntryColl.stream()
				.filter(obj -> "1".equals(DynamicObjectUtils.getString(obj.getDynamicObject("orderlinetypeid"), "offsettype")))
				.map(obj -> DynamicObjectUtils.getPkValue(obj.getDynamicObject("orderlinetypeid"), "moneyaccountid"))
				.collect(Collectors.toSet());

		DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");//收款分录
		for(DynamicObject recEntryDynObj : recEntryColl){
			// Only rows with this fixed offset item lose their used amount, and only when no
			// offset-type-1 item row uses their account.
			if (DynamicObjectUtils.getPkValue(recEntryDynObj, "receiptoffset") == 1026781817216422912L &&
					!accountIdSet.contains(DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttype"))) {
				setValue("usedamount", null, recEntryDynObj.getInt("seq") - 1, false);

			}
		}
		triggerChangeEvent = true;
	}
	
	
	
	
	
	
	/**
	 * 计算合计未收金额
	 * 	1. 已收金额 = 收款抵扣项类型为1、4的收款分录使用金额之和 减去 收款抵扣项类型为3的收款分录使用金额之和；
	 * 	2. 合计未收金额 = 合计应收金额 减去 已收金额;
	 */
	private void calcualteSumUnRecAmount() {
		
		DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");//收款分录
		
		//1. 收款抵扣项类型为1、4的收款分录使用金额之和
		BigDecimal sumUsedAmount = recEntryColl.stream()
				.filter(obj-> "1".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffset"), "type"))||
						"4".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffset"), "type")) )
				.map(obj -> obj.getBigDecimal("usedamount"))
				.reduce(BigDecimal.ZERO,BigDecimal::add);
		
		//2. 减去收款抵扣项类型为3的收款分录的使用金额之和
		BigDecimal manualUsedAmount = recEntryColl.stream()
				.filter(obj-> "3".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffset"), "type")) )
				.map(obj -> obj.getBigDecimal("usedamount"))
				.reduce(BigDecimal.ZERO,BigDecimal::add)
				.negate();
		// For type 1 = 300, type 4 = 100 and type 3 = 50, the received amount is 350. With 1000
		// receivable, 650 stays unreceived.
		sumUsedAmount = sumUsedAmount.add(manualUsedAmount);
		
		//合计应收金额
		BigDecimal sumReceivableaAmount = new BigDecimal(getValue("sumreceivableamount").toString());
		
		//3.已收金额
		setValue("sumrecamount", sumUsedAmount);
		
		//合计未收金额 = 合计应收金额 - 已收金额
		setValue("sumunrecamount", sumReceivableaAmount.subtract(sumUsedAmount));
		
		
	}

	/**
	 * 根据单据金额设置提示
	 * @param rowIndex
	 */
	private void setTipMsgByBillAmount(int rowIndex){
		BigDecimal billAmount = (BigDecimal)getValue("billamount",rowIndex);
		String tipMsg = "";
		// A zero bill amount and a row already marked enough both leave the tip and used amount
		// untouched.
		if(billAmount.compareTo(BigDecimal.ZERO)==0){
			return;
		}
		boolean isEnough = getBooleanValue("isenough", rowIndex);
		if(isEnough){
			return;
		}
		BigDecimal availableBalanceAmount = (BigDecimal)getValue("availablebalance",rowIndex);
		// An equal balance counts as enough, and the whole bill amount is filled in as used.
		if(availableBalanceAmount.compareTo(billAmount)>=0){
			tipMsg = "余额充足";
			setValue("usedamount", billAmount, rowIndex);
			setValue("isenough", Boolean.TRUE, rowIndex);
		}else{
			String accounType = DynamicObjectUtils.getString(getF7Value("accounttype", rowIndex), "accounttype");
			if("C".equals(accounType)){//账户类型为C时提示还需打款金额
				// For bill 500 and balance 320 on a "C" account, the tip asks for at least 180.
				// setScale has no rounding mode here, so it throws ArithmeticException if the
				// difference has more decimals than the amount precision.
				tipMsg = MessageFormat.format("订单超额，至少还需打款{0}元",billAmount.subtract(availableBalanceAmount).setScale(getAmtPrecision()).toString());
			}else{
				tipMsg = "订单超额";
			}
			setValue("usedamount", null, rowIndex);
			setValue("isenough", Boolean.FALSE, rowIndex);
		}
		setValue("tipmsg", tipMsg, rowIndex);
	}

	

}
