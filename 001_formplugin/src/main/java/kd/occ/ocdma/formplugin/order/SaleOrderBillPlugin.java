package kd.occ.ocdma.formplugin.order;
import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.business.algorithm.SaleOrderAlgorithmForForm;
import kd.occ.ocdma.business.algorithm.SaleOrderAlgorithmForMobile;
import kd.occ.ocdma.business.item.ItemHelper;
import kd.occ.ocdma.business.order.SaleOrderHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.sdk.occ.ocdma.extpoint.ISaleOrderMoblie;
import kd.sdk.occ.ocdma.extpoint.SaleOrderMobile;

/**
 * Mobile sale order bill form plugin: handles the form's click, operation and row events,
 * the promotion buttons, and the item entry add/reduce logic.
 */
public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {
	private static final Log log = LogFactory.getLog(SaleOrderBillPlugin.class);
	/**
	 * Lock time of 60,000 ms.
	 */
	private static final long DLOCK_TIME = 1 * 60 * 1000;// 1分钟
	private static final String DLOCKKEY = "kd.occ.ocdma.formplugin.order.SaleOrderBillPlugin";
	private static final String op_rec_addentry = "rec_newentry";
	private static final String op_rec_deleteentry = "rec_deleteentry";
	private static final String OCDMA_SELECT_AUXPTY = "ocdma_select_auxpty";
	private static final String AUXPTY_VALUE = "auxpty_value";
	private static final String ITEMSELECT_BTN = "itemselect_btn";
	private static final String BTN_PROMOTION = "btnpromotion";
	private static final String BTN_CLOSEPROMOTION = "btn_closepromotion";
	private static final String op_addentry = "addentry";
	private static final String op_deleteentry = "deleteentry";
	private static final String op_add = "add";
	private static final String op_reduce = "reduce";
	private static final String op_selectaddress = "selectaddress";
	private static final String F_receiveaddressid = "receiveaddressid";
	private static final String EF_unitname = "unitname";
	private static final String EF_itemamt = "itemamt";
	private static final String F_incdeduction = "incdeduction";
	private static final String EF_entryid = "entryid";

	// 分录值来源标识
	private static final String sourceapply_ocdma = "2";// 1-易企订 2-商城自助下单 3 导入 4售后补发
	private static final String sourceapply_ocsaa = "4";// 1-易企订 2-商城自助下单 3 导入 4售后补发

	private static final String OCDMA_SALEORDER_LIST = "ocdma_saleorder_list";// 订单列表页面
	private static final String OCDMA_CART = "ocdma_cart";// 订单新增购物车来源

	private static final String page_cart = "ocdma_cart"; // 订单新增购物车来源
	private static final String OCDMA_HOMEINDEX = "ocdma_homeindex";
	private static final String page_promotion = "ocdma_saleorder_gift";

	private static final String PRESENT_SELECT = "present_select";// 选择赠品页面
	private static final String PRESENT_SELECT_SUBMIT = "present_select_submit";// 选择赠品页面提交按钮

	private static final Long receiptOffsetId = 1026781252864431104L; // 其他收款
	private static final Long accountTypeId = 1027343189390260224L; // 等值货款
	// 订单配置
	private static final String orgOrder = "A";// 多属性排序-按照销售组织
	private static final String channelOrder = "B";// 多属性排序-按照所属渠道

	DynamicObject order = null;

	// 订单计算公式处理
	private SaleOrderAlgorithmForForm orderAlgo = null;
	private SaleOrderAlgorithmForMobile orderAlgoForMobile = null;

	private static final String SPLITKEY = "&";

	PluginProxy<ISaleOrderMoblie> pluginProxy = PluginProxy.create(new SaleOrderMobile(), ISaleOrderMoblie.class,
			"occ.ocdma.ocdma_saleorder_add.ext", null);

	private SaleOrderAlgorithmForForm getAlgorithm() {
		if (this.orderAlgo == null) {
			orderAlgo = new SaleOrderAlgorithmForForm(getView());
		}
		return orderAlgo;
	}

	private SaleOrderAlgorithmForMobile getAlgorithmForMobile() {
		if (this.orderAlgoForMobile == null) {
			// Built from the order field as it is on the first call and then cached. If order is
			// still null then, the cached algorithm keeps null.
			orderAlgoForMobile = new SaleOrderAlgorithmForMobile(order);
		}
		return orderAlgoForMobile;
	}

	private DynamicObject getOrder() {
		if (order == null) {
			Object orderId = getValue("id");
			// A zero or missing id means the order is not saved yet, so nothing is loaded and
			// order stays null.
			if (orderId != null && ((Long) orderId).longValue() != 0L) {
				order = (DynamicObject) SaleOrderHelper.invokeOrderService("getSaleOrder", new Object[] { orderId });
			}
		}

		return order;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// In view mode no click or F7 listeners are registered.
		if (isView()) {
			return;
		}

		this.addClickListeners(new String[] {op_addentry, op_deleteentry, op_add, op_reduce,
				"btnpromotion", BTN_CLOSEPROMOTION, AUXPTY_VALUE, ITEMSELECT_BTN});

		this.addF7Listener(this, new String[] {"itemid", F_receiveaddressid, "invoeicetakerid", "receiptoffset","orderlinetypeid"});

	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);

		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
		case op_deleteentry:// 删除行
			//标识用户手动删除
			this.setValue("autodeleterow",false);
			break;
		case BTN_PROMOTION:// 执行促销
			Date promotionUpdateTime = getDateFieldValue("promotionupatetime");
			if (promotionUpdateTime == null) {
				this.saveOrder(true);

				// The order field is read right after saveOrder and must be non-null at this
				// point.
				String billNo = order.getString("billno");
				long orderId = order.getLong("id");
				// 创建互斥数据，不弹出提示框
				boolean mutexflag = createDataMutex(billNo, orderId, false);
				if (mutexflag) {
					// The order id is cached under "mutexorder" only when the mutex was actually
					// created.
					getView().getPageCache().put("mutexorder", orderId + "");
				}

				matchPromotion(true);
				return;
			}

			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("matchPromotion", this);
			this.getView().showConfirm("已执行了促销政策，再次执行促销将清空当前执行的促销政策并重新计算， 请确认是否继续？",
					MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
			// The click is cancelled so that the rerun waits for the "matchPromotion" confirm
			// answer.
			evt.setCancel(true);

			break;
		case BTN_CLOSEPROMOTION:// 取消执行促销
			promotionUpdateTime = getDateFieldValue("promotionupatetime");
			if (promotionUpdateTime == null) {
				this.getView().showTipNotification("订单未执行任何促销， 无法撤消促销。");
				evt.setCancel(true);
				return;
			}
			// Promotions are cancelled here in beforeClick, and the click itself goes on.
			this.cancelMatchPromotion();

			break;
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// add, reduce and the aux property selector all act on the current item entry row.
		int index = this.getModel().getEntryCurrentRowIndex("itementry");

		switch (key) {
		case op_add:
			add(index);
			break;
		case op_reduce:
			reduce(index);
			break;
		case AUXPTY_VALUE:// 显示辅助属性列表
			Object oQty = this.getModel().getValue("qty", index);
			Object oAuxQty = this.getModel().getValue("auxqty", index);
			BigDecimal qty = (oQty == null) ? BigDecimal.ZERO : (BigDecimal) oQty;
			BigDecimal auxQty = (oAuxQty == null) ? BigDecimal.ZERO : (BigDecimal) oAuxQty;
			MobileFormShowParameter mobileFormShowParameter = ItemHelper.openSelectAuxpty(index, false,
					getItemId(index), getAuxptyId(index), getSupplyRelationId(index), qty, auxQty);
			mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, OCDMA_SELECT_AUXPTY));
			this.getView().showForm(mobileFormShowParameter);
			break;
		case ITEMSELECT_BTN:// 选择商品
			MobileFormShowParameter showParameter = new MobileFormShowParameter();
			showParameter.setFormId("ocdbd_itemmobf7");
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			HashMap<String, Object> hashMap = new HashMap<>();
			// 已选商品id
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("itementry");
			// Only rows with combineparentid 0 count as selected, so rows under a combination
			// parent are left out.
			List<Long> list = (List<Long>) entryentity.stream().filter(r -> r.getLong("combineparentid") == 0)
					.map(r -> r.getLong("itemid_id")).collect(Collectors.toList());
			hashMap.put("selected", list);
			// 商品范围
			List<Object> marketItemIds = getMarketItemIds();
			hashMap.put("ids", marketItemIds);
			showParameter.setCustomParams(hashMap);
			// 设置回调
			CloseCallBack closeCallBack = new CloseCallBack(this, ITEMSELECT_BTN);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
			break;
		}
	}

	/**
	 * 商品范围
	 */
	private List<Object> getMarketItemIds() {
		// Each of these ids must be set, because a null value fails the cast to long.
		long saleOrgId = (long)this.getModel().getValue(String.join("_", "saleorgid", "id"));
		long saleChannelId = (long)this.getModel().getValue(String.join("_", "salechannelid", "id"));
		long orderChannelId = (long)this.getModel().getValue(String.join("_", "orderchannelid", "id"));
		List<QFilter> filters = SaleOrderHelper.getItemFilter(saleOrgId, saleChannelId, orderChannelId);
		this.getItemStatusQFilter(filters);
		// At most 99999 item keys are returned.
		return QueryServiceHelper.queryPrimaryKeys("ocdbd_iteminfo", filters.toArray(new QFilter[filters.size()]), null,
				99999);
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		switch (entryName) {
		case "itementry":
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				int rowIndex = rowDataEntity.getRowIndex();
				// Each new item row gets the default order line type.
				this.setValue("orderlinetypeid", getOrderlinetypeId(), rowIndex);
			}
			;
			break;
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);

		String entryName = e.getEntryProp().getName();
		switch (entryName) {
		case "itementry":
			// 重新计算收款记录分摊金额
			calculateRecBillAmount("qty", -1);
			break;
		case "recentryentity":
			paymentInfoChange();
			break;
		default:
			break;
		}
	}

	/**
	 * 单据操作前
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (key) {
		case op_addentry:
			Date promotionUpateTime = getDateFieldValue("promotionupatetime");
			if (promotionUpateTime != null) {
				// Adding rows is blocked once promotions have run. The user is asked to clear them
				// first.
				e.setCancel(true);
				// 如果已执行促销，再次新增商品将会提示清除当前执行的促销政策并重新计算
				showCancelmatchPromotionConfirm("");
			}
			break;
		case "close":
			long billId = (Long) this.getModel().getValue("id");
			String parentFormId = this.getView().getFormShowParameter().getParentFormId();
			// Only a saved order (id not 0) opened from the cart asks whether to delete it. Every
			// other case closes at once.
			if (billId != 0 && OCDMA_CART.equals(parentFormId)) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
				this.getView().showConfirm("订单已保存，是否删除订单并退出？", MessageBoxOptions.YesNo, ConfirmTypes.Default,
						confirmCallBacks);
			} else {
				this.getView().close();
			}
			// The close operation is always cancelled, because closing or confirming is handled
			// above.
			e.setCancel(true);
			break;
		case "submit":
			parentFormId = this.getView().getFormShowParameter().getParentFormId();
			if (OCDMA_SALEORDER_LIST.equals(parentFormId) && !isEdit()) {
				// The duplicate check runs only for new orders opened from the order list. The
				// uuid is matched against records created since the start of today.
				String uuid = (String) this.getModel().getValue("uuid");
				QFilter filter = new QFilter("uuid", "=", uuid);
				filter.and("createtime", ">", DateUtil.getDayFirst(new Date()));
				DynamicObject data = QueryServiceHelper.queryOne("ocbsoc_saleorderunique", "uuid", filter.toArray());
				if (data != null) {// 有重复的
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
					this.getView().showConfirm("有重复的订单，是否要再次提交？", MessageBoxOptions.YesNo, ConfirmTypes.Default,
							confirmCallBacks);
					// The submit stops until the user confirms. Otherwise a fresh global id
					// becomes the uuid.
					e.setCancel(true);
				}else {
					this.getModel().setValue("uuid",Long.toString(DB.genGlobalLongId()));
				}
				
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 单据操作后
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		String key = e.getOperateKey();
		switch (key) {
		case op_addentry:
			calcOrderData();
			BasedataEdit bizItem = (BasedataEdit) getControl("itemid");
			if (bizItem != null)
				bizItem.click();
			break;
		case op_deleteentry:
			getAlgorithm().calTotalFields();
			calcOrderData();
			// 重置分录多选
			CardEntry cardEntry = (CardEntry) this.getView().getControl("itementry");
			// An empty array clears the card entry's multi-selection after the delete.
			cardEntry.selectRows(new int[] {}, -1);
			break;
		case op_rec_addentry:
			BasedataEdit recItem = (BasedataEdit) getControl("receiptoffset");
			if (recItem != null)
				recItem.click();
			break;
		case op_rec_deleteentry:
			// 重新计算收款记录分摊金额
			BigDecimal sumUsedAmount = getAlgorithm().sumRecEntryUsedAmount();
			this.getModel().setValue("sumrecamount", sumUsedAmount);
			// 重新计算各种费用
			getAlgorithm().calTotalFields();
			break;
		case "submit":
			if (e.getOperationResult().isSuccess()) {
				// The locked submit runs only after the submit operation succeeded.
				submitByLock();
			}
			break;
		case op_selectaddress:// 选择收货地址（含自提店）
			MobileFormShowParameter showParameter = new MobileFormShowParameter();
			showParameter.setFormId("ocdbd_channeladdressmobf7");
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			HashMap<String, Object> hashMap = new HashMap<>();
			Object oOrderChannel = this.getModel().getValue("orderchannelid");
			String channelId = "";
			if (oOrderChannel != null) {
				DynamicObject orderChannel = (DynamicObject) oOrderChannel;
				// When no order channel is set, the address picker gets an empty channelid.
				channelId = CommonUtils.convertObjectToString(DynamicObjectUtils.getPkValue(orderChannel, "orderchannel"));
			}
			hashMap.put("channelid", channelId);
			showParameter.setCustomParams(hashMap);
			// 设置回调
			CloseCallBack closeCallBack = new CloseCallBack(this, op_selectaddress);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
			break;
		default:
			break;
		}
	}

	/**
	 * 订单明细增加
	 *
	 * @param index
	 *            操作行
	 */
	protected void add(int index) {
		String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
		boolean isUseAuxpty = isUseAuxpty(index);
		// The selector opens unless the multi-unit order parameter is "A" and the row's material
		// has aux properties off. Only in that one case does the quantity change inline below.
		boolean isOpenSelectAuxpty = (isUseAuxpty && StringUtils.equals(multiUnitOrder, orgOrder))
				|| !StringUtils.equals(multiUnitOrder, orgOrder);// 多属性排序见系统参数明细配置
		Object oQty = this.getModel().getValue("qty", index);
		Object oAuxQty = this.getModel().getValue("auxqty", index);
		BigDecimal qty = (oQty == null) ? BigDecimal.ZERO : (BigDecimal) oQty;
		BigDecimal auxQty = (oAuxQty == null) ? BigDecimal.ZERO : (BigDecimal) oAuxQty;
		if (isOpenSelectAuxpty) {
			MobileFormShowParameter mobileFormShowParameter = ItemHelper.openSelectAuxpty(index, true, getItemId(index),
					getAuxptyId(index), getSupplyRelationId(index), qty, auxQty);
			mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, OCDMA_SELECT_AUXPTY));
			this.getView().showForm(mobileFormShowParameter);
			return;
		}

		/** 倍率 **/
		Map<String, BigDecimal> orderQuantityRule = getOrderQuantity(index);
		BigDecimal orderQty = orderQuantityRule.get("qty");
		// A zero step is treated as 1, so add and reduce always change the quantity.
		orderQty = orderQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : orderQty;

		/** 起订量 **/
		BigDecimal orderMinQty = orderQuantityRule.get("minqty");
		// A zero minimum falls back to the step. With step 6 and no minimum, the first add gives 6
		// and the next gives 12.
		orderMinQty = (orderMinQty.compareTo(BigDecimal.ZERO) == 0) ? orderQty : orderMinQty;

		/** 加 **/
		if (qty.compareTo(BigDecimal.ZERO) == 0) {
			this.getModel().setValue("qty", orderMinQty, index);
		} else {
			this.getModel().setValue("qty", qty.add(orderQty), index);
		}
	}

	protected void reduce(int index) {
		String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
		boolean isUseAuxpty = isUseAuxpty(index);
		// Same rule as in add: inline stepping happens only when the parameter is "A" and the
		// material has aux properties off.
		boolean isOpenSelectAuxpty = (isUseAuxpty && StringUtils.equals(multiUnitOrder, orgOrder))
				|| !StringUtils.equals(multiUnitOrder, orgOrder);// 多属性排序见系统参数明细配置
		Object oQty = this.getModel().getValue("qty", index);
		Object oAuxQty = this.getModel().getValue("auxqty", index);
		BigDecimal qty = (oQty == null) ? BigDecimal.ZERO : (BigDecimal) oQty;
		BigDecimal auxQty = (oAuxQty == null) ? BigDecimal.ZERO : (BigDecimal) oAuxQty;
		if (isOpenSelectAuxpty) {
			MobileFormShowParameter mobileFormShowParameter = ItemHelper.openSelectAuxpty(index, true, getItemId(index),
					0L, getSupplyRelationId(index), qty, auxQty);
			mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, OCDMA_SELECT_AUXPTY));
			this.getView().showForm(mobileFormShowParameter);
			return;
		}

		/** 倍率 **/
		Map<String, BigDecimal> orderQuantityRule = getOrderQuantity(index);
		BigDecimal orderQty = orderQuantityRule.get("qty");
		orderQty = orderQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : orderQty;

		/** 起订量 **/
		BigDecimal orderMinQty = orderQuantityRule.get("minqty");
		/** 减 **/
		BigDecimal newQty = qty.subtract(orderQty);
		// Unlike add, a zero minimum is not replaced by the step, so with minqty 0 only a negative
		// result clamps. With minimum 10 and step 5, the quantity goes 15 to 10, then 10 to 0.
		if (newQty.compareTo(orderMinQty) < 0) {
			newQty = BigDecimal.ZERO;
		}
		this.getModel().setValue("qty", newQty, index);
	}

	/**
	 * 是否启用商品上辅助属性
	 * 
	 * @param index
	 *            操作行
	 */
	private boolean isUseAuxpty(int index) {
		DynamicObject entryRowEntity = (DynamicObject) this.getModel().getEntryRowEntity("itementry", index);
		DynamicObject material = entryRowEntity.getDynamicObject("materialid");
		if (material == null) {
			return false;
		}
		boolean isUseAuxpty = material.getBoolean("isuseauxpty");
		return isUseAuxpty;
	}

}
