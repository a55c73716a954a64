package kd.occ.ocdma.formplugin.order;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.business.b2b.ChannelHelper;
import kd.occ.ocbase.business.b2b.OrderHelper;
import kd.occ.ocbase.business.helper.PromotionServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderBusinessHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.constants.PolicySubItem;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.constants.SaleSubItem;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.PayTypeEnum;
import kd.occ.ocbase.common.enums.PromotionDiscounTypeEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.ChannelDeployUtil;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.common.util.OperationUtil;
import kd.occ.ocbase.common.util.OrderQuantityUtil;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocdma.business.algorithm.SaleOrderAlgorithmForForm;
import kd.occ.ocdma.business.algorithm.SaleOrderAlgorithmForMobile;
import kd.occ.ocdma.business.item.ItemHelper;
import kd.occ.ocdma.business.order.SaleOrderHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.occ.ocepfp.common.entity.Auxpty;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.occ.ocepfp.core.service.auxpty.AuxptyHelper;
import kd.occ.ocdma.sdk.ISaleOrderMoblie;
import kd.occ.ocdma.sdk.SaleOrderMobile;

/**
 * Mobile sale order bill form plugin: handles the form's click, operation and row events,
 * the promotion buttons, and the item entry add/reduce logic.
 * <p>
 * Mobile sales order form: it loads an order for view, edit or new entry and keeps combination
 * children, promotions and receipt deductions in step with item changes.
 * </p>
 * <p>
 * Description: 提交订单页面
 * </p>
 * Sale order bill form plugin: promotion matching, promotion and present entry creation,
 * and promotion discount calculation for sale orders.
 */
public class SaleOrderBillPlugin extends OcdmaFormMobPlugin implements BeforeF7SelectListener {
	/**
	 * 日志
	 **/
	private static final Log log = LogFactory.getLog(SaleOrderBillPlugin.class);
	/**
	 * Wait limit in milliseconds that getSubmitTime passes to DLock.tryLock: 1 × 60 × 1000 =
	 * 60000, so a submit click waits at most one minute for another click on the same page to
	 * finish its throttle check.
	 */
	private static final long DLOCK_TIME = 1 * 60 * 1000;// 1分钟
	/**
	 * Prefix of the distributed lock name. createDLock appends the page id, so two pages never
	 * compete for the same lock; only repeated clicks within one page instance do.
	 */
	private static final String DLOCKKEY = "kd.occ.ocdma.formplugin.order.SaleOrderBillPlugin";
	/**
	 * Operation keys of the receipt entry. afterDoOperation opens the receipt offset F7 after an
	 * add, and after a delete it sums the used amounts again into sumrecamount.
	 */
	private static final String op_rec_addentry = "rec_newentry";
	private static final String op_rec_deleteentry = "rec_deleteentry";
	/**
	 * Close callback id of the auxiliary property picker that add, reduce and the auxpty label
	 * open. closedCallBack reads index, auxpty, qty and auxqty from the returned map and writes
	 * them back to that row.
	 */
	private static final String OCDMA_SELECT_AUXPTY = "ocdma_select_auxpty";
	private static final String AUXPTY_VALUE = "auxpty_value";
	/**
	 * Key of the item picker button. The same string is the close callback id under which
	 * closedCallBack turns the returned item ids into new rows.
	 */
	private static final String ITEMSELECT_BTN = "itemselect_btn";
	private static final String BTN_PROMOTION = "btnpromotion";
	private static final String BTN_CLOSEPROMOTION = "btn_closepromotion";
	/**
	 * Operation and button keys shared by registerListener, beforeClick, click, beforeDoOperation
	 * and afterDoOperation. add and reduce are the plus and minus buttons of the current item row.
	 */
	private static final String op_addentry = "addentry";
	private static final String op_deleteentry = "deleteentry";
	private static final String op_add = "add";
	private static final String op_reduce = "reduce";
	/**
	 * Operation that opens the channel address picker; its close callback puts the chosen address
	 * into receiveaddressid.
	 */
	private static final String op_selectaddress = "selectaddress";
	private static final String F_receiveaddressid = "receiveaddressid";
	private static final String EF_unitname = "unitname";
	private static final String EF_itemamt = "itemamt";
	/**
	 * Header field filled only in viewOrder. It holds the summed used amount of receipt rows whose
	 * offset and account match receiptOffsetId and accountTypeId, and the panel that shows it is
	 * hidden when the sum is not positive.
	 */
	private static final String F_incdeduction = "incdeduction";
	/**
	 * Item row field holding the id of the matching saved order row, or the generated id of a
	 * combination parent. buildItemEntryData uses it to reuse a saved row instead of adding one,
	 * and on a new order it becomes the row id.
	 */
	private static final String EF_entryid = "entryid";

	// 分录值来源标识
	private static final String sourceapply_ocdma = "2";// 1-易企订 2-商城自助下单 3 导入 4售后补发
	private static final String sourceapply_ocsaa = "4";// 1-易企订 2-商城自助下单 3 导入 4售后补发

	/**
	 * Parent form ids that decide how a new order is filled. A cart parent loads cart rows, and a
	 * list parent copies an earlier order. OCDMA_CART and page_cart hold the same value.
	 */
	private static final String OCDMA_SALEORDER_LIST = "ocdma_saleorder_list";// 订单列表页面
	private static final String OCDMA_CART = "ocdma_cart";// 订单新增购物车来源

	private static final String page_cart = "ocdma_cart"; // 订单新增购物车来源
	private static final String OCDMA_HOMEINDEX = "ocdma_homeindex";
	/**
	 * Form that showPromotionPresentForm opens as a modal for choosing presents.
	 */
	private static final String page_promotion = "ocdma_saleorder_gift";

	/**
	 * Close callback ids of the present form. PRESENT_SELECT is used when the form was opened from
	 * the promotion button. PRESENT_SELECT_SUBMIT is used when it was opened during submit, and
	 * closedCallBack then saves and submits right after applying the choice.
	 */
	private static final String PRESENT_SELECT = "present_select";// 选择赠品页面
	private static final String PRESENT_SELECT_SUBMIT = "present_select_submit";// 选择赠品页面提交按钮

	/**
	 * Fixed ids that viewOrder compares with each receipt row's receiptoffsetid and accounttypeid.
	 * Only rows matching both ids add their used amount to incdeduction.
	 */
	private static final Long receiptOffsetId = 1026781252864431104L; // 其他收款
	private static final Long accountTypeId = 1027343189390260224L; // 等值货款
	// 订单配置
	private static final String orgOrder = "A";// 多属性排序-按照销售组织
	private static final String channelOrder = "B";// 多属性排序-按照所属渠道

	/**
	 * Cached sale order. getOrder loads it lazily, saveOrder replaces it with the freshly saved
	 * copy, and it is set to null when validation or the save fails. Callers test it for null to
	 * tell that the save was refused.
	 */
	DynamicObject order = null;

	// 订单计算公式处理
	private SaleOrderAlgorithmForForm orderAlgo = null;
	/**
	 * Mobile calculation helper. getAlgorithmForMobile builds it once over whatever order is
	 * cached at that moment, and later replacements of order are not seen by this instance.
	 */
	private SaleOrderAlgorithmForMobile orderAlgoForMobile = null;

	/**
	 * Separator in the text returned by getOrderQuantityMsg. The part before it is the message to
	 * show, and the part after it is the quantity to fall back to.
	 */
	private static final String SPLITKEY = "&";

	/**挂载saleorder扩展点代理*/
	PluginProxy<ISaleOrderMoblie> pluginProxy = PluginProxy.create(new SaleOrderMobile(), ISaleOrderMoblie.class,
			"occ.ocdma.ocdma_saleorder_add.ext", null);

	/**
	 * Builds the form algorithm on the first call and returns the same instance afterwards, so its
	 * state lives as long as the plugin.
	 */
	private SaleOrderAlgorithmForForm getAlgorithm() {
		if (this.orderAlgo == null) {
			orderAlgo = new SaleOrderAlgorithmForForm(getView());
		}
		return orderAlgo;
	}

	/**
	 * Built only once; a second call returns the instance over the first order even if saveOrder
	 * has since reloaded order.
	 */
	private SaleOrderAlgorithmForMobile getAlgorithmForMobile() {
		if (this.orderAlgoForMobile == null) {
			orderAlgoForMobile = new SaleOrderAlgorithmForMobile(order);
		}
		return orderAlgoForMobile;
	}

	/**
	 * Loads the saved order by the model's id through the order service the first time it is
	 * needed. With no id, or id 0, it returns null and leaves order null. Once order is set it is
	 * returned unchanged, even if the model id later changes.
	 */
	private DynamicObject getOrder() {
		if (order == null) {
			Object orderId = getValue("id");
			// The cast assumes the id field holds a Long; a new bill has id 0 and skips the load.
			if (orderId != null && ((Long) orderId).longValue() != 0L) {
				order = (DynamicObject) SaleOrderHelper.invokeOrderService("getSaleOrder", new Object[] { orderId });
			}
		}

		return order;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// In view mode no click or F7 listeners are added, so none of the buttons or pickers react
		// on a read-only order.
		if (isView()) {
			return;
		}

		// Click listeners cover add and delete entry, plus and minus, both promotion buttons, the
		// auxiliary property label and the item picker button.
		this.addClickListeners(new String[] {op_addentry, op_deleteentry, op_add, op_reduce,
				BTN_PROMOTION, BTN_CLOSEPROMOTION, AUXPTY_VALUE, ITEMSELECT_BTN});

		// F7 listeners route the item, receive address, invoice taker, receipt offset and order
		// line type lists through beforeF7Select, which adds the filters for each.
		this.addF7Listener(this, new String[] {"itemid", F_receiveaddressid, "invoeicetakerid", "receiptoffset","orderlinetypeid"});

	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);

		// The control key picks the branch; other keys pass through to click and the platform
		// unchanged.
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
		// Marking the delete as manual tells beforeDeleteRow to ask about cancelling an executed
		// promotion instead of deleting quietly.
		case op_deleteentry:// 删除行
			//标识用户手动删除
			this.setValue("autodeleterow",false);
			break;
		case BTN_PROMOTION:// 执行促销
			// promotionupatetime is set only after a promotion has been applied, so null means the
			// order carries no promotion yet and it can be matched straight away.
			Date promotionUpdateTime = getDateFieldValue("promotionupatetime");
			if (promotionUpdateTime == null) {
				// The order is saved first, without auto promotion, because matchPromotion asks
				// the promotion service for results of the saved order by its id.
				this.saveOrder(true);
				// A refused save leaves only its tip.
				if (order == null) {
					// The refused save has already shown its message, so the click ends here
					// without matching.
					return;
				}
				String billNo = order.getString("billno");
				long orderId = order.getLong("id");
				// 创建互斥数据，不弹出提示框
				boolean mutexflag = createDataMutex(billNo, orderId, false);
				// With the mutex taken, its order id goes into the page cache so pageRelease can
				// free it when the page closes; no message is shown if it is refused.
				if (mutexflag) {
					getView().getPageCache().put("mutexorder", orderId + "");
				}

				matchPromotion(true);
				return;
			}

			// With a promotion already applied, the click is cancelled and a confirm asks the
			// user. The 'matchPromotion' callback then cancels the promotion, saves and matches
			// again.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("matchPromotion", this);
			this.getView().showConfirm("已执行了促销政策，再次执行促销将清空当前执行的促销政策并重新计算， 请确认是否继续？",
					MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
			evt.setCancel(true);

			break;
		case BTN_CLOSEPROMOTION:// 取消执行促销
			// Undoing is refused with a tip when no promotion was applied. Otherwise
			// cancelMatchPromotion removes the promotion rows and present items and restores the
			// discounts before the platform continues the click.
			promotionUpdateTime = getDateFieldValue("promotionupatetime");
			if (promotionUpdateTime == null) {
				this.getView().showTipNotification("订单未执行任何促销， 无法撤消促销。");
				evt.setCancel(true);
				return;
			}
			this.cancelMatchPromotion();

			break;
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// index is the current card row. It is read once and used by plus, minus and the auxiliary
		// picker, so the button acts on the row that has focus.
		int index = this.getModel().getEntryCurrentRowIndex("itementry");

		switch (key) {
		case op_add:
			add(index);
			break;
		case op_reduce:
			reduce(index);
			break;
		case AUXPTY_VALUE:// 显示辅助属性列表
			// Quantities read as zero when empty. The picker gets the row index, item, auxiliary
			// property, supplier relation and both quantities, and its second argument is false
			// here while add and reduce pass true.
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
			// Item picker in a floating window. It is given the ids already on the order and the
			// ids the order may sell, and its close callback adds the chosen items as new rows.
			MobileFormShowParameter showParameter = new MobileFormShowParameter();
			showParameter.setFormId("ocdbd_itemmobf7");
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			HashMap<String, Object> hashMap = new HashMap<>();
			// 已选商品id
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("itementry");
			// Rows with combineparentid 0 are plain items and combination parents. Children are
			// left out, so only items the user chose are marked as selected.
			List<Long> list = entryentity.stream().filter(r -> r.getLong("combineparentid") == 0)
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
		// The casts to long need saleorgid, salechannelid and orderchannelid set, and the query
		// returns at most 99999 item ids after the item status filter from getItemStatusQFilter.
		long saleOrgId = (long)this.getModel().getValue(String.join("_", "saleorgid", "id"));
		long saleChannelId = (long)this.getModel().getValue(String.join("_", "salechannelid", "id"));
		long orderChannelId = (long)this.getModel().getValue(String.join("_", "orderchannelid", "id"));
		List<QFilter> filters = SaleOrderHelper.getItemFilter(saleOrgId, saleChannelId, orderChannelId);
		this.getItemStatusQFilter(filters);
		return QueryServiceHelper.queryPrimaryKeys("ocdbd_iteminfo", filters.toArray(new QFilter[filters.size()]), null,
				99999);
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// Only item entry rows react: each new row gets the default order line type from
		// getOrderlinetypeId, and other entries keep the platform defaults.
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		switch (entryName) {
		case "itementry":
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				// rowIndex comes from each added row, so a batch add sets the line type on every
				// new row.
				int rowIndex = rowDataEntity.getRowIndex();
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
		// After item rows are removed, receipt amounts are shared out again. Index -1 skips the
		// per-row steps in calculateRecBillAmount and goes straight to the redistribution.
		case "itementry":
			// 重新计算收款记录分摊金额
			calculateRecBillAmount("qty", -1);
			break;
		case "recentryentity":
			// After receipt rows are removed, the payment entry is rebuilt from the rows that
			// remain.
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
		// Intercepts add entry, close and submit before the platform runs them; other operations
		// pass unchanged.
		super.beforeDoOperation(e);
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (key) {
		case op_addentry:
			// Adding a row after a promotion was applied is cancelled, and the user is asked to
			// cancel the promotion. The empty custom value means the callback has no field to
			// restore.
			Date promotionUpdateTime = getDateFieldValue("promotionupatetime");
			if (promotionUpdateTime != null) {
				e.setCancel(true);
				// 如果已执行促销，再次新增商品将会提示清除当前执行的促销政策并重新计算
				showCancelmatchPromotionConfirm("");
			}
			break;
		case "close":
			// On close, an order that is already saved and was opened from the cart is offered for
			// deletion. Otherwise the view closes directly. The platform close is cancelled in
			// both cases.
			long billId = (Long) this.getModel().getValue("id");
			String parentFormId = this.getView().getFormShowParameter().getParentFormId();
			if (billId != 0 && OCDMA_CART.equals(parentFormId)) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
				this.getView().showConfirm("订单已保存，是否删除订单并退出？", MessageBoxOptions.YesNo, ConfirmTypes.Default,
						confirmCallBacks);
			} else {
				this.getView().close();
			}
			e.setCancel(true);
			break;
		case "submit":
			parentFormId = this.getView().getFormShowParameter().getParentFormId();
			// A new order copied from the list keeps the old uuid through getNewUuid, so a
			// uniqueness record created today with that uuid means a possible repeat. The user
			// then confirms in the 'submit' callback; otherwise a fresh global id becomes the uuid
			// and submit goes on.
			if (OCDMA_SALEORDER_LIST.equals(parentFormId) && !isEdit()) {
				String uuid = (String) this.getModel().getValue("uuid");
				QFilter filter = new QFilter("uuid", "=", uuid);
				// Only uniqueness records created since the start of today count as duplicates.
				filter.and("createtime", ">", DateUtil.getDayFirst(new Date()));
				DynamicObject data = QueryServiceHelper.queryOne("ocbsoc_saleorderunique", "uuid", filter.toArray());
				if (data != null) {// 有重复的
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
					this.getView().showConfirm("有重复的订单，是否要再次提交？", MessageBoxOptions.YesNo, ConfirmTypes.Default,
							confirmCallBacks);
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

		// Follow-ups after operations; only submit looks at the operation result before acting.
		String key = e.getOperateKey();
		switch (key) {
		case op_addentry:
			// After a new row, the counts and totals are refreshed and the item F7 is clicked, so
			// the user picks the row's item at once.
			calcOrderData();
			BasedataEdit bizItem = getControl("itemid");
			if (bizItem != null)
				bizItem.click();
			break;
		case op_deleteentry:
			// After a delete, the form totals and counts are recomputed and the card selection is
			// cleared, since the old selected indices no longer point at the same rows.
			getAlgorithm().calTotalFields();
			calcOrderData();
			// 重置分录多选
			CardEntry cardEntry = this.getView().getControl("itementry");
			cardEntry.selectRows(new int[] {}, -1);
			break;
		case op_rec_addentry:
			BasedataEdit recItem = getControl("receiptoffset");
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
			// The platform submit only starts the real path here: submitByLock throttles, saves,
			// may match promotions and submits.
			if (e.getOperationResult().isSuccess()) {
				submitByLock();
			}
			break;
		case op_selectaddress:// 选择收货地址（含自提店）
			// Address picker limited to the order channel. The channel id passed is the order
			// channel record's own orderchannel reference, or an empty string when no order
			// channel is set.
			MobileFormShowParameter showParameter = new MobileFormShowParameter();
			showParameter.setFormId("ocdbd_channeladdressmobf7");
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			HashMap<String, Object> hashMap = new HashMap<>();
			Object oOrderChannel = this.getModel().getValue("orderchannelid");
			String channelId = "";
			if (oOrderChannel != null) {
				DynamicObject orderChannel = (DynamicObject) oOrderChannel;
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
		// When the auxiliary picker applies, the quantity is chosen there and this method returns.
		// Otherwise the quantity steps by the order multiple.
		String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
		boolean isUseAuxpty = isUseAuxpty(index);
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
		// A zero multiple is read as one. Example: with multiple 6 and minimum 12, an empty row
		// gets 12, and later clicks give 18, then 24.
		BigDecimal orderQty = orderQuantityRule.get("qty");
		orderQty = orderQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : orderQty;

		/** 起订量 **/
		BigDecimal orderMinQty = orderQuantityRule.get("minqty");
		// A zero minimum falls back to the multiple. Example: with multiple 0 and minimum 0 the
		// step is 1, and an empty row gets 1.
		orderMinQty = (orderMinQty.compareTo(BigDecimal.ZERO) == 0) ? orderQty : orderMinQty;

		/** 加 **/
		if (qty.compareTo(BigDecimal.ZERO) == 0) {
			this.getModel().setValue("qty", orderMinQty, index);
		} else {
			this.getModel().setValue("qty", qty.add(orderQty), index);
		}
	}

	protected void reduce(int index) {
		// Mirror of add: it opens the picker when the same rule applies, otherwise it steps the
		// quantity down by the multiple.
		String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
		boolean isUseAuxpty = isUseAuxpty(index);
		boolean isOpenSelectAuxpty = (isUseAuxpty && StringUtils.equals(multiUnitOrder, orgOrder))
				|| !StringUtils.equals(multiUnitOrder, orgOrder);// 多属性排序见系统参数明细配置
		Object oQty = this.getModel().getValue("qty", index);
		Object oAuxQty = this.getModel().getValue("auxqty", index);
		BigDecimal qty = (oQty == null) ? BigDecimal.ZERO : (BigDecimal) oQty;
		BigDecimal auxQty = (oAuxQty == null) ? BigDecimal.ZERO : (BigDecimal) oAuxQty;
		if (isOpenSelectAuxpty) {
			// Unlike add, auxiliary property 0 is passed to the picker instead of the row's
			// current one.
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
		// Falling below the minimum drops straight to zero rather than to the minimum. Example:
		// multiple 6, minimum 12: from 18 the result is 12, and from 12 the result 6 is below 12,
		// so it becomes 0. A zero minimum is not replaced here, so only negative results become 0.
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
		// The flag is read from the row's material, and a row without material counts as not using
		// auxiliary properties.
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("itementry", index);
		DynamicObject material = entryRowEntity.getDynamicObject("materialid");
		if (material == null) {
			return false;
		}
		return material.getBoolean("isuseauxpty");
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		// Item row deletes are handled here in full. Combination children cannot be deleted on
		// their own, an applied promotion must be cancelled first, and a parent takes its children
		// with it.
		super.beforeDeleteRow(e);
		EntryProp prop = e.getEntryProp();
		if ("itementry".equals(prop.getName())) {
			// 需要联动同时删除组合关系
			int[] selectIndex = e.getRowIndexs();
			for (int rowIndex : selectIndex) {
				DynamicObject entry = this.getModel().getEntryRowEntity("itementry", rowIndex);
				// One selected child cancels the whole delete, even when other selected rows could
				// go.
				if (entry.getLong("combineparentid") != 0L) {
					e.setCancel(true);
					this.getView().showTipNotification("不能删除组合商品子件。");
					return;
				}
			}

			// With autodeleterow false the delete counts as manual. If a promotion was applied,
			// the delete is cancelled, the flag is set true and the cancel confirm is shown.
			boolean autoDeleteRow = getBooleanValue("autodeleterow");
			if (!autoDeleteRow) {
				Date promotionUpdateTime = this.getDateFieldValue("promotionupatetime");
				// 该字段有赋值，说明已经处理过优惠匹配
				if (promotionUpdateTime != null) {
					this.setValue("autodeleterow", true);
					e.setCancel(true);
					showCancelmatchPromotionConfirm("");
					return;
				}
			}
			// The selected rows and their children go in one delete, so no removal shifts the
			// index of another selected row. The platform's own delete of the selected indices is
			// cancelled, and the receipt amounts are shared out again as after it.
			removeCombineEntry(selectIndex, true);
			e.setCancel(true);
			calculateRecBillAmount("qty", -1);

		} else if ("recentryentity".equals(prop.getName())) {
			int[] rowIndexs = e.getRowIndexs();
			// Receipt rows whose offset type is "2" cannot be deleted. The cancel covers the whole
			// batch once any selected row has that type, and the message repeats for each such
			// row.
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
		// The selected rows and the children found for them are deleted in one call inside a
		// beginInit/endInit pair, and the card entry is then redrawn.
		Set<Integer> deleteIndexSet = getDeleteIndexSet(currentRowIndexs, deleteCurrentRow);
		if (!CommonUtils.isNull(deleteIndexSet)) {
			int[] deleteIndexs = deleteIndexSet.stream().mapToInt(Integer::valueOf).toArray();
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
		// For each selected row: it is added when deleteCurrentRow is true, and when the row has a
		// positive pk the rows after it are scanned for children whose combineparentid equals that
		// pk. Example: row 0 with pk 900 and rows 1 and 2 pointing to 900, selection {0}: the
		// result is {0, 1, 2}. Children are found only after their parent.
		Set<Integer> deleteIndexSet = new HashSet<>(10);
		for (int currentRowIndex : currentRowIndexs) {
			DynamicObject rowInfo = getRowInfo("itementry", currentRowIndex);
			// A row that cannot be read gives no pk; then only the row itself is taken, with no
			// search for children.
			Object parentEntryId = rowInfo != null ? rowInfo.getPkValue() : null;

			if (deleteCurrentRow) {
				deleteIndexSet.add(currentRowIndex);
			}
			// Rows without a positive pk have no generated id, so no child can point to them.
			if (parentEntryId != null && Long.parseLong(parentEntryId.toString()) > 0L) {
				int index = 1;
				DynamicObjectCollection entryColl = getModel().getEntryEntity("itementry");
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
		// triggerChangeEvent is the inherited flag that createRecEntityNewEntryRow turns off while
		// it fills rows; while it is false no reaction here runs.
		if (!triggerChangeEvent) {
			return;
		}
		String key = e.getProperty().getName();
		// Only the first change in the change set is read, together with the row index of the
		// event.
		Object oldValue = e.getChangeSet()[0].getOldValue();
		Object newValue = e.getChangeSet()[0].getNewValue();
		int rowIndex = getRowIndex(e);

		// After a promotion was applied, a change to a price-relevant field is put back to the old
		// value, and a confirm carries both values. The callback later applies the new value or
		// keeps the old one.
		if (cancelMatchPromotion(key, oldValue, newValue, rowIndex)) {
			setValue(key, oldValue, rowIndex, false);
			return;
		}

		switch (key) {
			case "itemid":
				// Clearing the item wipes the row's material, unit, tax and price fields and
				// recounts the totals. It then returns before the shared recalculation at the end.
				DynamicObject goodItem = (DynamicObject) e.getChangeSet()[0].getNewValue();
				if (goodItem == null) {
					clearItemData(rowIndex);
					calcOrderData();
					return;
				}
				// A chosen item fills material, unit, unit name, thumbnail, tax rate and the
				// auxiliary flag. The shared steps below then fetch its price.
				setItemEntityFieldInfo(rowIndex);
				break;
			case "qty":
				// The unit name is only used in the limit message. For present rows the limit
				// check is skipped.
				DynamicObject unit = (DynamicObject) getValue("unit", rowIndex);
				String unitName = "";
				if (unit != null) {
					unitName = unit.getString("name");
				}
				BigDecimal itemQty = BigDecimalUtil.toBigDecimal(newValue);
				BigDecimal oldItemQty = BigDecimalUtil.toBigDecimal(oldValue);
				// isAdd tells the check whether the quantity went up or down, and an unchanged
				// quantity counts as up.
				boolean isAdd = true;
				if (itemQty.compareTo(oldItemQty) < 0) {
					isAdd = false;
				}
				boolean isPresent = (Boolean) getValue("ispresent", rowIndex);
				/* 校验限购是否已经达到最大值 start */
				String errorMsg = getOrderQuantityMsg(rowIndex, unitName, itemQty, isAdd);
				if (isPresent || kd.occ.ocbase.common.util.StringUtils.isEmpty(errorMsg)) {
					setCombineItemQty(itemQty, rowIndex);
					setItemAmount(rowIndex);
					break;
				}
				// Example: the text "limit reached&10" gives the fallback quantity 10 and the
				// message "limit reached".
				itemQty = new BigDecimal(errorMsg.split(SPLITKEY)[1]);
				errorMsg = errorMsg.split(SPLITKEY)[0];
				// Under strong control the row is forced to the returned quantity.
				if (SysParamsUtil.isOrderQuantityStrongControl()) {
					setValue("qty", itemQty, rowIndex, true);
				} else {
					// Under weak control, a returned quantity of zero or less forces the row to 1,
					// while a positive one only warns and keeps what was typed.
					if (itemQty.compareTo(BigDecimal.ZERO) <= 0) {
						itemQty = BigDecimal.ONE;
						setValue("qty", itemQty, rowIndex, true);
					} else {
						// The typed quantity stands and is recalculated like any other change.
						getView().showTipNotification(errorMsg);
						setCombineItemQty(BigDecimalUtil.toBigDecimal(newValue), rowIndex);
						setItemAmount(rowIndex);
						break;
					}
				}
				/* 校验限购是否已经达到最大值 end */
				getView().showTipNotification(errorMsg);
				// A quantity set again above is recalculated by the change that setting fires.
				return;
			case "ispresent":
				// Turning the present flag on clears and locks the price fields, turning it off
				// reopens them, and the order line type is set to match.
				setPriceByPresent(rowIndex);
				break;
			case "auxptyid":
				// Refreshes the auxiliary property name on the card row; the inherited flag is
				// then forced back on.
				setAuxptyValue(rowIndex);
				triggerChangeEvent = true;
				break;
			case "invoicetype":
				// The invoice type decides whether the invoice taker, phone and address are
				// required and editable.
				setFieldMustInputByInvoiceType();
				break;
			case "usedamount":
				// usedAmountChange may put the old amount back. clearPaymentRecEntry then blanks
				// the used amounts of one fixed offset whose account no item row uses.
				usedAmountChange(oldValue, rowIndex);
				clearPaymentRecEntry();
				// The totals are summed once the checks and the clearing have left the used amounts as they stay.
				calculateSumUnRecAmount();
				paymentInfoChange();
				break;
			case "billamount":
				// A new bill amount sets the row's used amount, enough flag and tip from its
				// available balance.
				setTipMsgByBillAmount(rowIndex);
				break;
			case "orderlinetypeid":
				// An emptied order line type is put back to the default. Then every row whose line
				// type's account supports items has its line type locked.
				if (newValue == null) {
					this.setValue("orderlinetypeid", this.getOrderlinetypeId(), rowIndex);
				}
				setOrderLineTypeEnable();
				break;

		}
		// Shared tail for every key not returned above, in this order: the form algorithm
		// recalculates, the price is fetched again for price-relevant keys, combination children
		// copy or share the change, totals are recounted, and receipt bill amounts are shared out
		// again.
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
		// Only a combination parent (combination id set, no parent id) pushes quantities to its
		// children: child qty = parent qty × subitemqty. Example: parent qty 3 and subitemqty 2
		// give the child 6.
		DynamicObject entryRow = this.getModel().getEntryRowEntity("itementry", rowIndex);
		long combineItemId = entryRow.getLong("combinationid_id");
		long combineParentId = entryRow.getLong("combineparentid");
		// 组合商品主件
		if (combineItemId != 0 && combineParentId == 0) {
			long entryId = entryRow.getLong("id");
			DynamicObjectCollection entryList = this.getModel().getEntryEntity("itementry");
			for (DynamicObject entry : entryList) {
				if (entry.getLong("combineparentid") == entryId) {
					// Children are found by combineparentid equal to the parent's entity id, which
					// the load paths set to the generated id. indexOf turns the child into its row
					// index.
					int rowId = entryList.indexOf(entry);
					this.setValue("qty", itemQty.multiply(entry.getBigDecimal("subitemqty")),
							rowId);
				}
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The open status is cached under operationStatus; submit overwrites it with EDIT after a
		// successful submit.
		this.getPageCache().put("operationStatus", this.getView().getFormShowParameter().getStatus().toString());

		IFormView view = getView();

		// View mode only displays the saved order and skips all recalculation, the receipt rows
		// and the mutex.
		if (isView()) {
			viewOrder();
			return;
		} else if (isEdit()) {
			// Editing loads the saved order into the model first. If the data mutex cannot be
			// taken, the user is sent back to the order list and nothing else runs.
			modifyOrder();

			// 互斥
			String billNo = (String) getModel().getValue("billno");
			long orderId = (Long) getModel().getValue("id");
			if (!createDataMutex(billNo, orderId, true)) {
				this.toOrderList(view);
				return;
			}
			view.getPageCache().put("mutexorder", orderId + "");
		} else if (isAddNew()) {
			// A new order is filled from cart rows or from an earlier order, depending on the
			// parent form. initBaseData then adds the bill number, date, org defaults, prices and
			// receipt rows.
			String parentFormId = view.getFormShowParameter().getParentFormId();
			if (OCDMA_CART.equals(parentFormId)) {
				this.loadOrderFromCart();
			} else if (OCDMA_SALEORDER_LIST.equals(parentFormId)) {
				// 订货单查询过来的
				loadOrderFromList();
			}
			// 补齐其它信息
			this.initBaseData();
		}

		// For edit and new orders, the receipt rows get bill amounts, editability, balances and
		// tips from the item rows. The totals and counts are computed after that.
		this.initRecEntryEntity();
		this.getAlgorithm().calTotalFields();

		this.calcOrderData();

		// 修改单据，把已使用金额复制到分录内
		if (isEdit()) {
			// When editing, the saved used amounts are copied back row by row over the ones
			// initRecEntryEntity just derived. This relies on the model's receipt rows being in
			// the saved order's row order.
			DynamicObjectCollection recEntries = this.order.getDynamicObjectCollection("recentryentity");
			if (recEntries != null && recEntries.isEmpty() == false) {
				for (int i = 0; i < recEntries.size(); i++) {

					DynamicObject recEntry = recEntries.get(i);

					this.setValue("usedamount", recEntry.getBigDecimal("usedamount"), i);
				}
			}
		}

		// The payment entry is rebuilt last, from the final used amounts.
		this.paymentInfoChange();
	}

	@Override
	public void afterBindData(EventObject e) {
		// After data binding, each item row's auxiliary property label is filled. The promotion
		// panel and the invoice fields are then shown or required as the settings say.
		super.afterBindData(e);

		// 逐行设置辅助属性
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("itementry");
		for (int i = 0; i < entryEntity.size(); i++) {
			this.setAuxptyValue(i);
		}

		// 设置字段可用性与可见性
		setFieldEnableAndVisible();
	}

	/**
	 * 修改订单
	 */
	private void modifyOrder() {
		// The cast needs an orderId parameter. The id is set first, so getOrder loads the order by
		// it.
		long orderId = (Long) this.getParameter("orderId");
		this.getModel().setValue("id", orderId);

		/* 加载订单对象 start */
		this.getOrder();

		/* 加载订单对象 end */

		this.setValue("billno", this.order.get("billno"));
		this.setValue("orderdate", this.order.get("orderdate"));
		this.setValue("uuid", this.order.get("uuid"));// 唯一码

		// The header receive address is taken from the first saved item row's
		// entryreceiveaddressid.
		DynamicObjectCollection itemEntry = this.order.getDynamicObjectCollection("itementry");
		this.setValue(F_receiveaddressid, //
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
			// Rows are created in one batch. Each gets the saved row's id as its entity id and as
			// entryid, which lets buildItemEntryData reuse the saved row instead of adding a new
			// one.
			int[] rowIndexes = this.getModel().batchCreateNewEntryRow("itementry", itemEntry.size());
			for (int i = 0; i < itemEntry.size(); i++) {
				DynamicObject item = itemEntry.get(i);
				int rowIndex = rowIndexes[i];
				long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(item, "itemid");

				// 关联原单号
				this.getModel().getEntryRowEntity("itementry", rowIndex).set("id",
						item.getLong("id"));
				// Setting itemid fires its own reactions. setItemEntityFieldInfo then sets
				// material and unit again from the item, after which the saved prices and
				// discounts are written back.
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
				this.setValue(EF_entryid, item.getPkValue(), rowIndex);
				this.setItemEntityFieldInfo(rowIndex);

				this.setValue("taxprice", item.getBigDecimal("taxprice"), rowIndex);
				this.setValue("pricediscount", item.getBigDecimal("pricediscount"), rowIndex);
				this.setValue("oldpricediscount", item.getBigDecimal("oldpricediscount"), rowIndex);
				this.setValue("promotiondiscount", item.getBigDecimal("promotiondiscount"), rowIndex);

				// The algorithm runs on taxprice, so the row's actual price and amount fields
				// follow the saved price and discounts.
				this.getAlgorithm().calByChange("taxprice", rowIndex);

				// 订单行类型
				this.setValue("orderlinetypeid",
						DynamicObjectUtils.getDynamicObjectLPkValue(item, "orderlinetypeid"), rowIndex);

				//设置组合商品相关字段
				this.setValue("combinationid",item.get("combinationid"),rowIndex);
				this.setValue("combineparentid",item.get("combineparentid"),rowIndex);
				this.setValue("pricepercent",item.get("pricepercent"),rowIndex);
				this.setValue("subitemqty",item.get("subitemqty"),rowIndex);
				// setItemAmount stores qty × actualtaxprice as the row amount once every price
				// field is in place.
				this.setItemAmount(rowIndex);
			}
		}

		/* 优惠明细 start */

		DynamicObjectCollection promotionEntries = this.order.getDynamicObjectCollection("promotion_entry");
		// Promotion rows are rebuilt with every field the page shows, keeping their saved ids so
		// they match the order's promotion rows when it is saved again.
		if (promotionEntries != null && promotionEntries.isEmpty() == false) {
			int[] rowIndexes = this.getModel().batchCreateNewEntryRow("promotion_entry", promotionEntries.size());
			for (int i = 0; i < promotionEntries.size(); i++) {
				int rowIndex = rowIndexes[i];
				DynamicObject promotionEntry = promotionEntries.get(rowIndex);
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
		// Receipt rows take their offset, account, bill and used amounts, tip and enough flag from
		// the saved order.
		if (recEntries != null && recEntries.isEmpty() == false) {
			int[] rowIndexes = this.getModel().batchCreateNewEntryRow("recentryentity", recEntries.size());
			for (int i = 0; i < recEntries.size(); i++) {
				int rowIndex = rowIndexes[i];
				DynamicObject recEntry = recEntries.get(rowIndex);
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
		// with the model and the loaded order.
		this.pluginProxy.callAfter(p -> {
			p.beforeBindData(this.getModel(), this.order);
			return null;
		});
	}

	private void setSettleOrg(DynamicObject saleOrgDynObj) {
		Object settleorgId = null;
		if (saleOrgDynObj != null) {
			// The settlement org is the company that OrgUnitServiceHelper.getCompanyByOrg returns
			// for the sales org. With no sales org, or an empty result, the field is cleared.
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
		// The suggested delivery date is today moved on by the supplier relation's lead time
		// through DateUtil.getNextDate; without a supplier relation it is today.
		if (null != channelAuthDynObj) {
			// 补充提前期
			int leadTime = channelAuthDynObj.getInt("leadtime");
			return DateUtil.getNextDate(DateUtil.getNowDate(), leadTime);
		}
		return DateUtil.getNowDate();
		/* 交货日期 end */
	}

    private void initBaseData() {
        IDataModel model = this.getModel();
        // The bill number comes from the ocbsoc_saleorder code rule when the page opens.
        String billNo = CodeRuleUtil.readCodeRule("ocbsoc_saleorder");
        this.setValue("billno", billNo);
        this.setValue("orderdate", TimeServiceHelper.now());
        // 获取默认结算组织、币别，以及汇率表
        this.setSettleOrg(this.getF7Value("saleorgid"));
        this.setSettleCurrency();
        // Without an order channel, the address, price channel, balance channel, pay type and
        // vehicle stay unset.
        DynamicObject orderChannel = (DynamicObject)model.getValue("orderchannelid");
        if (orderChannel != null) {
            // 初始化默认值,默认的收货地址.
            DynamicObject receiveChannel = orderChannel.getDynamicObject("orderchannel");
            if (receiveChannel != null) {
                DynamicObject receiveAddress = ChannelHelper.getDefaultDeliveryAddressByChannelId(receiveChannel.getLong("id"));
                if (receiveAddress != null) {
                    this.setValue(F_receiveaddressid, receiveAddress.getLong("id"));
                }
            }

            Long prePriceChannelId = DynamicObjectUtils.getPkValue(orderChannel, "pricechannel");
            // The price channel is the channel's own price channel when that is set and non-zero,
            // otherwise the order channel itself.
            this.setValue("pricechannelid", prePriceChannelId != null && prePriceChannelId!=0L ? prePriceChannelId : orderChannel.getPkValue());
            this.setValue("balancechannelid", DynamicObjectUtils.getPkValue(orderChannel,"balancechannel"));
            // Pay type starts as the CHARGE_SALES flag. It becomes ONLY_CASH when the supplier
            // relation has onlycash, or else the channel's pay type when that is not empty.
            String payType=PayTypeEnum.CHARGE_SALES.getFlagStr();
            DynamicObject supplier = (DynamicObject)model.getValue("supplierid");

            //联动统一支付方式：如果供应商上的“支持只现金”选中，则支付方式（只现金），否则按照管理组织的支付方式
            if(supplier!=null && supplier.getBoolean("onlycash")){
                payType=PayTypeEnum.ONLY_CASH.getFlagStr();
            }else if(StringUtil.isNotNull(orderChannel.getString("paytype"))){
                payType= orderChannel.getString("paytype");
            }
            setValue("paytype", payType);

            // queryVehicle groups vehicle ids by channel id, and the first enabled, audited
            // vehicle of the channel becomes the default.
            List<Long> vehicleIdList = queryVehicle(orderChannel.getLong("id")).get(orderChannel.getLong("id"));
            if (!CollectionUtils.isEmpty(vehicleIdList)) {
                setValue("vehicleid", vehicleIdList.get(0));
            }
        }

        this.getModel().setValue("requestdate",this.getRequestDate());

        int entryRowCount = this.getModel().getEntryRowCount("itementry");
        List<PriceFetchParam> priceFetchParamList = new ArrayList<>(entryRowCount);
        // Prices for all rows are fetched in one batch. Each row that is not a child builds a
        // PriceFetchParam and stores its key in priceuq, and fetchTaxPriceFromBatch later finds
        // the result by that key.
        Long saleOrgId= (Long) getF7PKValue("saleorgid");
        Long priceChannelId= (Long)getF7PKValue("pricechannelid");
        Long saleChannelId = (Long) getF7PKValue("salechannelid");
        Long currencyId=(Long) getF7PKValue("settlecurrencyid");

        String supplyRelation= (String) getValue("supplyrelation");
        //先设定商品、辅助属性、单位、数量，其他辅助字段根据这几个字段显示
        DynamicObjectCollection itemList=getModel().getEntryEntity("itementry");
        if(itemList!=null && !itemList.isEmpty()){
            for(DynamicObject rowItem:itemList){
                int rowIndex = itemList.indexOf(rowItem);
                //初始化一些字段，比如行类型，为自动
                setItemEntityFieldInfo(rowIndex);
                long orderlineTypeId=getOrderlinetypeId();
                this.setValue("orderlinetypeid",orderlineTypeId, rowIndex);
                //排除组合品子行
                if(rowItem.getLong("combineparentid")!=0){
                    continue;
                }
                // The casts need item and unit on every priced row, and an empty quantity is
                // priced as 1.
                long itemId=(Long) getF7PKValue("itemid",rowIndex);
                Long auxpty = (Long) getF7PKValue("auxptyid",rowIndex);
                long unitId= (Long) getF7PKValue("unit",rowIndex);
                BigDecimal qty= (BigDecimal) getValue("qty",rowIndex);
                if(qty.compareTo(BigDecimal.ZERO)==0){
                    qty=BigDecimal.ONE;
                }
                PriceFetchParam priceFetchParam= OrderHelper.builderPriceFetchParam(saleOrgId,priceChannelId,itemId,auxpty!=null?auxpty:0,unitId,currencyId,qty);
                // A non-null combinationid marks a combination. The owner is the sales channel (0
                // if none), and the supply relation picks channel or org supply.
                priceFetchParam.setCombItem(getModel().getValue("combinationid", rowIndex) != null);
                priceFetchParam.setOwnerId(saleChannelId == null ? 0 : saleChannelId);
                priceFetchParam.setChannelSupplyRelation(ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation) ? ChannelSupplyRelation.SUPPLY_CHANNEL : ChannelSupplyRelation.SUPPLY_ORG);
                priceFetchParamList.add(priceFetchParam);
                rowItem.set("priceuq", priceFetchParam.getParamUniKey());
            }
        }
        Map<String, PriceFetchResult> priceMap = PriceServiceUtil.batchGetItemPrice(priceFetchParamList);
        // Every row, children included, goes through fetchTaxPriceFromBatch, which returns early
        // for children and for promotion rows. The algorithm then derives the amounts from
        // taxprice. Afterwards, receipt rows are created for the offsets not yet present.
        for (int rowIndex=0;rowIndex<entryRowCount;rowIndex++) {

            //初始化价格，含补贴之前的价格，金额会自动计算到明细
            fetchTaxPriceFromBatch(rowIndex, priceMap);
            //单价改变之后，金额赋值
            getAlgorithm().calByChange("taxprice", rowIndex);
            setItemAmount(rowIndex);
        }

        //新增的时候,添加一个销售收款成对的记录
        this.createRecEntityAndUseAmount();
        //开始挂载扩展点
        pluginProxy.callAfter(plugin -> {
            plugin.afterCreateNewData(this.getModel());
            return null;
        });
    }



    private void loadOrderFromCart() {
        // Sets the supplier relation from the parameter and takes the sales org, sales channel,
        // order channel and supply relation from it. It then adds one row per cart record, with
        // combination children after their parent.
        Object supplyRelationId = this.getParameter("supplyrelationid");
        this.setValue("supplierid", supplyRelationId);
        DynamicObject supplyRelationAuth = (DynamicObject)this.getValue("supplierid");
        this.setValue("saleorgid", DynamicObjectUtils.getPkValue(supplyRelationAuth,"saleorg"));
        this.setValue("salechannelid", DynamicObjectUtils.getPkValue(supplyRelationAuth,"salechannel"));
        this.setValue("orderchannelid", DynamicObjectUtils.getPkValue(supplyRelationAuth,"orderchannel"));
        this.setValue("supplyrelation", DynamicObjectUtils.getString(supplyRelationAuth,"supplyrelation"));
        this.setValue("uuid", this.getNewUuid());
        // cartids is a comma-separated list of cart record ids.
        List<Long> cartIdList = this.getCartIdList();
        QFilter filter =new QFilter("id", "in", cartIdList);
        DynamicObjectCollection cartInfos =  SaleOrderHelper.getCartData(filter);
        if (cartInfos != null && !cartInfos.isEmpty()) {
            List<Long> itemIds = cartInfos.stream().map(r -> r.getLong("item")).collect(Collectors.toList());
            DynamicObjectCollection combineItemDynColl = queryCombineItemDynColl(itemIds.toArray());
            int size = combineItemDynColl.size();
            // Combination details are grouped by combination item id, so a cart item found in the
            // map is a combination, and its list gives the components.
            Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap(size);
            if (!CommonUtils.isNull(combineItemDynColl)) {
                combineItemDynMap = combineItemDynColl.stream().collect(Collectors.groupingBy(obj -> obj.getLong("combitemid")));
            }
            long[] genLongIds = new long[0];
            if (combineItemDynMap.size() > 0) {
                // One global id is generated for each cart row whose item is a combination, and
                // the index i below takes them in turn.
                genLongIds = DB.genGlobalLongIds((int) itemIds.stream().filter(combineItemDynMap::containsKey).count());
            }
            int i = 0;
            for (DynamicObject cart : cartInfos) {
                int rowIndex = this.getModel().createNewEntryRow("itementry");
                long itemId = cart.getLong("item");
                this.setValue("itemid",itemId, rowIndex);
                this.setValue("auxptyid",cart.getLong("auxpty"), rowIndex);
                this.setValue("qty",cart.getBigDecimal("qty"), rowIndex);
                this.setValue("auxqty",cart.getBigDecimal("auxqty"), rowIndex);
                this.setValue("auxunit",cart.getLong("auxunit"), rowIndex);
                this.setValue("cartid",cart.getLong("id"), rowIndex);
                if (combineItemDynMap.containsKey(itemId)) {
                    // The parent's generated id becomes its entryid and entity id, and each child
                    // stores it in combineparentid. setCombineItemQty and getDeleteIndexSet rely
                    // on that link.
                    long genLongId = genLongIds[i++];
                    this.setValue(EF_entryid, genLongId, rowIndex);
                    this.getModel().getEntryRowEntity("itementry",rowIndex).set("id", genLongId);
                    List<DynamicObject> combineItemDynList = combineItemDynMap.get(itemId);
                    if (combineItemDynList == null) {
                        continue;
                    }

                    // The parent's combinationid is the first detail record's id, and each child
                    // row gets its own detail id.
                    this.setValue("combinationid", combineItemDynList.get(0).getLong("id"),rowIndex);
                    for(DynamicObject combineItem : combineItemDynList) {
                        int combineIndex = this.getModel().createNewEntryRow("itementry");
                        this.setValue("combinationid", combineItem.getLong("id"),combineIndex);
                        this.setValue("itemid", combineItem.getLong("item"),combineIndex);
                        this.setValue("auxptyid", combineItem.getLong("materialassist"),combineIndex);
                        // Child qty = cart qty × component qty. Example: cart qty 2 and component
                        // qty 3 give 6.
                        this.setValue("qty",cart.getBigDecimal("qty").multiply(combineItem.getBigDecimal("qty")),combineIndex);
                        this.setValue("combineparentid", genLongId,combineIndex);
                        this.setValue("subitemqty",combineItem.getBigDecimal("qty"),combineIndex);
                        this.setValue("pricepercent", combineItem.getBigDecimal("pricepercent"),combineIndex);
                        this.setValue("auxptyid", combineItem.getLong("materialassist"),combineIndex);
                    }
                }
                // setItemAmount runs for the cart row only; child rows get their amounts through
                // the later price steps.
                setItemAmount(rowIndex);
            }

        }

    }


    private void loadOrderFromList() {
        // Copies an earlier order as a new one: the header org and channels, a uuid from
        // getNewUuid, and the item rows that are neither combination children nor presents. Items
        // no longer saleable are reported and dropped.
        long orderId = (long) this.getParameter("orderId");
        // A local order hides the field, so the cached order stays null for the new bill.
        DynamicObject order = (DynamicObject)SaleOrderHelper.invokeOrderService("getSaleOrder", new Object[]{orderId});
        this.setValue("saleorgid", DynamicObjectUtils.getDynamicObjectLPkValue(order, "saleorgid"));
        this.setValue("salechannelid", DynamicObjectUtils.getDynamicObjectLPkValue(order, "salechannelid"));
        this.setValue("orderchannelid", DynamicObjectUtils.getDynamicObjectLPkValue(order, "orderchannelid"));
        this.setValue("supplierid", DynamicObjectUtils.getDynamicObjectLPkValue(order, "supplierid"));
        this.setValue("supplyrelation", order.getString("supplyrelation"));
        this.setValue("uuid", this.getNewUuid());
        List<DynamicObject> itemEntry = order.getDynamicObjectCollection("itementry");
        List<Object> marketItemId=this.getMarketItemIds();
        if (!itemEntry.isEmpty()) {
            // Children and presents are removed first, so combinations are rebuilt below from the
            // current combination setup and not from the old rows.
            itemEntry.removeIf(r -> r.getLong("combineparentid") != 0L || r.getBoolean("ispresent"));
            //提示不再可销范围内的商品
            StringBuilder resultMsg=new StringBuilder();
            for(DynamicObject item:itemEntry){
                if(!marketItemId.contains(DynamicObjectUtils.getDynamicObjectLPkValue(item, "itemid"))){
                    // Item names are joined with commas, and the trailing comma is cut before the
                    // tip is shown.
                    resultMsg.append(item.getString("itemid.name")).append(",");
                }
            }
            if(resultMsg.length()>0){
                getView().showTipNotification(String.format("商品：%s不在可销范围，不能再次购买。",resultMsg.substring(0,resultMsg.length()-1)));
                itemEntry.removeIf(r -> !marketItemId.contains(DynamicObjectUtils.getDynamicObjectLPkValue(r, "itemid")));
            }
            List<Long> itemIds = itemEntry.stream().map(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "itemid")).collect(Collectors.toList());
            DynamicObjectCollection combineItemDynColl = queryCombineItemDynColl(itemIds.toArray());
            int size = combineItemDynColl.size();
            Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap(size);
            if (!CommonUtils.isNull(combineItemDynColl)) {
                combineItemDynMap = combineItemDynColl.stream().collect(Collectors.groupingBy(obj -> obj.getLong("combitemid")));
            }
            long[] genLongIds = new long[0];
            if (combineItemDynMap.size() > 0) {
                genLongIds = DB.genGlobalLongIds((int) itemIds.stream().filter(combineItemDynMap::containsKey).count());
            }
            int i = 0;
            if (!itemEntry.isEmpty())
                for (DynamicObject item : itemEntry) {
                    int rowIndex = this.getModel().createNewEntryRow("itementry");
                    long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(item, "itemid");
                    this.setValue("itemid", DynamicObjectUtils.getDynamicObjectLPkValue(item, "itemid"), rowIndex);
                    this.setValue("auxptyid", DynamicObjectUtils.getDynamicObjectLPkValue(item, "auxptyid"), rowIndex);
                    // Quantities come from the approved quantities of the earlier order.
                    this.setValue("qty", item.getBigDecimal("approveqty"), rowIndex);
                    this.setValue("auxqty", item.getBigDecimal("approveassistqty"), rowIndex);
                    this.setValue("auxunit", DynamicObjectUtils.getDynamicObjectLPkValue(item, "assistunitid"), rowIndex);
                    if (combineItemDynMap.containsKey(itemId)) {
                        long genLongId = genLongIds[i++];
                        // As on the cart path, the parent row gets the generated id as both entryid
                        // and entity id.
                        this.setValue(EF_entryid, genLongId, rowIndex);
                        this.getModel().getEntryRowEntity("itementry",rowIndex).set("id", genLongId);
                        List<DynamicObject> combineItemDynList = combineItemDynMap.get(itemId);
                        if (combineItemDynList == null) {
                            continue;
                        }
                        this.setValue("combinationid", combineItemDynList.get(0).getLong("id"),rowIndex);
                        for (DynamicObject combineItem : combineItemDynList) {
                            int combineIndex = this.getModel().createNewEntryRow("itementry");
                            this.setValue("combinationid", combineItem.getLong("id"), combineIndex);
                            this.setValue("itemid", combineItem.getLong("item"), combineIndex);
                            this.setValue("auxptyid", combineItem.getLong("materialassist"), combineIndex);
                            // Child qty = approved parent qty × component qty. Example: 4 × 2 = 8.
                            this.setValue("qty", item.getBigDecimal("approveqty").multiply(combineItem.getBigDecimal("qty")), combineIndex);
                            this.setValue("combineparentid", genLongId, combineIndex);
                            this.setValue("subitemqty", combineItem.getBigDecimal("qty"), combineIndex);
                            this.setValue("pricepercent", combineItem.getBigDecimal("pricepercent"), combineIndex);
                            this.setValue("auxptyid", combineItem.getLong("materialassist"), combineIndex);
                        }
                    }
                }
        }
    }

    private List<Long> getCartIdList() {
        // A missing cartids parameter fails on toString, and a part that is not a number throws
        // NumberFormatException.
        String[] cartIds = this.getParameter("cartids").toString().split(",");
        List<Long> cIdList = new ArrayList<Long>(cartIds.length);
        Arrays.asList(cartIds).stream().forEach(c -> cIdList.add(Long.parseLong(c)));
        return cIdList;
    }

    private String getObjectPK(String key) {
        // Builds "<key>_id", the field that holds a base data reference's id, for example
        // "exchangeratetable_id".
        return String.join("_", key, "id");
    }

    /**
     * 根据商业组织获取对应结算组织，默认为0
     */
    public long getSettleOrg(long  saleOrgId){
        // Returns the company id for the given sales org, or 0 when the org id is 0 or the lookup
        // finds nothing.
        long settleorgid=0;
        if(saleOrgId !=0L){
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(saleOrgId, Boolean.FALSE, Boolean.TRUE);
            if(!CollectionUtils.isEmpty(map)){
                settleorgid=Long.parseLong (map.get("id").toString());
            }
        }

        return settleorgid;
    }

    /**
     * 初始化汇率表
     */
    private void setExRateTable(long settleOrgId,DynamicObject data){
        // Starts from the defaults: no table, rate 1, no base currency. When the settlement org
        // has an accounting system with a rate table, that table, its base currency and the rate
        // from the settlement currency to the base currency for now are set instead.
        Date now = new Date();
        data.set("exratedate", now);
        this.setDefaultExRate(data);
        if(settleOrgId !=0L){
            DynamicObjectCollection accountingsys = QueryServiceHelper.query("bd_accountingsys_base", "id,exratetable,basecurrrency",
                    new QFilter[] { new QFilter("baseacctorg", "=", settleOrgId)});
            // Only the first accounting system found for the org is used.
            if(!CommonUtils.isNull(accountingsys)){
                long exratetableId = accountingsys.get(0).getLong("exratetable");
                if(exratetableId>0L){
                    data.set(this.getObjectPK("exchangeratetable"), exratetableId);
                    long basecurrencyId = accountingsys.get(0).getLong("basecurrrency");
                    data.set(this.getObjectPK("basecurrencyid"), basecurrencyId);
                    DynamicObject settleCurrency = data.getDynamicObject("settlecurrencyid");
                    // Without a settlement currency the rate stays 1.
                    BigDecimal exchangeRate = BigDecimal.ONE;
                    if (settleCurrency != null) {
                        exchangeRate = this.getExchangeRate(settleCurrency.getLong("id"), basecurrencyId, exratetableId, now);
                    }
                    data.set("exchangerate", exchangeRate);
                }
            }

        }
    }

    private void setDefaultExRate(DynamicObject data) {
        data.set(this.getObjectPK("exchangeratetable"), 0L);
        data.set("exchangerate", 1);
        data.set(this.getObjectPK("basecurrencyid"), 0L);
    }

    /**
     * 获取汇率
     */

    private BigDecimal getExchangeRate(long srcCurId, long targetCurId, long exRateTableId, Date date) {
        // The same currency gives 1, and a missing, zero or negative looked-up rate also falls
        // back to 1.
        BigDecimal exchangeRate = BigDecimal.ZERO;
        if (srcCurId == targetCurId) {
            exchangeRate = BigDecimal.ONE;
        } else {
            exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurId, targetCurId, date);
            if (null == exchangeRate || BigDecimal.ZERO.compareTo(exchangeRate) >= 0) {
                exchangeRate = BigDecimal.ONE;
            }
        }

        return exchangeRate;
    }

    private void viewOrder() {
        // Shows a saved order read only: header fields, status labels, the receipt deduction
        // total, item rows and quantity totals, with no price recalculation.
        long orderId = (Long) this.getParameter("orderId");
        this.getModel().setValue("id", orderId);
        DynamicObject order = this.getOrder();
        IDataModel model = this.getModel();
        model.setValue("billno", order.get("billno"));
        // Status codes become display text. Unknown codes show as empty, and a null status shows
        // the text "null".
        String billStatus = this.getBillStatus4View(order.get("billstatus"));
        String signStatus = this.getSignStatus4View(order.get("signstatus"));
        MobileControlUtils.LabelSetValue(this.getControl("signstatus"), signStatus);
        MobileControlUtils.LabelSetValue(this.getControl("billstatus"), billStatus);
        model.setValue("orderdate", order.get("orderdate"));
        model.setValue("supplierid", order.get("supplierid"));
        model.setValue("orderchannelid", order.get("orderchannelid"));
        model.setValue("balancechannelid", order.get("balancechannelid"));
        model.setValue("pricechannelid", order.get("pricechannelid"));
        model.setValue("settlecurrencyid", order.get("settlecurrencyid"));
        model.setValue("billtypeid", order.get("billtypeid"));
        model.setValue("exchangerate", order.get("exchangerate"));
        model.setValue("sumdiscountamount", order.get("sumdiscountamount"));
        // The order's sumreceivableamount and sumunrecamount are shown in the page fields
        // orderamount and payamount.
        model.setValue("orderamount", order.get("sumreceivableamount"));
        model.setValue("payamount", order.get("sumunrecamount"));

        DynamicObjectCollection recEntryEntity = order.getDynamicObjectCollection("recentryentity");
        BigDecimal incdeduction = BigDecimal.ZERO;
        // incdeduction sums the used amounts of receipt rows whose offset and account ids both
        // equal the two constants. A positive sum shows its panel; otherwise the panel is hidden.
        if (recEntryEntity != null && recEntryEntity.size() > 0) {
            for (DynamicObject entry : recEntryEntity) {
                DynamicObject receiptOffsetDynObj = entry.getDynamicObject("receiptoffsetid");
                DynamicObject accountTypeDynObj = entry.getDynamicObject("accounttypeid");
                if ((receiptOffsetDynObj != null && accountTypeDynObj != null) && (
                        receiptOffsetDynObj.getLong("id") == receiptOffsetId) && (accountTypeDynObj.getLong(
                        "id") == accountTypeId)) {
                    incdeduction = incdeduction.add(entry.getBigDecimal("usedamount"));
                }
            }
        }

        if (incdeduction.compareTo(BigDecimal.ZERO) > 0) {
            model.setValue(F_incdeduction, incdeduction);
            this.setVisible(new String[]{"flexpanelapinc"});
        } else {
            this.setDisVisible(new String[]{"flexpanelapinc"});
        }

        model.setValue("auditor", order.get("auditor"));
        model.setValue("auditdate", order.get("auditdate"));
        model.setValue("orderremark", order.get("orderremark"));
        model.setValue("vehicleid", order.get("vehicleid"));
        this.setValue("invoicetype", order.get("invoicetype"));
        this.setValue("invoeicetakerid", order.get("invoeicetakerid"));
        this.setValue("invoicephone", order.get("invoicephone"));
        this.setValue("invoiceaddress", order.get("invoiceaddress"));

        DynamicObjectCollection itemEntry = order.getDynamicObjectCollection("itementry");
        if (itemEntry != null && !itemEntry.isEmpty()) {
            int[] rowIndexes = model.batchCreateNewEntryRow("itementry", itemEntry.size());
            // entrycount here counts every row, children and parents alike, unlike calcOrderData.
            model.setValue("entrycount", itemEntry.size());
            for (int i = 0; i < itemEntry.size(); i++) {
                DynamicObject item = itemEntry.get(i);
                int rowIndex = rowIndexes[i];
                this.setValue("itemid", item.get("itemid"), rowIndex);
                this.setValue("materialid", item.get("materialid"), rowIndex);
                this.setValue("auxptyid", item.get("auxptyid"), rowIndex);
                this.setValue("qty", item.getBigDecimal("approveqty"), rowIndex);
                this.setValue("auxqty", item.getBigDecimal("approveassistqty"), rowIndex);
                this.setValue("unit", item.get("unit"), rowIndex);
                this.setValue("auxunit", item.get("assistunitid"), rowIndex);
                this.setValue("price", item.getBigDecimal("price"), rowIndex);
                this.setValue("combinationid", item.get("combinationid"), rowIndex);
                this.setValue("combineparentid", item.get("combineparentid"), rowIndex);
                this.setValue("actualtaxprice", item.getBigDecimal("actualtaxprice"), rowIndex);
                this.setValue("taxamount", item.get("taxamount"), rowIndex);
                // The thumbnail comes from the item record of the row.
                DynamicObject itemDynObj = this.getEntryF7Value("itementry", "itemid", rowIndex);
                if (itemDynObj != null) {
                    this.setValue("thumbnail", itemDynObj.get("thumbnail"), rowIndex);
                }
            }
        }
        // The totals skip combination parents: plain rows and combination children count.
        Map<String, BigDecimal> totalMap = calcTotalQty();
        BigDecimal totalQty = totalMap.get("qty");
        BigDecimal totalAuxQty = totalMap.get("auxqty");
        model.setValue("totalqty", totalQty.stripTrailingZeros().toPlainString());
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (dataEntity.getDynamicObjectType().getProperties().containsKey("totalauxqty")) {
            model.setValue("totalauxqty", totalAuxQty.stripTrailingZeros().toPlainString());
        }
    }

    // 单据状态显示文本
    private String getBillStatus4View(Object v) {
        String billStatus = "";
        if (v == null) {
            return "null";
        }
        switch (v.toString()) {
            case "A":
                billStatus = "暂存";
                break;
            case "B":
                billStatus = "已提交";
                break;
            case "C":
                billStatus = "已审核";
                break;
            case "D":
                billStatus = "部分发货";
                break;
            case "E":
                billStatus = "已发货";
                break;
            case "F":
                billStatus = "已完成";
                break;
        }
        return billStatus;
    }

    // 签收状态显示文本
    private String getSignStatus4View(Object v) {
        String signStatus = "";
        if (v == null) {
            return "null";
        }
        switch (v.toString()) {
            case "A":
                signStatus = "未发货";
                break;
            case "B":
                signStatus = "待签收";
                break;
            case "C":
                signStatus = "部分签收";
                break;
            case "D":
                signStatus = "签收完成";
                break;
        }
        return signStatus;
    }

    private void setItemEntityFieldInfo(int rowIndex) {
        // Derives the row's material, order unit, unit name, thumbnail and tax rate from the
        // chosen item. Without an item, material and unit are set to 0.
        DynamicObject itemDynObj = this.getEntryF7Value("itementry", "itemid", rowIndex);
        long materialId = 0;
        long unitId = 0;
        if (itemDynObj != null) {
            materialId =
                    itemDynObj.getDynamicObject("material") != null ? itemDynObj.getDynamicObject("material").getLong("id") : 0;
            unitId = itemDynObj.getDynamicObject("orderunit") != null ? itemDynObj.getDynamicObject("orderunit").getLong("id") : 0;
            this.setValue("thumbnail", itemDynObj.get("thumbnail"), rowIndex,false);
        }

        this.setValue("materialid", materialId,rowIndex,true);
        this.setValue("unit", unitId,rowIndex,false);
        Object objUnit = getValue("unit", rowIndex);
        if (objUnit!= null) {
            DynamicObject unit = (DynamicObject)objUnit;
            this.setValue(EF_unitname, DynamicObjectUtils.getString(unit,"name"),rowIndex,false);
        }
        // 设置税率
        setTaxrateTable(rowIndex, materialId);

        // When the picker rule applies (see orgOrder), isuseauxpty is set true on the row; this
        // method never sets it back to false.
        DynamicObject material =(DynamicObject) this.getValue("materialid", rowIndex);
        if(material!=null){
            String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
            boolean isUseAuxpty = DynamicObjectUtils.getBoolean(material,"isuseauxpty");
            boolean isOpenSelectAuxpty = (isUseAuxpty && StringUtils.equals(multiUnitOrder, orgOrder))||(! StringUtils.equals(multiUnitOrder, orgOrder));
            if(isOpenSelectAuxpty){
                this.setValue("isuseauxpty",true, rowIndex);
            }
        }
        // The inherited triggerChangeEvent flag is set back to true at the end.
        this.triggerChangeEvent = true;
    }

    private void clearItemData(int rowIndex) {
        // Clears material, unit, thumbnail and tax rate, and zeroes every price and amount field
        // of the row, so no old price stays after the item is removed.
        this.setValue("materialid", null, rowIndex,true);
        this.setValue("unit", null,rowIndex,false);
        this.setValue("thumbnail", null,rowIndex,false);
        this.setValue("taxrateid", null,rowIndex,false);
        this.setValue("taxrate", BigDecimal.ZERO,rowIndex,false);
        this.setValue("taxprice", BigDecimal.ZERO,rowIndex,false);
        this.setValue("pricediscount", BigDecimal.ZERO,rowIndex,false);
        this.setValue("discountamount", BigDecimal.ZERO,rowIndex,false);
        this.setValue("unitdiscount", BigDecimal.ZERO,rowIndex,false);
        this.setValue("taxamount", BigDecimal.ZERO,rowIndex,false);
        this.setValue("tax", BigDecimal.ZERO,rowIndex,false);
        this.setValue("amount", BigDecimal.ZERO,rowIndex,false);
        this.setValue("actualtaxprice", BigDecimal.ZERO,rowIndex,false);
        this.setValue("actualprice", BigDecimal.ZERO,rowIndex,false);
        this.setValue("price", BigDecimal.ZERO,rowIndex,false);
    }

    private void setTaxrateTable(int rowIndex, long materialId) {
        // Loads the full bd_material record to read its tax rate. A material without a tax rate
        // leaves the row's tax fields as they were.
        if (materialId == 0) {
            return;
        }
        DynamicObject material = BusinessDataServiceHelper.loadSingle(materialId,"bd_material");
        if (material != null) {
            DynamicObject taxrate = material.getDynamicObject("taxrate");
            if (taxrate != null) {
                this.setValue("taxrateid", taxrate,rowIndex);
                this.setValue("taxrate", taxrate.get("taxrate"),rowIndex);
            }
        }
    }


    private Map<String, BigDecimal> calcTotalQty() {
        IDataModel model = this.getModel();
        // Sums qty, and auxqty where the row type has that field, over rows that are not
        // combination parents, so each combination is counted through its children only. Example:
        // a parent with children of qty 4 and 2, plus a plain row of 1, gives 7.
        DynamicObjectCollection itemList = model.getDataEntity(true).getDynamicObjectCollection("itementry");
        List<DynamicObject> itemEntryList = itemList.stream().filter(
                r -> r.getLong("combinationid_id") == 0 || (r.getLong("combinationid_id") != 0 && r.getLong(
                        "combineparentid") != 0)).collect(Collectors.toList());

        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal totalAuxQty = BigDecimal.ZERO;
        if (itemEntryList != null && !itemEntryList.isEmpty()) {
            for (DynamicObject item : itemEntryList) {
                totalQty = totalQty.add(item.getBigDecimal("qty"));
                // 辅助数量
                if (item.getDynamicObjectType().getProperties().containsKey("auxqty")) {
                    totalAuxQty = totalAuxQty.add(item.getBigDecimal("auxqty"));
                }
            }
        }
        Map<String, BigDecimal> totalMap = new HashMap<>(0);
        totalMap.put("qty", totalQty);
        totalMap.put("auxqty", totalAuxQty);
        return totalMap;
    }

    private void calcOrderData() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // entrycount counts the same rows as calcTotalQty. totalauxqty is written only when the
        // header has that field, and an empty filter result sets everything to 0.
        DynamicObjectCollection itemList = model.getDataEntity(true).getDynamicObjectCollection("itementry");
        List<DynamicObject> itemEntryList = itemList.stream().filter(
                        r -> r.getLong("combinationid_id") == 0 || (r.getLong("combinationid_id")!=0 && r.getLong("combineparentid")!=0)).
                collect(Collectors.toList());
        if (itemEntryList != null && !itemEntryList.isEmpty()) {
            // 汇总数量

            model.setValue("entrycount", itemEntryList.size());

            Map<String, BigDecimal> totalMap = calcTotalQty();
            BigDecimal totalQty = totalMap.get("qty");
            BigDecimal totalAuxQty = totalMap.get("auxqty");


            // Totals are written as plain strings without trailing zeros; for example 7.000
            // becomes "7".
            model.setValue("totalqty", totalQty.stripTrailingZeros().toPlainString());


            if (dataEntity.getDynamicObjectType().getProperties().containsKey("totalauxqty")) {

                model.setValue("totalauxqty", totalAuxQty.stripTrailingZeros().toPlainString());

            }
        } else {
            model.setValue("entrycount", 0);
            model.setValue("totalqty", 0);

            if (dataEntity.getDynamicObjectType().getProperties().containsKey("totalauxqty")) {

                model.setValue("totalauxqty", 0);
            }
        }
    }


    /**
     * Builds the order to save. It validates the page, refuses orders that are no longer saved
     * drafts, creates a new ocbsoc_saleorder when none is cached, and copies the header, receipt
     * rows, totals, uuid, items and promotion rows into it. It returns null when validation fails.
     */
    private synchronized DynamicObject buildSaleOrder() {

        // 1 有效性验证
        if (!validator()) {
            return null;
        }
        getOrder();
        // 暂存状态
        if (order != null && !Status.SAVED.toString().equals(this.order.getString("billstatus"))) {
            // An existing order must still be in SAVED status; any other status throws, which
            // stops the save.
            throw new KDBizException("只有暂存状态才允许提交");
        }

        // 2.订单表头
        if (order == null) {
            order = BusinessDataServiceHelper.newDynamicObject("ocbsoc_saleorder");
        }
        buildHeaderData(order);

        this.getAlgorithmForMobile();

        // 4.订单收款核销明细
        buildRecEntryData(order);
        // 同步订单的核销金额和待收金额
        BigDecimal sumReceivableAmount = getNullToZero(this.getModel().getValue("sumreceivableamount"));
        // sumunrecamount = sumreceivableamount − sumrecamount, with nulls as zero. Example: 500
        // receivable and 120 received give 380.
        BigDecimal sumRecAmount = getNullToZero(this.getModel().getValue("sumrecamount"));

        order.set("sumrecamount", sumRecAmount);
        order.set("sumunrecamount", sumReceivableAmount.subtract(sumRecAmount));

        order.set("uuid", this.getValue("uuid"));

        // 5 构建订单行
        buildItemEntryData(order);
        // 6. 构建订单优惠行
        buildPromotionEntryData(order);
        return order;
    }

    /**
     *
     * @return 返回是否可以提交。当返回0时表示可以提交，其余返回值表示需要等待的秒数后才能提交
     */
    private long getSubmitTime() {
        // Returns 0 to allow a submit and records the next allowed time five seconds ahead in the
        // page cache; otherwise it returns the seconds left. Lock failure or errors return 5.
        DLock dLock = null;
        try {
            dLock = createDLock();
            // tryLock waits up to DLOCK_TIME, and not getting the lock counts as a busy submit.
            if (!dLock.tryLock(DLOCK_TIME)) {
                return 5;
            }

            String submitTime = this.getPageCache().get("nextsubmittime");
            long currentTime = KDDateUtils.now().getTime();

            // 没有下次可提交时间或已到该时间，则记录新的下次可提交时间（当前时间+5s）并允许提交
            if ((submitTime == null) || currentTime >= Long.parseLong(submitTime)) {
                this.getPageCache().put("nextsubmittime", Long.toString(currentTime + 5 * 1000));
                return 0;
            }
            // Example: next allowed time 3400 ms ahead gives 3. At 400 ms ahead the integer
            // division gives 0, which is reported as 1, so a refusal never shows zero seconds.
            long t = (Long.parseLong(submitTime) - currentTime) / 1000;
            return t == 0 ? 1 : t;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return 5;
        } finally {
            if (dLock != null) {
                dLock.unlock();
            }
        }

    }


    private void submitByLock() {
        // Order of steps: throttle, save without auto promotion, optionally match promotions, then
        // submit. The page cache time is reset to 0 afterwards, so the next click is allowed at
        // once.
        long submitTime = getSubmitTime();
        if (submitTime > 0) {
            this.getView().showErrorNotification(MessageFormat.format("订单正在提交中，请{0}秒后再提交", submitTime));
            return;
        }
        this.saveOrder(true);
        // A refused save leaves only its tip, and the next submit may run at once.
        if (order == null) {
            this.getPageCache().put("nextsubmittime", "0");
            return;
        }

        //查询促销开关
        long saleOrgId = DynamicObjectUtils.getPkValue(getF7Value("saleorgid"));
        // Automatic promotion runs only when the sales org enables both promotion and auto
        // promotion.
        boolean isOpenPromotion = ChannelDeployUtil.getOpenPromotion(saleOrgId);
        boolean isOpenAutoPromotion = ChannelDeployUtil.getOpenAutoPromotion(saleOrgId);
        // 末端促销匹配
        if (isOpenPromotion && isOpenAutoPromotion) {
            boolean isShowWindow = matchPromotion(false);
            if (isShowWindow) {
                // When the present form opened, submitting continues from its close callback.
                // nextsubmittime stays set, so another submit within five seconds is refused
                // meanwhile.
                return;
            }
        }

        // 提交单据
        this.submit();

        this.getPageCache().put("nextsubmittime", "0");
    }



    private void saveOrder(boolean ignoreAutoPromotion) {
        // Builds the order, runs the extensions' beforeSubmit on it, then saves with options. On
        // success the order is reloaded and its row ids are written back to the model rows by
        // position.
        order = buildSaleOrder();
        if (order == null) {
            return;
        }

        this.pluginProxy.callAfter(p -> saveOrderCallback(p));

        // 保存单据
        OperateOption saveOption = CommonUtils.getOperateOption();
        long orderId = order.getLong("id");
        String parentFormId = getView().getFormShowParameter().getParentFormId();
        // forceuuid is set only for the first save of a new order that was not copied from the
        // list, and ignoreautopromotion only when the caller asks for it.
        if ((isAddNew()) && (orderId == 0L) && (!OCDMA_SALEORDER_LIST.equals(parentFormId))) {
            saveOption.setVariableValue("forceuuid", "1");
        }
        if (ignoreAutoPromotion) {
            saveOption.setVariableValue("ignoreautopromotion", "1");
        }
        // 去掉订单行子单据体
        if (this.isEdit()) {
            DynamicObjectCollection itemEntry = order.getDynamicObjectCollection("itementry");
            if (itemEntry != null) {
                for (DynamicObject item : itemEntry) {
                    item.getDynamicObjectCollection("subentryentity").clear();
                }
            }
        }

        OperationResult result =
                OperationServiceHelper.executeOperate("save", "ocbsoc_saleorder", new DynamicObject[]{order},
                        saveOption);
        if (!result.isSuccess()) {
            showMessage(result, false);
            // Like a refused check, a refused save leaves no order to go on with.
            order = null;
            return;
        }

        // 根据保存结果刷新本地order
        orderId = Long.parseLong(result.getSuccessPkIds().get(0).toString());
        // The first success pk is the order id. Writing it to the model makes later steps treat
        // the bill as saved.
        this.getModel().setValue("id", orderId);
        order = (DynamicObject) SaleOrderHelper.invokeOrderService("getSaleOrder", new Object[]{orderId});
        DynamicObjectCollection orderItemEntryEntity = order.getDynamicObjectCollection("itementry");
        if (orderItemEntryEntity != null && !orderItemEntryEntity.isEmpty()) {
            for (int i = 0; i < orderItemEntryEntity.size(); i++) {
                DynamicObject itemEntry = orderItemEntryEntity.get(i);
                long itemEntryId = itemEntry.getLong("id");
                // Row ids are matched to model rows by position, assuming the saved rows keep the
                // page order.
                this.setValue("itementry.id", itemEntryId, i);
            }
        }
    }

    /**
     * Extension hook on the built order before it is saved, with the page model.
     */
    private Object saveOrderCallback(ISaleOrderMoblie p) {
        // Extensions get the page model and the built order before it is saved.
        p.beforeSubmit(getModel(), order);
        return null;
    }

    private void submit() {
        // fromPage is the cart when cartids were passed, else the list. Only cart orders delete
        // their cart rows after success.
        Object cartIds = this.getParameter("cartids");
        long id = (Long) this.getModel().getValue("id");
        String fromPage = StringUtil.isNotNull(cartIds) ? OCDMA_CART : OCDMA_SALEORDER_LIST;
        boolean isSuccess =false;

        try {
            // 提交单据
            OperateOption submitOption = CommonUtils.getOperateOption();
            // Submits by id with the mobile and resetsubentry flags. Success clears the cart rows
            // when the order came from the cart and returns to the list; failure shows the
            // messages.
            submitOption.setVariableValue("isfrommobilesubmit", "1");
            submitOption.setVariableValue("resetsubentry", String.valueOf("true"));
            OperationResult result =
                    OperationServiceHelper.executeOperate("submit", "ocbsoc_saleorder", new Long[]{id},
                            submitOption);



            if (result.isSuccess()) {
                if (fromPage.equals(OCDMA_CART)) {
                    // 清除购物车数据
                    deleteCartAfterSave(order);

                    this.setCartBadgeInfo();
                }
                this.setValue("id", id);
                this.getPageCache().put("operationStatus", OperationStatus.EDIT.toString());
                toOrderList(this.getView());
                isSuccess = true;
            } else {
                showMessage(result, true);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }finally {
            // A new order that did not submit is deleted again together with its uniqueness
            // record, and the model id is reset to 0, so the next try saves a fresh order. Edited
            // orders are kept.
            if(! isSuccess && !this.isEdit()){
                OperateOption option = CommonUtils.getOperateOption();
                OperationServiceHelper.executeOperate("delete", "ocbsoc_saleorder", new Long[]{id},
                        option);
                this.setValue("id", 0L);
                DeleteServiceHelper.delete("ocbsoc_saleorderunique",new QFilter[]{new QFilter("uuid","=",(String) this.getModel().getValue("uuid"))});
            }
        }
    }

    /**
     * 显示操作结果中的错误信息；提交时仅有警告则弹出确认框
     */
    private void showMessage(OperationResult result, boolean isSubmit) {
        // Plain error infos are shown first and end the method. Otherwise validation results are
        // sorted by level, and only the most severe non-empty group is shown.
        if (result.isSuccess()) {
            return;
        }
        List<OperateErrorInfo> allError = result.getAllErrorInfo();
        if (!allError.isEmpty()) {
            List<String> allErrorMessageList = new ArrayList<>(1);
            for (OperateErrorInfo error : allError) {
                allErrorMessageList.add(error.getMessage());
            }
            getView().showErrorNotification(String.join(",", allErrorMessageList));
            return;
        }
        // Warnings on a submit open an OK/Cancel confirm whose callback resubmits with ignorewarn.
        // On a save they fall through to the result message.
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
        if (!fatalErrorMessageList.isEmpty()) {
            getView().showErrorNotification(String.join(",", fatalErrorMessageList));
        } else if (!errorMessageList.isEmpty()) {
            getView().showErrorNotification(String.join(",", errorMessageList));
        } else if (!warningMessageList.isEmpty() && isSubmit) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submitConfirmCallBack", this);
            String message = MessageFormat.format("{0} - {1}", result.getMessage(),
                    String.join(",", warningMessageList));
            getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks);
        } else if (kd.occ.ocbase.common.util.StringUtils.isNotNull(result.getMessage())) {
            getView().showErrorNotification(result.getMessage());
        }
    }

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Handles every confirm this page shows, keyed by callback id; isYes reads the Yes button.
		String callBackId = e.getCallBackId();
		boolean isYes = e.getResult().equals(MessageBoxResult.Yes);
		switch (callBackId) {
  			case "submitConfirmCallBack":
                if (isYes) {
                    // Rebuilds the order and submits it ignoring warnings. An empty result message
                    // goes back to the list; otherwise the message is shown.
                    DynamicObject newOrder = buildSaleOrder();
                    if (newOrder == null)
                        return;
                    OperateOption operateOption = OperateOption.create();
                    // 设置忽略告警
                    operateOption.setVariableValue("ignorewarn", String.valueOf(true));
                    String operationMsg = OperationUtil.invokeOperationToStr(new DynamicObject[] { newOrder }, "submit",
                            operateOption);
                    if (kd.occ.ocbase.common.util.StringUtils.isEmpty(operationMsg)) {
                        toOrderList(getView());
                    } else {
                        this.getView().showErrorNotification(operationMsg);
                    }
                }
                break;
			case "matchPromotion":
                // Yes cancels the current promotion, saves and matches again; No leaves everything
                // as it is.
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
                // customValue is "key_row_old_new" from cancelMatchPromotion, and a part reading
                // "null" stands for null. Example: "qty_2_1_3" with Yes sets qty 3 on row 2, and
                // with No puts back 1.
                String customValue = e.getCustomVaule();
                if (kd.occ.ocbase.common.util.StringUtils.isNotEmpty(customValue)) {
                    String[] strs = customValue.split("_");
                    String keyStr = strs[0];
                    String rowIndex = strs[1];
                    String oldValue = "null".equals(strs[2]) ? null : strs[2];
                    String newValue = "null".equals(strs[3]) ? null : strs[3];
                    // 确认则取新值，否则恢复原值
                    String value = isYes ? newValue : oldValue;
                    DynamicObjectCollection itemEntryColl = this.getModel().getDataEntity(true)
                            .getDynamicObjectCollection("itementry");
                    // The row index is capped at the last row, because cancelling may have removed
                    // present rows and shortened the entry.
                    int editRowIndex = Integer.parseInt(rowIndex);
                    int size = itemEntryColl.size();
                    if (editRowIndex >= size)
                        editRowIndex = size - 1;
                    // An empty value becomes null. The last argument is isYes, so only a confirmed
                    // new value is set with that flag true.
                    this.setValue(keyStr, kd.occ.ocbase.common.util.StringUtils.isNotEmpty(value) ? value : null, editRowIndex, isYes);
                }
                // autoedititementry, which cancelMatchPromotion set to stop further confirms, is
                // cleared once the answer is handled, and the counts are refreshed.
                this.setValue("autoedititementry", false);
                this.calcOrderData();
                break;
			case "close":
                if (isYes) {
                    // Yes deletes the saved order and closes the page. No goes back to the order
                    // list instead of closing.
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
                    // A confirmed duplicate gets a new uuid before the normal throttled submit.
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
        // Checks in this order and stops at the first failure with a tip: receive address, both
        // channels exist and are enabled, at least one item row, every quantity above zero, and
        // every non-present price above zero.
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);

        // 收货地址
        DynamicObject receiveAddress = dataEntity.getDynamicObject(F_receiveaddressid);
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
            // An unset sales channel is taken from the supplier relation's salechannel.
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
        // The existence check fails only when neither channel is found; each channel found must
        // not be disabled.
        channelIds.add(orderChannelId);
        channelIds.add(saleChannelId);

        DynamicObject[] channels = BusinessDataServiceHelper.load("ocdbd_channel",
                String.join(",", "name", "enable", "id"),
                new QFilter[] { new QFilter("id", "in", channelIds.toArray()) });
        if (channels == null || channels.length == 0) {
            this.getView().showTipNotification("订货渠道或销售渠道已不存在，请重新选择。");
            return false;
        }

        // 验证渠道是否被禁用
        for (DynamicObject channel : channels) {

            if (kd.occ.ocbase.common.util.StringUtils.isNotEmpty(channel.getString("enable"))
                    && EnableStatusEnum.DISABLE.getValue().equals(channel.getString("enable"))) {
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
            // Row numbers in the tips start at 1, counting children and presents.
            rowIndex++;
            Object qty = entry.get("qty");
            if (BigDecimalUtil.toBigDecimal(qty).compareTo(BigDecimal.ZERO) <= 0) {
                this.getView().showTipNotification(
                		String.format("第%1$s行商品数量不能为0。", rowIndex));
                return false;
            }

            // 非赠品的单价必须大于0
            BigDecimal price = entry.getBigDecimal("price");
            boolean isPresent = entry.getBoolean("ispresent");
            // Present rows may carry a zero price; all other rows must be priced.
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
        // The order's receipt rows are cleared every time. They are copied from the page only when
        // the rebate amount parameter is on, and their references are loaded afterwards.
        DynamicObjectCollection recEntries = newOrder.getDynamicObjectCollection("recentryentity");
        recEntries.clear();

        boolean isUseRebateAmount = SysParamsUtil.isUseRebateAmount();
        if (!isUseRebateAmount) {
            return;
        }

        IDataModel model = getModel();
        DynamicObjectCollection modelRecEntries = model.getEntryEntity("recentryentity");

        if (modelRecEntries != null) {
            for (int rowIndex = 0; rowIndex < modelRecEntries.size(); rowIndex++) {
                DynamicObject entry = modelRecEntries.get(rowIndex);
                DynamicObject newRecEntry = recEntries.addNew();
                newRecEntry.set("seq", entry.get("seq"));

                Object receiptOffsetObject = this.getEntryF7PKValue("recentryentity", "receiptoffset", rowIndex);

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

        if (!CommonUtils.isNull(recEntries)) {
            BusinessDataServiceHelper.loadRefence(recEntries.toArray(), recEntries.getDynamicObjectType());
        }
    }
    
    /*
     * 判断行数据是否是组合商品行
     */
    private boolean isCombEntry(DynamicObject itemDynObj) {
        // An item is a combination when its item type id equals the COMBINEGOODS value; a null
        // item is not.
        return itemDynObj != null && GoodsTypeEnum.COMBINEGOODS.getValue()
                .equals(itemDynObj.getString(String.join("_", "itemtypeid", "id")));
    }
    
    protected void setDeliverPlanEntry(DynamicObject deliverEntryDynObj, DynamicObject parentEntryDynObj) {
        // A delivery plan row is always seq 1 and copies its item, attribute and units from the
        // parent row.
        deliverEntryDynObj.set("seq", 1);
        setSubRowInfo(deliverEntryDynObj, parentEntryDynObj);
    }
    
    private void setSubRowInfo(DynamicObject planEntryDynObj, DynamicObject parentEntryDynObj) {
        // Quantities come from the parent's approved quantities in order, base and assist units,
        // and the request date from the row's entryrequestdate.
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
        // Deletes the page's cart rows, limited to the top-level items of the order. Combination
        // children are left out of the item list because their cart record is the parent's.
        DynamicObjectCollection pageEntry = getModel().getEntryEntity("itementry");
        // 获取购物车id
        List<Long> cartIdList = pageEntry.stream().filter(r -> r.getLong("cartid") != 0).map(r -> r.getLong("cartid"))
                .collect(Collectors.toList());
        List<Long> itemIds = new ArrayList<>();
        // 获取下单商品id，组合商品的子行不计入
        if (newOrder != null) {
            DynamicObjectCollection itemEntry = newOrder.getDynamicObjectCollection("itementry");
            List<Long> ids = itemEntry.stream().filter(r -> r.getLong("combineparentid") == 0)
                    .map(r -> r.getLong(String.join("_", "itemid", "id"))).collect(Collectors.toList());
            itemIds.addAll(ids);
        }
        // 下单商品是否存在购物车中，存在删除购物车，不存在不做处理
        if (StringUtil.isNotNull(cartIdList)) {

            int deleteCount = SaleOrderHelper.deleteCartByIds(cartIdList, itemIds);
            // If fewer cart rows were deleted than expected, the message tells the user that some
            // were already ordered elsewhere. The view closes, the submit is undone with unsubmit,
            // and an exception stops the success path.
            if (deleteCount < cartIdList.size()) {
                this.getView().close();
                this.getView().showTipNotification("操作失败，此购物车有商品已被他人下单");
                setCartBadgeInfo();
                // 撤销当前订单的提交，调用单据unsubmit操作
                long id = (long) this.getModel().getValue("id");
                OperationServiceHelper.executeOperate("unsubmit", "ocbsoc_saleorder", new Long[] { id },
                        CommonUtils.getOperateOption());
                throw new KDBizException("操作失败，此购物车有商品已被他人下单");
            }

        }
    }

    private void buildHeaderData(DynamicObject order) {
        IDataModel model = getModel();

        // Every save copies the modifier, modify time, request date and remark.
        order.set("modifier_id", model.getValue("modifier_id"));
        order.set("modifytime", model.getValue("modifytime"));
        order.set("requestdate",model.getValue("requestdate"));
        order.set("orderremark", model.getValue("orderremark"));
        // A new order also gets the creator, source, initial statuses, channels from the order
        // channel, sales person, region, invoice data, org, currency, exchange rate, bill type,
        // business type and pay fields. An edit keeps what it was saved with.
        if (isAddNew()) {
            order.set("creator_id", model.getValue("creator_id"));
            order.set("createtime", model.getValue("createtime"));
           // 订单来源
            String sourceApply = getSourceApp(getView());
            order.set("sourceapply",sourceApply);
            order.set("sourceplatform", "2");
            order.set("orderdate", model.getValue("orderdate"));
            order.set("billstatus", "A");
            order.set("confirmstatus", "A");
            order.set("signstatus", "A");
            order.set("closestatus", "A");
            order.set("isvaletorder", "0");
            long orderChannelId = (long) getF7PKValue("orderchannelid");
            DynamicObjectUtils.setDynamicObjectLPkValue(order, "orderchannelid", orderChannelId);

            DynamicObject orderChannelDynObj = getF7Value("orderchannelid");
            // The customer and the rebate, business, price, balance and distribution channels come
            // from the order channel record; the casts need those ids to be present.
            DynamicObjectUtils.setDynamicObjectLPkValue(order, "customerid", (long)DynamicObjectUtils.getPkValue(orderChannelDynObj, "customer"));
            DynamicObjectUtils.setDynamicObjectLPkValue(order, "rebatechannelid", (long)DynamicObjectUtils.getPkValue(orderChannelDynObj, "rebatechannel"));
            DynamicObjectUtils.setDynamicObjectLPkValue(order, "businesschannelid", (long)DynamicObjectUtils.getPkValue(orderChannelDynObj, "businesschannel"));
            DynamicObjectUtils.setDynamicObjectLPkValue(order, "pricechannelid", (long)DynamicObjectUtils.getPkValue(orderChannelDynObj, "pricechannel"));
            DynamicObjectUtils.setDynamicObjectLPkValue(order, "balancechannelid", (long)DynamicObjectUtils.getPkValue(orderChannelDynObj, "balancechannel"));
            DynamicObjectUtils.setDynamicObjectLPkValue(order, "distributionchannelid", (long)DynamicObjectUtils.getPkValue(orderChannelDynObj, "dispatchchannel"));

            long distributionChannelId = order.getLong("distributionchannelid_id");
            // distributionstatus is "1" when a distribution channel is set, else "0".
            order.set("distributionstatus", distributionChannelId > 0 ? "1" : "0");
            List<DynamicObject> channelSaleOrgInfoList = SaleOrderBusinessHelper.getChannelSaleOrgInfoList(orderChannelDynObj,
                    (long) model.getValue("saleorgid_id"));
            // The first channel sales org entry gives the sales person and department, and
            // initDefaultRegion then reads the department.
            if (!CommonUtils.isNull(channelSaleOrgInfoList)) {
                DynamicObject dynObj = channelSaleOrgInfoList.get(0);
                // 销售信息
                order.set("salerid_id",(long) DynamicObjectUtils.getPkValue(dynObj, "saler"));
                order.set("departmentid_id",(long) DynamicObjectUtils.getPkValue(dynObj, "department"));
            }
            // 设置默认地区
            initDefaultRegion(order);
            order.set("invoicetype",getValue("invoicetype"));
            Object invoeiceTakerObject = getF7PKValue("invoeicetakerid");
            if(invoeiceTakerObject != null){
                DynamicObjectUtils.setDynamicObjectLPkValue(order, "invoeicetakerid", (Long) invoeiceTakerObject);
            }
            order.set("invoeicetakerid_id",getValue("invoeicetakerid_id"));
            order.set("invoicephone",getValue("invoicephone"));
            order.set("invoiceaddress",getValue("invoiceaddress"));

            // References are loaded before the org and currency are set from the model and the
            // exchange rate table is filled.
            BusinessDataServiceHelper.loadRefence(new DynamicObject[]{order},order.getDynamicObjectType());
            DynamicObject saleOrg = (DynamicObject) model.getValue("saleorgid");
            order.set("saleorgid", saleOrg);
            order.set("settleorgid", model.getValue("settleorgid"));
            order.set("settlecurrencyid", model.getValue("settlecurrencyid"));
            order.set("salechannelid", model.getValue("salechannelid"));
            setExRateTable(saleOrg.getLong("id"),order);


            // Bill type starts as the order channel's orderbilltype. When that type's
            // customerowner does not fit the supply relation, it is swapped for a fixed type.
            // Without a channel bill type, the supply relation picks the type, and without a
            // supplier relation it stays 0.
            DynamicObject supplier = getF7Value("supplierid");
            long billTypeId = 0L;
            if(supplier != null){
                long supplierId = supplier.getLong("id");
                order.set("supplierid",supplierId);
                String supplyrelation  = supplier.getString("supplyrelation");
                order.set("supplyrelation",supplyrelation);
                DynamicObject orderChannel = BusinessDataServiceHelper.loadSingle(orderChannelId,"ocdbd_channel");
                billTypeId = orderChannel.getLong("orderbilltype_id");
                if(billTypeId != 0){
                    // 校验BBC供应商关系与billtype的客户所有权参数是否匹配
                    DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants("ocbsoc_saleorder",billTypeId);
                    if(billTypeParam != null ){
                        String bbcCustomerOwner = billTypeParam.getString("customerowner");
                        // 供货平台，总部是我
                        if(bbcCustomerOwner.equalsIgnoreCase("A") && ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyrelation)){
                            // Owner "A" with channel supply moves to one fixed type, and owner "B"
                            // with org supply moves to the other.
                            billTypeId = 100004;
                            // 供货组织，通路是我
                        }else if(bbcCustomerOwner.equalsIgnoreCase("B") && ChannelSupplyRelation.SUPPLY_ORG.getValue().equals(supplyrelation)){
                            billTypeId = 100000;
                        }
                    }
                }else {
                    // A 供货平台，总部是我  B供货组织，通路是我
                    if("A".equals(supplyrelation)){
                        // Supply relation "A" and "B" map to the same two fixed types the other
                        // way round.
                        billTypeId = 100000;
                    }else if ("B".equals(supplyrelation)){
                        billTypeId = 100004;
                    }
                }
            }
            order.set(String.join("_",new String[]{"billtypeid","id"}),billTypeId);
            // 业务类型
            DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameterByConstants("ocbsoc_saleorder",billTypeId);
            long businessTypeId = 0;
            if(billTypeParam != null){
                DynamicObject businesstype = billTypeParam.getDynamicObject("businesstype");
                if(businesstype != null){
                    businessTypeId = businesstype.getLong("id");
                }
            }
            DynamicObjectUtils.setDynamicObjectLPkValue(order, "businesstypeid", businessTypeId);
            order.set("istax", Boolean.TRUE);// 必须含税
            order.set("paytype", model.getValue("paytype"));
            order.set("paystatus", "A");
            order.set("changestatus", "A");
            order.set("version", 1);
            order.set("closestatus", "A");

            // A chosen vehicle also sets delivery way "B".
            if (model.getValue("vehicleid") != null) {
                order.set("vehicleid", model.getValue("vehicleid"));
                order.set("deliveryway", "B");
            }
            order.set("iscontrolorderqty", orderChannelDynObj.get("iscontrolorderqty"));

            order.set("pickingstatus", "A");
        } else if (isEdit()) {
        }

        order.set("promotionupatetime", model.getValue("promotionupatetime"));
    }

    /**
     * 设置默认地区
     *
     * @param saleOrder
     */
    private void initDefaultRegion(DynamicObject saleOrder) {
        // The region comes from the department, and a result of 0 leaves regionid untouched.
        long departmentId = DynamicObjectUtils.getPkValue(saleOrder, "departmentid");
        long regionId = SaleOrderBusinessHelper.getRegionidByDepartment(departmentId);
        if (regionId != 0) {
            saleOrder.set("regionid_id", regionId);
        }
    }

    /**
     * 上层form id是oc开头,则递归获取app
     * @param view
     * @return
     */
    private String getSourceApp(IFormView view) {
        IFormView parentView =  view.getParentView();
        // Walks up while the parent's entity id starts with "oc", and the top such view decides.
        // Example: home, then cart, then this page, with home's id starting with "ocdma", gives
        // sourceapply_ocdma.
        if (parentView != null && parentView.getEntityId() != null && parentView.getEntityId().startsWith("oc")) {
            return getSourceApp( parentView);
        }
        return view.getEntityId().startsWith("ocdma") ? sourceapply_ocdma : sourceapply_ocsaa;
    }


    /**
     * 根据收货地址设置 受货人电话 地址 详细地址
     * @param entry 订单行实体
     */
    private void setEntryReceiveAddress(DynamicObject entry) {
        DynamicObject receiveAddressDynObj = getF7Value(F_receiveaddressid);
        // Copies contact, phone, address and detail address from the header address. Without one
        // they become empty strings and a null address.
        entry.set("entrycontactname", receiveAddressDynObj == null ? "" : receiveAddressDynObj.get("contactname"));
        entry.set("entrytelephone", receiveAddressDynObj == null ? "" : receiveAddressDynObj.get("telephone"));
        entry.set("entryaddressid", receiveAddressDynObj == null ? null : receiveAddressDynObj.get("address"));
        entry.set("entrydetailaddress", receiveAddressDynObj == null ? "" : receiveAddressDynObj.get("address2"));
    }

    /**
     * 递归关闭订单进入的后台to 订单列表
     * @param view
     */
    private void toOrderList(IFormView view){
        // Walks up from the given view through "oc" forms. It stops at the order list, sends home
        // or the customer order page to its order function, and closes any other level on the way
        // up.
        if (null != view && view.getEntityId() != null && view.getEntityId().startsWith("oc")) {
            switch (view.getEntityId()) {
                case OCDMA_SALEORDER_LIST:
                    break;
                case OCDMA_HOMEINDEX:
                    view.invokeOperation("saleorder");
                    getView().sendFormAction(view);
                    break;
                case "ocsaa_customerorder_add":
                    view.invokeOperation("order");
                    getView().sendFormAction(view);
                    break;
                default:
                    // Other "oc" forms close the form of this level, send the action to it, and
                    // continue one level up.
                    view.close();
                    getView().sendFormAction(view);
                    toOrderList(view.getParentView());

            }
        }

    }

    /**
     * 展示满促禮品表單
     *
     * @param presentDynObjList
     */
    private void showPromotionPresentForm( List<DynamicObject> presentDynObjList, boolean isFromBtn) {
        // Opens the present form as a modal with the present rows and the amount precision. The
        // callback id records whether the button or the submit path opened it.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(page_promotion);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("presentDynObjList", presentDynObjList);
        parameter.setCustomParam("amountprecision", getAmtPrecision());
        parameter.setCloseCallBack(new CloseCallBack(this, isFromBtn? PRESENT_SELECT : PRESENT_SELECT_SUBMIT));
        getView().showForm(parameter);
    }

    /**
     * 获取金额精度
     * @return 金额精度
     */
    private int getAmtPrecision() {
        // 获取默认金额精度
        int amountPrecision = 2;
        // The default precision is 2 when no settlement currency is set.
        DynamicObject settleCurrencyDynObj = getF7Value("settlecurrencyid");
        if (settleCurrencyDynObj != null) {
            amountPrecision = settleCurrencyDynObj.getInt("amtprecision");
        }
        return amountPrecision;
    }

    //订单行
    private void buildItemEntryData(DynamicObject order) {
        IDataModel model = getModel();
        // Writes each model item row into the order. Saved rows are reused by entryid when the
        // bill is not new, and otherwise a row is added. Then the item, units, quantities
        // converted to base and assist units, prices, discounts, addresses, line type and knead
        // price are written. After the references load, each row's standard price and amount are
        // computed.
        DynamicObjectCollection newEntries = order.getDynamicObjectCollection("itementry");
        DynamicObjectCollection modelEntries = model.getEntryEntity("itementry");
        if (modelEntries == null || modelEntries.isEmpty()) {
         newEntries.clear();
        } else {

            HashMap<Long, DynamicObject> entryMap = initNewOrderRow(newEntries,modelEntries);
            for (int rowIndex = 0; rowIndex < modelEntries.size(); rowIndex++) {
                DynamicObject modelEntry = modelEntries.get(rowIndex);
                long eId = modelEntry.getLong(EF_entryid);
                DynamicObject newEntry;

                // A saved row is reused only when not adding and a row with that entryid survived
                // initNewOrderRow.
                if(!isAddNew() && eId != 0 && entryMap.get(eId) != null){
                    newEntry = entryMap.get(eId);
                }else {
                    newEntry = newEntries.addNew();
                }
                // On a new order a non-zero entryid is a generated combination id and becomes the
                // row id, which keeps the parent–child links in the saved order.
                if(eId != 0 && isAddNew()){
                    //eid新增时带入id
                    newEntry.set("id",eId);
                }
                setNewEntry(newEntry, "itementry", "combinationid", rowIndex);
                // 套餐字段
                newEntry.set("combinationid", modelEntry.get("combinationid"));
                newEntry.set("combineparentid", modelEntry.get("combineparentid"));
                newEntry.set("pricepercent", modelEntry.get("pricepercent"));
                newEntry.set("subitemqty", modelEntry.get("subitemqty"));

                newEntry.set("saleattrid", null);// 销售属性
                newEntry.set("stocktype", null);// 库存状态
                // seq follows the page order, 1-based, combination children included.
                newEntry.set("seq", rowIndex + 1);
                DynamicObject itemDynObj = modelEntry.getDynamicObject("itemid");
                long itemId = (long)getEntryF7PKValue("itementry", "itemid",rowIndex);
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "itemid",itemId);
                newEntry.set("ispresent", modelEntry.get("ispresent"));
                newEntry.set("ispromotion", modelEntry.get("ispromotion"));// 每一行都需要满促赠才能过算法
                newEntry.set("isjoinpromotion", modelEntry.get("isjoinpromotion"));// 每一行都需要满促赠才能过算法
                Object materialObject = getEntryF7PKValue("itementry", "materialid", rowIndex);

                long materialId = materialObject == null ? 0 : (long) materialObject;
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "materialid", materialId);
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "auxptyid", getAuxptyId(rowIndex));
                long unitId = (long)getEntryF7PKValue("itementry", "unit",rowIndex);
                long auxUnitId = 0;
                Object auxUnit = getEntryF7PKValue("itementry", "auxunit", rowIndex);
                if (auxUnit  != null) {
                    auxUnitId = CommonUtils.stringToLong(auxUnit);
                }
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "unit", unitId);
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "assistunitid", auxUnitId);

                long baseUnitId = 0;
                long assistUnitId = 0;
                if (itemDynObj != null) {
                     DynamicObject baseUnit =  itemDynObj.getDynamicObject("baseunit");
                     DynamicObject assistUnit = itemDynObj.getDynamicObject("assistunit");
                    baseUnitId = baseUnit  != null ? baseUnit.getLong("id") : 0;
                    assistUnitId =assistUnit != null ? assistUnit.getLong("id") : 0;
                }

                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "baseunit", baseUnitId);
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "assistunitid",assistUnitId);

                newEntry.set("reqqty", modelEntry.get("qty"));
                newEntry.set("approveqty", modelEntry.get("qty"));
                newEntry.set("assistreqqty", modelEntry.get("auxqty"));
                newEntry.set("approveassistqty", modelEntry.get("auxqty"));

                BigDecimal alterQty = modelEntry.getBigDecimal("qty");
                // 可改字段
                BigDecimal qty = modelEntry.getBigDecimal("qty");
                BigDecimal alterBaseQty = BigDecimal.ZERO;
                BigDecimal baseQty = BigDecimal.ZERO;
                // 购买数量
                if (unitId != 0 && baseUnitId != 0 && materialId != 0) {
                    // Base and assist quantities go through SaleOrderHelper.unitConvert only when
                    // unit, target unit and material are all set.
                    alterBaseQty = SaleOrderHelper.unitConvert(alterQty, baseUnitId, unitId, materialId);
                    baseQty = SaleOrderHelper.unitConvert(qty, baseUnitId, unitId, materialId);
                }

                // A zero base result falls back to the entered qty.
                newEntry.set("reqbaseqty", alterBaseQty.compareTo(BigDecimal.ZERO) == 0 ? qty : alterBaseQty);
                newEntry.set("approvebaseqty", baseQty.compareTo(BigDecimal.ZERO) == 0 ? qty : baseQty);
                // 辅单位
                BigDecimal alterAssistQty = BigDecimal.ZERO;
                BigDecimal assistQty = BigDecimal.ZERO;
                if (unitId != 0 && assistUnitId != 0 && materialId != 0) {
                    alterAssistQty = SaleOrderHelper.unitConvert(alterQty, assistUnitId, unitId, materialId);
                    assistQty = SaleOrderHelper.unitConvert(qty, assistUnitId, unitId, materialId);
                }

                // Assist quantities are written as converted, so a missing assist unit leaves them
                // 0.
                newEntry.set("assistreqqty", alterAssistQty);
                newEntry.set("approveassistqty", assistQty);
                
                newEntry.set("taxprice", modelEntry.get("taxprice"));

                Object  taxrateObject = getEntryF7PKValue("itementry", "taxrateid", rowIndex);
                if(taxrateObject != null){
                    DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "taxrateid", (Long) taxrateObject);
                }
                newEntry.set("taxrate", modelEntry.get("taxrate"));
                newEntry.set("pricediscount", modelEntry.get("pricediscount"));
                newEntry.set("oldpricediscount", modelEntry.get("oldpricediscount"));
                newEntry.set("unitdiscount", modelEntry.get("unitdiscount"));
                newEntry.set("promotiondiscount", modelEntry.get("promotiondiscount"));
                newEntry.set("recdiscount", modelEntry.get("recdiscount"));
                newEntry.set("discountamount", modelEntry.get("discountamount"));


                newEntry.set("entryrequestdate", model.getValue("requestdate"));
                // 渠道
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "entryreceivechannelid", (long) getF7PKValue("orderchannelid"));

                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "entryreceiveaddressid", (long)getF7PKValue(F_receiveaddressid));
                setEntryReceiveAddress(newEntry);
                long channelWarehouseId = 0;
                // Only orders of bill type 100002 get the default ERP channel warehouse of the
                // order channel.
                long billTypeId = order.getLong("billtypeid_id");
                if(100002 == billTypeId){
                    channelWarehouseId = SaleOrderBusinessHelper.getDefaultErpChanelWarehouse((long)getF7PKValue("orderchannelid"));
                    DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "channelwarehouseid", channelWarehouseId);
                }

                newEntry.set("entrypickingstatus", "A");
                newEntry.set("entryclosestatus", "A");
                Object orderlineTypeId = getEntryF7PKValue("itementry", "orderlinetypeid", rowIndex);
                // An empty line type falls back to the default, and the sale, rebate and budget
                // flags are copied from the row's line type when it has one.
                DynamicObjectUtils.setDynamicObjectLPkValue(newEntry, "orderlinetypeid" ,orderlineTypeId == null ? getOrderlinetypeId() : (long) orderlineTypeId);
                DynamicObject orderLineTypeDynObj = modelEntry.getDynamicObject("orderlinetypeid");
                if (orderLineTypeDynObj != null) {
                    newEntry.set("issale",orderLineTypeDynObj.getBoolean("issale"));
                    newEntry.set("isrebate", orderLineTypeDynObj.getBoolean("isrebate"));
                    newEntry.set("isbudget",orderLineTypeDynObj.getBoolean("isbudget"));
                }
                // 揉面费
                setIsKneadPrice(rowIndex, newEntry);
            }
        }

        if(!CommonUtils.isNull(newEntries)){
            BusinessDataServiceHelper.loadRefence(newEntries.toArray(),newEntries.getDynamicObjectType());
        }
        for (int rowIndex = 0; rowIndex < newEntries.size(); rowIndex++) {
            DynamicObject newEntry = newEntries.get(rowIndex);

            // A fresh mobile algorithm runs over the order for each row to derive that row's price
            // fields from taxprice.
            new SaleOrderAlgorithmForMobile(order).calByEntryChange("taxprice", rowIndex);
            //获取赠品标识
            boolean isPresent = getBooleanValue("ispresent", rowIndex);
            // The standard price is actualtaxprice for normal rows and the page's standardprice
            // for presents.
            if(!isPresent){
                newEntry.set("standardprice",getValue("actualtaxprice", rowIndex));
            }else {
                newEntry.set("standardprice",getValue("standardprice", rowIndex));
            }
            BigDecimal standardprice = (BigDecimal)  newEntry.get("standardprice");
            BigDecimal qty = (BigDecimal)  newEntry.get("approveqty");
            // standardamount = approveqty × standardprice at the amount precision, half up.
            // Example: 3 × 9.995 = 29.985, which becomes 29.99.
            BigDecimal standardAmount = qty.multiply(standardprice).setScale(getAmtPrecision(),BigDecimal.ROUND_HALF_UP);
            newEntry.set("standardamount",standardAmount);
        }

    }

    /**
     * 构建促销实体
     */
    private void buildPromotionEntryData(DynamicObject order) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The order's promotion rows are cleared, then each page promotion row is copied with seq,
        // base data references and amounts. The else branch clears again when the page has none.
        DynamicObjectCollection promotionEntry = order.getDynamicObjectCollection("promotion_entry");
        promotionEntry.clear();
        DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("promotion_entry");
        if (entries != null && !entries.isEmpty()) {
            for (int rowIndex = 0; rowIndex < entries.size(); rowIndex++) {
                DynamicObject entry = entries.get(rowIndex);
                DynamicObject newEntry = promotionEntry.addNew();
                newEntry.set("seq", rowIndex + 1);
                this.setNewEntry(newEntry, "promotion_entry", "promotionpolicyid", rowIndex);
                this.setNewEntry(newEntry, "promotion_entry", "promotiongroupno", rowIndex);
                newEntry.set("promotionispresent", entry.get("promotionispresent"));
                this.setNewEntry(newEntry, "promotion_entry", "itemid_p", rowIndex);
                this.setNewEntry(newEntry, "promotion_entry", "materialid_p", rowIndex);
                this.setNewEntry(newEntry, "promotion_entry", "unitid_p", rowIndex);
                this.setNewEntry(newEntry, "promotion_entry", "auxptyid_p", rowIndex);
                newEntry.set("achieveqty", entry.get("achieveqty"));
                newEntry.set("achieveamount", entry.get("achieveamount"));
                newEntry.set("billachieveqty", entry.get("billachieveqty"));
                newEntry.set("billachieveamount", entry.get("billachieveamount"));
                newEntry.set("pricediscountamount", entry.get("pricediscountamount"));
                newEntry.set("promotionprice", entry.get("promotionprice"));
                newEntry.set("promotiondiscountamount", entry.get("promotiondiscountamount"));
                newEntry.set("discountrate", entry.get("discountrate"));
                newEntry.set("billdiscountrate", entry.get("billdiscountrate"));
                newEntry.set("planedeductamount", entry.get("planedeductamount"));
                newEntry.set("actualdeductamount", entry.get("actualdeductamount"));
                newEntry.set("presentqty", entry.get("presentqty"));
                newEntry.set("presentsumamount", entry.get("presentsumamount"));
                newEntry.set("orderentryid", entry.get("orderentryid"));
                this.setNewEntry(newEntry, "promotion_entry", "presentgroupno", rowIndex);
                this.setNewEntry(newEntry, "promotion_entry", "betweengrouptype", rowIndex);
                this.setNewEntry(newEntry, "promotion_entry", "ingrouptype", rowIndex);
                newEntry.set("presentprice", entry.get("presentprice"));
                newEntry.set("processstatus", entry.get("processstatus"));
                newEntry.set("selectpresent", entry.get("selectpresent"));
                newEntry.set("resultseq", entry.get("resultseq"));
            }
        } else {
            promotionEntry.clear();
        }
        if (!CommonUtils.isNull(promotionEntry)) {
            BusinessDataServiceHelper.loadRefence(promotionEntry.toArray(), promotionEntry.getDynamicObjectType());
        }
    }

    /**
     * 初始化一组单据行的公共方法
     */
    private HashMap<Long, DynamicObject> initNewOrderRow(DynamicObjectCollection newEntries, DynamicObjectCollection modelEntries) {
        // The returned map is keyed by saved row id, so buildItemEntryData can find the saved row
        // for a model row's entryid.
        HashMap<Long, DynamicObject> entryMap = new LinkedHashMap<>();
        // On a new bill, no rows are kept. Otherwise, only rows whose primary key appears as a
        // non-zero entryid in the model rows are kept, in their earlier order.
        if (this.isAddNew()) {
            newEntries.clear();
        } else {
            // 以 entryId 为索引
            List<Long> eIdList = modelEntries.stream().filter(k -> k.getLong(EF_entryid) != 0L).map(k -> k.getLong(EF_entryid)).collect(Collectors.toList());
            for (DynamicObject newEntry : newEntries) {
                long entryId = (Long) newEntry.getPkValue();
                if (eIdList.contains(entryId)) {
                    entryMap.put(entryId, newEntry);
                }
            }
            newEntries.clear();
            newEntries.addAll(entryMap.values());
        }
        return entryMap;
    }

    @SuppressWarnings("unchecked")
	@Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the returns of the address picker, the auxiliary picker, the present form, the
        // item picker and the item F7.
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (key) {
            case op_selectaddress:
                if (returnData != null) {
                    // Setting null first makes the following set a change, even when the same
                    // address is chosen again.
                    this.getModel().setValue(F_receiveaddressid, null);
                    this.getModel().setValue(F_receiveaddressid, returnData);
                }
                break;
            case OCDMA_SELECT_AUXPTY:
                if (returnData != null) {
                    HashMap<String, Object> returnDataAuxpty = (HashMap<String, Object>) returnData;
                    // The auxiliary property and aux quantity are set before qty, so the quantity
                    // change runs with the new property in place.
                    int index = (Integer) returnDataAuxpty.get("index");
                    long auxptyId = (Long) returnDataAuxpty.get("auxpty");
                    BigDecimal qty = (BigDecimal) returnDataAuxpty.get("qty");
                    BigDecimal auxQty = (BigDecimal) returnDataAuxpty.get("auxqty");
                    setValue("auxptyid", auxptyId, index);
                    setValue("auxqty", auxQty, index);
                    setValue("qty", qty, index);
                }
                break;
            case PRESENT_SELECT:
            case PRESENT_SELECT_SUBMIT: // 提交保存时选择赠品，加入promotion_entry 后保存，直接提交
                JSONArray jsonArray = (JSONArray) returnData;
                DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
                DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
                if (!CommonUtils.isNull(itemEntryColl)) {
                    // Promotion item rows (ispromotion) are removed before present rows are
                    // created again, with the row index taken as seq − 1.
                    List<Integer> itemEntryRowIndexList = itemEntryColl.stream().filter(obj -> obj.getBoolean("ispromotion")).map(obj -> obj.getInt("seq") - 1).collect(Collectors.toList());
                    if (!CommonUtils.isNull(itemEntryRowIndexList)) {
                        this.getModel().deleteEntryRows("itementry", itemEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
                    }
                }
                // 选中的商品促销，获取的时候同时获取选择了承载赠品和未选择但初始状态是成功的
                Set<Long> selectPromEntryIdSet = new HashSet<Long>(0);
                // Kept are successful present rows the user could not choose (selectpresent
                // false). Chosen ones come from the returned JSON.
                Set<Long> keptPresentEntryIds = promotionEntryColl.stream()
                        .filter(obj -> "1".equals(obj.getString("processstatus")) && obj.getBoolean("promotionispresent") && !obj.getBoolean("selectpresent"))
                        .map(obj -> obj.getLong("id")).collect(Collectors.toSet());
                selectPromEntryIdSet.addAll(keptPresentEntryIds);
                // 选中加入的赠品
                if (!CollectionUtils.isEmpty(jsonArray)) {
                    Set<Long> pickedPresentEntryIds = setSelectPresentPromotionEntry(jsonArray, promotionEntryColl);
                    selectPromEntryIdSet.addAll(pickedPresentEntryIds);
                }
                // Present items are created for the kept and chosen rows, and then choosable
                // present rows that were not chosen are removed from promotion_entry.
                this.createPresentItemEntry(promotionEntryColl, selectPromEntryIdSet);
                this.deletePromotionPresentEntry(promotionEntryColl, selectPromEntryIdSet);
                this.getView().updateView("promotion_entry");

                setValue("autodeleterow", true);
                // 设置是否参加促销标志
                /*
                 * 若促销更新时间为空，则不是从促销结果信息界面更新过来
                 * 参加促销复选框根据促销信息表中selectpresent觉得。
                 * 若促销更新时间不等于空，则是从促销结果信息界面更新过来
                 * 不需要进行重新计算了。
                 */
                Date promotionUpdateTime = this.getDateFieldValue("promotionupatetime");
                setIsJoinPromotionByPromotionEntry();
                if (promotionUpdateTime == null) {
                    this.calculatePromotionDiscount();
                    // 按勾选的赠品重新设置不可编辑性质逻辑
                    this.setPromotionEntityEnable();
                    int rowCount = getModel().getEntryRowCount("promotion_entry");
                    // promotionupatetime becomes now when promotion rows remain, else null, which
                    // counts as no promotion applied.
                    getModel().setValue("promotionupatetime", rowCount > 0 ? TimeServiceHelper.now() : null);
                }
                if (PRESENT_SELECT_SUBMIT.equals(key)) {
                    // On the submit path the order is saved and submitted straight away.
                    this.saveOrder(true);
                    submit();
                }
                break;
            case ITEMSELECT_BTN:
                // Picked item ids; each becomes a row with qty 1 and the default line type,
                // followed by its combination children.
                Object[] selectIds = (Object[])closedCallBackEvent.getReturnData();
                if (selectIds == null || selectIds.length == 0) {
                    return;
                }
                DynamicObjectCollection combineItemDynColl = this.queryCombineItemDynColl(selectIds);
                int size = combineItemDynColl.size();
                Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap(size);
                if (!CommonUtils.isNull(combineItemDynColl)) {
                    combineItemDynMap = combineItemDynColl.stream().collect(Collectors.groupingBy(obj -> obj.getLong("combitemid")));
                }

                // One global id is generated per distinct combination item. The parent row takes
                // it as its id and entryid, and each component row stores it in combineparentid,
                // which links them before and after the bill is saved.
                long[] genLongIds = new long[0];
                if (combineItemDynMap.size() > 0) {
                    genLongIds = DB.genGlobalLongIds(combineItemDynMap.size());
                }
                int i = 0;
                for (Object itemId : selectIds) {
                    int rowIndex = this.getModel().createNewEntryRow("itementry");
                    this.setValue("itemid", itemId, rowIndex);
                    if (combineItemDynMap.containsKey(itemId)) {
                        long genLongId = genLongIds[i++];
                        this.setValue(EF_entryid, genLongId, rowIndex);
                        this.getModel().getEntryRowEntity("itementry", rowIndex).set("id", genLongId);
                        List<DynamicObject> combineItemDynList = combineItemDynMap.get(itemId);
                        if (combineItemDynList == null) {
                            continue;
                        }
                        this.setValue("combinationid", combineItemDynList.get(0).getLong("id"), rowIndex);
                        for (DynamicObject combineItem : combineItemDynList) {
                            int combineIndex = this.getModel().createNewEntryRow("itementry");
                            this.setValue("combinationid", combineItem.getLong("id"), combineIndex);
                            this.setValue("itemid", combineItem.getLong("item"), combineIndex);
                            this.setValue("auxptyid", combineItem.getLong("materialassist"), combineIndex);
                            this.setValue("combineparentid", genLongId, combineIndex);
                            this.setValue("subitemqty", combineItem.getBigDecimal("qty"), combineIndex);
                            this.setValue("pricepercent", combineItem.getBigDecimal("pricepercent"), combineIndex);
                            this.setValue("auxptyid", combineItem.getLong("materialassist"), combineIndex);
                        }
                    }
                    this.setValue("orderlinetypeid", Long.valueOf(this.getOrderlinetypeId()), rowIndex);
                    // qty 1 is set last, so the quantity change, with its limit check and the
                    // children's quantities, runs once the combination fields are in place.
                    this.setValue("qty", BigDecimal.ONE, rowIndex);
                }
                break;
            case "itemid":
                ListSelectedRowCollection returnRowCollection = (ListSelectedRowCollection) returnData;
                // A list closed without a choice changes nothing. An empty selection clicks
                // deleteentry, when that control exists, and stops there.
                if (returnRowCollection == null) {
                    break;
                }
                if (returnRowCollection.isEmpty()) {
                    Button button = getControl(op_deleteentry);
                    if (button != null) {
                        button.click();
                    }
                    return;
                }
                // The chosen item goes to the current row. add then sets the first quantity or
                // opens the picker, and the line type is reset to the default.
                this.setValue("itemid", returnRowCollection.get(0).getPrimaryKeyValue(), getCurrentRowIndex("itementry"));
                int currentRowIndex = getCurrentRowIndex("itementry");
                this.add(currentRowIndex);
                this.setValue("orderlinetypeid", this.getOrderlinetypeId(), currentRowIndex);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Adds list filters per F7 field; fields not handled here open unfiltered.
        String key = e.getProperty().getName();
        QFilter qFilter;
        switch (key) {
            case "orderlinetypeid":
                // Order line types allowed: offset types "2" or "0", or types whose money account
                // does not support items, and only enabled ones.
                QFilter filter = QFilter.join("moneyaccountid", String.join(".", "ocdbd_incentiveaccount", "id"),
                        new QFilter(String.join(".", "ocdbd_incentiveaccount", "issupportitem"), "=", "0"));
                DynamicObjectCollection dynColl = QueryServiceHelper.query("ocdbd_orderlinetype", "moneyaccountid", filter.toArray());
                qFilter = new QFilter("offsettype", "in", new String[]{"2", "0"});
                if (!CommonUtils.isNull(dynColl)) {
                    Set<Long> accountIdSet = dynColl.stream().map(dynObj -> dynObj.getLong("moneyaccountid")).collect(Collectors.toSet());
                    qFilter = qFilter.or(new QFilter("moneyaccountid", "in", accountIdSet));
                }
                qFilter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
                DynamicObject userInfo = UserUtil.getUserInfo();
                //获取用户类型
                MulBasedataDynamicObjectCollection usertypes = (MulBasedataDynamicObjectCollection)userInfo.get("usertypes");
                List<Long> pks = usertypes.stream().map(k -> (Long)((DynamicObject)k.get("fbasedataid")).getPkValue())
                        .collect(Collectors.toList());
                // Users without user type 1 do not see the fixed line type that setPriceByPresent
                // gives present rows.
                if (!pks.contains(1L)) {
                    qFilter.and("id", "!=", 1275450424601722880L);
                }
                F7Utils.addF7Filter(e, qFilter);
                break;
            case "receiptoffset":
                // Receipt offsets of types 1, 3 and 4 that are not already on a receipt row.
                qFilter = new QFilter("type", "in", new String[]{"1", "3", "4"});
                F7Utils.addF7Filter(e, qFilter);
                DynamicObjectCollection recEntityColl = this.getModel().getEntryEntity("recentryentity");
                Set<Long> idSet = recEntityColl.stream()
                                               .map(dynObj->DynamicObjectUtils.getPkValue(dynObj, "receiptoffset"))
                                               .collect(Collectors.toSet());
                if (!CommonUtils.isNull(idSet)) {
                    qFilter = new QFilter("id", "not in", idSet);
                    F7Utils.addF7Filter(e, qFilter);
                }
                break;
            case F_receiveaddressid:
                // Addresses of the order channel with status "C". Without an order channel the F7
                // is cancelled with a tip.
                DynamicObject receiveChannel = this.getModel().getDataEntity().getDynamicObject("orderchannelid");
                if (receiveChannel == null) {
                    this.getView().showTipNotification("请先设置渠道收货地址。");
                    e.setCancel(true);
                    break;
                }
                QFilter addressFilter = new QFilter("orderchannel", "=", receiveChannel.getLong("id"));
                addressFilter.and("status", "=", "C");
                F7Utils.addF7Filter(e, addressFilter);
                break;
            case "invoeicetakerid":
                // Invoice takers are the users of audited, enabled partner records of the order or
                // balance channel.
                e.getFormShowParameter().setCustomParam("externalUserType", "all");
                e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
                long orderChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("orderchannelid"));
                long balanceChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("balancechannelid"));
                Set<Long> channelIdSet = new HashSet(2);
                channelIdSet.add(orderChannelId);
                channelIdSet.add(balanceChannelId);
                // A 0 channel id, meaning the channel is unset, is dropped from the set.
                channelIdSet.remove(0L);
                QFilter partnerUserFilter = new QFilter("orderchannelid", "in", channelIdSet);
                partnerUserFilter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
                partnerUserFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
                dynColl = QueryServiceHelper.query("ocdbd_bizpartneruser", "user", partnerUserFilter.toArray());
                Set<Long> userIdSet = dynColl.stream().map(o -> o.getLong("user")).collect(Collectors.toSet());
                e.getCustomQFilters().add(new QFilter("id", "in", userIdSet));
                break;
            default:
                break;
        }
    }

    protected Map<String, BigDecimal> getOrderQuantity(int index) {
        // Reads the multiple ("qty") and minimum ("minqty") for the row's item, unit and auxiliary
        // property from OrderQuantityUtil, passing the page cache.
        return OrderQuantityUtil.getOrderQuantityRlue(this.getSaleOrgId(), this.getOrderChannelId(), this.getItemId(index),
                this.getUnitId(index), this.getAuxptyId(index), this.getPageCache());
    }

    /**
     * 设置结算币别
     */
    private void setSettleCurrency() {
        // The settlement currency is the order channel's currency, or it is cleared when there is
        // no channel.
        DynamicObject orderChannelDynObj = this.getF7Value("orderchannelid");
        if (orderChannelDynObj != null) {
            this.setValue("settlecurrencyid", orderChannelDynObj.getLong("currency.id"));
        } else {
            this.setValue("settlecurrencyid", null);
        }
    }

    /**
     * 促销匹配
     *
     * @param isFromBtn 是否由按钮触发
     * @return isShowWindow
     */
    private boolean matchPromotion(boolean isFromBtn) {
        // With no promotion rows on the page, it asks the promotion service for the saved order's
        // results. If some need a present choice, it opens the present form and returns true.
        // Otherwise it creates present rows, shares out discounts, marks the rows and, on the
        // submit path, saves again.
        boolean isShowWindow = false;
        DynamicObjectCollection pagePromotionEntry = this.getModel().getEntryEntity("promotion_entry");
        if (pagePromotionEntry == null || pagePromotionEntry.isEmpty()) {
            long orderId = (long) this.getModel().getValue("id");
            DynamicObject newSaleOrder = getOrder();
            if (newSaleOrder == null) {
                return false;
            }
            DynamicObjectCollection promotionEntryColl = newSaleOrder.getDynamicObjectCollection("promotion_entry");
            List<DynamicObject> orderPromotionEntryList = null;
            try {
                // Service errors count as no result; only the button path shows the tip.
                orderPromotionEntryList = PromotionServiceHelper.getSaleOrderPromotionPolicyResult(orderId, promotionEntryColl.getDynamicObjectType());
            } catch (Exception e) {
                if(isFromBtn) {
                    this.getView().showTipNotification("订单已保存,未匹配到促销政策。");
                }
            }
            if (orderPromotionEntryList != null && !orderPromotionEntryList.isEmpty()) {
                createPromotionEntry(orderPromotionEntryList);
                // Any result with selectpresent means the user must choose, and only present
                // results with selectpresent go to the form.
                Object[] selectPresent = orderPromotionEntryList.stream().filter(obj -> obj.getBoolean("selectpresent")).toArray();
                // 满赠活动处理
                if (!CommonUtils.isNull(selectPresent)) {
                    List<DynamicObject> presentDynObjList = orderPromotionEntryList.stream()
                            .filter(obj -> obj.getBoolean("promotionispresent") && obj.getBoolean("selectpresent")).collect(Collectors.toList());
                    showPromotionPresentForm(presentDynObjList, isFromBtn);
                    isShowWindow = true;
                } else {
                    DynamicObjectCollection promotionEntry = this.getModel().getEntryEntity("promotion_entry");
                    Set<Long> selectPromEntryIdSet = new HashSet<>(10);
                    // Without a choice, every present promotion row is taken.
                    for (DynamicObject promotionEntryDynObj : promotionEntry) {
                        if (promotionEntryDynObj.getBoolean("promotionispresent")) {
                            selectPromEntryIdSet.add(promotionEntryDynObj.getLong("id"));
                        }
                    }
                    // 促销赠送生成订单明细赠品
                    createPresentItemEntry(promotionEntry, selectPromEntryIdSet);
                    // 计算优惠金额
                    calculatePromotionDiscount();
                    setPromotionEntityEnable();
                    if(isFromBtn){
                        this.getView().showTipNotification("订单已保存,促销执行成功。");
                    }
                    // 设置明细是否参与促销
                    setIsJoinPromotionByPromotionEntry();
                    // 设置单据 促销更新时间
                    int rowCount = this.getModel().getEntryRowCount("promotion_entry");
                    this.getModel().setValue("promotionupatetime", rowCount > 0 ? TimeServiceHelper.now() : null);
                    if (!isFromBtn){
                        // On the submit path, the promotion-adjusted rows are written into the
                        // cached order and saved again. A refused save shows its messages and
                        // returns false.
                        buildRecEntryData(order);
                        // 执行保存操作
                        BigDecimal sumReceivableAmount = getNullToZero(this.getModel().getValue("sumreceivableamount"));
                        BigDecimal sumRecAmount = getNullToZero(this.getModel().getValue("sumrecamount"));
                        order.set("sumrecamount", sumRecAmount);
                        order.set("sumunrecamount", sumReceivableAmount.subtract(sumRecAmount));
                        order.set("uuid",this.getValue("uuid"));
                        buildItemEntryData(order);
                        buildPromotionEntryData(order);
                        OperateOption saveOption = CommonUtils.getOperateOption();
                        // 编辑状态下保存前清空订单明细的子明细
                        if(isEdit()){
                            DynamicObjectCollection itemEntry = order.getDynamicObjectCollection("itementry");
                            if(itemEntry != null) {
                                for(DynamicObject item:itemEntry){
                                    item.getDynamicObjectCollection("subentryentity").clear();
                                }
                            }
                        }
                        OperationResult result = OperationServiceHelper.executeOperate("save", "ocbsoc_saleorder",
                                new DynamicObject[]{order}, saveOption);
                        if(!result.isSuccess()){
                            showMessage(result,false);
                            return false;
                        }
                    }

                }
            } else {
                if(isFromBtn){
                    this.getView().showTipNotification("订单已保存,未匹配到促销政策。");
                }
            }
        } else if(!isFromBtn){
            // With rows already on the page, submit opens the form for present rows whose
            // processstatus "0" marks them as not yet chosen.
            List<DynamicObject> notProcessEntry = pagePromotionEntry.stream()
                    .filter(r -> r.getBoolean("promotionispresent") && "0".equals(r.getString("processstatus")))
                    .collect(Collectors.toList());
            if(notProcessEntry !=null && !notProcessEntry.isEmpty()){
                showPromotionPresentForm(notProcessEntry,isFromBtn);
                return true;
            }
        }
        return isShowWindow;
    }

    /**
     * 取消促销
     */
    private void cancelMatchPromotion() {
        // Deletes all promotion rows and promotion item rows and clears promotionupatetime. It
        // then recomputes discounts and restores each row's pricediscount from oldpricediscount.
        DynamicObjectCollection promotionEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("promotion_entry");
        if (!CommonUtils.isNull(promotionEntryColl)) {
            // Row indices come from seq − 1, which relies on seq matching the row position.
            List<Integer> promoEntryRowIndexList = promotionEntryColl.stream().map(obj -> obj.getInt("seq") - 1).collect(Collectors.toList());
            this.getModel().deleteEntryRows("promotion_entry", promoEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
        }
        DynamicObjectCollection itemEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("itementry");
        if (!CommonUtils.isNull(itemEntryColl)) {
            List<Integer> itemEntryRowIndexList = itemEntryColl.stream().filter(obj -> obj.getBoolean("ispromotion"))
                    .map(obj -> obj.getInt("seq") - 1).collect(Collectors.toList());
            if (!itemEntryRowIndexList.isEmpty()) {
                this.getModel().deleteEntryRows("itementry", itemEntryRowIndexList.stream().mapToInt(Integer::valueOf).toArray());
            }
        }
        // A null time marks the order as having no promotion again.
        this.getModel().setValue("promotionupatetime", null);
        calculatePromotionDiscount();
        // 恢复原折扣
        setValue("autoedititementry", true);
        for (DynamicObject itemEntryObj : itemEntryColl) {
            int rowIndex = itemEntryObj.getInt("seq") - 1;
            setValue("pricediscount", getValue("oldpricediscount", rowIndex), rowIndex);
        }
        setValue("autoedititementry", false);
        // 清除由于促销导致的其他字段的值
        cancelPricediscountByPromotion(itemEntryColl);
    }

    /**
     * 重新创建促销明细promotion_entry并填值
     *
     * @param orderPromotionEntryList
     */
    private void createPromotionEntry(List<DynamicObject> orderPromotionEntryList) {
        // Replaces promotion_entry with the service results, copying every property by name.
        this.getModel().deleteEntryData("promotion_entry");
        int size = orderPromotionEntryList.size();
        this.getModel().batchCreateNewEntryRow("promotion_entry", orderPromotionEntryList.size());
        DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
        DataEntityPropertyCollection propertyColl = promotionEntryColl.getDynamicObjectType().getProperties();
        for (int i = 0; i < size; i++) {
            DynamicObject entryDynObj = promotionEntryColl.get(i);
            DynamicObject orderPromotionEntry = orderPromotionEntryList.get(i);
            for (IDataEntityProperty iDataEntityProperty : propertyColl) {
                String key = iDataEntityProperty.getName();
                // Every property is copied by name, so source entries must share this entry type;
                // matchPromotion requests them with exactly that type.
                entryDynObj.set(key, orderPromotionEntry.get(key));
            }
            // seq is renumbered from 1, and every row is marked processed ("1").
            entryDynObj.set("seq", i + 1);
            entryDynObj.set("processstatus", "1");
        }
        this.getView().updateView("promotion_entry");
    }

    /**
     * 促销赠送生成订单明细赠品
     *
     * @param promotionEntryColl   页面促销明细
     * @param selectPromEntryIdSet 选中的促销明细id
     */
    private void createPresentItemEntry(DynamicObjectCollection promotionEntryColl, Set<Long> selectPromEntryIdSet) {
        if (!selectPromEntryIdSet.isEmpty()) {
            // Only chosen promotion rows with a present quantity above zero become item rows.
            List<DynamicObject> selectPresentDynObjList = promotionEntryColl.stream().filter(obj ->
                    selectPromEntryIdSet.contains(obj.getLong("id")) && obj.getBigDecimal("presentqty").compareTo(BigDecimal.ZERO) > 0)
                    .collect(Collectors.toList());
            List<Long> itemIdList = selectPresentDynObjList.stream().map(obj -> DynamicObjectUtils.getPkValue(obj, "itemid_p")).collect(Collectors.toList());
            DynamicObjectCollection combineItemDynColl = queryCombineItemDynColl(itemIdList.toArray());
            int entryCount = selectPresentDynObjList.size();
            if (entryCount == 0) {
                return;
            }
            this.setValue("autoedititementry", true);
            Map<Long, List<DynamicObject>> combineItemDynMap = new HashMap<>(10);
            if (!CommonUtils.isNull(combineItemDynColl)) {
                combineItemDynMap = combineItemDynColl.stream().collect(Collectors.groupingBy(obj -> obj.getLong("combitemid")));
                for (Long itemId : itemIdList) {
                    List<DynamicObject> combineItemDynList = combineItemDynMap.get(itemId);
                    if (!CommonUtils.isNull(combineItemDynList)) {
                        entryCount += combineItemDynList.size();
                    }
                }
            }
            // All rows are created in one batch, so the count adds each combination's component
            // count. Example: two presents, one plain and one combination of 3 parts, need 1 + 1 +
            // 3 = 5 rows.
            int[] addRowIndexs = this.getModel().batchCreateNewEntryRow("itementry", entryCount);
            int index = 0;
            for (DynamicObject promotionEntryDynObj : selectPresentDynObjList) {
                long selectItemId = DynamicObjectUtils.getPkValue(promotionEntryDynObj, "itemid_p");
                List<DynamicObject> combineItemDynList = combineItemDynMap.get(selectItemId);
                int rowIndex = addRowIndexs[index];
                // Present rows are promotion rows.
                setValue("ispromotion", true, rowIndex);
                setValue("isjoinpromotion", true, rowIndex);
                BigDecimal presentPrice = promotionEntryDynObj.getBigDecimal("presentprice");
                // ispresent is true only when the present price is zero.
                setValue("ispresent", BigDecimal.ZERO.compareTo(presentPrice) == 0, rowIndex);
                // 若赠品为单商品
                if (CommonUtils.isNull(combineItemDynList)) {
                    setValue("itemid", selectItemId, rowIndex);
                    setAddPresentDynObj(promotionEntryDynObj, rowIndex);
                    index++;
                } else {
                    // 若赠品为组合商品的处理
                    fillSubItemEntryData(combineItemDynList, selectItemId, combineItemDynList.get(0).getLong("id"), rowIndex);
                    setAddPresentDynObj(promotionEntryDynObj, rowIndex);
                    // The index skips the parent and its components to reach the next present's
                    // first row.
                    index += combineItemDynList.size() + 1;
                }
            }
        }
        // autoedititementry is cleared again at the end, including when no present was chosen.
        this.setValue("autoedititementry", false);
    }

    /**
     * 计算优惠金额
     */
    private void calculatePromotionDiscount() {
        // For each top-level row that is not a promotion row, it chooses between the planned
        // promotion deduction and the price discount by the configured type. It then sets
        // promotiondiscount and may clear pricediscount.
        DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
        Map<Long, BigDecimal> planeDeductAmountMap = getPlaneDeductAmountMap(promotionEntryColl);
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
        String discountType = ChannelDeployUtil.getPromotionType();
        int amountPrecision = getAmtPrecision();
        for (DynamicObject itemEntryObj : itemEntryColl) {
            // Promotion rows and combination children are skipped; children get their share
            // through setCombineSubItemField.
            if (itemEntryObj.getBoolean("ispromotion") || itemEntryObj.getLong("combineparentid") > 0) {
                continue;
            }
            boolean isSelectPromotionDiscount = false;
            boolean isSelectPriceDiscount = true;
            long entryId = itemEntryObj.getLong("id");
            BigDecimal planeDeductAmount = planeDeductAmountMap.get(entryId);
            planeDeductAmount = planeDeductAmount != null ? planeDeductAmount : BigDecimal.ZERO;
            // Without a planned deduction the row keeps its price discount and gets a promotion
            // discount of 0.
            if (planeDeductAmount.compareTo(BigDecimal.ZERO) > 0) {
                /*
                 * 是否优惠金额叠加促销折扣优惠
                 * CUSOMTER_PROMOTIONDISCOUNT客户级促销折扣优惠
                 * COMPANY_PROMOTIONDISCOUNT企业级促销折扣优惠
                 * 只有为这两个值时,才需要计算折扣金额
                 */
                BigDecimal priceDiscount = BigDecimal.ZERO;
                // For the customer and company types, the price discount amount qty ×
                // pricediscount, at the amount precision, is compared with the deduction.
                if (PromotionDiscounTypeEnum.CUSOMTER_PROMOTIONDISCOUNT.getValue().equals(discountType)
                        || PromotionDiscounTypeEnum.COMPANY_PROMOTIONDISCOUNT.getValue().equals(discountType)) {
                    priceDiscount = itemEntryObj.getBigDecimal("qty").multiply(itemEntryObj.getBigDecimal("pricediscount"))
                            .setScale(amountPrecision, BigDecimal.ROUND_HALF_UP);
                }
                boolean[] selectDiscount = getDiscountType(discountType, priceDiscount, planeDeductAmount);
                // 是否启用优惠金额
                isSelectPromotionDiscount = selectDiscount[0];
                // 是否启用价格折扣
                isSelectPriceDiscount = selectDiscount[1];
            }
            int rowIndex = itemEntryObj.getInt("seq") - 1;
            BigDecimal promotionDiscount = BigDecimal.ZERO;
            if (isSelectPromotionDiscount) {
                // 优惠金额取可优惠金额与明细金额中的较小值
                BigDecimal taxAmount = isSelectPriceDiscount?(BigDecimal) getValue("taxamount", rowIndex):(BigDecimal)getValue("beforetaxamount", rowIndex);
                if (taxAmount.compareTo(BigDecimal.ZERO) > 0 && planeDeductAmount.compareTo(BigDecimal.ZERO) > 0) {
                    promotionDiscount = BigDecimalUtil.min(taxAmount, planeDeductAmount);
                    setActualDeductAmount(promotionEntryColl, entryId, promotionDiscount);
                }
            }
            // promotiondiscount is written even when it stays 0, so an earlier value is replaced.
            setValue("promotiondiscount", promotionDiscount, rowIndex);
            // 折扣优惠
            if (!isSelectPriceDiscount) {
                // 折扣率为空
                setValue("autoedititementry", true);
                setValue("pricediscount", null, rowIndex);
                setValue("autoedititementry", false);
            }
        }
    }

    /**
     * 促销行的数量不可编辑
     */
    private void setPromotionEntityEnable() {
        // Quantity is locked on promotion rows and open on all others.
        DynamicObjectCollection itemEntityColl = this.getModel().getEntryEntity("itementry");
        int size = itemEntityColl.size();
        for (int i = 0; i < size; i++) {
            Boolean isPromotionEntry = (Boolean) getValue("ispromotion", i);
            getView().setEnable(!isPromotionEntry, i, "qty");
        }
    }

    /**
     * 恢复由于促销修改的字段
     * 如:恢复原折扣率,取消参与促销
     * @param itemEntryColl
     */
    private void cancelPricediscountByPromotion(DynamicObjectCollection itemEntryColl) {
        // Restores each row's pricediscount from oldpricediscount and clears isjoinpromotion,
        // under the automatic edit flag so no confirm is raised.
        if (itemEntryColl != null && itemEntryColl.size() > 0) {
            this.setValue("autoedititementry", true);
            for (DynamicObject itemEntryObj : itemEntryColl) {
                int rowIndex = itemEntryObj.getInt("seq") - 1;
                setValue("pricediscount", getValue("oldpricediscount", rowIndex), rowIndex);
                setValue("isjoinpromotion", false, rowIndex);
            }
            this.setValue("autoedititementry", false);
        }
    }

    /**
     * 查询组合商品明细信息
     *
     * @param itemIds 商品组合的父商品
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection queryCombineItemDynColl(Object[] itemIds) {
        // Queries audited ("C"), on-sale combinations for the given items, one row per component:
        // id, combitemid, and the component's item, qty, price percent and auxiliary property
        // under aliases from getEntityFieldKey.
        String selectFields = String.join(",", "id", "combitemid",
                getEntityFieldKey("itemdetail", "item"), getEntityFieldKey("itemdetail", "qty"),
                getEntityFieldKey("itemdetail", "pricepercent"), getEntityFieldKey("itemdetail", "materialassist"));
        // An empty id array simply matches no combination.
        QFilter qFilter = new QFilter("combitemid", "in", itemIds);
        qFilter = qFilter.and(new QFilter("status", "=", "C"));
        qFilter = qFilter.and(new QFilter("isonsell", "=", "1"));
        return QueryServiceHelper.query("ocdbd_itemcombination", selectFields, qFilter.toArray());
    }

    /**
     * 赠品主行赋值
     *
     * @param promotionEntryDynObj 促销动态对象
     * @param rowIndex             行索引
     */
    private void setAddPresentDynObj(DynamicObject promotionEntryDynObj, int rowIndex) {
        // Unit, auxiliary property, qty and price come from the promotion row, so the present row
        // uses the promotion's unit and present price.
        setValue("unit", DynamicObjectUtils.getPkValue(promotionEntryDynObj, "unitid_p"), rowIndex);
        setValue("auxptyid", DynamicObjectUtils.getPkValue(promotionEntryDynObj, "auxptyid_p"), rowIndex);
        setValue("qty", promotionEntryDynObj.getBigDecimal("presentqty"), rowIndex);
        setValue("taxprice", promotionEntryDynObj.getBigDecimal("presentprice"), rowIndex);
        setValue("isjoinpromotion", true, rowIndex);
    }

    /**
     * 填充子明细信息
     *
     * @param combineItemDynList 商品组合信息
     * @param comParentItemId    商品组合父ID
     * @param combinationId      商品组合ID
     * @param currentRowIndex    当前行索引
     */
    private void fillSubItemEntryData(List<DynamicObject> combineItemDynList, long comParentItemId,
                                      long combinationId, int currentRowIndex) {
        // The row at currentRowIndex becomes the combination parent: item, derived fields,
        // combination id and an empty quantity.
        setValue("itemid", comParentItemId, currentRowIndex, false);
        setItemEntityFieldInfo(currentRowIndex);
        Object orderlineTypeId = this.getF7PKValue("orderlinetypeid", currentRowIndex);

        setValue("combinationid", combinationId, currentRowIndex, false);
        // The following rows become components linked by combineparentid, copying the parent's
        // present, promotion and line type flags.
        setValue("qty", null, currentRowIndex, true);
        // 生成父ID
        DynamicObject newEntry = BusinessDataServiceHelper.newDynamicObject(getModelName())
                .getDynamicObjectCollection("itementry").addNew();
        // DB.genLongId is called with the table alias of an item row of a newly built order, which
        // gives the parent a row id before the bill is saved.
        long genLongId = DB.genLongId(newEntry.getDataEntityType().getAlias());
        DynamicObject combineEntryRow = getModel().getEntryRowEntity("itementry", currentRowIndex);
        combineEntryRow.set("id", genLongId);
        // 是否是赠品
        boolean isPresent = getBooleanValue("ispresent", currentRowIndex);
        boolean isPromotion = getBooleanValue("ispromotion", currentRowIndex);
        boolean isJoinPromotion = getBooleanValue("isjoinpromotion", currentRowIndex);
        // Components are written into the rows right after the parent, which
        // createPresentItemEntry reserved.
        currentRowIndex++;
        for (DynamicObject subItemDynObj : combineItemDynList) {
            long subItemId = subItemDynObj.getLong("item");
            setValue("itemid", subItemId, currentRowIndex, false);
            setValue("combineparentid", genLongId, currentRowIndex, false);
            // Component qty starts as the per-combination qty; setAddPresentDynObj then sets the
            // parent's qty.
            setValue("qty", subItemDynObj.getBigDecimal("qty"), currentRowIndex, false);
            // 记录子商品数量
            setValue("subitemqty", subItemDynObj.getBigDecimal("qty"), currentRowIndex, false);
            setValue("pricepercent", subItemDynObj.getBigDecimal("pricepercent"), currentRowIndex, false);
            setValue("auxptyid", subItemDynObj.getLong("materialassist"), currentRowIndex, false);
            setValue("ispresent", isPresent, currentRowIndex, false);
            setValue("ispromotion", isPromotion, currentRowIndex, false);
            setValue("isjoinpromotion", isJoinPromotion, currentRowIndex, false);
            setValue("orderlinetypeid", orderlineTypeId, currentRowIndex, false);
            triggerChangeEvent = true;
            // 对组合商品的处理
            this.combineSubItemChange(subItemDynObj.getLong("id"), currentRowIndex);
            long auxptyid = subItemDynObj.getLong("materialassist");
            // 若子商品存在辅助属性,则触发一下计算
            if (auxptyid > 0) {
                // References are loaded for a component with an auxiliary property, and the
                // property is set once more.
                BusinessDataServiceHelper.loadRefence(new Object[]{subItemDynObj}, subItemDynObj.getDynamicObjectType());
                setValue("auxptyid", subItemDynObj.getLong("materialassist"), currentRowIndex, false);
                triggerChangeEvent = true;
            }
            currentRowIndex++;
        }
    }

    /**
     * 按订单明细汇总计划扣减金额
     *
     * @param promotionEntryColl 促销明细
     * @return planeDeductAmountMap 订单明细ID-计划扣减金额
     */
    private Map<Long, BigDecimal> getPlaneDeductAmountMap(List<DynamicObject> promotionEntryColl) {
        // Sums positive planedeductamount per orderentryid. Example: 30 and 20 for the same row
        // give 50, and zero or negative entries are ignored.
        Map<Long, BigDecimal> planeDeductAmountMap = new HashMap<>(10);
        for (DynamicObject entryDynObj : promotionEntryColl) {
            long orderEntryId = entryDynObj.getLong("orderentryid");
            BigDecimal planeDeductAmount = entryDynObj.getBigDecimal("planedeductamount");
            if (planeDeductAmount.compareTo(BigDecimal.ZERO) > 0) {
                if (!planeDeductAmountMap.containsKey(orderEntryId)) {
                    planeDeductAmountMap.put(orderEntryId, planeDeductAmount);
                } else {
                    planeDeductAmountMap.put(orderEntryId, planeDeductAmountMap.get(orderEntryId).add(planeDeductAmount));
                }
            }
        }
        return planeDeductAmountMap;
    }

    private boolean[] getDiscountType(String discountType, BigDecimal priceDiscount, BigDecimal planeDeductAmount) {
        // Returns {promotion discount, price discount}. PROMOTIONDISCOUNT gives promotion only,
        // and PROMOTION_PRICEDISCOUNT gives both. The customer type keeps the price discount only
        // when it is larger, and the company type only when it is smaller; ties go to the
        // promotion. Unknown types give neither.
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
        // Shares the row's discount over its promotion rows in order: each gets min(planned,
        // remaining), and the remaining amount drops by the planned amount. Example: discount 80
        // and planned 50 and 50: the first row gets 50, 30 remain, and the second gets 30.
        for (int i = 0; i < size; i++) {
            long orderEntryId = promotionEntryColl.get(i).getLong("orderentryid");
            DynamicObject promotionEntryDynObj = promotionEntryColl.get(i);
            BigDecimal planeAmount = promotionEntryDynObj.getBigDecimal("planedeductamount");
            if (orderEntryId == entryId && promotionDiscount.compareTo(BigDecimal.ZERO) > 0 && planeAmount.compareTo(BigDecimal.ZERO) > 0) { // 优惠大于0，并且当前分录存在应分配金额，才进行分配。

                // Once the remaining amount reaches zero or less, later rows are left unchanged.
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
        // Builds "entity.field field", a query select with the field aliased to its plain name,
        // for example "itemdetail.qty qty".
        return String.join(".", entityKey, fieldKey) + " " + fieldKey;
    }

    /**
     * 组合品项 变更
     *
     * @param combineItemId 组合品项id
     * @param rowIndex      组合品项所在行
     */
    private void combineSubItemChange(long combineItemId, int rowIndex) {

        // Fills the component row's derived fields and sets its combinationid to the detail id.
        setItemEntityFieldInfo(rowIndex);
        setValue("combinationid", combineItemId, rowIndex, false);
        triggerChangeEvent = true;
    }

    private long getAuxptyId(int index) {
        // Returns 0 when the row has no auxiliary property.
        Object auxpty = getEntryF7PKValue("itementry", "auxptyid", index);
        return auxpty == null ? 0 : (long) auxpty;
    }

    private long getItemId(int index) {
        // The cast needs an item on the row.
        return (long) getEntryF7PKValue("itementry", "itemid", index);
    }

    private long getUnitId(int index) {
        return (long) getEntryF7PKValue("itementry", "unit", index);
    }

    private long getSupplyRelationId(int index) {
        // The index is ignored; the supplier relation is a header field.
        return (long) getF7PKValue("supplierid");
    }



    private void setAuxptyValue(int index) {
        // Shows the auxiliary property name in the row's auxpty_value label through custom card
        // properties; rows without a property keep their label.
        CardEntry cardEntry = getControl("itementry");
        long auxptyId = getAuxptyId(index);
        if (auxptyId != 0) {
            Auxpty auxpty = AuxptyHelper.getAuxptyName(auxptyId);
            if (auxpty != null) {
                Map<String, Object> mapTextfield = new HashMap<>(1);
                Map<String, Object> labelField = new HashMap<>(1);
                labelField.put("text", auxpty.getAuxptyName());
                mapTextfield.put(AUXPTY_VALUE, labelField);
                cardEntry.setCustomProperties(cardEntry.getKey(), index, mapTextfield);
            }
        }
    }



    /**
     * 设置字段可用和可见
     */
    private void setFieldEnableAndVisible() {
        setItemEntityFieldVisible();
        setFieldMustInputByInvoiceType();
    }

    /**
     * 由开票类型控制开票抬头、开票电话、开票地址
     *
     */
    private void setFieldMustInputByInvoiceType() {
        Object invoiceType=getValue("invoicetype");
        // Invoice data is required and editable when the type is set and not "2". Phone is made
        // required, but its editability is not changed here.
        boolean isInvoiceInfoRequired=!kd.occ.ocbase.common.util.StringUtils.isEmpty(invoiceType) && !"2".equals(invoiceType);

        setMustInput("invoeicetakerid",isInvoiceInfoRequired);
        setMustInput("invoicephone",isInvoiceInfoRequired);
        setMustInput("invoiceaddress",isInvoiceInfoRequired);


        //按开票类型设置开票抬头和地址是否可录
        getView().setEnable(isInvoiceInfoRequired,"invoeicetakerid","invoiceaddress");

    }


    private long getOrderChannelId() {
        // The cast needs an order channel to be set.
        return (Long) getF7PKValue("orderchannelid");
    }

    private long getSaleOrgId() {
        // The cast needs a sales org to be set.
        return (Long) getF7PKValue("saleorgid");
    }



    /**
     * 创建收款分录 行 并设置可用金额
     */
    private void createRecEntityAndUseAmount() {
        // Creates the missing receipt rows first, then computes their bill amounts from the item
        // rows.
        createRecEntityNewEntryRow();
        setUseAmountByRecEntity();
    }

    /**
     * 创建收款分录 行
     */
    private void createRecEntityNewEntryRow() {
        // Adds one receipt row for each configured offset not yet on a row, with its account and
        // share flag.
        DynamicObjectCollection offsetDynObjColl = SaleOrderBusinessHelper.getReceiptOffsetDynObjColl();
        if (CommonUtils.isNull(offsetDynObjColl)) {
            return;
        }

        DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");

        // 获得已经在收款分录中存在的 收款抵扣项id集合
        Set<Long> offsetIdSet = recEntryColl.stream().map(obj -> DynamicObjectUtils.getPkValue(obj,"receiptoffset")).collect(Collectors.toSet());
        // 除去 收款分录中已存在的 收款抵扣项
        List<DynamicObject> offsetDynObjList = offsetDynObjColl.stream().filter(obj -> !offsetIdSet.contains(obj.getLong("id"))).collect(Collectors.toList());
        if (CommonUtils.isNull(offsetDynObjList)) {
            return;
        }

        int[] addRowIndexs= getModel().batchCreateNewEntryRow("recentryentity",offsetDynObjList.size());
        int index=0;
        // triggerChangeEvent is off while the rows are filled, so these sets run none of the used
        // amount reactions.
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
        // Runs the receipt calculation once per item row with the line type key. Each pass sets
        // that row's present flag and standard price, and every pass shares out the bill amounts
        // again.
        DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");
        if (CommonUtils.isNull(recEntryColl)) {
            return;
        }
        DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
        for (DynamicObject entryDynObj : itemEntryColl) {
            // Row index is taken as seq − 1.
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
        // The cases fall through. The line type key sets ispresent unless an automatic edit is
        // running. The price keys then set the standard price. All listed keys reach the
        // redistribution; other keys return. Index −1 skips the row steps.
        switch (key) {
            case "orderlinetypeid":
                if (index < 0) {
                    break;
                }
                boolean autoEdit = getBooleanValue("autoedititementry");
                if (!autoEdit) {
                    long orderLineTypeId = DynamicObjectUtils.getPkValue(getF7Value("orderlinetypeid", index));
                    // A row is a present exactly when its line type is the same fixed id that
                    // setPriceByPresent gives present rows.
                    boolean isPresent = 1275450424601722880L == orderLineTypeId;
                    setValue("ispresent", isPresent, index);
                }
            // For the price keys, a non-present row takes actualtaxprice as its standard price.
            case "qty":
            case "price":
            case "taxprice":
            case "pricediscount":
            case "promotiondiscount":
                if (index < 0) {
                    break;
                }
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
        // All receipt rows are reset first: bill amount, used amount and tip cleared, and enough
        // set false.
        List<DynamicObject> recEntryList = new ArrayList<>(recEntryColl);

        //获得订货品项行特性抵扣方式为1的品项分录,按支付账户分组
        DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
        // Item rows whose line type has offset type "1" are grouped by the line type's money
        // account.
        Map<Long, List<DynamicObject>> orderLineTypeMap = itemEntryColl.stream().filter(dynObj -> "1".equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"), "offsettype")))
                .collect(Collectors.groupingBy(dynObj -> DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"), "moneyaccountid")));
        //初始化收款分录金额
        for (DynamicObject recEntryDynObj : recEntryList) {
            // Receipt row index is taken as seq − 1.
            int rowIndex = recEntryDynObj.getInt("seq") - 1;
            setValue("billamount", null, rowIndex);
            setValue("usedamount", null, rowIndex);//使用金额
            setValue("tipmsg", null, rowIndex);//提示
            setValue("isenough", Boolean.FALSE, rowIndex);//是否充足
        }
        //计算 收款分录 各账户 单据金额
        for (Map.Entry<Long, List<DynamicObject>> entry : orderLineTypeMap.entrySet()) {
            long accountId = entry.getKey();
            // Line types without a money account are skipped.
            if (accountId == 0) {//未设置支付账户
                continue;
            }
            List<DynamicObject> itemEntryDynObjList = entry.getValue();

            //同一支付账户汇总非组合品项行的 含税金额之和
            BigDecimal sumTaxAmount = itemEntryDynObjList.stream().filter(dynObj -> !isCombEntry(dynObj.getDynamicObject("itemid"))).map(dynObj -> dynObj.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

            // Each account's bill amount is the summed taxamount of its rows that are not
            // combinations. Example: rows of 100 and 50 on account X give bill amount 150. An
            // account with no receipt row is skipped.
            List<DynamicObject> recEntryDynObjList = recEntryList.stream().filter(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "accounttype") == accountId).collect(Collectors.toList());
            if (CommonUtils.isNull(recEntryDynObjList)) {//当前 账户 在 收款分录 不存在
                continue;
            }
            // The amount goes on the first receipt row of that account only.
            int rowIndex = recEntryDynObjList.get(0).getInt("seq") - 1;

            setValue("usedamount", null, rowIndex);//使用金额
            setValue("billamount", sumTaxAmount, rowIndex);//设置 单据金额
        }
        // Editability is set again for every receipt row once the amounts are in.
        setRecentryentityEnable(recEntryColl);
    }

    /**
     * 设置收款分录行的可录状态
     *
     * @param rowIndex
     */
    private void setRecentryentityEnable(int rowIndex) {
        // A receipt row is locked when its offset type is "2", its account is used by item rows
        // with offset type "1", or the account supports items.
        DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
        //品项分录中抵扣方式为1的账户集合
        List<Long> accountIdList = itemEntryColl.stream()
                .filter(obj -> "1".equals(DynamicObjectUtils.getString(obj.getDynamicObject("orderlinetypeid"), "offsettype")))
                .map(obj -> DynamicObjectUtils.getPkValue(obj.getDynamicObject("orderlinetypeid"), "moneyaccountid"))
                .collect(Collectors.toList());
        String type = DynamicObjectUtils.getString(getF7Value("receiptoffset", rowIndex), "type");
        DynamicObject accountDynObj = getF7Value("accounttype", rowIndex);
        long accountId = DynamicObjectUtils.getPkValue(accountDynObj);
        Boolean isEnable = Boolean.TRUE;
        // Such accounts are filled from the items, so the user cannot pick another offset or type
        // an amount for them.
        if ("2".equals(type) || accountIdList.contains(accountId)
                || DynamicObjectUtils.getBoolean(accountDynObj, "issupportitem")) { //类型为2、账户已被品项使用或账户支持物品时 不可录入
            isEnable = Boolean.FALSE;
        }
        getView().setEnable(isEnable, rowIndex, "receiptoffset");

        // Used amount is editable only when the row is open and the customer parameter rec use
        // type of the sales org is "1". The background turns grey otherwise.
        String recUseTypeStr = CustomerParamsUtil.getRecUseType(getF7PKValue("saleorgid"));
        boolean flag = "1".equals(recUseTypeStr);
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
    	// Runs only with the rebate amount parameter on. It refreshes available balances, for one
    	// row on an account change and for all rows on channel, org or currency changes, and locks
    	// offset and used amount on rows of offset type "2".
    	boolean isuserebateamount = SysParamsUtil.isUseRebateAmount();//是否使用返利余额
    	if(!isuserebateamount) {
    		return;
    	}
		
		switch(key) {
		case "accounttype"://支付账户
		case "settlecurrencyid"://结算币种
		case "settleorgid"://结算组织
		case "orderchannelid"://订货渠道
			// Keys not listed leave the balances as they are.
			if("accounttype".equals(key)){
				DynamicObject accountTypeDynObj = getEntryF7Value("recentryentity", "accounttype", rowIndex);//返利账户F7 业务数据
				setAvailableBalance( accountTypeDynObj, rowIndex);
			}else{//重新设置可用余额
				DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");
				// rowIndex is reused as a counter here, so the passed index is ignored for these
				// keys.
				rowIndex=0;
				for(DynamicObject recEntryDynObj : recEntryColl){
					DynamicObject accountTypeDynObj = recEntryDynObj.getDynamicObject("accounttype");//返利账户F7 业务数据
					setAvailableBalance( accountTypeDynObj, rowIndex);
					rowIndex++;
				}
			}
			DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");//收款分录
			int size = recEntryColl.size();
			// Prepayment rows stay locked after every refresh.
			for (int i = 0; i < size; i++) {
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
		// The passed object is the row's account, and its id is used as the account id; without
		// one the balance is 0.
		long accountId=0L;
		if(receiptOffsetDynObj!=null){
			accountId= receiptOffsetDynObj.getLong("id");
		}
		BigDecimal availableBalanceAmount = BigDecimal.ZERO;
        if (accountId > 0) {
			// The balance comes from SaleOrderBusinessHelper for the settlement org, the balance
			// channel's customer, the balance and sales channels, the currency and the account.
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
		// Row index is taken as seq − 1 for each receipt row.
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
		// Rejects negative amounts except on offset type "3". With rebate use on, it also rejects
		// amounts above the available balance on type "1". A rejected value goes back to the old
		// one with a tip.
		DynamicObject receiptOffsetDynObj = getEntryF7Value("recentryentity", "receiptoffset", rowIndex);//收款抵扣项F7 业务数据
		String typeStr = "";//收款抵扣项类型
		if(receiptOffsetDynObj!=null){
			typeStr = receiptOffsetDynObj.getString("type");
		}
		// A row without an offset has an empty type and so also refuses negatives.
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
		// Example: available 200 and entered 250 puts the old value back.
		if(isuserebateamount && "1".equals(typeStr)){
			BigDecimal usedAmount = (BigDecimal) getValue("usedamount", rowIndex);//使用金额
			BigDecimal availableBalanceAmount = (BigDecimal) getValue("availablebalance", rowIndex);//可用余额
			if(usedAmount.compareTo(availableBalanceAmount) > 0){//超过可用余额
				
				setValue("usedamount", oldValue, rowIndex, false);
				
				getView().showTipNotification(ResManager.loadKDString("本次抵扣金额不能大于当前可用余额。","SaleOrderEdit_10","occ-ocbsoc-formplugin"));
				
				return;
			}
			
		}
	}

	/**
	 * 清除 收款抵扣项为指定项 且账户不在品项分录抵扣账户中的 收款分录的使用金额。
	 */
	private void clearPaymentRecEntry() {
		// Clears the used amount of rows with one fixed receipt offset whose account is not used
		// by any item row with offset type "1".
		DynamicObjectCollection itemEntryColl = getModel().getEntryEntity("itementry");
		//品项分录中抵扣方式为1的账户集合
		Set<Long> accountIdSet = itemEntryColl.stream()
				.filter(obj -> "1".equals(DynamicObjectUtils.getString(obj.getDynamicObject("orderlinetypeid"), "offsettype")))
				.map(obj -> DynamicObjectUtils.getPkValue(obj.getDynamicObject("orderlinetypeid"), "moneyaccountid"))
				.collect(Collectors.toSet());

		DynamicObjectCollection recEntryColl = getModel().getEntryEntity("recentryentity");//收款分录
		// Row index is taken as seq − 1.
		for(DynamicObject recEntryDynObj : recEntryColl){
			if (DynamicObjectUtils.getPkValue(recEntryDynObj, "receiptoffset") == 1026781817216422912L &&
					!accountIdSet.contains(DynamicObjectUtils.getPkValue(recEntryDynObj, "accounttype"))) {
				setValue("usedamount", null, recEntryDynObj.getInt("seq") - 1, false);

			}
		}
		// The flag is forced back to true after the clearing.
		triggerChangeEvent = true;
	}
	
	
	
	
	
	
	/**
	 * 计算合计未收金额
	 * 	1. 已收金额 = 收款抵扣项类型为1、4的收款分录使用金额之和 减去 收款抵扣项类型为3的收款分录使用金额之和；
	 * 	2. 合计未收金额 = 合计应收金额 减去 已收金额;
	 */
	private void calculateSumUnRecAmount() {
		
		// Example: types 1 and 4 use 100 and 30 and type 3 uses 20, so 110 counts as received, and
		// a receivable of 500 leaves 390 unreceived.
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
		// Type 3 amounts were negated above, so adding them subtracts.
		sumUsedAmount = sumUsedAmount.add(manualUsedAmount);
		
		//合计应收金额
		BigDecimal sumReceivableAmount = new BigDecimal(getValue("sumreceivableamount").toString());
		
		//3.已收金额
		setValue("sumrecamount", sumUsedAmount);
		
		//合计未收金额 = 合计应收金额 - 已收金额
		setValue("sumunrecamount", sumReceivableAmount.subtract(sumUsedAmount));
		
		
	}

	/**
	 * 根据单据金额设置提示
	 * @param rowIndex
	 */
	private void setTipMsgByBillAmount(int rowIndex){
		// Rows with a zero bill amount, or already marked enough, keep their values.
		BigDecimal billAmount = (BigDecimal)getValue("billamount",rowIndex);
		String tipMsg = "";
		if(billAmount.compareTo(BigDecimal.ZERO)==0){
			return;
		}
		boolean isEnough = getBooleanValue("isenough", rowIndex);
		if(isEnough){
			return;
		}
		BigDecimal availableBalanceAmount = (BigDecimal)getValue("availablebalance",rowIndex);
		// A balance covering the bill fills the used amount with the bill amount and marks the row
		// enough.
		if(availableBalanceAmount.compareTo(billAmount)>=0){
			tipMsg = "余额充足";
			setValue("usedamount", billAmount, rowIndex);
			setValue("isenough", Boolean.TRUE, rowIndex);
		}else{
			String accountType = DynamicObjectUtils.getString(getF7Value("accounttype", rowIndex), "accounttype");
			// Otherwise the used amount is cleared and an over-limit tip is shown. For account
			// type "C" the tip names the shortfall at the amount precision; for example bill 300
			// and balance 120 give 180.00.
			if("C".equals(accountType)){//账户类型为C时提示还需打款金额
				tipMsg = MessageFormat.format("订单超额，至少还需打款{0}元",billAmount.subtract(availableBalanceAmount).setScale(getAmtPrecision()).toString());
			}else{
				tipMsg = "订单超额";
			}
			setValue("usedamount", null, rowIndex);
			setValue("isenough", Boolean.FALSE, rowIndex);
		}
		setValue("tipmsg", tipMsg, rowIndex);
	}

    protected void fetchTaxPrice(String key, int rowIndex){
        // Header keys fetch the price again for every row, and row keys for one row only. Other
        // keys do nothing.
        switch (key){
            case "orderchannelid":
                // 遍历商品列表获取含税单价
                DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
                for (int index = 0; index < itemEntryColl.size(); index++) {
                    fetchTaxPrice(index, itemEntryColl.size());
                }
                break;
            case "settlecurrencyid":
            case "orderdate":
            case "pricetypeid":
                // 遍历商品列表获取含税单价
                itemEntryColl = this.getModel().getEntryEntity("itementry");
                for (int index = 0; index < itemEntryColl.size(); index++) {
                    fetchTaxPrice(index, itemEntryColl.size());
                }
                break;
            case "stocktype":
            case "operationmodeid":
            case "itemid":
            case "unit":
            case "saleattrid":
            case "qty":
            case "auxptyid":
            case "approveassistqty":
            case "ispresent":
                // 获取含税单价
                itemEntryColl = this.getModel().getEntryEntity("itementry");
                fetchTaxPrice(rowIndex, itemEntryColl.size());
                break;
            default:
                break;
        }
    }

    private void fetchTaxPriceFromBatch(int rowIndex, Map<String, PriceFetchResult> priceFetchResultMap){
        // Same steps as fetchTaxPrice(int, int), but the result is taken from the batch map by the
        // row's priceuq key instead of calling the price service.
        Object itemId = this.getValue("itemid", rowIndex);
        Object parentEntryId = this.getValue("combineparentid", rowIndex);
        // 组合品子品无需执行此方法
        if (itemId == null || (!(parentEntryId == null) && Long.parseLong(parentEntryId.toString()) > 0)) {
            return;
        }

        // Children and rows without an item are skipped. Promotion rows that are not presents keep
        // the promotion's price.
        boolean isPresent = this.getBooleanValue("ispresent", rowIndex);
        boolean isPromotionEntry = this.getBooleanValue("ispromotion", rowIndex);
        // 如果是促销母行直接返回
        if(isPromotionEntry && !isPresent){
            return;
        }

        IDataModel model = this.getModel();
        DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrencyid");
        DynamicObjectCollection itemList = this.getModel().getEntryEntity("itementry");
        // 当前商品条目
        DynamicObject item = itemList.get(rowIndex);
        BigDecimal qty = BigDecimalUtil.getNullToZero(item, "qty");
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            qty = BigDecimal.ONE;
        }
        BigDecimal taxRate = item.getBigDecimal("taxrate");
        String priceuq = item.getString("priceuq");
        // A row whose key is not in the map gets a null result.
        PriceFetchResult priceFetchResult = priceFetchResultMap.get(priceuq);
        // 更新该商品含税单价信息
        HashMap<String, Object> priceMap = OrderHelper.getPriceMap(priceFetchResult, settleCurrency, qty, taxRate, BigDecimal.ZERO, BigDecimal.ZERO);
        // 如果是赠品，则设置标准价赋值即可
        if(isPresent){
            // Presents keep their zero price; only the standard price is set from the list price.
            setValue("standardprice", priceMap.get("taxprice"), rowIndex, true);
            return;
        }
        // 清空金额折扣和单价策略折扣，要以下方设置的为准
        this.setValue("pricediscount", null, rowIndex);
        this.setValue("oldpricediscount", null,rowIndex);
        model.setValue("taxprice", priceMap.get("taxprice"), rowIndex);
        model.setValue("pricediscount", priceMap.get("pricediscount"), rowIndex);
        model.setValue("oldpricediscount", priceMap.get("pricediscount"), rowIndex);

        // A non-zero policy price then overrides taxprice, and children are priced from the same
        // result.
        this.setTaxPriceByPolicy(priceFetchResult, rowIndex, itemList.size());

        // 组合品赋值子品
        setSubItemPriceDiscount(rowIndex);
        // Children get their discount shares, and the flag is forced back to true.
        triggerChangeEvent = true;
    }

    /**
     * 设置子品的单价金额折扣
     */
    private void setSubItemPriceDiscount(int rowIndex){
        // Shares the parent's pricediscount over its children, sorted by taxprice ascending, by
        // each child's share of taxprice × subitemqty. The last child takes the remainder, so the
        // parts add up to the parent's discount.
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
        long combineParentId = getCombineParentId(rowIndex);
        if(combineParentId > 0){
            BigDecimal priceDiscount = (BigDecimal) this.getValue("pricediscount", rowIndex);

            // 累计金额
            BigDecimal sumSubPriceDiscount = BigDecimal.ZERO;
            // 最后一个子品要特殊处理，使子品折扣之和等于主品折扣
            int count = 1;
            // 使用尾差处理，将子品按含税单价从小到大排序
            List<DynamicObject> subEntryDynObjList = entryColl.stream().filter(entryDynObj -> (combineParentId == DynamicObjectUtils.getLong(entryDynObj, "combineparentid")))
                    .collect(Collectors.toList());
            // Example: parent discount 10 and children A (price 20, qty 1) and B (price 30, qty
            // 2): total weight 80, so A gets 20 × 10 / 80 = 2.5 and B the rest, 7.5.
            subEntryDynObjList = subEntryDynObjList.stream().sorted(Comparator.comparing(obj->obj.getBigDecimal("taxprice"))).collect(Collectors.toList());
            for(DynamicObject entryDynObj : subEntryDynObjList){
                // 确定行号
                int index = entryDynObj.getInt("seq") - 1;
                BigDecimal subPriceDiscount;
                // 如果是最后一个子品则使用主品的金额折扣减去前面金额折扣的和
                if(count == subEntryDynObjList.size()){
                    // The last child's share is the parent discount minus the shares already
                    // given.
                    subPriceDiscount = priceDiscount.subtract(sumSubPriceDiscount);
                } else {
                    // 使用子品数量和总配比数量，按配比匹配计算。需将已经匹配好的折扣累加
                    subPriceDiscount = getSubItemPriceDiscount(entryColl, priceDiscount, combineParentId, index);
                    sumSubPriceDiscount = sumSubPriceDiscount.add(subPriceDiscount);
                }
                // 金额折扣除以子品的数量得到单价折扣
                BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(this.getValue("subitemqty", index));
                // Each share is then divided by subitemqty, to 10 places; B above gets 7.5 / 2 =
                // 3.75 per unit. A zero subitemqty gives 0.
                subPriceDiscount = BigDecimal.ZERO.compareTo(subItemQty) == 0 ? BigDecimal.ZERO : subPriceDiscount.divide(subItemQty, 10, RoundingMode.HALF_UP);
                this.setValue("pricediscount", subPriceDiscount, index);
                this.setValue("oldpricediscount", subPriceDiscount, index);

                // 促销品的促销金额不需要根据子品的含税单价重算
                boolean isPresent = this.getBooleanValue("ispresent", index);
                if(!isPresent){
                    // 含税单价重算之后在设置标准价
                    this.setValue("standardprice", this.getValue("actualtaxprice", index), index);
                }

                // 序号累加
                count++;
            }
        }
    }

    /**
     * 按子品含税金额占比分摊主品金额，再除以子品配比数量
     */
    private BigDecimal getSubItemAmount(DynamicObjectCollection entryColl, BigDecimal parentAmount,
            long combineParentId, int index, int amountPrecision){
        // Gives one child's share of a parent amount by taxprice × qty over all children, then per
        // unit of subitemqty, both at the amount precision.
        BigDecimal sumTaxAmount = entryColl.stream().filter(obj -> combineParentId == obj.getLong("combineparentid"))
                .map(obj -> obj.getBigDecimal("taxprice").multiply(obj.getBigDecimal("qty")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal subTaxAmount = ((BigDecimal) this.getValue("taxprice", index)).multiply((BigDecimal) this.getValue("qty", index));
        BigDecimal subItemQty = (BigDecimal) this.getValue("subitemqty", index);
        // Example: amount 30 and a child weight of 40 out of 120 give 10, and subitemqty 2 gives
        // 5. A zero total gives 0.
        BigDecimal subAmount = BigDecimal.ZERO.compareTo(sumTaxAmount) == 0 ? BigDecimal.ZERO : subTaxAmount.multiply(parentAmount).divide(sumTaxAmount, amountPrecision, RoundingMode.HALF_UP);
        subAmount = BigDecimal.ZERO.compareTo(subItemQty) == 0 ? BigDecimal.ZERO : subAmount.divide(subItemQty, amountPrecision, RoundingMode.HALF_UP);
        return subAmount;
    }

    /**
     * 按子品含税单价乘配比数量的占比分摊主品的金额折扣
     */
    private BigDecimal getSubItemPriceDiscount(DynamicObjectCollection entryColl, BigDecimal priceDiscount,
            long combineParentId, int index){
        // Child weight is taxprice × subitemqty. The share is weight × discount / total weight to
        // 10 places, and 0 when the total is zero.
        BigDecimal sumTaxPrice = entryColl.stream().filter(obj -> combineParentId == obj.getLong("combineparentid"))
                .map(obj -> obj.getBigDecimal("taxprice").multiply(obj.getBigDecimal("subitemqty")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(this.getValue("subitemqty", index));
        BigDecimal subTaxPrice = BigDecimalUtil.toBigDecimal(this.getValue("taxprice", index)).multiply(subItemQty);
        return BigDecimal.ZERO.compareTo(sumTaxPrice) == 0 ? BigDecimal.ZERO : subTaxPrice.multiply(priceDiscount).divide(sumTaxPrice, 10, RoundingMode.HALF_UP);
    }

    /**
     * 根据引用的价格策略设置含税单价
     * 策略含税价优先，其次商品含税价
     */
    private void setTaxPriceByPolicy(PriceFetchResult result, int rowIndex, int entryCount){
        // 没有组合品子品信息时只设置当前行
        if(CommonUtils.isNull(result.getPolicySubItem()) && CommonUtils.isNull(result.getSaleSubItem())){
            // 政策价为0时使用商品价
            if(result.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0){
                // The policy price is used when it is non-zero, otherwise the item price.
                this.setValue("taxprice", result.getItemPrice(), rowIndex);
            } else {
                this.setValue("taxprice", result.getPolicyPrice(), rowIndex);
            }
        } else {
            if(result.getPolicyPrice().compareTo(BigDecimal.ZERO) == 0){
                this.setValue("taxprice", result.getItemPrice(), rowIndex);
            } else {
                this.setValue("taxprice", result.getPolicyPrice(), rowIndex);
            }
            // With component lists, the children that follow the parent are priced from the same
            // result.
            DynamicObjectCollection itemList = this.getModel().getEntryEntity("itementry");
            DynamicObject entryInfo = itemList.get(rowIndex);
            // 设置组合品子品含税价
            if(entryInfo != null && entryCount > 0){
                setSubItemTaxPrice(result, rowIndex, entryCount);
            }
        }

        // 促销品的促销金额不需要根据子品的含税单价重算
        boolean isPresent = this.getBooleanValue("ispresent", rowIndex);
        // Presents keep their price; other rows take actualtaxprice as the standard price.
        if(isPresent){
            return;
        }
        // 含税单价重算之后在设置标准价
        this.setValue("standardprice", this.getValue("actualtaxprice", rowIndex), rowIndex);
    }

    /**
     * 设置组合品子品的含税单价
     */
    private void setSubItemTaxPrice(PriceFetchResult result, int rowIndex, int entryCount){
        // Scans the rows after the parent for its children and prices each from the result's
        // component lists. Non-present children then take actualtaxprice as their standard price.
        int index = 1;
        long entryId = getCombineParentId(rowIndex);
        int count = entryCount - rowIndex;
        // Children must follow their parent; the scan runs from the next row to the last.
        for (int i = 1; i < count; i++) {
            index = rowIndex + i;
            DynamicObject entryDynObj = this.getModel().getEntryRowEntity("itementry", index);
            if(!(entryDynObj == null) && entryId > 0 && entryId == entryDynObj.getLong(
                    "combineparentid")) {
                // 获取组合品子品含税单价
                BigDecimal taxPrice = getSubItemTaxPrice(result, index);

                this.setValue("taxprice", taxPrice, index);

                // 促销品的促销金额不需要根据子品的含税单价重算
                boolean isPresent = this.getBooleanValue("ispresent", index);
                if(isPresent){
                    continue;
                }
                // 含税单价重算之后在设置标准价
                this.setValue("standardprice", this.getValue("actualtaxprice", index), index);
            }
        }
    }

    /**
     * 从引用的策略中获取子品的单价
     */
    private BigDecimal getSubItemTaxPrice(PriceFetchResult result, int index){
        // Policy components are used when present, else sale components. A child item in neither
        // list gets 0, and a repeated item takes the last match.
        BigDecimal taxPrice = BigDecimal.ZERO;
        DynamicObject entryDynObj = this.getModel().getEntryRowEntity("itementry", index);
        long subItemId = DynamicObjectUtils.getPkValue(entryDynObj, "itemid");
        // 策略组合品
        if(!CommonUtils.isNull(result.getPolicySubItem())){
            // Item ids are compared as primitives.
            for(PolicySubItem policySubItem : result.getPolicySubItem()){
                if(policySubItem.getItemId() == subItemId){
                    taxPrice = policySubItem.getSalePrice();
                }
            }
        } else {
            for(SaleSubItem saleSubItem : result.getSaleSubItem()){
                if(saleSubItem.getItemId() == subItemId){
                    taxPrice = saleSubItem.getSalePrice();
                }
            }
        }
        return taxPrice;
    }

    private void fetchTaxPrice(int rowIndex, int entryCount){
        // Fetches one row's price from the price service using the header org, price channel,
        // sales channel as owner, currency and supply relation, and the row's item, auxiliary
        // property, unit and qty (zero is priced as 1).
        Object itemId = this.getValue("itemid", rowIndex);
        Object parentEntryId = this.getValue("combineparentid", rowIndex);
        // 组合品子品无需执行此方法
        if (itemId == null || (!(parentEntryId == null) && Long.parseLong(parentEntryId.toString()) > 0)) {
            return;
        }

        boolean isPresent = this.getBooleanValue("ispresent", rowIndex);
        boolean isPromotionEntry = this.getBooleanValue("ispromotion", rowIndex);
        // 如果是促销母行直接返回
        if(isPromotionEntry && !isPresent){
            return;
        }

        IDataModel model = this.getModel();
        DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrencyid");
        // Needs a settlement currency; the casts need the org, price channel and sales channel
        // ids.
        long currencyId = settleCurrency.getLong("id");
        long saleOrgId = (Long) model.getValue("saleorgid" + "_" + "id");
        long priceChannelId = (Long) model.getValue("pricechannelid" + "_" + "id");
        // OwnerId用销售渠道
        long saleChannelId = (Long) model.getValue("salechannelid" + "_" + "id");

        DynamicObjectCollection itemList = this.getModel().getEntryEntity("itementry");

        // 供货关系
        String supplyRelation = (String) this.getValue("supplyrelation");

        // 当前商品条目
        DynamicObject item = itemList.get(rowIndex);
        long auxptyId = item.getLong("auxptyid" + "_" + "id");
        long unitId = item.getLong("unit" + "_" + "id");
        BigDecimal qty = BigDecimalUtil.getNullToZero(item, "qty");
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            qty = BigDecimal.ONE;
        }

        BigDecimal taxRate = item.getBigDecimal("taxrate");
        // 获取商品含税单价
        PriceFetchParam params = OrderHelper.builderPriceFetchParam(saleOrgId, priceChannelId, this.getItemId(rowIndex), auxptyId, unitId, currencyId, qty);
        // The owner is the sales channel, as in the batch path.
        params.setOwnerId(saleChannelId);

        // 根据供货关系设置供货渠道或供货组织
        params.setChannelSupplyRelation(ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation) ? ChannelSupplyRelation.SUPPLY_CHANNEL : ChannelSupplyRelation.SUPPLY_ORG);
        // One call per row, unlike initBaseData, which fetches all rows in one batch.
        PriceFetchResult result = PriceServiceUtil.getItemPrice(params);
        // 更新该商品含税单价信息
        HashMap<String, Object> priceMap = OrderHelper.getPriceMap(result, settleCurrency, qty, taxRate, BigDecimal.ZERO, BigDecimal.ZERO);
        // 如果是赠品，则设置标准价赋值即可
        if(isPresent){
            this.setValue("standardprice", priceMap.get("taxprice"), rowIndex, true);
            return;
        }
        // 清空金额折扣和单价策略折扣，要以下方设置的为准
        this.setValue("pricediscount", null, rowIndex);
        this.setValue("oldpricediscount", null,rowIndex);
        model.setValue("taxprice", priceMap.get("taxprice"), rowIndex);
        model.setValue("pricediscount", priceMap.get("pricediscount"), rowIndex);
        model.setValue("oldpricediscount", priceMap.get("pricediscount"), rowIndex);

        this.setTaxPriceByPolicy(result, rowIndex, entryCount);
        // After the price, the parent's discount is shared out to its children.
        this.setCombineSubItemField("pricediscount", rowIndex);
        triggerChangeEvent = true;
    }

    private void setCombineSubItemField(String key, int rowIndex){
        // Runs only for a row with a positive id. Copy keys copy the parent's value to its
        // children. taxprice sets each child's price from the parent's and then shares the
        // discount. approveqty and pricediscount share the discount, and promotiondiscount shares
        // the promotion amount.
        int amountPrecision = getAmtPrecision();
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("itementry");
        long entryId = getCombineParentId(rowIndex);
        // A row with id 0 has no children to update.
        if (entryId == 0) {
            return;
        }
        int count;
        int index;
        switch (key){
            case "saleattrid":
            case "operationmodeid":
            case "stocktype":
            case "taxrateid"://税率
            case "entryrequestdate"://交货日期
            case "entryreceivechannelid"://收货渠道
            case "entryreceiveaddressid"://收货地址childid
            case "ispresent":
            case "orderlinetypeid": // 订单行类型
            case "channelwarehouseid": // 供货仓库
            case "ispromotion":
            case "isjoinpromotion":
                // Children are searched from the next row to the last, matching combineparentid.
                index = 1;
                count = entryColl.size() - rowIndex;
                for (int i = 1; i < count; i++) {
                    index = rowIndex + i;
                    DynamicObject entryDynObj = this.getRowInfo("itementry", index);
                    if (!(entryDynObj == null) && entryId > 0 && entryId == entryDynObj.getLong("combineparentid")) {
                        this.setValue(key, this.getValue(key, rowIndex), index);
                    }
                }
                break;
            case "taxprice":
                count = entryColl.size() - rowIndex;
                for (int i = 1; i < count; i++) {
                    index = rowIndex + i;
                    DynamicObject entryDynObj = this.getRowInfo("itementry", index);
                    if (!(entryDynObj == null) && entryId > 0 && entryId == entryDynObj.getLong("combineparentid")) {
                        // Child price = parent price × pricepercent / 100 / subitemqty at the
                        // amount precision. Example: 100 × 30 / 100 / 2 = 15.00.
                        BigDecimal taxPrice = (BigDecimal) this.getValue("taxprice", rowIndex);
                        BigDecimal pricePercent = (BigDecimal) this.getValue("pricepercent", index);
                        BigDecimal subItemQty = (BigDecimal) this.getValue("subitemqty", index);
                        // A zero subitemqty gives the child price 0.
                        BigDecimal subTaxPrice = BigDecimal.ZERO.compareTo(subItemQty) == 0 ? BigDecimal.ZERO : taxPrice.multiply((pricePercent.divide(BigDecimalConstants.ONEHUNDRED))).divide(subItemQty, amountPrecision, RoundingMode.HALF_UP);
                        this.setValue("taxprice", subTaxPrice, index);
                    }
                }
                // 重新设置子品折扣
                this.setSubItemPriceDiscount(entryColl, entryId, rowIndex);
                break;
            case "approveqty":
            case "pricediscount":
                // 重新设置子品折扣
                this.setSubItemPriceDiscount(entryColl, entryId, rowIndex);
                break;
            case "promotiondiscount":
                // 重新设置子品折扣
                this.setSubItemPromotionDiscount(entryColl, entryId, rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 付款信息数据变更后调用
     */
    private void paymentInfoChange() {
        // Rebuilds paymententryentity from receipt rows with a positive used amount whose account
        // is not one fixed account id, copying the amount and the account.
        DynamicObjectCollection recEntryEntity = this.getModel().getEntryEntity("recentryentity");
        // 过滤出已用金额大于0的行，并排除指定账户类型
        List<DynamicObject> recFilteredEntryEntity = recEntryEntity.stream().filter(k -> (k.getBigDecimal("usedamount")).compareTo(BigDecimal.ZERO) > 0).filter(k -> ((Long) k.getDynamicObject("accounttype").getPkValue()).longValue() != 1176015964144286720L).collect(Collectors.toList());

        // 将账户信息带入付款信息
        this.getModel().deleteEntryData("paymententryentity");
        // The old payment rows are deleted first, so an empty filter leaves the entry empty.
        if (recFilteredEntryEntity.size() > 0) {
            int[] addRowIndexs = this.getModel().batchCreateNewEntryRow("paymententryentity", recFilteredEntryEntity.size());
            int index = 0;
            for (DynamicObject dynamicObject : recFilteredEntryEntity) {
                int rowIndex = addRowIndexs[index];
                this.setValue("usedamount_p", dynamicObject.get("usedamount"), rowIndex);
                this.setValue("accounttypeid_p", dynamicObject.get("accounttype"), rowIndex);
                index++;
            }
        }
    }

    private void initRecEntryEntity() {
        // Sets bill amounts from the items first, then editability per row.
        setUseAmountByRecEntity();
        DynamicObjectCollection recEntityColl = this.getModel().getEntryEntity("recentryentity");
        for (DynamicObject recEntryDynObj : recEntityColl) {
            setRecentryentityEnable(recEntryDynObj.getInt("seq") - 1);
        }
        if (!CommonUtils.isNull(recEntityColl)) {
            // With receipt rows present, balances are loaded for all rows, and each row's tip and
            // used amount are then set from its balance.
            getRebateAccountAmountInfo("orderchannelid", 0);
            for (DynamicObject recEntryDynObj : recEntityColl) {
                int index = recEntryDynObj.getInt("seq") - 1;
                // 根据单据金额设置账户金额动态提示信息
                setTipMsgByBillAmount(index);
            }
        }
    }

    /**
     * 设置是否揉价 isKneadPrice
     *
     * @param rowIndex    当前行
     * @param newEntry     当前行记录
     */
    private void setIsKneadPrice(int rowIndex, DynamicObject newEntry){
        // Knead price applies when the sales org parameter allows it and the item is flagged.
        boolean param_isKneadPrice = CustomerParamsUtil.isKneadPrice(this.getF7PKValue("saleorgid"));
        DynamicObject itemDynObj = this.getF7Value("itemid", rowIndex);
        boolean isKneadPrice = param_isKneadPrice && DynamicObjectUtils.getBoolean(itemDynObj, "iskneadprice");
        newEntry.set("iskneadprice", isKneadPrice);
    }

    private void setOrderLineTypeEnable(){
        // Locks the line type on rows whose line type's money account supports items
        // (issupportitem "1") and unlocks it on all others.
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
        if(!CommonUtils.isNull(itemEntryColl)){
            List<Long> idList = itemEntryColl.stream().map(dynObj -> DynamicObjectUtils.getPkValue(dynObj, "orderlinetypeid")).collect(Collectors.toList());
            QFilter filter = QFilter.join("moneyaccountid", String.join(".", "ocdbd_incentiveaccount", "id"), new QFilter(String.join(".", "ocdbd_incentiveaccount", "issupportitem"), "=", "1"));
            filter = filter.and(new QFilter("id", "in", idList));
            DynamicObjectCollection dynColl = QueryServiceHelper.query("ocdbd_orderlinetype", "id", filter.toArray());
            List<Integer> rowIndexList = itemEntryColl.stream().map(dynObj-> dynObj.getInt("seq")-1).collect(Collectors.toList());
            if(!CommonUtils.isNull(dynColl)){
                List<Long> lineTypeIdList = dynColl.stream().map(dynObj -> dynObj.getLong("id")).collect(Collectors.toList());
                List<Integer> indexList = itemEntryColl.stream().filter(dynObj -> lineTypeIdList.contains(DynamicObjectUtils.getPkValue(dynObj, "orderlinetypeid"))).map(dynObj -> dynObj.getInt("seq")-1).collect(Collectors.toList());
                setOrderLineTypeEnable(indexList, Boolean.FALSE);
                rowIndexList.removeAll(indexList);
            }
            setOrderLineTypeEnable(rowIndexList, Boolean.TRUE);
        }
    }

    private void setOrderLineTypeEnable(List<Integer> rowIndexList, Boolean isEnable){
        for(Integer rowIndex : rowIndexList){
            this.getView().setEnable(isEnable, rowIndex, "orderlinetypeid");
        }
    }

    private void setPriceByPresent(int rowIndex) {
        // Tax-inclusive orders work on taxprice, others on price. A present clears and locks price
        // and discount, and a normal row unlocks them.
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
        // The line type becomes the fixed present type for presents, or the default otherwise.
        long orderLineTypeId = isPresent ? 1275450424601722880L : this.getOrderlinetypeId();
        this.setValue("orderlinetypeid", orderLineTypeId, rowIndex);
    }

    protected BigDecimal getNullToZero(Object value) {
        // Reads null as zero; any other value must already be a BigDecimal.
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
        // Matches each returned JSON item to promotion rows by promotionentryid. It writes present
        // qty, sum amount and status "1" into both the row object and the model, and collects the
        // matched ids.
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
                    // Status "1" is what setIsJoinPromotionByPromotionEntry reads to flag joined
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
        // Choosable present rows that were not chosen are marked for deletion and flagged not
        // present. A group (policy, group no, result seq) that lost a present and has no present
        // row left is deleted whole. Example: a group with one unchosen present row and one
        // condition row loses both.
        for (Map.Entry<String, List<DynamicObject>> entry : promotionEntryMap.entrySet()) {
            // 该组有赠品行被删除，且组内已没有赠品行时，把整组从营销执行分录中删除
            if (promotionGroupNoSet.contains(entry.getKey())) {
                List<DynamicObject> promotionDynObjList = entry.getValue();
                // 赠品分录行
                List<DynamicObject> presentDynObjList =promotionDynObjList.stream()
                        .filter(obj -> obj.getBoolean("promotionispresent"))
                        .collect(Collectors.toList());
                if (CommonUtils.isNull(presentDynObjList)) {
                    for (DynamicObject promotionEntryDynObj : promotionDynObjList) {
                        deleteIndexSet.add(promotionEntryDynObj.getInt("seq") - 1);
                    }
                }
            }
        }
        // 删除分录
        if (!CommonUtils.isNull(deleteIndexSet)) {
            // After deleting, seq is renumbered from 1, so later seq − 1 lookups match the row
            // positions.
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
        // Example: policy 11, group 22 and result seq 1 give "11_22_1".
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
        // Copies a base data id from the page row into the new object; null becomes 0.
        Object entryF7PKValue = this.getEntryF7PKValue(entryName, key, rowIndex);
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
        // Returns the row's own pk, which is what its children store in combineparentid; it is 0
        // for an unsaved row without a generated id.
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
        if (combineParentId > 0) {
            // Same split as the single-argument overload, but oldpricediscount and the standard
            // price are not touched, and a null parent discount reads as zero.
            BigDecimal priceDiscount = BigDecimalUtil.toBigDecimal(this.getValue("pricediscount", rowIndex));
            BigDecimal sumSubPriceDiscount = BigDecimal.ZERO;
            List<DynamicObject> subEntryDynObjList = entryColl.stream()
                    .filter(entryDynObj -> combineParentId == DynamicObjectUtils.getLong(entryDynObj, "combineparentid"))
                    .collect(Collectors.toList());
            int count = 1;
            subEntryDynObjList = subEntryDynObjList.stream().sorted(Comparator.comparing(obj -> obj.getBigDecimal("taxprice"))).collect(Collectors.toList());
            for (DynamicObject entryDynObj : subEntryDynObjList) {
                int index = entryDynObj.getInt("seq") - 1;
                BigDecimal subPriceDiscount;
                // The last child takes the remainder, so the shares add up to the parent discount.
                if (count == subEntryDynObjList.size()) {
                    // 最后一个子项取剩余值
                    subPriceDiscount = priceDiscount.subtract(sumSubPriceDiscount);
                } else {
                    subPriceDiscount = this.getSubItemPriceDiscount(entryColl, priceDiscount, combineParentId, index);
                    sumSubPriceDiscount = sumSubPriceDiscount.add(subPriceDiscount);
                }
                BigDecimal subItemQty = BigDecimalUtil.toBigDecimal(this.getValue("subitemqty", index));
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
            // Shares the parent's promotiondiscount over its children in row order through
            // getSubItemAmount, and the last child takes the remainder.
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
        // Acts only after a promotion was applied and when no automatic edit is running.
        boolean autoCancel = this.getBooleanValue("autoedititementry");
        Date promotionUpdateTime = this.getDateFieldValue("promotionupatetime");
        boolean isShowConfirm = false;
        if ((autoCancel == false) && promotionUpdateTime != null) {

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
                    // Quantity, price, discount and present changes keep their plain text.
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
                    // Dates are kept as "yyyy-MM-dd HH:mm:ss", and references by their id.
                    customValue = oldValue != null ? ((DynamicObject) oldValue).getPkValue().toString() : null;
                    newCustomValue = newValue != null ? ((DynamicObject) newValue).getPkValue().toString() : null;
                    isShowConfirm = true;
                    break;
            }
            // The confirm carries "key_row_old_new". autoedititementry is set, so the restoring
            // setValue does not ask again.
            if (isShowConfirm) {
                this.showCancelmatchPromotionConfirm(kd.occ.ocbase.common.util.StringUtils.join("_",
                        new Object[]{key, rowIndex, customValue, newCustomValue}));
                this.setValue("autoedititementry", true);
            }
        }
        return isShowConfirm;
    }


    /**
     * 弹出撤销促销确认框
     */
    private void showCancelmatchPromotionConfirm(String customValue) {
        // customValue comes back in the callback, and an empty one means there is no field to
        // restore.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cancelmatchPromotion", this);
        this.getView().showConfirm("检测到已执行促销，如需变动订单内容需要先撤销原有促销，确认撤销吗？", "",
                MessageBoxOptions.YesNo, ConfirmTypes.Default,
                confirmCallBacks, null, customValue);
    }




    /**
     * 根据销售组织是否启用促销控制促销执行面板的显示
     */
    private void setItemEntityFieldVisible() {
        // The promotion panel shows only when the sales org enables promotion; view mode leaves it
        // as designed.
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
        // Enabled, audited ("C") vehicles linked to the channel, grouped by channel id; an empty
        // map when there are none.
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
        // One lock per page, since the key is DLOCKKEY plus the page id.
        return DLock.create(DLOCKKEY + this.getView().getPageId(),
                "全渠道云移动端订单提交分布式锁"
        );
    }


    /**
     * 获取订单UUID：从订单列表打开时取已有订单的UUID，否则生成新的
     *
     * @return
     */
    private String getNewUuid() {
        // From the list, the earlier order's uuid is reused, which the submit check in
        // beforeDoOperation then looks up in ocbsoc_saleorderunique. Otherwise a new global id is
        // used.
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        //列表查看订单不产生新的UUID
        if (OCDMA_SALEORDER_LIST.equals(parentFormId)) {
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
        // Any sales channel gives one fixed line type id, and without one the inherited default is
        // used. The cast needs salechannelid_id to be set.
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
        // itemStatusControl holds flags: "1" turns on the status filter for orders not from ocsaa,
        // and "3" turns it on for ocsaa orders. When it applies, only items with status "0" are
        // listed.
        boolean isFromOcsaa = this.getIsFromOCSAA();
        String itemStatusControl = SysParamsUtil.getItemStatusControl();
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
        // Compares the source app with sourceapply_ocsaa.
        return sourceapply_ocsaa.equals(this.getSourceApp(this.getView()));
    }


    @Override
    public void pageRelease(EventObject evt) {
        // Frees the mutex taken in afterCreateNewData or beforeClick, found through the order id
        // cached under mutexorder.
        String mutexorder = this.getView().getPageCache().get("mutexorder");
        if (!kd.occ.ocbase.common.util.StringUtils.isNull(mutexorder)) {
            long orderId = Long.parseLong(mutexorder);
            List<Map<String, Object>> mutexData = new ArrayList<>();
            this.createMutexInfo(orderId, mutexData);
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
        // Order id 0 succeeds without a request. Otherwise a strict modify mutex is requested, and
        // any refused item builds a message and returns false.
        if (orderId != 0) {
            List<Map<String, Object>> mutexData = new ArrayList<>();
            this.createMutexInfo(orderId, mutexData);
            StringBuilder sb = new StringBuilder();
            try (DataMutex dataMutex = DataMutex.create()) {
                // An IOException is only logged; with no message built, the result is then true.
                Map<String, Boolean> dataMap = dataMutex.batchrequire(mutexData);
                for (Map.Entry<String, Boolean> mutexitem : dataMap.entrySet()) {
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

    private void createMutexInfo(long orderId, List<Map<String, Object>> mutexData) {
        // One request for the order: entity ocbsoc_saleorder, operation modify, group
        // default_netctrl, strict.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("dataObjId", orderId + "");
        dataMap.put("entityKey", "ocbsoc_saleorder");
        dataMap.put("operationKey", "modify");
        dataMap.put("groupId", "default_netctrl");
        dataMap.put("isStrict", true);
        mutexData.add(dataMap);
    }

    private void setIsJoinPromotionByPromotionEntry() {
        // A row joins the promotion when a processed ("1") promotion row points at its id through
        // orderentryid; all other rows are set false.
        DynamicObjectCollection promotionEntryColl = this.getModel().getEntryEntity("promotion_entry");
        DynamicObjectCollection itemEntryColl = this.getModel().getEntryEntity("itementry");
        Set<Long> orderEntryIdSet = promotionEntryColl.stream()
                // 已执行的营销执行分录
                .filter(obj -> "1".equals(obj.getString("processstatus")))
                .map(obj -> obj.getLong("orderentryid"))
                .collect(Collectors.toSet());
        for (DynamicObject itemEntryObj : itemEntryColl) {
            // Row index is taken as seq − 1.
            long entryId = itemEntryObj.getLong("id");
            int rowIndex = itemEntryObj.getInt("seq") - 1;
            this.setValue("isjoinpromotion", orderEntryIdSet.contains(entryId), rowIndex);
        }
    }

    /**
     * 设置行物料金额
     *
     * @param rowIndex
     */
    private void setItemAmount(int rowIndex) {
        // itemamt = qty × actualtaxprice, unrounded. Example: 3 × 12.50 = 37.50.
        DynamicObject itemEntry = this.getModel().getEntryRowEntity("itementry", rowIndex);
        if (itemEntry != null) {
            // 数量
            BigDecimal qty = DynamicObjectUtils.getBigDecimal(itemEntry, "qty");
            // 含税实际单价
            BigDecimal actualTaxPrice = DynamicObjectUtils.getBigDecimal(itemEntry, "actualtaxprice");
            // 物料金额
            this.setValue(EF_itemamt, qty.multiply(actualTaxPrice), rowIndex);
        }
    }

}
