/*
 * Edits the signed-in user's mobile shopping cart: it loads the user's cart records into a card
 * entry of item rows, prices them, and keeps running totals for the selected rows. Rows are built
 * in groups that share order channel, sales org, sales channel and supply relation, and the first
 * row of each group shows the group header. Quantity and auxiliary-property changes are written
 * back to the cart store as they happen. Deletes, group selection, the auxiliary-property picker
 * and order creation go through confirm and close callbacks that later rebuild the rows with
 * refreshPage or initShoppingCart. Row position is the shared key between the model entry, the
 * card entry's selection and the callbacks, so any step that rebuilds the rows resets what those
 * indexes mean.
 */
package kd.occ.ocdma.formplugin.cart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.occ.ocbase.business.b2b.OrderHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.pojo.PromotionItemVo;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.OrderQuantityUtil;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.business.item.ItemHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.occ.ocepfp.common.entity.Auxpty;
import kd.occ.ocepfp.common.util.BigDecimalUtil;
import kd.occ.ocepfp.common.util.CollectionUtil;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.occ.ocepfp.core.service.auxpty.AuxptyHelper;
import kd.occ.ocepfp.core.servicehelper.userinfo.UserInfoHelper;

/**
 * 编辑购物车
 *
 */
public class MobCartEdit extends OcdmaFormMobPlugin implements RowClickEventListener, ListRowClickListener, EntryGridBindDataListener, SelectRowsEventListener{

	private static final Log LOGGER = LogFactory.getLog(MobCartEdit.class);
	
	/**
	 * 确认回调
	 */
	private static final String ORDER_FAILURE_CALLBACK = "orderFailureCallback";
	/**
	 * Callback id for the confirm box opened by batch delete; confirmCallBack deletes the selected
	 * rows only when the answer is Yes.
	 */
	private static final String DELETE_ITEM_CART_CALLBACK = "deleteItemCartCallBack";
	/**
	 * Callback id declared for an auxiliary-property change confirm; no handler in this class
	 * switches on it.
	 */
	private static final String CHANGE_AUXPTY_CONFIRM_CALLBACK = "changeAuxptyConfirmCallBack";
	/**
	 * Form id of the auxiliary-property picker, also used as the close-callback action id that
	 * closedCallBack matches to apply the picked values.
	 */
	private static final String OCDMA_SELECT_AUXPTY = "ocdma_select_auxpty";
	
	
	/**
	 * 分录
	 */
	public static final String ITEM_LIST = "itemlist";
	/**
	 * 订单金额
	 */
	public static final String ORDER_AMOUNT = "orderamount";
	/**
	 * 订单数量
	 */
	public static final String ORDER_QTY = "orderqty";
	/**
	 * 订单辅计数量
	 */
	public static final String ORDER_AUXQTY = "orderauxqty";
	/**
	 * 分录-订单参数
	 */
	public static final String ORDEREXT = "orderext";
	
	/**
	 * 操作
	 */
	public static final String ADD = "add";
	/**
	 * Click key of the row minus button, handled by reduce.
	 */
	public static final String REDUCE = "reduce";
	/**
	 * Click key of the per-row delete control, which removes the cart record at once without a
	 * confirm box.
	 */
	public static final String DELETE = "delete";

    /**
     * Decimal places used when a row amount is recomputed after a quantity or select-all change.
     */
    private static final int amtPrecision = 2;

    /**
     * Entry field holding the currency object used both to price a row and to look up its currency
     * id.
     */
    private static final String PRICECURRENCY = "pricecurrency";
    /**
     * Entry field holding the unit name, which is passed to the order-quantity check in the qty
     * change.
     */
    private static final String UNIT_NAME = "unit_name";
	/**
	 * Close-callback action id for the goods detail form; closing it clears select-all and reloads
	 * the cart.
	 */
	private static final String OCBMALL_GOODS_DETAIL = "ocdma_goods_detail";
	/**
	 * Form id of the new sales order form that gotoOrder opens, also used as its close-callback
	 * action id.
	 */
	private static final String OCBMALL_SALEORDER_ADD = "ocdma_saleorder_add";
	/**
	 * 按钮
	 */
	private static final String BTN_CREATEORDER = "createorder";
	/**
	 * Click key of the batch delete button, which needs at least one selected row and then asks
	 * for confirmation.
	 */
	private static final String BTN_BATCH_DELETE = "batch_delete";
	/**
	 * Separator in the order-quantity message: the text before it is shown to the user and the
	 * text after it is parsed as the corrected quantity.
	 */
	private static final String SPLITKEY = "&";

	/**
	 * 促销标签
	 */
	private static final String PROMOTION_LABEL = "promotion_label";

	/**
	 * 是否全选
	 */
	private static final String SELECT_ALL = "selectall";
	
	/**
	 * Key of the row label that shows the auxiliary property name; clicking it opens the
	 * auxiliary-property picker.
	 */
	private static final String AUXPTY_VALUE = "auxpty_value";
	
	/**
	 * 单标题分组全选
	 */
	private static final String BTN_SELECTGROUPALL = "selectgroupall";
	
	/**
	 * 取消单标题分组全选
	 */
	private static final String BTN_UNSELECTGROUPALL = "unselectgroupall";
	
	/**
	 * 是单标题分组下的子项
	 */
	private static final String IsGroupChild = "groupchild";

	
	/**
	 * 商品删除
	 */
	private static final String DELETE_BTN = "delete_btn";

	/**
	 * 字段
	 */
	private static final String cartselectfield = String.join(",",
			"id",
			"user",
			"orderchannel",
			"saleorg",
			"salechannel",
			"supplyrelation",
			"currency",
			"item",
			"unit",
			"auxunit",
			"qty",
			"auxqty",
			"auxpty",
			String.join(".", "item", "name"),
			String.join(".", "item", "number"),
			String.join(".", "item", "material"),
			String.join(".", "item", "material","taxrate","taxrate"),
			String.join(".", "item", "modelnum"),
			String.join(".", "item", "thumbnail"),
			String.join(".", "unit", "name"),
			String.join(".", "unit", "precisionaccount"),
			String.join(".", "orderchannel", "name"),
			String.join(".", "saleorg", "name"),
			String.join(".", "salechannel", "name")
	);

	
	/**
	 * Hooks this plugin to the item entry grid so entryGridBindData runs for each bound batch of
	 * rows and selectRowsChange runs whenever the user changes the selection.
	 */
	@Override
    public void initialize() {
        super.initialize();
        // 注册商品信息牌分录监听事件
        EntryGrid entryGrid = this.getView().getControl(ITEM_LIST);
        entryGrid.addDataBindListener(this);

		entryGrid.addSelectRowsListener(this);
    }

	/**
	 * Recomputes the footer totals from the rows now selected, then syncs the select-all box. An
	 * empty or null selection gives zero totals. Select-all is ticked only when the counts match,
	 * so an empty cart with nothing selected also ticks it (0 equals 0).
	 */
	@Override
	public void selectRowsChange(SelectRowsEvent evt) {
		SelectRowsEventListener.super.selectRowsChange(evt);
		CardEntry cardEntry = this.getView().getControl(ITEM_LIST);
		int[] seleRows = cardEntry.getSelectRows();
		DynamicObjectCollection itemList = this.getModel().getEntryEntity(ITEM_LIST);
		DynamicObjectCollection selectList = new DynamicObjectCollection();
		if(seleRows != null && seleRows.length > 0) {
			// Selection holds row positions, so each one is turned back into its model row before
			// summing.
			for(int i = 0; i < seleRows.length; i++) {
				selectList.add(itemList.get(seleRows[i]));
			}
			countTotalAmount(selectList);
		}else {
			countTotalAmount(null);
		}
		int  entryRowCount = this.getModel().getEntryRowCount(ITEM_LIST);
		int selectRowCount = cardEntry.getSelectRows().length;
		if(entryRowCount == selectRowCount) {
			this.setValue(SELECT_ALL, true, false);
		}else {
			this.setValue(SELECT_ALL, false, false);
		}
	}

	/**
     * 注册控件监听事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Registers clicks for the row buttons, the auxiliary-property label, the group select
        // toggles and the footer buttons; the card entry's row click and click listeners are added
        // as well.
        super.registerListener(e);
        this.addClickListeners(new String[]{DELETE, ADD, REDUCE, BTN_CREATEORDER,BTN_BATCH_DELETE,AUXPTY_VALUE ,BTN_SELECTGROUPALL,BTN_UNSELECTGROUPALL,DELETE_BTN});
		
		CardEntry cardEntry = this.getControl(ITEM_LIST);
        cardEntry.addRowClickListener(this);
		cardEntry.addClickListener(this);
    }
   
    /**
     * Fills the entry from the stored cart as soon as the form's data is created, before binding
     * shows it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
		this.initShoppingCart();
    }
    
    @Override
    public void beforeBindData(EventObject e) {
    	super.beforeBindData(e);
    }
    
    /**
     * After binding, writes each row's auxiliary-property label and picker flag, then asks the
     * client to load a script for quantity focus handling.
     */
    @Override
    public void afterBindData(EventObject e) {
    	super.afterBindData(e);
		setAuxptyValue();

		this.getView().executeClientCommand("loadThirdPartyJS", new Object[]{"./kingdee/drp/ocdma/qtyfocus.js"});
    }

	/**
	 * Walks every row to set its auxiliary-property label and its isuseauxpty flag, then refreshes
	 * the entry once so all changes show together.
	 */
	private void setAuxptyValue(){
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(ITEM_LIST);
		String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
		for (int i = 0; i < entryEntity.size(); i++) {
			setAuxptyValue(i);
			DynamicObject itemEntry = entryEntity.get(i);
			DynamicObject material = DynamicObjectUtils.getDynamicObject(itemEntry, "materialid");
			boolean isUseAuxpty = DynamicObjectUtils.getBoolean(material, "isuseauxpty");
			// When the multi-unit order parameter is "A", the flag is set only for materials that
			// use auxiliary properties; for any other parameter value it is set for every row.
			// Rows that fail the test are left with whatever value they had.
			boolean isOpenSelectAuxpty = (isUseAuxpty && StringUtils.equals(multiUnitOrder, "A"))
					|| !StringUtils.equals(multiUnitOrder, "A");
			if(isOpenSelectAuxpty){
				itemEntry.set("isuseauxpty", true);
			}
		}
		this.getView().updateView(ITEM_LIST);
	}

	/**
	 * Writes the auxiliary property name into the row's label through the card entry's custom
	 * properties. An id of 0 means the row has no auxiliary property, and a null lookup result
	 * also leaves the label untouched.
	 */
	private void setAuxptyValue(int index){
		CardEntry cardEntry = this.getControl(ITEM_LIST);
		long auxptyId = getAuxptyId(index);
		if(auxptyId != 0L){
			Auxpty auxpty = AuxptyHelper.getAuxptyName(auxptyId);
			if(auxpty != null){
				Map<String, Object> mapTextfield = new HashMap<>(1);
				Map<String, Object> labelField = new HashMap<>(1);
				labelField.put("text", auxpty.getAuxptyName());
				mapTextfield.put(AUXPTY_VALUE,labelField);
				cardEntry.setCustomProperties(cardEntry.getKey(), index, mapTextfield);
			}
		}
	}
    
    /**
     * Rebuilds the item rows from the cart store, then applies per-row display rules. Group child
     * rows hide the order header, every row starts with the unselect-group button hidden, and
     * delisted rows lose their plus and minus buttons. The unit and auxiliary unit are also copied
     * into the metering and assistunit fields.
     */
    private void initShoppingCart() {
		this.initItemList();
		
		// 设置商品信息牌分录 是否子分录下的提示信息不可见
		int entryRowCount = this.getModel().getEntryRowCount(ITEM_LIST);
		if (entryRowCount > 0) {
			CardEntry cardEntry = this.getControl(ITEM_LIST);
			for (int i = 0; i < entryRowCount; i++) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity(ITEM_LIST, i);
				// The null check comes first because header rows never get the groupchild field
				// set; only rows after the first in a group carry it.
				if (rowEntity.get(IsGroupChild) != null && rowEntity.getBoolean(IsGroupChild)) {
					cardEntry.setChildVisible(Boolean.FALSE, i, new String[] { ORDEREXT });
				}
				cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{BTN_UNSELECTGROUPALL});
				if (EnableStatusEnum.DISABLE.getValue().equals(rowEntity.getString("status"))) {
					this.setUnEnable(i, new String[] { ADD });
					this.setUnEnable(i, new String[] { REDUCE });
				}
				this.setValue("metering", this.getValue("unit", i), i);
				this.setValue("assistunit", this.getValue("auxunit", i), i);
			}
		}
	}

	/**
	 * Loads the current user's cart records and turns them into entry rows, pricing every row with
	 * one batch call at the end. Records are grouped by order channel, sales org, sales channel
	 * and supply relation. Each group looks up its price channel, currency, marketable items,
	 * promotions and channel authorization once, then all its rows are created in one batch. On an
	 * empty cart the entry is left empty and nothing is priced.
	 */
	private void initItemList() {
		IDataModel model = this.getModel();
		DynamicObjectCollection itemList = this.getModel().getEntryEntity(ITEM_LIST);
		CardEntry itemListControl = this.getView().getControl(ITEM_LIST);
		if (itemList != null && itemList.size() > 0) {
			// Existing rows are cleared first so a reload never appends the cart a second time.
			model.deleteEntryData(ITEM_LIST);
		}
		
		QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
		
		DynamicObjectCollection shoppingCartInfos = QueryServiceHelper.query("ocepfp_cart", cartselectfield, filter.toArray());
		
		if (shoppingCartInfos == null || shoppingCartInfos.isEmpty()) {
			return;
		}
		
		List<PriceFetchParam> priceFetchParamList = new ArrayList<>(shoppingCartInfos.size());
		// 请求参数分组 orderchannel + saleorg + salechannel + supplyrelation
		Map<String, List<DynamicObject>> shoppingCartGroupMap =  shoppingCartInfos.stream().collect(Collectors.groupingBy(k -> k.getLong("orderchannel") + "_" + k.getLong("saleorg") + "_" 
				+ k.getLong("salechannel") + "_" + k.getString("supplyrelation"), Collectors.toList()));
		// 当前行下标
		int index_count = 0;
		
		// Caches currency objects by id so a currency shared by many groups is loaded only once.
		Map<Long, DynamicObject>  currencyMap = new HashMap<>();  
		// 遍历请求商品，获取商品价格
		for (Map.Entry<String, List<DynamicObject>> shoppingCartGroup : shoppingCartGroupMap.entrySet()) {
			
			List<DynamicObject> sameGroupItems = shoppingCartGroup.getValue();
			
			// The group key is split back into its four parts, for example "11_22_33_X" gives
			// order channel 11, sales org 22, sales channel 33 and supply relation X.
			String[] supplyRelationInfo = shoppingCartGroup.getKey().split("_");
			
			long orderChannelId = Long.parseLong(supplyRelationInfo[0]);
			DynamicObject orderChannel = BusinessDataServiceHelper.loadSingle(orderChannelId, "ocdbd_channel", "pricechannel");
			// A missing channel gives price channel 0, which is still passed to the price request.
			long priceChannelId = orderChannel != null ? orderChannel.getLong("pricechannel_id") : 0L ;
			long saleOrgId = Long.parseLong(supplyRelationInfo[1]); 
	        long saleChannelId = Long.parseLong(supplyRelationInfo[2]); 
	        String supplyRelation = supplyRelationInfo[3]; 
	        long currencyId = 0L;
			
			DynamicObject orderChannelInfo = UserInfoHelper.getCustomerEntryById(orderChannelId);
			// The currency comes from the customer entry of the order channel; 0 means no currency
			// was found, and such rows get a null price currency.
			currencyId = orderChannelInfo != null ? orderChannelInfo.getLong("currency") : 0L;
			if(currencyId != 0L && !currencyMap.containsKey(currencyId)) {

				DynamicObject currency = BusinessDataServiceHelper.loadSingle(currencyId, "bd_currency");
				currencyMap.put(currencyId, currency);
			}
			
			List<Long> sameGroupItemIdList = sameGroupItems.stream().map(r -> r.getLong("item")).collect(Collectors.toList());
			
			// The id filter is narrowed in place by getItemStatusQFilter, which adds the item
			// status condition to this same object when the status control applies, so its return
			// value is not needed here.
			filter = new QFilter("id", "in", sameGroupItemIdList);
			// 过滤掉未上架的商品
			this.getItemStatusQFilter(filter);
			
			// Only ids returned here count as on sale; every other row in the group is marked
			// delisted further down.
			List<Long> marketItemIdList = (List<Long>)DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "getMarketableGoodsId", new Object[] { saleOrgId, saleChannelId, orderChannelId, filter });
			
			// 查询促销标签
	        List<String> itemInfo = sameGroupItems.stream().map(r -> r.getLong("item") + "_" + r.getLong("auxpty") + "_" + r.getLong("unit")).collect(Collectors.toCollection(ArrayList::new));
			// Promotion lookups use the key item_auxpty_unit, and the row loop below must build exactly the
			// same key. If the formats differ, haspromotion is always false.
			Map<String, List<PromotionItemVo>> promotionPolicyMap = (Map<String, List<PromotionItemVo>>)DispatchServiceHelper.invokeBizService("occ", "ocbmall", "PromotionService", "getPromotionPolicy", new Object[]{ orderChannelId, saleOrgId, saleChannelId,supplyRelation, itemInfo});  
			
			// The authorization id is stored on each row as supplyrelationid, and group select,
			// the picker and order creation use it as the group's supply relation id. When no
			// record matches, the rows keep 0.
			DynamicObject channelAuthorize = QueryServiceHelper.queryOne("ocdbd_channel_authorize", String.join(",", "id"), new QFilter[] {
					new QFilter("orderchannel", "=", orderChannelId), new QFilter("saleorg", "=", saleOrgId),
					new QFilter("salechannel", "=", saleChannelId), new QFilter("supplyrelation", "=", supplyRelation)});
			
			// The rows of one group are created together, so a group's lines sit next to each
			// other. The first row is the group header, and rows after it are flagged groupchild
			// in the loop below, which hides their order header.
			int[] indexes = model.batchCreateNewEntryRow(ITEM_LIST, sameGroupItems.size());
			for (int i = 0; i < sameGroupItems.size(); i++) {
				int rowIndex = indexes[i];
				DynamicObject cartInfo = sameGroupItems.get(i);
				DynamicObject dataObject = this.getRowInfo(ITEM_LIST, rowIndex);
				dataObject.set("id", cartInfo.getLong("id"));
				dataObject.set(PRICECURRENCY, currencyMap.get(currencyId));
				dataObject.set("itemname", cartInfo.getString(String.join(".", "item", "name")));
				dataObject.set("itemnumber", cartInfo.getString(String.join(".", "item", "number")));
				long itemId = cartInfo.getLong("item");
				dataObject.set("itemid", itemId);
				DynamicObjectUtils.setDynamicObjectLPkValue(dataObject,"item", itemId);
				dataObject.set("thumbnail", PictureUtil.getServerPictureUrl(cartInfo.getString(String.join(".", "item", "thumbnail"))));
				dataObject.set("qty", cartInfo.getBigDecimal("qty"));
				dataObject.set("auxqty", cartInfo.getBigDecimal("auxqty"));
				long unitId = cartInfo.getLong("unit");
				long auxUnitId = DynamicObjectUtils.getLong(cartInfo, "auxunit");
				dataObject.set("unit", unitId);
				dataObject.set("auxunit", auxUnitId);
				dataObject.set(UNIT_NAME, cartInfo.getString(String.join(".", "unit","name")));
				long auxpty = cartInfo.getLong("auxpty");
				DynamicObjectUtils.setDynamicObjectLPkValue(dataObject,"auxptyid", auxpty);
				/**构建商品+辅助属性+单位组合的key*/
				String key = itemId + "_" + auxpty + "_" + unitId;
				// 促销获取
				dataObject.set("haspromotion", CollectionUtil.isNotNull(promotionPolicyMap.get(key)));
				// index_count runs across all groups in creation order, so it tracks the row
				// position of the row being filled because the entry started empty.
				itemListControl.setChildVisible(CollectionUtil.isNotNull(promotionPolicyMap.get(key)), index_count, new String[] { PROMOTION_LABEL });
				
				long materialId = cartInfo.getLong(String.join(".", "item", "material"));
				DynamicObjectUtils.setDynamicObjectLPkValue(dataObject,"materialid", materialId);
				BigDecimal taxRate = BigDecimal.ZERO;
				// 获取需要显示的税率
				model.setValue("taxrate",cartInfo.getBigDecimal(String.join(".", "item", "material", "taxrate","taxrate")),  rowIndex);
				
				// 获取报价信息
				// 参数 销售组织 价格渠道 商品 辅助属性 单位 币别 数量
				BigDecimal qty = cartInfo.getBigDecimal("qty");
				// The price request asks for the item, auxiliary property and unit priced for this
				// sales org, price channel, currency and quantity; the owner is the sales channel
				// and the supply relation picks channel or org supply.
				PriceFetchParam priceFetchParam = OrderHelper.builderPriceFetchParam(saleOrgId, priceChannelId, itemId, auxpty, unitId, currencyId, qty);
				priceFetchParam.setOwnerId(saleChannelId);
				// 设置指定供货关系
				priceFetchParam.setChannelSupplyRelation(ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation) ? ChannelSupplyRelation.SUPPLY_CHANNEL : ChannelSupplyRelation.SUPPLY_ORG);
				
				priceFetchParamList.add(priceFetchParam);
				// 参数唯一键
				dataObject.set("priceuq", priceFetchParam.getParamUniKey());
				// Price starts at zero; the real price is filled in only after the batch price
				// call below.
				dataObject.set("price", BigDecimal.ZERO);
				dataObject.set("qty", qty);
				dataObject.set("orderchannelid",orderChannelId);
				dataObject.set("saleorgid", saleOrgId);
				dataObject.set("salechannelid", saleChannelId);
				dataObject.set("supplyrelation", supplyRelation);
				// Only the first row of a group is the header; each later row is flagged as a
				// child so its order header is hidden.
				if(i != 0) {
					dataObject.set(IsGroupChild, "1");
				}
				
				if(ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation)) {
					// The supplier text names the sales channel for channel supply and the sales
					// org otherwise, followed by the order channel name after a full-width comma.
					dataObject.set("supplier", cartInfo.getString(String.join(".", "salechannel","name")) + "，"+ cartInfo.getString(String.join(".", "orderchannel","name")));
				}else {
					dataObject.set("supplier", cartInfo.getString(String.join(".", "saleorg","name")) + "，"+ cartInfo.getString(String.join(".", "orderchannel","name")));
				}
				
				if(channelAuthorize != null) {
					DynamicObjectUtils.setDynamicObjectLPkValue(dataObject,"supplyrelationid", channelAuthorize.getLong("id"));
				}
				
				// Items missing from the marketable list are shown as delisted and disabled, which
				// later blocks their plus and minus buttons.
				if(marketItemIdList.contains(cartInfo.getLong("item"))) {
					dataObject.set("status", EnableStatusEnum.ENABLE.getValue());
				}else {
					dataObject.set("statusname", "已下架");
					dataObject.set("status", EnableStatusEnum.DISABLE.getValue());
				}
				index_count++;
			}
		}
		
		
		DynamicObjectCollection entryList = model.getEntryEntity(ITEM_LIST);
		// 交给价格控件获取价格
		Map<String, PriceFetchResult> priceMap = PriceServiceUtil.batchGetItemPrice(priceFetchParamList);
		// 计算出价格
		for (DynamicObject entryObj : entryList) {
			// Rows whose key has no price result keep price 0 and amount 0.
			PriceFetchResult priceFetchResult = priceMap.get(entryObj.getString("priceuq"));
			DynamicObject settleCurrency = entryObj.getDynamicObject(PRICECURRENCY);
			BigDecimal taxRate = entryObj.getBigDecimal("taxrate");
			BigDecimal qty = entryObj.getBigDecimal("qty");
			BigDecimal price = BigDecimal.ZERO;
			if (priceFetchResult != null) {
				Map<String, Object> priceDetailMap = OrderHelper.getPriceMap(priceFetchResult, settleCurrency, qty, taxRate, BigDecimal.ZERO, BigDecimal.ZERO);
				// The price used is the actual tax-inclusive price. For example, price 9.9 and
				// quantity 2 give amount 19.8, with no rounding applied at this step.
				price = priceDetailMap != null ? (BigDecimal) priceDetailMap.get("actualtaxprice") : BigDecimal.ZERO;
			}
			entryObj.set("price", price);
			entryObj.set("amount", price.multiply(qty));
		}
		// 批量加载引用类型的关联字段数据
		BusinessDataServiceHelper.loadRefence(entryList.toArray(), entryList.getDynamicObjectType());
	}
	
	
	/**
	 * Adds the condition itemstatus = "0" only when the item status control parameter covers the
	 * current source. Code "3" applies when the page was opened from the OCSAA workbench and code
	 * "1" otherwise. For example, with parameter "1,3" and no supplierid, the mall control
	 * applies. Returns the filter it was given, a new filter when given null, or null when no
	 * status control applies.
	 */
	private QFilter getItemStatusQFilter(QFilter filter) {
		//是否是OCSAA采购工作台
		boolean isFromOcsaa = this.getIsFromOCSAA();
		String itemStatusControl = SysParamsUtil.getItemStatusControl();
		//是否启用mall商城控制
		boolean ocbmallControl = itemStatusControl.contains("1");
		//是否启用OCSAA控制
		boolean ocsaaControl = itemStatusControl.contains("3");
		//根据来源选择对应的系统参数校验
		if((isFromOcsaa && ocsaaControl) || (!isFromOcsaa && ocbmallControl)){
			if(filter == null){
				return new QFilter("itemstatus", "=", "0");
			}
			filter.and("itemstatus", "=", "0");
			return filter;
		}
		return null;
	}
	
	/**
	 * Decides whether the page was opened from the OCSAA workbench: true only when the parent
	 * view's show parameter carries a supplierid custom parameter; no parent or no parameter means
	 * false.
	 */
	private boolean getIsFromOCSAA() {
		IFormView parentView = this.getView().getParentView();
		if(parentView == null) {
			return false;
		}
		FormShowParameter formShowParameter = parentView.getFormShowParameter();
		if(formShowParameter == null) {
			return false;
		}else {
			return formShowParameter.getCustomParam("supplierid") != null;
		}
	}

	/**
	 * Reacts to edits on the cart rows and the select-all box. A qty change is checked against the
	 * order quantity rules, written to the cart store and folded into the totals. A select-all
	 * change selects or clears every row. An auxiliary-property change relabels the row and saves
	 * the new property to the cart.
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        // triggerChangeEvent is a shared switch; while it is false, model writes made by code do
        // not run this handler.
        if (!this.triggerChangeEvent) {
            return;
        }
        triggerChangeEvent = true;

        String key = e.getProperty().getName();
        int rowIndex = this.getRowIndex(e);
		DynamicObject rowInfo = this.getRowInfo(ITEM_LIST,  rowIndex);
		
        switch (key) {
            // 订购数量
            case "qty": {
				String unitName = rowInfo.getString(UNIT_NAME);
				// The change set holds one entry for this field, so its first element carries the
				// old and new quantity; a null old value is treated as zero when deciding whether
				// the quantity went up.
				BigDecimal itemQty = (BigDecimal) e.getChangeSet()[0].getNewValue();
                BigDecimal oldValue = (BigDecimal) e.getChangeSet()[0].getOldValue();
				BigDecimal auxQty = (BigDecimal) this.getValue("auxqty",  rowIndex);
				oldValue = oldValue == null ? BigDecimal.ZERO : oldValue;
				boolean isAdd = itemQty.compareTo(oldValue) >= 0;
				// 订货数量校验
				String errorMsg = this.getOrderQuantityMsg(rowIndex,  unitName, itemQty, isAdd);
				
				if(!kd.occ.ocbase.common.util.StringUtils.isEmpty(errorMsg)) {
					// The message must have the form text&number. For example, "Below minimum&5"
					// shows "Below minimum" and, under strong control, resets the quantity to 5.
					// Under weak control only the tip is shown and the cart is not updated.
					itemQty = new BigDecimal(errorMsg.split(SPLITKEY)[1]);
					errorMsg = errorMsg.split(SPLITKEY)[0];
					if(this.isOrderQuantityStrongControl()) {
						this.setValue("qty", itemQty, rowIndex);
					}
					this.getView().showTipNotification(errorMsg);
					return ;
				}
				
				// Negative input is replaced by zero and the handler stops without writing to the
				// cart store in this pass.
				if (itemQty.compareTo(BigDecimal.ZERO) < 0) {
					this.getModel().setValue("qty", BigDecimal.ZERO, rowIndex);
					return;
				}
                // 更新购物车商品信息
                DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "updateCartQtyById", new Object[] { rowInfo.getLong("id"), itemQty, auxQty });
                BigDecimal price = rowInfo.getBigDecimal("price");
                // Amount is price times quantity to two places; for example price 12.50 and
                // quantity 3 give 37.50.
                BigDecimal amount = BigDecimalUtil.setScale(price.multiply(itemQty), amtPrecision);
                this.getModel().setValue("amount", amount, rowIndex);
				
				DynamicObjectCollection entryList = this.getModel().getEntryEntity(ITEM_LIST);
				DynamicObjectCollection itemList = new DynamicObjectCollection();
				EntryGrid entryGrid = this.getView().getControl(ITEM_LIST);
				int[] seleRows = entryGrid.getSelectRows();
				
				boolean isSelect = false;
				for(int i = 0; i < seleRows.length; i++) {
					itemList.add(entryList.get(seleRows[i]));
					if(seleRows[i] == rowIndex) {
						isSelect = true;
					}
				}
				// An edited row that was not selected is added to the selection so the footer
				// totals include the row the user just changed.
				if(!isSelect) {
					int[] newSelectRows = Arrays.copyOf(seleRows, seleRows.length + 1);
					newSelectRows[seleRows.length] = rowIndex;
					entryGrid.selectRows(newSelectRows, rowIndex);
					itemList.add(entryList.get(rowIndex));
				}
				this.countTotalAmount(itemList);
                break;
            }
            case SELECT_ALL: {
            	// When ticked, every row is selected and the totals are summed over all rows of
            	// the data entity.
            	Boolean selectAll = (Boolean)this.getModel().getValue(SELECT_ALL);
            	if(selectAll) {
            		this.selectAllEntry(ITEM_LIST);
            		DynamicObjectCollection selectList = this.getModel().getDataEntity(true).getDynamicObjectCollection(ITEM_LIST);
            		countTotalAmount(selectList);
            		return;
            	}
            	// When unticked, totals are zeroed, all rows are deselected, and each row's amount
            	// is recomputed from price and quantity to two places.
            	this.countTotalAmount(null);
        		this.unSelectAllEntry(ITEM_LIST);
        		DynamicObjectCollection entryList = this.getModel().getEntryEntity(ITEM_LIST);
        		for(int i = 0; i < entryList.size(); i++) {
        			rowInfo = entryList.get(i);
        			BigDecimal price = rowInfo.getBigDecimal("price");
                    BigDecimal qty = rowInfo.getBigDecimal("qty");
                    BigDecimal amount = BigDecimalUtil.setScale(price.multiply(qty), amtPrecision);
                    this.getModel().setValue("amount", amount, i);
        		}
                
                break;
            }
            case "auxptyid": {
            	 long itemId = this.getItemId(rowIndex);
            	 long auxptyId = this.getAuxptyId(rowIndex);
            	 
            	// The label is refreshed before the cart store update, so the row shows the new
            	// property name even if the service call fails.
            	this.setAuxptyValue(rowIndex);
            	
                 // 更新购物车商品信息
                 DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "updateCartAuxptyById", new Object[] { rowInfo.getLong("id"), auxptyId });
                break;
            }
            default:
                break;
        }
    }
	
	protected void  fetchTaxPrice(int rowIndex) {
		IDataModel model = this.getModel();
		DynamicObjectCollection itemList = model.getEntryEntity(ITEM_LIST);
		DynamicObject item = itemList.get(rowIndex);
		long currencyId = this.getCurrencyId(rowIndex);

		long saleOrgId = item.getLong("saleorgid");
		long orderChannelId = item.getLong("orderchannelid");
		long saleChannelId = item.getLong("salechannelid");
		
		DynamicObject orderChannel = BusinessDataServiceHelper.loadSingle(orderChannelId, "ocdbd_channel");
		
		long priceChannelId = orderChannel != null ? orderChannel.getLong("pricechannel_id") : 0L ;
		long unitId = item.getLong("unit");
        long itemId = item.getDynamicObject("item").getLong("id");
        BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowIndex);
        
        if(qty.compareTo(BigDecimal.ZERO) == 0) {
        	qty = BigDecimal.ONE;
        }
        
        BigDecimal taxRate = item.getBigDecimal("taxrate");
        
        if (taxRate == null || BigDecimal.ZERO.compareTo(taxRate) == 0) {
			DynamicObject material = item.getDynamicObject("materialid");
			if (material != null) {
				DynamicObject taxrate = material.getDynamicObject("taxrate");
				// 设置税率ID
				if (taxrate != null) {
					model.setValue("taxrateid", taxrate, rowIndex);
					DynamicObject modelTaxrate = (DynamicObject) model.getValue("taxrateid", rowIndex);
					taxRate = modelTaxrate.getBigDecimal("taxrate");
					model.setValue("taxrate", taxRate, rowIndex);
				}
			}
		}
        String supplyrelation = item.getString("supplyrelation");
        PriceFetchParam params = OrderHelper.builderPriceFetchParam(saleOrgId, priceChannelId, itemId, this.getAuxptyId(rowIndex), unitId, currencyId, qty);
        
        params.setOwnerId(saleChannelId );
        params.setChannelSupplyRelation(ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyrelation) ? ChannelSupplyRelation.SUPPLY_CHANNEL : ChannelSupplyRelation.SUPPLY_ORG);
        HashMap<String, Object> priceMap = OrderHelper.getPriceMap(params, null, qty, taxRate);
		this.setPrice(priceMap, rowIndex, model);
	}

	

	private void setPrice(HashMap<String, Object> priceMap, int rowIndex, IDataModel model) {
		
		model.setValue("price", priceMap.get("actualtaxprice"), rowIndex);
		Long currency =  this.getCurrencyId(rowIndex);
		if(currency > 0) {
			DynamicObject currencyEntity = BusinessDataServiceHelper.loadSingle(currency, "bd_currency");
			if(currencyEntity != null) {
				String currencySign = currencyEntity.getString("sign");
				model.setValue("price_show", currencySign + BigDecimalUtil.setScale((BigDecimal) priceMap.get("actualtaxprice"), 2));
			}
		}
	}
	// 订货数量强管控
	private boolean isOrderQuantityStrongControl() {
		return SysParamsUtil.isOrderQuantityStrongControl();
	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowDoubleClick(evt);
	}

	/**
	 * Handles clicks on row controls and footer buttons. The row is taken from the entry's current
	 * row index, so row buttons act on the row the click came from. Deletes and batch deletes
	 * refresh the rows and cart badge; group select toggles change only the selection and totals.
	 */
	@Override
	public void click(EventObject evt) {
		 super.click(evt);
		 
		 Control control = (Control)evt.getSource();
		 
		 String key = control.getKey();
		 
		 int index = this.getModel().getEntryCurrentRowIndex(ITEM_LIST);
		 
		 
		 switch (key) {
		 	// 增加
             case ADD:
                 this.add(index);
                 break;
             // 删减
             case REDUCE:
            	 this.reduce(index);
                 break;
             // 删除
             case DELETE:
                 // The per-row delete removes the cart record by id without asking, then rebuilds
                 // the rows, badge and view; indexes held elsewhere are no longer valid after
                 // this.
                 Long id = (Long) this.getModel().getValue("id", index);
                 List<Long> ids = new ArrayList<>(1);
                 ids.add(id);
                 QFilter filter = new QFilter("id", "in", ids);
                 DeleteServiceHelper.delete("ocepfp_cart", filter.toArray());
                 this.getView().showTipNotification(
                 		ResManager.loadKDString("删除商品成功。","MobCartEdit_1","occ-ocdma-formplugin", new Object[0])
                 );
                 // 刷新页面
                 this.initShoppingCart();
                 this.setCartBadgeInfo();
                 getView().updateView();
                 break;
             case BTN_BATCH_DELETE:
            	 
            	 EntryGrid entryGrid = this.getView().getControl(ITEM_LIST);
         		 int[] seleRows = entryGrid.getSelectRows();
         		 if(seleRows == null || seleRows.length < 1) {
         			 this.getView().showTipNotification(
         			    ResManager.loadKDString("请选择数据。", "MobCartEdit_2","occ-ocdma-formplugin", new Object[0])
         			 );
         			 return;
         		 }
            	 
            	 	// Batch delete only asks here; the real delete runs in confirmCallBack after
            	 	// the user answers Yes.
            	 	ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DELETE_ITEM_CART_CALLBACK, this);
                 String message = ResManager.loadKDString("确定删除吗？", "MobCartEdit_3","occ-ocdma-formplugin", new Object[0]);
	             this.getView().showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Wait, confirmCallBacks);
				 break;
             case BTN_CREATEORDER:
            	 
            	 this.gotoOrder();
            	 break;
             case AUXPTY_VALUE:
            	 BigDecimal qty =  (BigDecimal) getModel().getValue("qty",index);
            	 BigDecimal auxQty =  (BigDecimal) getModel().getValue("auxqty",index);
            	 // The picker is opened with false here, while add and reduce pass true; the
            	 // picked values return through closedCallBack under the picker's action id.
            	 MobileFormShowParameter mobileFormShowParameter = ItemHelper.openSelectAuxpty(index, false, getItemId(index), getAuxptyId(index), getSupplyRelationId(index), qty, auxQty);
            	 mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, OCDMA_SELECT_AUXPTY));
            	 getView().showForm(mobileFormShowParameter);
            	 break;
             case BTN_SELECTGROUPALL:
            	 DynamicObjectCollection itemList = getModel().getEntryEntity(ITEM_LIST);
				 DynamicObject groupItem = itemList.get(index);

				 CardEntry cardEntry = getView().getControl(ITEM_LIST);
				 // Starts from the current selection so rows of other groups stay selected.
				 List<Integer> newSelections = new ArrayList<>(cardEntry.getSelectRows().length);
				 for(int selectedRow:cardEntry.getSelectRows()){
				 	newSelections.add(selectedRow);
				 }
            	 long supplierId = groupItem.getLong("supplyrelationid_id");
				 Integer i = 0;
				 for(DynamicObject itemRow : itemList){
					 // Rows with the same supply relation id as the clicked row count as one
					 // group; rows with no authorization all carry 0 and so fall into the same
					 // group. For example, selection [0] with group rows 2 and 3 becomes [0, 2,
					 // 3].
					 if(itemRow.getLong("supplyrelationid_id") == supplierId){
					 	if(!newSelections.contains(i)){
							newSelections.add(i);
						}
					}
					i++;
				 }
				 // The clicked row's select-group button is then swapped for the unselect-group
				 // button.
				 cardEntry.selectRows(newSelections.stream().mapToInt(Integer::valueOf).toArray(), index);
            	 cardEntry.setChildVisible(Boolean.TRUE, index, new String[]{BTN_UNSELECTGROUPALL});
            	 cardEntry.setChildVisible(Boolean.FALSE, index, new String[]{BTN_SELECTGROUPALL});
				 countSelectRowTotalAmount(newSelections);
            	 break;
             case BTN_UNSELECTGROUPALL:
            	 CardEntry unselectCardEntry = getView().getControl(ITEM_LIST);
            	 DynamicObjectCollection unselectItemList = getModel().getEntryEntity(ITEM_LIST);
            	 DynamicObject unselectGroupItem = unselectItemList.get(index);
				 List<Integer> remainingSelections = new ArrayList<>(unselectCardEntry.getSelectRows().length);
				 for(int selectedRow : unselectCardEntry.getSelectRows()){
				 	remainingSelections.add(selectedRow);
				 }
            	 long unselectSupplierId = unselectGroupItem.getLong("supplyrelationid_id");
				 Integer rowIndex = 0;
				 for(DynamicObject itemRow:unselectItemList){
					 if(itemRow.getLong("supplyrelationid_id") == unselectSupplierId){
						 // rowIndex is an Integer, so remove drops that row number as a value, not
						 // the element at that position. For example, [0, 2, 3] with group rows 2
						 // and 3 becomes [0].
						 remainingSelections.remove(rowIndex);
					}
					 rowIndex++;
				 }
            	 unselectCardEntry.setChildVisible(Boolean.TRUE, index, new String[]{BTN_SELECTGROUPALL});
            	 unselectCardEntry.setChildVisible(Boolean.FALSE, index, new String[]{BTN_UNSELECTGROUPALL});
            	 unselectCardEntry.selectRows(remainingSelections.stream().mapToInt(Integer::valueOf).toArray(), index);
				 countSelectRowTotalAmount(remainingSelections);
            	 break;
             case DELETE_BTN:
            	 ConfirmCallBackListener deleteConfirm=new ConfirmCallBackListener(DELETE_BTN,this);
            	 String deleteCheckMsg = ResManager.loadKDString("确定删除吗？", "MobCartEdit_3","occ-ocdma-formplugin", new Object[0]);
            	 // The row index is passed as the confirm box's custom value so the callback knows
            	 // which cart record to delete.
            	 getView().showConfirm(deleteCheckMsg, "", MessageBoxOptions.YesNo,ConfirmTypes.Wait,deleteConfirm,null,index+"");
            	 break;
             default:
				break;
            
            }
		 
		 
	}
	/**
	 * Runs the action behind a confirm box, and only when the user picked Yes; No leaves the cart
	 * untouched.
	 */
	@Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    	String callBackId = messageBoxClosedEvent.getCallBackId();
		// 是否选择了“是”
		boolean isYes = messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes);
		if (isYes) {
			switch (callBackId) {
				case DELETE_ITEM_CART_CALLBACK:
					this.batchDeleteItem();
					this.getView().showTipNotification("删除商品成功。");
					this.setCartBadgeInfo();
					 break;
				case ORDER_FAILURE_CALLBACK:
					//按供货关系清理整体的购物车
					EntryGrid entryGrid = this.getView().getControl(ITEM_LIST);
					int[] selectRows = entryGrid.getSelectRows();
					if(selectRows.length == 0){
						return;
					}
					DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ITEM_LIST, selectRows[0]);
					long orderChannelId = entryRowEntity.getLong("orderchannelid");
					long saleOrgId = entryRowEntity.getLong("saleorgid");
					long saleChannelId = entryRowEntity.getLong("salechannelid");
					String supplyRelation = entryRowEntity.getString("supplyrelation");
					
					DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "deleteCartBySupplyRelation",
							new Object[] { orderChannelId, saleOrgId, saleChannelId, supplyRelation });
					
					this.refreshPage();
                    break;
                case DELETE_BTN:
                	String customValue = messageBoxClosedEvent.getCustomVaule();
                	
                	// The custom value is the row index sent by the delete click, parsed back to
                	// read that row's cart id; the index must still point to the same row.
                	long cartId = (Long)getModel().getValue("id", Integer.parseInt(customValue));
                	 QFilter filter = new QFilter("id", "=", cartId);
                     DeleteServiceHelper.delete("ocepfp_cart", filter.toArray());
                    this.getView().showTipNotification("删除商品成功。");
                    this.refreshPage();
                    this.setCartBadgeInfo();
					break;
                default:
                	break;
            }
        }
    }
	
	/**
	 * Deletes the cart records of all selected rows in one delete by id, then rebuilds the page.
	 * The ids are read before the rebuild because the rebuild resets row positions.
	 */
	private void batchDeleteItem() {
		/**
		 * 批量删除
		 */
		EntryGrid entryGrid = this.getView().getControl(ITEM_LIST);
		int[] seleRows = entryGrid.getSelectRows();
		List<Long> delIds = new ArrayList<>(seleRows.length);
		DynamicObjectCollection itemList = this.getModel().getEntryEntity(ITEM_LIST);
		for(int i = 0; i < seleRows.length; i++) {
			DynamicObject selectedRow = itemList.get(seleRows[i]);
			delIds.add(selectedRow.getLong("id"));
		}
		QFilter delFilter = new QFilter("id", "in", delIds);
		DeleteServiceHelper.delete("ocepfp_cart", delFilter.toArray());
		this.refreshPage();
	}

	/**
	 * Handles forms closing. When the goods detail or new order form closes, select-all is cleared
	 * and the cart reloaded, since either form may have changed it. When the auxiliary-property
	 * picker closes, its returned values are applied to the row.
	 */
	@Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String key = closedCallBackEvent.getActionId();
        
        switch (key){
			case OCBMALL_GOODS_DETAIL:
			case OCBMALL_SALEORDER_ADD:
				this.setValue(SELECT_ALL, false, false);
				this.refreshPage();
				break;
			case OCDMA_SELECT_AUXPTY:
				// A null return means the picker was closed without choosing, so the row is left
				// as it was.
				if(closedCallBackEvent.getReturnData() != null){
					@SuppressWarnings("unchecked")
					HashMap<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
					int index = (int)returnData.get("index");
					long itemId = (long)returnData.get("item");
					long auxptyId = (long)returnData.get("auxpty");
					BigDecimal qty = (BigDecimal)returnData.get("qty");
					BigDecimal auxQty = (BigDecimal)returnData.get("auxqty");
					// The picked property is written to the row first, so the match below also
					// counts the row itself when its item and supply relation agree.
					setValue("auxptyid",auxptyId,index);
					List<DynamicObject> sameItemEntry = getModel().getEntryEntity(ITEM_LIST).stream()
							.filter(k -> k.getLong("item.id") == itemId &&
									k.getLong("auxptyid.id") == auxptyId && k.getLong("supplyrelationid.id") == getSupplyRelationId(index))
							.collect(Collectors.toList());
					// Auxiliary property 0, or no row with the same item, property and supply
					// relation, means only the picked quantities are written.
					if(sameItemEntry.size() == 0 || auxptyId == 0){
						setValue("auxqty", auxQty, index);
						setValue("qty", qty, index);
						return;
					}

					DynamicObject rowInfo = this.getRowInfo(ITEM_LIST,  index);
					long cartId = rowInfo.getLong("id");
					// More than one match means another row already holds this item, property and
					// supply relation; this row's cart record is deleted and the page rebuilt,
					// leaving the other row. A single match is this row alone, so its quantities
					// are updated.
					if(sameItemEntry.size() > 1){
						QFilter delFilter = new QFilter("id", "=", cartId);
						DeleteServiceHelper.delete("ocepfp_cart", delFilter.toArray());
						this.refreshPage();
					}else{
						setValue("auxqty", auxQty, index);
						setValue("qty", qty, index);
					}
				}
				break;
			default:
				break;
		}
    }
	
	/**
	 * Checks the selection and opens the new sales order form with the selected cart ids. The
	 * selected rows must share one order channel, sales org and sales channel. The user must still
	 * be authorized for that channel, the supply relation must still exist, and every item must
	 * still be marketable. The first two failures offer to delete the matching cart records
	 * through ORDER_FAILURE_CALLBACK; a delisted item reloads the page.
	 */
	private void gotoOrder() {
		
		/**
		 * 生成订单
		 */
		EntryGrid entryGrid = this.getView().getControl(ITEM_LIST);
		int[] selectRows = entryGrid.getSelectRows();
		if(selectRows == null || selectRows.length < 1) {
			 this.getView().showTipNotification(
	    			 ResManager.loadKDString("请选择数据。", "MobCartEdit_2","occ-ocdma-formplugin", new Object[0])
			 );
			 return;
		}
		
		// 获取商品信息集合
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ITEM_LIST);
		
		DynamicObjectCollection itemList = new DynamicObjectCollection();
		for (int k = 0; k < selectRows.length; k++) {
			itemList.add(entryEntity.get(selectRows[k]));
		}
		
		// The grouping key leaves out the supply relation, so rows only need to agree on the three
		// ids.
		Map<String, List<DynamicObject>> mapGroup = itemList.stream().collect(Collectors.groupingBy(k -> k.getString("orderchannelid") + "_" + k.getString("saleorgid") + "_" + k.getString("salechannelid"), Collectors.toList()));
		
		// 请选择相同的订货渠道和供货方的商品进行订货
		if(mapGroup.size() != 1) {
			this.getView().showTipNotification(
       			 ResManager.loadKDString("请选择相同的订货渠道和供货方的商品进行订货。","MobCartEdit_4", "occ-ocdma-formplugin", new Object[0])
			);
            return;
		}
		
		// 获取购物车ID
		List<String> cartIds = itemList.stream().map(r -> r.getString("id")).collect(Collectors.toList());
		
		// 获取商品ID 用于校验是否下架
		List<Long> itemIdList = itemList.stream().map(r -> r.getLong("item.id")).collect(Collectors.toList());
		//获取供货关系,校验订货渠道与当前供货关系是否存在
		//同一组下的供货关系,取第一个
		int index = itemList.get(0).getInt("seq") - 1;
		long supplyRelationId = getSupplyRelationId(index);
		long orderChannelId = itemList.get(0).getLong("orderchannelid");
		long saleOrgId = itemList.get(0).getLong("saleorgid");
		long saleChannelId = itemList.get(0).getLong("salechannelid");
		String supplyRelation = itemList.get(0).getString("supplyrelation");
		List<Long> channelIds = CUserHelper.getAuthorizedChannelIdList();
		//校验订货渠道开户权限
		if(!channelIds.contains(orderChannelId)){
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ORDER_FAILURE_CALLBACK, this);
			this.getView().showConfirm("您已没有此渠道订货权限，是否需要删除相关商品？", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
			return;
		}
		if(!isSupplyRelationExist(supplyRelationId)){
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ORDER_FAILURE_CALLBACK, this);
			this.getView().showConfirm("您的当前渠道与供货商已不存在供货关系，是否需要删除相关商品？", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
			return;
		}
		// 获取可售商品清单
		
		QFilter filter = this.getItemStatusQFilter(null);
		// The filter may be null when no item status control applies, in which case the service
		// gets no status condition.
		List<Long> marketItemIdList = (List<Long>)DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "getMarketableGoodsId", new Object[] { saleOrgId, saleChannelId, orderChannelId, filter });
		
		boolean invalid = itemIdList.stream().anyMatch(r -> !marketItemIdList.contains(r));
		
		if(invalid) {
			this.getView().showTipNotification(
					"存在下架商品，请重新选择。");   
			this.refreshPage();
            return;
		}
		
		MobileFormShowParameter openParam = new MobileFormShowParameter();
		openParam.getOpenStyle().setShowType(ShowType.Floating);
		openParam.setFormId(OCBMALL_SALEORDER_ADD);
		openParam.setStatus(OperationStatus.ADDNEW);
		openParam.setCustomParam("supplyrelationid", String.valueOf(supplyRelationId));
		// 勾选购物车商品
		openParam.setCustomParam("cartids", StringUtil.join(cartIds.toArray(new String[] {}), ","));
		openParam.setCloseCallBack(new CloseCallBack(this, OCBMALL_SALEORDER_ADD));
		this.getView().showForm(openParam);
	}
	
	private void resetSelectEntry(int index) {
		
		CardEntry cardEntry = this.getView().getControl(ITEM_LIST);
		EntryGrid entryGrid = this.getView().getControl(ITEM_LIST);
		int[] selectRows = entryGrid.getSelectRows();
		
		((MobileFormView)this.getView()).getClientProxy().invokeControlMethod(ITEM_LIST, "clearSelRows");
		int[] rowIndexes =null;
		if(selectRows.length >= 1) {
			rowIndexes = new int[selectRows.length];
			List<Integer> retSetRows = new ArrayList<>(selectRows.length - 1);
			for(int i = 0; i < selectRows.length; i++) {
				if(selectRows[i] != index) {
					retSetRows.add(selectRows[i]);
				}
			}
			rowIndexes[1] = retSetRows.get(0);
			if(retSetRows.size() > 1) {
				for(int i = 1; i < retSetRows.size(); i++) {
					rowIndexes[i] = retSetRows.get(i);
				}
			}
			
		}else {
			rowIndexes = new int[1];
			if(selectRows.length == 1 && selectRows[0] != index) {
				rowIndexes = new int[2];
				rowIndexes[1] = selectRows[0];
			}
		}
		rowIndexes[0] = index;
		cardEntry.selectRows(rowIndexes,0);
	}
	
	/**
	 * Fetches the order quantity rule of the row's org, channel, item, unit and auxiliary
	 * property. add and reduce read its "qty" step and "minqty" minimum; the page cache is passed
	 * to the lookup as well.
	 */
	protected Map<String, BigDecimal> getOrderQuantity(int index) {
		return OrderQuantityUtil.getOrderQuantityRlue(this.getSaleOrgId(index), this.getOrderChannelId(index), this.getItemId(index), this.getUnitId(index), this.getAuxptyId(index), this.getPageCache());
	}

	/**
	 * Reads the supply relation reference's id from the row; a row without one gives 0, which
	 * group select treats as a shared value.
	 */
	private long getSupplyRelationId(int index){
		Object supplyRelationId = getEntryF7PKValue(ITEM_LIST, "supplyrelationid", index);
		return supplyRelationId == null ? 0L : (long)supplyRelationId;
	}
	
	/**
	 * Casts straight to long, so this relies on the row having the order channel id that
	 * initItemList always sets.
	 */
	private long getOrderChannelId(int index) {
		
		return (long)this.getModel().getValue("orderchannelid", index);
		
	}
	
	private long getSaleOrgId(int index) {
		return (long)this.getModel().getValue("saleorgid", index);
	}
	private long getSaleChannelId(int index) {
		
		return (long)this.getModel().getValue("salechannelid", index);
	}
	
	private String getSupplyRelation(int index) {
		return (String)this.getModel().getValue("supplyrelation", index);
	}

    /**
     * Reads the item reference's id from the row; initItemList sets this on every row it builds.
     */
    private long getItemId(int index) {
        return (long)this.getEntryF7PKValue(ITEM_LIST, "item", index);
    }

	private long getMaterialId(int index) {
		return (long)this.getEntryF7PKValue(ITEM_LIST, "material", index);
	}

    private String getThumbnail(int index) {
        return (String)this.getModel().getValue("thumbnail", index);
    }

	private long getUnitId(int index) {
        return (long)this.getModel().getValue("unit", index);
    }

	private long getCurrencyId(int index) {
		return (long)this.getEntryF7PKValue(ITEM_LIST, PRICECURRENCY, index);
	}

	private BigDecimal getPrice(int index) {
		return (BigDecimal) this.getModel().getValue("price", index);
	}

	/**
	 * Reads the row's auxiliary property id, returning 0 when none is set; 0 means no property
	 * throughout this class.
	 */
	private long getAuxptyId(int index) {
		Object auxpty = this.getEntryF7PKValue(ITEM_LIST, "auxptyid", index);
		return auxpty == null ? 0L : (long)auxpty;
	}
	
	/**
	 * Raises the row quantity by one order step, or opens the auxiliary-property picker instead
	 * when that applies. Delisted rows are ignored. The picker opens under the same rule as the
	 * row flag in setAuxptyValue: always unless the parameter is "A", and with "A" only for
	 * materials that use auxiliary properties.
	 */
	private void add(int index) {
		
		DynamicObject item = this.getRowInfo(ITEM_LIST, index);
		if (EnableStatusEnum.DISABLE.getValue().equals(item.getString("status"))) {
			return;
		}
		
		String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
		boolean isUseAuxpty = this.isUseAuxpty(index);
		boolean isOpenSelectAuxpty = (isUseAuxpty && StringUtils.equals(multiUnitOrder,"A")) || !StringUtils.equals(multiUnitOrder,"A");
		BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", index);
		BigDecimal auxQty = (BigDecimal)this.getModel().getValue("auxqty", index);

		if(isOpenSelectAuxpty){
			MobileFormShowParameter mobileFormShowParameter = ItemHelper.openSelectAuxpty(index,
                    true, getItemId(index), getAuxptyId(index), getSupplyRelationId(index), qty, auxQty);
			mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, OCDMA_SELECT_AUXPTY));
			getView().showForm(mobileFormShowParameter);
			return;
		}
		Map<String, BigDecimal> orderQuantityRule = this.getOrderQuantity(index);
        BigDecimal orderQty = orderQuantityRule.get("qty");
        // A zero step becomes 1 and a zero minimum becomes the step. For example, step 6 and
        // minimum 12 take quantity 0 to 12 and 12 to 18; step 0 and minimum 0 take 0 to 1 and 3 to
        // 4.
        orderQty = orderQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : orderQty;
        BigDecimal orderMinQty = orderQuantityRule.get("minqty");
        orderMinQty = orderMinQty.compareTo(BigDecimal.ZERO) == 0 ? orderQty : orderMinQty;
        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
            this.setValue("qty", orderMinQty, index, true);
        } else {
        	this.setValue("qty", qty.add(orderQty), index, true); 
        }
	}
	
	private BigDecimal getShoppingCartQty(int index) {
		
		// 获取订货渠道
		long orderChannelId = this.getOrderChannelId(index);
		
		long saleOrgId = this.getSaleOrgId(index);
		
		long saleChannelId = this.getSaleChannelId(index);
		
		String supplyRelation = this.getSupplyRelation(index);
		// 选择的商品ID
		long itemId = this.getItemId(index);

		long auxpty = this.getAuxptyId(index);
		// 是否存在
		DynamicObject shoppingCartInfo = (DynamicObject)DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "getCartData", new Object[] {itemId, auxpty, orderChannelId, saleOrgId, saleChannelId, supplyRelation });
				
		if(shoppingCartInfo == null) {
			return BigDecimal.ZERO;
		}else {
			return shoppingCartInfo.getBigDecimal("qty");
		}
	}

	/**
	 * Lowers the row quantity by one order step, or opens the auxiliary-property picker under the
	 * same rule as add. Delisted rows are ignored.
	 */
	private void reduce(int index) {
		DynamicObject item = this.getRowInfo(ITEM_LIST, index);
		if (EnableStatusEnum.DISABLE.getValue().equals(item.getString("status"))) {
			return;
		}
		String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
		boolean isUseAuxpty = this.isUseAuxpty(index);
		boolean isOpenSelectAuxpty = (isUseAuxpty && StringUtils.equals(multiUnitOrder,"A")) || !StringUtils.equals(multiUnitOrder,"A");
		BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", index);
		BigDecimal auxQty =  (BigDecimal) getModel().getValue("auxqty",index);

		if(isOpenSelectAuxpty){
			MobileFormShowParameter mobileFormShowParameter = ItemHelper.openSelectAuxpty(index,
                    true, getItemId(index), getAuxptyId(index), getSupplyRelationId(index), qty, auxQty);
			mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, OCDMA_SELECT_AUXPTY));
			getView().showForm(mobileFormShowParameter);
			return;
		}
        Map<String, BigDecimal> orderQuantityRule = this.getOrderQuantity(index);
        BigDecimal orderQty = orderQuantityRule.get("qty");
        orderQty = orderQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : orderQty;
        BigDecimal orderMinQty = orderQuantityRule.get("minqty");
        // Only the step defaults to 1 when zero; the minimum is used as given. For example, step 6
        // and minimum 12 take 18 to 12, then 12 to 0 because 6 is below 12; with minimum 0,
        // quantity 1 goes to 0.
        BigDecimal newQty = qty.subtract(orderQty);
        if (newQty.compareTo(orderMinQty) < 0) {
            // 低于起订量时数量置零
            newQty = BigDecimal.ZERO;
        }
        this.setValue("qty", newQty, index, true);
	}


	private BigDecimal getStepValue(int index) {
		int precision = 0;
		DynamicObject unitfield = (DynamicObject) this.getModel().getValue("metering", index);
		if(unitfield != null && unitfield.get("precision") != null) {
			precision = unitfield.getInt("precision");
			
		}
		return BigDecimal.ONE.movePointLeft(precision);
	}
	
	/**
	 * Sums amount, qty and auxqty over the given rows into the footer; null or empty gives zeros.
	 * Quantities are shown without trailing zeros, so 2.50 plus 1.50 shows as "4".
	 */
	private void countTotalAmount(DynamicObjectCollection itemList) {
		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal totalQty = BigDecimal.ZERO;
		BigDecimal totalAuxQty = BigDecimal.ZERO;
		if(itemList != null && itemList.size() > 0) {
			
			for(DynamicObject data : itemList) {
				totalAmount = totalAmount.add(data.getBigDecimal("amount"));
				totalQty = totalQty.add(data.getBigDecimal("qty"));
				totalAuxQty = totalAuxQty.add(data.getBigDecimal("auxqty"));
				
			}
		}
		this.setValue(ORDER_AMOUNT, totalAmount);
		LabelSetValue(this.getControl(ORDER_QTY),totalQty.stripTrailingZeros().toPlainString());
		LabelSetValue(this.getControl(ORDER_AUXQTY),totalAuxQty.stripTrailingZeros().toPlainString());
	}
	
	/**
	 * Same footer totals as countTotalAmount, but from row positions; each position must still be
	 * valid in the current entry.
	 */
	private void countSelectRowTotalAmount(List<Integer> selectRows) {
		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal totalQty = BigDecimal.ZERO;
		BigDecimal totalAuxQty = BigDecimal.ZERO;
		if(selectRows != null && selectRows.size() > 0) {
			DynamicObjectCollection itemList = this.getModel().getEntryEntity(ITEM_LIST);
			for(Integer row : selectRows) {
				totalAmount = totalAmount.add(itemList.get(row).getBigDecimal("amount"));
				totalQty = totalQty.add(itemList.get(row).getBigDecimal("qty"));
				totalAuxQty = totalAuxQty.add(itemList.get(row).getBigDecimal("auxqty"));
			}
		}
		this.setValue(ORDER_AMOUNT, totalAmount);
		LabelSetValue(this.getControl(ORDER_QTY),totalQty.stripTrailingZeros().toPlainString());
		LabelSetValue(this.getControl(ORDER_AUXQTY),totalAuxQty.stripTrailingZeros().toPlainString());
	}
	
	/**
	 * Sets a label's text; BigDecimal values lose trailing zeros, and anything else, including the
	 * strings the total methods pass, is shown through toString.
	 */
	private static void LabelSetValue(Label control, Object value) {
		String text = "";
        if (value instanceof BigDecimal) {
        	text = ((BigDecimal)value).stripTrailingZeros().toPlainString();
        }else {
        	text = value.toString();
        }
        control.setText(text);
	}
	
	/**
	 * True only when the row's material exists and is flagged to use auxiliary properties; a row
	 * with no material gives false.
	 */
	private boolean isUseAuxpty(int index) {
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ITEM_LIST,index);
		DynamicObject material = entryRowEntity.getDynamicObject("materialid");
		if(material == null) {
			return false;
		}else {
			return material.getBoolean("isuseauxpty");
		}
	}
	
	/**
	 * Totals are zeroed before the rows are rebuilt so the footer no longer counts rows that are
	 * being replaced; the full view update then shows the new rows.
	 */
	private void refreshPage() {
		// 给总价格赋值
		this.countTotalAmount(null);
		this.initShoppingCart();
		this.getView().updateView();
	}

	
	/**
	 * Re-applies the per-row display rules each time the grid binds rows. It repeats
	 * initShoppingCart's settings for the header, group toggle, disabled buttons and units, and
	 * also shows the promotion label from the haspromotion flag that initItemList stored.
	 */
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		 if (e.getRows() != null && !e.getRows().isEmpty()) {
	           CardEntry cardEntry = this.getControl(ITEM_LIST);
	           for(RowDataEntity row : e.getRows()) {
	        	   DynamicObject dataEntity = row.getDataEntity();
	        	   if(dataEntity.get(IsGroupChild) != null && dataEntity.getBoolean(IsGroupChild)) {
	        		   cardEntry.setChildVisible(Boolean.FALSE, row.getRowIndex(), new String[] {ORDEREXT});
	        	   }
	        	   cardEntry.setChildVisible(Boolean.FALSE, row.getRowIndex(), new String[]{BTN_UNSELECTGROUPALL});
	        	   cardEntry.setChildVisible(dataEntity.getBoolean("haspromotion"), row.getRowIndex(), new String[] { PROMOTION_LABEL });
	        	   if (EnableStatusEnum.DISABLE.getValue().equals(dataEntity.getString("status"))) {
	   				this.setUnEnable(row.getRowIndex(), new String[] { ADD });
	   				this.setUnEnable(row.getRowIndex(), new String[] { REDUCE });
	   			}
	        	   this.setValue("metering", this.getValue("unit", row.getRowIndex()), row.getRowIndex());
	        	   this.setValue("assistunit", this.getValue("auxunit", row.getRowIndex()), row.getRowIndex());
	           }
	       }
		
	}

}
