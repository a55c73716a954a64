package kd.occ.ocdma.formplugin.order;
import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.sdk.occ.ocdma.extpoint.ISaleOrderMoblie;
import kd.sdk.occ.ocdma.extpoint.SaleOrderMobile;

/**
 * Mobile sales order form: it loads an order for view, edit or new entry and keeps combination
 * children, promotions and receipt deductions in step with item changes.
 */
public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {

	/**
	 * Filled by getOrder() during edit loading; afterCreateNewData reads it again in edit mode.
	 */
	DynamicObject order = null;

	PluginProxy<ISaleOrderMoblie> pluginProxy = PluginProxy.create(new SaleOrderMobile(), ISaleOrderMoblie.class,
			"occ.ocdma.ocdma_saleorder_add.ext", null);

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		EntryProp prop = e.getEntryProp();
		if ("itementry".equals(prop.getName())) {
			// 需要联动同时删除组合关系
			int[] selectIndex = e.getRowIndexs();
			for (int rowIndex : selectIndex) {
				DynamicObject entry = this.getModel().getEntryRowEntity("itementry", rowIndex);
				// One combination child in the selection cancels the whole delete; children are
				// only removed together with their parent.
				if (entry.getLong("combineparentid") != 0L) {
					e.setCancel(true);
					this.getView().showTipNotification("不能删除组合商品子件。");
					return;
				}
			}

			boolean autoDeleteRow = getBooleanValue("autodeleterow");
			if (!autoDeleteRow) {
				Date promotionUpateTime = this.getDateFieldValue("promotionupatetime");
				// 该字段有赋值，说明已经处理过优惠匹配
				if (promotionUpateTime != null) {
					// The flag is set before cancelling so that a later delete of these rows skips
					// this prompt and removes the rows and their children.
					this.setValue("autodeleterow", true);
					e.setCancel(true);
					showCancelmatchPromotionConfirm("");
					return;
				}
			}
			// Passing false queues only the children; the selected parent rows are left for the
			// platform's own delete, since the event is not cancelled. Because the children sit
			// below their parents, removing them first keeps the selected indices valid.
			removeCombineEntry(selectIndex, false);

		} else if ("recentryentity".equals(prop.getName())) {
			int[] rowIndexs = e.getRowIndexs();
			for (int rowIndex : rowIndexs) {
				DynamicObject offsetDynObj = getEntryF7Value("recentryentity",
						"receiptoffset", rowIndex);
				if ("2".equals(DynamicObjectUtils.getString(offsetDynObj, "type"))) {
					// 收款分类为预付款一行，不允许删除
					e.setCancel(true);
					this.getView().showMessage("不能删除收款抵扣类型为预付款的分录行。");
				}
			}
		}
	}

	/**
	 * 传入删除商品主件的下标，同时移除其组合关系子件
	 *
	 * @param currentRowIndexs 所选下标
	 */
	private void removeCombineEntry(int[] currentRowIndexs, boolean deleteCurrentRow) {
		Set<Integer> deleteIndexSet = getDeleteIndexSet(currentRowIndexs, deleteCurrentRow);
		if (!CommonUtils.isNull(deleteIndexSet)) {
			int[] deleteIndexs = deleteIndexSet.stream().mapToInt(Integer::valueOf).toArray();
			// Rows are removed between beginInit and endInit so the deletion does not fire change
			// events row by row; the grid is refreshed afterwards.
			getModel().beginInit();
			getModel().deleteEntryRows("itementry", deleteIndexs);
			getModel().endInit();
			this.getView().updateView("itementry");
		}
	}

	/**
	 * 获取需要删除的行坐标集合
	 */
	private Set<Integer> getDeleteIndexSet(int[] currentRowIndexs, boolean deleteCurrentRow) {
		Set<Integer> deleteIndexSet = new HashSet<>(10);
		for (int currentRowIndex : currentRowIndexs) {
			DynamicObject rowInfo = getRowInfo("itementry", currentRowIndex);
			Object parentEntryId = rowInfo != null ? rowInfo.getPkValue() : null;

			if (deleteCurrentRow) {
				deleteIndexSet.add(currentRowIndex);
			}
			// Only rows with a positive primary key can be parents, and children point to that key
			// through combineparentid. The set keeps an index once even when several selected
			// parents reach it.
			if (parentEntryId != null && Long.parseLong(parentEntryId.toString()) > 0L) {
				int index = 1;
				DynamicObjectCollection entryColl = getModel().getEntryEntity("itementry");
				// Only rows below the selected one are scanned, so combination children are
				// expected to follow their parent. For example, with 5 rows and the parent at
				// index 1, count is 4 and indices 2 to 4 are checked.
				int count = entryColl.size() - currentRowIndex;// 用于循环次数,避免删除一行后重新执行循环次数，导致前面删掉的子件漏删
				for (int i = 1; i < count; i++) {
					// 加上循环次数
					index = currentRowIndex + i;

					DynamicObject entryDynObj = getRowInfo("itementry", index);
					if (parentEntryId.equals(entryDynObj.get("combineparentid"))) {
						deleteIndexSet.add(index);
					}
				}
			}
		}
		return deleteIndexSet;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (!triggerChangeEvent) {
			return;
		}
		String key = e.getProperty().getName();
		// Only the first change in the change set is handled.
		Object oldValue = e.getChangeSet()[0].getOldValue();
		Object newValue = e.getChangeSet()[0].getNewValue();
		int rowIndex = getRowIndex(e);

		// When cancelMatchPromotion reports the change is refused, the old value is written back
		// and no further handling runs.
		if (cancelMatchPromotion(key, oldValue, newValue, rowIndex)) {
			setValue(key, oldValue, rowIndex, false);
			return;
		}

		switch (key) {
			case "itemid":
				DynamicObject goodItem = (DynamicObject) e.getChangeSet()[0].getNewValue();
				if (goodItem == null) {
					clearItemData(rowIndex);
					calcOrderData();
					return;
				}
				setItemEntityFieldInfo(rowIndex);
				break;
			case "qty":
				DynamicObject unit = (DynamicObject) getValue("unit", rowIndex);
				String unitName = "";
				if (unit != null) {
					unitName = unit.getString("name");
				}
				BigDecimal itemQty = BigDecimalUtil.toBigDecimal(newValue);
				BigDecimal oldItemQty = BigDecimalUtil.toBigDecimal(oldValue);
				boolean isAdd = true;
				if (itemQty.compareTo(oldItemQty) < 0) {
					isAdd = false;
				}
				boolean isPresent = (Boolean) getValue("ispresent", rowIndex);
				/* 校验限购是否已经达到最大值 start */
				String errorMsg = getOrderQuantityMsg(rowIndex, unitName, itemQty, isAdd);
				// Gift lines bypass the purchase-limit check.
				if (isPresent || kd.occ.ocbase.common.util.StringUtils.isEmpty(errorMsg)) {
					setCombineItemQty(itemQty, rowIndex);
					setItemAmount(rowIndex);
					break;
				}
				// A failed limit check returns text of the form "message&quantity": the part after
				// "&" is the allowed quantity and the part before it is the tip shown.
				itemQty = new BigDecimal(errorMsg.split("&")[1]);
				errorMsg = errorMsg.split("&")[0];
				// Under strong control the quantity is forced to the allowed value. Otherwise the
				// entry stands, except that an allowed value of zero or less resets it to 1.
				if (SysParamsUtil.isOrderQuantityStrongControl()) {
					setValue("qty", itemQty, rowIndex, true);
				} else {
					if (itemQty.compareTo(BigDecimal.ZERO) <= 0) {
						itemQty = BigDecimal.ONE;
						setValue("qty", itemQty, rowIndex, true);
					}
				}
				/* 校验限购是否已经达到最大值 end */
				getView().showTipNotification(errorMsg);
				// Returning here skips the recalculation at the end of the method for this change.
				return;
			case "ispresent":
				setPriceByPresent(rowIndex);
				break;
			case "auxptyid":
				setAuxptyValue(rowIndex);
				// Change handling is switched back on after setAuxptyValue, so later edits are
				// processed again.
				triggerChangeEvent = true;
				break;
			case "invoicetype":
				setFeildMustInputByInvoiceType();
				break;
			case "usedamount":
				usedAmountChange(oldValue, rowIndex);
				clearPaymentRecEntry();
				paymentInfoChange();
				break;
			case "billamount":
				setTipMsgByBillAmount(rowIndex);
				break;
			case "orderlinetypeid":
				if (newValue == null) {
					// A cleared order line type falls back to the default type.
					this.setValue("orderlinetypeid", this.getOrderlinetypeId(), rowIndex);
				}
				setOrderLineTypeEnable();
				break;

		}
		// The recalculations run in a fixed order: row algorithm, tax price, combination child
		// fields, order totals, then receipt amounts.
		this.getAlgorithm().calByChange(e);
		fetchTaxPrice(key, rowIndex);
		setCombineSubItemField(key, rowIndex);
		calcOrderData();
		calculateRecBillAmount(key, rowIndex);
	}

	/**
	 * 设置组合商品子件的数量
	 *
	 * @param itemQty 主件数量
	 */
	private void setCombineItemQty(BigDecimal itemQty, int rowIndex) {
		DynamicObject entryRow = this.getModel().getEntryRowEntity("itementry", rowIndex);
		long combineItemId = entryRow.getLong("combinationid_id");
		long combineParentId = entryRow.getLong("combineparentid");
		// 组合商品主件
		if (combineItemId != 0 && combineParentId == 0) {
			long entryId = entryRow.getLong("id");
			DynamicObjectCollection entryList = this.getModel().getEntryEntity("itementry");
			for (DynamicObject entry : entryList) {
				if (entry.getLong("combineparentid") == entryId) {
					int rowId = entryList.indexOf(entry);
					// Child quantity is the parent quantity times the child's per-parent quantity,
					// e.g. parent 3 × subitemqty 2 gives 6. Children are not parents themselves,
					// so the change events this fires do not cascade further.
					this.setValue("qty", itemQty.multiply(entry.getBigDecimal("subitemqty")),
							rowId);
				}
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		this.getPageCache().put("operationStatus", this.getView().getFormShowParameter().getStatus().toString());

		IFormView view = getView();

		// View mode returns before totals and payment info are recalculated.
		if (isView()) {
			viewOrder();
			return;
		} else if (isEdit()) {
			modifyOrder();

			// 互斥
			String billNo = (String) getModel().getValue("billno");
			long orderId = (Long) getModel().getValue("id");
			// If the edit lock on this order cannot be taken, the page returns to the order list
			// instead of opening the order.
			if (!createDataMutex(billNo, orderId, true)) {
				this.toOrderList(view);
				return;
			}
			// The locked order id is kept in the page cache under "mutexorder".
			view.getPageCache().put("mutexorder", orderId + "");
		} else if (isAddNew()) {
			String parentFormId = view.getFormShowParameter().getParentFormId();
			if ("ocdma_cart".equals(parentFormId)) {
				this.loadOrderFromCart();
			} else if ("ocdma_saleorder_list".equals(parentFormId)) {
				// 订货单查询过来的
				loadOrderFromList();
			}
			// 补齐其它信息
			this.initBaseData();
		}

		this.initRecEntryEntity();
		this.getAlgorithm().calTotalFields();

		this.calcOrderData();

		// 修改单据，把已使用金额复制到分录内
		if (isEdit()) {
			DynamicObjectCollection recEntries = this.order.getDynamicObjectCollection("recentryentity");
			if (recEntries != null && recEntries.isEmpty() == false) {
				for (int i = 0; i < recEntries.size(); i++) {

					DynamicObject recEntry = (DynamicObject) recEntries.get(i);

					// Saved used amounts are written again after the totals are recalculated, so
					// the stored values are the ones shown.
					this.setValue("usedamount", recEntry.getBigDecimal("usedamount"), i);
				}
			}
		}

		this.paymentInfoChange();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 逐行设置辅助属性
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("itementry");
		for (int i = 0; i < entryEntity.size(); i++) {
			this.setAuxptyValue(i);
		}

		// 设置字段可用性与可见性
		setFiledEnableAndVisible();
	}

	/**
	 * 修改订单
	 */
	private void modifyOrder() {
		// The "orderId" parameter must be present in edit mode; the unboxing fails on null.
		long orderId = (Long) this.getParameter("orderId");
		this.getModel().setValue("id", orderId);

		/* 加载订单对象 start */
		this.getOrder();

		/* 加载订单对象 end */

		this.setValue("billno", this.order.get("billno"));
		this.setValue("orderdate", this.order.get("orderdate"));
		this.setValue("uuid", this.order.get("uuid"));// 唯一码

		DynamicObjectCollection itemEntry = this.order.getDynamicObjectCollection("itementry");
		// The header receiving address is taken from the first item line, so the order is expected
		// to have at least one item line.
		this.setValue("receiveaddressid", //
				itemEntry.get(0).get("entryreceiveaddressid"));

		this.setValue("saleorgid",
				DynamicObjectUtils.getDynamicObjectLPkValue(this.order, "saleorgid"));
		this.setValue("salechannelid",
				DynamicObjectUtils.getDynamicObjectLPkValue(this.order, "salechannelid"));
		this.setValue("orderchannelid",
				DynamicObjectUtils.getDynamicObjectLPkValue(this.order, "orderchannelid"));
		this.setValue("balancechannelid",
				DynamicObjectUtils.getDynamicObjectLPkValue(this.order, "balancechannelid"));
		this.setValue("pricechannelid",
				DynamicObjectUtils.getDynamicObjectLPkValue(this.order, "pricechannelid"));
		this.setValue("paytype", this.order.getString("paytype"));
		this.setValue("supplierid",
				DynamicObjectUtils.getDynamicObjectLPkValue(this.order, "supplierid"));
		this.setValue("supplyrelation", this.order.getString("supplyrelation"));

		this.setValue("settleorgid",
				DynamicObjectUtils.getDynamicObjectLPkValue(this.order, "settleorgid"));
		this.setValue("settlecurrencyid",
				DynamicObjectUtils.getDynamicObjectLPkValue(this.order, "settlecurrencyid"));
		this.setValue("vehicleid", this.order.get("vehicleid"));
		this.setValue("orderremark", this.order.get("orderremark"));
		this.setValue("invoicetype", this.order.get("invoicetype"));
		this.setValue("invoeicetakerid", this.order.get("invoeicetakerid"));
		this.setValue("invoicephone", this.order.get("invoicephone"));
		this.setValue("invoiceaddress", this.order.get("invoiceaddress"));
		this.setValue("promotionupatetime", this.order.get("promotionupatetime"));

		if (itemEntry.isEmpty() == false) {
			int[] rowIndexes = this.getModel().batchCreateNewEntryRow("itementry", itemEntry.size());
			for (int i = 0; i < itemEntry.size(); i++) {
				DynamicObject item = (DynamicObject) itemEntry.get(i);
				int rowIndex = rowIndexes[i];
				long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(item, "itemid");

				// 关联原单号
				this.getModel().getEntryRowEntity("itementry", rowIndex).set("id",
						item.getLong("id"));
				this.setValue("itemid", itemId, rowIndex);
				this.setValue("auxptyid",
						DynamicObjectUtils.getDynamicObjectLPkValue(item, "auxptyid"), rowIndex);
				this.setValue("materialid",
						DynamicObjectUtils.getDynamicObjectLPkValue(item, "materialid"), rowIndex);

				// 计价单位
				this.setValue("unit",
						DynamicObjectUtils.getDynamicObjectLPkValue(item, "unit"), rowIndex);
				// 辅助单位
				this.setValue("auxunit",
						DynamicObjectUtils.getDynamicObjectLPkValue(item, "assistunitid"), rowIndex);

				this.setValue("qty", item.getBigDecimal("approveqty"), rowIndex);
				this.setValue("auxqty", item.getBigDecimal("approveassistqty"), rowIndex);
				this.setValue("ispromotion", item.getBoolean("ispromotion"), rowIndex);
				this.setValue("isjoinpromotion", item.getBoolean("isjoinpromotion"),
						rowIndex);
				this.setValue("ispresent", item.getBoolean("ispresent"), rowIndex);
				// 订单明细为对应源数据明细
				this.setValue("entryid", item.getPkValue(), rowIndex);
				this.setItemEntityFieldInfo(rowIndex);

				// Saved prices and discounts are set after setItemEntityFieldInfo, so they replace
				// whatever that call fills in, and calByChange then recomputes the row from the
				// saved tax price.
				this.setValue("taxprice", item.getBigDecimal("taxprice"), rowIndex);
				this.setValue("pricediscount", item.getBigDecimal("pricediscount"), rowIndex);
				this.setValue("oldpricediscount", item.getBigDecimal("oldpricediscount"), rowIndex);
				this.setValue("promotiondiscount", item.getBigDecimal("promotiondiscount"), rowIndex);

				this.getAlgorithm().calByChange("taxprice", rowIndex);

				// 订单行类型
				this.setValue("orderlinetypeid",
						DynamicObjectUtils.getDynamicObjectLPkValue(item, "orderlinetypeid"), rowIndex);

				//设置组合商品相关字段
				this.setValue("combinationid",item.get("combinationid"),rowIndex);
				this.setValue("combineparentid",item.get("combineparentid"),rowIndex);
				this.setValue("pricepercent",item.get("pricepercent"),rowIndex);
				this.setValue("subitemqty",item.get("subitemqty"),rowIndex);
				this.setItemAmount(rowIndex);
			}
		}

		/* 优惠明细 start */

		DynamicObjectCollection promotionEntries = this.order.getDynamicObjectCollection("promotion_entry");
		if (promotionEntries != null && promotionEntries.isEmpty() == false) {
			int[] rowIndexes = this.getModel().batchCreateNewEntryRow("promotion_entry", promotionEntries.size());
			for (int i = 0; i < promotionEntries.size(); i++) {
				int rowIndex = rowIndexes[i];
				// The source row is read by the new row index, which relies on the promotion grid
				// being empty before rows are added so that indices start at 0.
				DynamicObject promotionEntry = (DynamicObject) promotionEntries.get(rowIndex);
				this.getModel().getEntryRowEntity("promotion_entry", rowIndex).set("id",
						promotionEntry.getLong("id"));

				this.setValue("promotionpolicyid",
						DynamicObjectUtils.getDynamicObjectLPkValue(promotionEntry, "promotionpolicyid"), rowIndex);
				this.setValue("promotiongroupno",
						DynamicObjectUtils.getDynamicObjectLPkValue(promotionEntry, "promotiongroupno"), rowIndex);
				this.setValue("promotionispresent", promotionEntry.get("promotionispresent"), rowIndex);
				this.setValue("itemid_p",
						DynamicObjectUtils.getDynamicObjectLPkValue(promotionEntry, "itemid_p"), rowIndex);
				this.setValue("materialid_p",
						DynamicObjectUtils.getDynamicObjectLPkValue(promotionEntry, "materialid_p"), rowIndex);
				this.setValue("unitid_p",
						DynamicObjectUtils.getDynamicObjectLPkValue(promotionEntry, "unitid_p"), rowIndex);
				this.setValue("auxptyid_p",
						DynamicObjectUtils.getDynamicObjectLPkValue(promotionEntry, "auxptyid_p"), rowIndex);
				this.setValue("achieveqty", promotionEntry.get("achieveqty"), rowIndex);
				this.setValue("achieveamount", promotionEntry.get("achieveamount"), rowIndex);
				this.setValue("billachieveqty", promotionEntry.get("billachieveqty"), rowIndex);
				this.setValue("billachieveamount", promotionEntry.get("billachieveamount"), rowIndex);
				this.setValue("pricediscountamount", promotionEntry.get("pricediscountamount"), rowIndex);
				this.setValue("promotionprice", promotionEntry.get("promotionprice"), rowIndex);
				this.setValue("promotiondiscountamount", promotionEntry.get("promotiondiscountamount"), rowIndex);
				this.setValue("discountrate", promotionEntry.get("discountrate"), rowIndex);
				this.setValue("billdiscountrate", promotionEntry.get("billdiscountrate"), rowIndex);
				this.setValue("planedeductamount", promotionEntry.get("planedeductamount"), rowIndex);
				this.setValue("actualdeductamount", promotionEntry.get("actualdeductamount"), rowIndex);
				this.setValue("presentqty", promotionEntry.get("presentqty"), rowIndex);
				this.setValue("presentsumamount", promotionEntry.get("presentsumamount"), rowIndex);

				this.setValue("orderentryid", promotionEntry.get("orderentryid"), rowIndex);
				this.setValue("presentgroupno",
						DynamicObjectUtils.getDynamicObjectLPkValue(promotionEntry, "presentgroupno"), rowIndex);
				this.setValue("betweengrouptype",
						DynamicObjectUtils.getDynamicObjectLPkValue(promotionEntry, "betweengrouptype"), rowIndex);
				this.setValue("ingrouptype",
						DynamicObjectUtils.getDynamicObjectLPkValue(promotionEntry, "ingrouptype"), rowIndex);
				this.setValue("presentprice", promotionEntry.get("presentprice"), rowIndex);
				this.setValue("processstatus", promotionEntry.get("processstatus"), rowIndex);
				this.setValue("selectpresent", promotionEntry.get("selectpresent"), rowIndex);
				this.setValue("resultseq", promotionEntry.get("resultseq"), rowIndex);
			}
		}

		/* 优惠明细 end */

		DynamicObjectCollection recEntries = this.order.getDynamicObjectCollection("recentryentity");
		if (recEntries != null && recEntries.isEmpty() == false) {
			int[] rowIndexes = this.getModel().batchCreateNewEntryRow("recentryentity", recEntries.size());
			for (int i = 0; i < recEntries.size(); i++) {
				int rowIndex = rowIndexes[i];
				// Like the promotion rows, this relies on the receipt grid being empty before rows
				// are added.
				DynamicObject recEntry = (DynamicObject) recEntries.get(rowIndex);
				this.setValue("receiptoffset",
						DynamicObjectUtils.getDynamicObjectLPkValue(recEntry, "receiptoffsetid"), rowIndex);
				this.setValue("accounttype",
						DynamicObjectUtils.getDynamicObjectLPkValue(recEntry, "accounttypeid"), rowIndex);
				this.setValue("billamount", recEntry.getBigDecimal("billamount"),
						rowIndex);
				this.setValue("usedamount", recEntry.getBigDecimal("usedamount"),
						rowIndex);
				this.setValue("tipmsg", recEntry.get("tipmsg"), rowIndex);
				this.setValue("isenough", recEntry.get("isenough"), rowIndex);
			}
		}

		// Extensions registered on the add-order extension point run after the standard loading,
		// with the view and the loaded order.
		this.pluginProxy.callAfter(p -> {
			p.modifyOrder(this.getView(), this.order);
			return null;
		});
	}

	/**
	 * Sets the settlement org to the company of the given sales org; it is cleared when there is
	 * no sales org or no company is found.
	 */
	private void setSettleOrg(DynamicObject saleOrgDynObj) {
		Object settleorgId = null;
		if (saleOrgDynObj != null) {
			Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(saleOrgDynObj.getLong("id"),
					Boolean.FALSE, Boolean.TRUE);
			if (!CollectionUtils.isEmpty(map)) {
				settleorgId = map.get("id");
			}
		}
		this.setValue("settleorgid", settleorgId);
	}

	/**
	 * 取得推荐送货日期
	 */
	private Date getRequestDate() {
		/* 交货日期 start */
		DynamicObject channelAuthDynObj = (DynamicObject) this.getModel().getValue("supplierid");
		Date date;
		if (null != channelAuthDynObj) {
			// 补充提前期
			int date2 = channelAuthDynObj.getInt("leadtime");
			// Delivery date is today plus the supplier's lead time in days, e.g. a lead time of 3
			// gives three days from now. Without a supplier it is today.
			date = DateUtil.getNextDate(DateUtil.getNowDate(), date2);
			return date;
		}
		date = DateUtil.getNowDate();
		return date;
		/* 交货日期 end */
	}

}
