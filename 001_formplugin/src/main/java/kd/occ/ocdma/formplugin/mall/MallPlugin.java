/*
 * Runs the mobile goods-listing page for a channel user: it resolves the supply relation, builds
 * item-class tabs and fills the "itemlist" card entry page by page. Each row carries the
 * marketable goods with price, cart quantity, promotion labels and attention/common-use flags.
 * Search text, tab selection, filter operations and the price-sort button all rebuild the same
 * item filter in getItemFilter and clear the list so it reloads from page one. The page cache is
 * the shared state between calls: promotion ids, positively priced ids, cached prices, the
 * price-sorted id list and the filter key. getItemFilter, getMarketableGoods and getPriceV2 read
 * these values back. beforeBindData must set the supplyrelationid field before any channel, org or
 * price lookup, because every getter reads through that field. Add/reduce and the auxpty selector
 * write quantities straight to the server cart through the OrderService business service.
 */
package kd.occ.ocdma.formplugin.mall;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.MobileSearch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.business.b2b.OrderHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.pojo.PromotionItemVo;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.MobileControlUtils;
import kd.occ.ocbase.common.util.OrderQuantityUtil;
import kd.occ.ocbase.common.util.PriceServiceUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.business.item.ItemHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.occ.ocepfp.common.util.CollectionUtil;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.occ.ocepfp.core.servicehelper.userinfo.UserInfoHelper;

/**
 *
 * 商品展示（移动）
 *
 */
public class MallPlugin extends OcdmaFormMobPlugin implements TabSelectListener, MobileSearchTextChangeListener, EntryGridBindDataListener {

    /**
     * Model field holding the price-sort state: 0 unsorted, 1 ascending, 2 descending; each
     * price-button click moves it to (n + 1) % 3.
     */
    public static final String PRICE_CLICK_COUNT = "priceclickcount";

    /**
     * Key of the tab control whose pages are the item classes built in initItemClass.
     */
    private static final String ITEMCLASS_TAB = "tabap";


    /**
     * Key of the synthetic "all" tab. It is also accepted as an operation key that stores "all" as
     * filterkey, which getItemFilter treats as no attention/common-use restriction.
     */
    private static final String FIRST_TAB_PAGE_ID = "all";

    private static final String ITEM_LIST = "itemlist";
    private static final String SEARCH = "search";

    private static final String SALEVOLUME_BTN = "salevolumebtn";
    private static final String PRICE_BTN = "pricebtn";
    private static final String ADD = "add";
    private static final String REDUCE = "reduce";
    private static final String AMOUNT = "amount";
    private static final String UNIT_NAME = "unitname";
    //最大数量一千万
    private static final BigDecimal QTY_MAX = BigDecimal.valueOf(10000000);
    private static final String PROMOTION_DETAIL_LABEL = "promotion_detail_label";
    private static final String PROMOTION_LABEL = "promotion_label";
    /**
     * Number of promotion label slots on a row, named label0 to label5; extra labels are dropped.
     */
    private static final int LABEL_NUMBER = 6;

    /**
     * Page cache key for the JSON set of item ids that have a non-empty promotion policy; written
     * only when the page is entered from the home promotion.
     */
    private static final String PROMOTION_ITEM_IDS = "promotionItemIds";

    /**
     * Page cache key for the complete price-sorted id list. When it is present and the sort state
     * is non-zero, paging slices this list instead of asking the server to page.
     */
    private static final String PRICE_SORT_ITEM_IDS = "priceSortItemIds";

    /**
     * Page cache key for ids whose price is above zero. It is written only when the zero-price
     * system parameter is on, and getItemFilter then restricts the list to these ids.
     */
    private static final String ITEM_HASPRICE_IDS = "itemHasPriceIds";

    /**
     * Page cache key for the JSON map of item id to price, reused by getPriceV2 so prices are
     * fetched once per page visit.
     */
    private static final String ITEMTABLE_ITEM_PRICES = "itemTableItemPrices";

    private boolean isLogin = false;

    /**
     * Form id of the auxiliary-property selector, also used as its close-callback action id.
     */
    private static final String OCDMA_SELECT_AUXPTY = "ocdma_select_auxpty";

    private static final String THUMBNAIL_TAB = "thumbnail_tab";

    /**
     * Row flag set to true when the row's price is zero, including when no price was found.
     */
    private static final String ISZEROPRICE = "iszeroprice";

    //不关注
    private static final String ATTENTION_NO = "attention_no";
    //关注
    private static final String ATTENTION_YES = "attention_yes";


    protected static Log logger = LogFactory.getLog(MallPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getView().getControl(ITEM_LIST);
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(ADD, REDUCE, PRICE_BTN, SALEVOLUME_BTN, PROMOTION_DETAIL_LABEL, THUMBNAIL_TAB, "attentionpanel","commonusepanel", ATTENTION_NO, ATTENTION_YES);
        Tab tab = this.getControl(ITEMCLASS_TAB);
        tab.addTabSelectListener(this);
        MobileSearch search = this.getView().getControl(SEARCH);
        search.addMobileSearchTextChangeListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        getView().executeClientCommand("loadThirdPartyJS", new Object[]{"./kingdee/drp/ocdma/qtyfocus.js"});
        super.afterBindData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 初始化商品分类信息，用于快速定位
        initItemClass();

        // Takes the logged-in user's supply relation, but a "supplierid" custom parameter on the
        // parent view replaces it.
        long supplyRelationId = getLoginSupplyRelationId();
        // An id of 0 means there is no supply relation. The flag belongs to this page, and it
        // decides whether entryGridBindData does anything.
        if (supplyRelationId == 0L) {
            isLogin = false;
            return;
        }

        isLogin = true;

        // Fills supplyrelationid and the derived channel fields. Every
        // getOrderChannelId/getSaleOrgId/getSaleChannelId call below reads from them.
        initGlobalInfo(supplyRelationId);

        // The parent page's flags are removed once read, so they apply only to the first binding
        // after the parent set them.
        IPageCache parentPageCache = this.getView().getParentView().getService(IPageCache.class);
        if ("true".equals(parentPageCache.get("isFromHomePromotion"))) {
            parentPageCache.remove("isFromHomePromotion");
            // 首页进商品列表获取有活动的商品的id做过滤条件使用
            getPromotionItemIds();
        }

        if("true".equals(parentPageCache.get("isFromHomeAttention"))) {
            parentPageCache.remove("isFromHomeAttention");
            // Storing "attention" as filterkey makes getItemFilter limit every later query to
            // items the user follows.
            getView().getPageCache().put("filterkey","attention");
        }

        // 控制零元商品不展示
        initItemsPrice();

        // 初始化行数据
        getEntryDataEntities(1);
    }

    /**
     * Runs only when the zero-price parameter is on. It prices all marketable goods once, then
     * caches the full price map and the ids with a price above zero. Example: prices {1: 10, 2:
     * 0}, with item 3 unpriced, cache the map and the ids [1]. getItemFilter then hides items 2
     * and 3, and getPriceV2 returns the cached map instead of calling the price service again.
     */
    private void initItemsPrice() {
        if (isItemPricePermitZero()) {
            long orderChannelId = getOrderChannelId();
            long saleOrgId = getSaleOrgId();
            long saleChannelId = getSaleChannelId();

            QFilter filter = getItemFilter();

            DynamicObjectCollection marketableGoodsCollection = (DynamicObjectCollection) DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "getMarketableGoods",
                    new Object[]{saleOrgId, saleChannelId, orderChannelId, filter});
            List<Long> marketableGoodsIds = marketableGoodsCollection.stream().map(k -> k.getLong("id")).collect(Collectors.toList());
            // Cart quantities are passed on because the price request uses each item's cart
            // quantity, or 1 when the item is not in the cart.
            Map<String, Map<String, BigDecimal>> shoppingCartMap = getShoppingCartQty(marketableGoodsIds);
            Map<String, BigDecimal> shoppingCartQty = shoppingCartMap.get("qty");
            Map<Long, BigDecimal> priceMap = getPriceV2(marketableGoodsCollection, shoppingCartQty);

            List<Long> hasPriceItemIds = marketableGoodsIds.stream()
                    .filter(p -> priceMap.containsKey(p) && priceMap.get(p).compareTo(BigDecimal.ZERO) > 0)
                    .collect(Collectors.toList());

            IPageCache pageCache = this.getView().getPageCache();
            pageCache.put(ITEMTABLE_ITEM_PRICES, SerializationUtils.toJsonString(priceMap));
            pageCache.put(ITEM_HASPRICE_IDS, SerializationUtils.toJsonString(hasPriceItemIds));
        }
    }

    private boolean isItemPricePermitZero()
    {
       return SysParamsUtil.isItemPricePermitZero();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        AbstractOperate abstractOperate = (AbstractOperate) evt.getSource();
        String key = abstractOperate.getOperateKey();
        switch (key) {
            case FIRST_TAB_PAGE_ID :
            case "attention" :
            case "commonuse" :
                getView().getPageCache().put("filterkey",key);
                refreshItemList();
                break;
        }
        super.beforeDoOperation(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        int index = getModel().getEntryCurrentRowIndex(ITEM_LIST);
        switch (key) {
            case ADD:
                add(index);
                break;
            case REDUCE:
                reduce(index);
                break;
            case PRICE_BTN:
                // Cycles the sort state; for example 0 to 1 (ascending), 1 to 2 (descending), 2
                // back to 0 (unsorted).
                int priceClickCount = (Integer) this.getModel().getValue(PRICE_CLICK_COUNT);
                priceClickCount = (priceClickCount + 1) % 3;
                this.setValue(PRICE_CLICK_COUNT, priceClickCount);
                // The sorted id cache must be updated before the list is cleared, because the
                // reload reads page ids from that cache.
                sortAllGoodsByPrice();
                refreshItemList();
                break;
            case PROMOTION_DETAIL_LABEL:
                // Opens the promotion detail as a floating form. It passes the row's item and unit
                // plus the channel context it needs to look up policies.
                MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
                mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                mobileBillShowParameter.setFormId("ocdma_promotion");
                mobileBillShowParameter.setCustomParam("itemId",String.valueOf(getItemId(index)));
                mobileBillShowParameter.setCustomParam("unitId",String.valueOf(getUnitId(index)));
                mobileBillShowParameter.setCustomParam("orderChannelId",String.valueOf(getOrderChannelId()));
                mobileBillShowParameter.setCustomParam("saleOrgId", String.valueOf(getSaleOrgId()));
                mobileBillShowParameter.setCustomParam("saleChannelId", String.valueOf(getSaleChannelId()));
                mobileBillShowParameter.setCustomParam("supplyRelation", getSupplyRelation());
                getView().showForm(mobileBillShowParameter);
                break;
            case THUMBNAIL_TAB:
            	// The detail page is opened with a close callback so the attention flags can be
            	// refreshed when it closes, since it can change them.
            	DynamicObject dynamicObject = getModel().getEntryEntity(ITEM_LIST).get(index);
            	if(dynamicObject!=null)
            	{
                    MobileFormShowParameter mobileFormShowParameter = ItemHelper.openGoodsDetail(index, getItemId(index), 0L, getSupplyRelationId());
                    mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this,"ocdma_goods_detail"));
                    this.getView().showForm(mobileFormShowParameter);
            	}
                break;
            case "attentionpanel":
                setAttention(index);
                break;
            case "commonusepanel":
                setCommonuse(index);
                break;
        }
    }

    /**
     * Flips the row's attention flag, then saves or deletes the item's record in
     * ocdbd_item_attention based on the value before the flip. The row flag is changed before the
     * item null check.
     */
    private void setAttention(int index) {
        boolean isAttention = (boolean) this.getModel().getValue("isattention", index);
        this.getModel().setValue("isattention", !isAttention, index);
        DynamicObject item = (DynamicObject) this.getModel().getValue("item", index);
        if (item == null)
            return;
        if (!isAttention) {
            ItemBusinessHelper.saveItemAttention(item.getLong("id"), "ocdbd_item_attention", "itemid");
        } else {
            ItemBusinessHelper.deleteItemAttention(item.getLong("id"), "ocdbd_item_attention", "itemid");
        }
    }

    /**
     * Same toggle as setAttention, but against the common-use entity ocdbd_item_commonuse and the
     * iscommonuse field.
     */
    private void setCommonuse(int index) {
        boolean isCommonUse = (boolean) this.getModel().getValue("iscommonuse", index);
        this.getModel().setValue("iscommonuse", !isCommonUse, index);
        DynamicObject item = (DynamicObject) this.getModel().getValue("item", index);
        if (item == null)
            return;
        if (!isCommonUse) {
            ItemBusinessHelper.saveItemAttention(item.getLong("id"), "ocdbd_item_commonuse", "itemid");
        } else {
            ItemBusinessHelper.deleteItemAttention(item.getLong("id"), "ocdbd_item_commonuse", "itemid");
        }
    }

    /**
     * Redraws the sort arrows from the sort state: state 1 darkens the up arrow, state 2 darkens
     * the down arrow, and any other state greys both. The price button is always bolded.
     * propertyChanged calls it whenever the sort state changes.
     */
    private void changeButton() {
        int priceClickCount = (Integer) this.getModel().getValue(PRICE_CLICK_COUNT);
        Control priceUp = this.getView().getControl("priceup");
        Control priceDown = this.getView().getControl("pricedown");
        Control priceBtn = this.getView().getControl(PRICE_BTN);
        MobileControlUtils.ControlSetFontWeight(priceBtn, true);
        if (priceClickCount == 1) {
            MobileControlUtils.ControlSetFrontAndBackColor(priceUp, "#000000", null);
            MobileControlUtils.ControlSetFrontAndBackColor(priceDown, "#e5e5e5", null);
        } else if (priceClickCount == 2) {
            MobileControlUtils.ControlSetFrontAndBackColor(priceUp, "#e5e5e5", null);
            MobileControlUtils.ControlSetFrontAndBackColor(priceDown, "#000000", null);
        } else {
            MobileControlUtils.ControlSetFrontAndBackColor(priceUp, "#e5e5e5", null);
            MobileControlUtils.ControlSetFrontAndBackColor(priceDown, "#e5e5e5", null);
        }


    }

    /**
     * Maintains the full sorted id list in the page cache. The first sort prices every marketable
     * good and sorts all ids. Later clicks only reuse the cached list. Trace: state 1 with no
     * cache sorts ascending; state 2 reverses to descending; state 0 returns with the cache kept
     * but unused; the next state 1 reverses back to ascending. resetButton removes the cache, so
     * the next sort starts over with the current filter.
     */
    private void sortAllGoodsByPrice() {
        IPageCache pageCache = this.getView().getPageCache();
        int priceClickCount = (Integer) this.getModel().getValue(PRICE_CLICK_COUNT);

        long orderChannelId = getOrderChannelId();
        long saleOrgId = getSaleOrgId();
        long saleChannelId = getSaleChannelId();
        QFilter filter = getItemFilter();

        DynamicObjectCollection marketableGoodsCollection = (DynamicObjectCollection) DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "getMarketableGoods",
                new Object[]{saleOrgId, saleChannelId, orderChannelId, filter});
        // An empty list is still cached, so with a non-zero sort state later pages take the cached
        // path and find no ids.
        if (marketableGoodsCollection == null || marketableGoodsCollection.size() == 0) {
            pageCache.put(PRICE_SORT_ITEM_IDS, SerializationUtils.toJsonString(new ArrayList<>(0)));
            return;
        }

        List<Long> sortedMarketableGoodsIds;

        if (pageCache.get(PRICE_SORT_ITEM_IDS) != null) {
            sortedMarketableGoodsIds = getItemIdsFromCache();
            switch (priceClickCount) {
                case 0:
                    return;
                case 1:
                case 2:
                    Collections.reverse(sortedMarketableGoodsIds);
                    break;
            }

        } else {
            List<Long> marketableGoodsIds = marketableGoodsCollection.stream().map(k -> k.getLong("id")).collect(Collectors.toList());
            Map<String, Map<String, BigDecimal>> shoppingCartMap = getShoppingCartQty(marketableGoodsIds);
            Map<String, BigDecimal> shoppingCartQty = shoppingCartMap.get("qty");
            Map<Long, BigDecimal> priceMap = getPriceV2(marketableGoodsCollection, shoppingCartQty);
            if (priceClickCount == 1) {
                // Ascending by price, compared with the price map keyed by item id.
                sortedMarketableGoodsIds = marketableGoodsIds.stream().sorted(Comparator.comparing(priceMap::get)).collect(Collectors.toList());
            } else if (priceClickCount == 2) {
                sortedMarketableGoodsIds = marketableGoodsIds.stream().sorted(Comparator.comparing(priceMap::get).reversed()).collect(Collectors.toList());
            } else {
                sortedMarketableGoodsIds = marketableGoodsIds;
            }
        }

        pageCache.put(PRICE_SORT_ITEM_IDS, SerializationUtils.toJsonString(sortedMarketableGoodsIds));
    }

    /**
     * Opens the auxpty selector unless the multi-unit parameter is "A" and the material does not
     * use auxiliary properties. Otherwise it steps the quantity by the order rule. A step of 0
     * becomes 1, and a minimum of 0 becomes the step. Example: step 5, minimum 0: an empty cart
     * sets 5, and the next click sets 5 + 5 = 10. Setting qty fires propertyChanged, which
     * validates the value and writes the cart.
     */
    private void add(int index) {
        String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
        boolean isUseAuxpty = isUseAuxpty(index);
        boolean isOpenSelectAuxpty = (isUseAuxpty && StringUtils.equals(multiUnitOrder, "A")) || !StringUtils.equals(multiUnitOrder, "A");
        BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", index);
        BigDecimal auxQty = (BigDecimal)this.getModel().getValue("auxqty",index);
        if (isOpenSelectAuxpty){
            MobileFormShowParameter mobileFormShowParameter = ItemHelper.openSelectAuxpty(index, true, getItemId(index), 0L, getSupplyRelationId(),qty,auxQty);
            mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this,OCDMA_SELECT_AUXPTY));
            this.getView().showForm(mobileFormShowParameter);
            return ;
        }

        Map<String, BigDecimal> orderQuantityRule = getOrderQuantity(index);
        BigDecimal orderQty = orderQuantityRule.get("qty");
        orderQty = orderQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : orderQty;
        BigDecimal orderMinQty = orderQuantityRule.get("minqty");
        orderMinQty = orderMinQty.compareTo(BigDecimal.ZERO) == 0 ? orderQty : orderMinQty;

        // Checks the server cart entry for this item with auxpty 0, not the row value, to decide
        // between starting at the minimum and adding a step.
        BigDecimal shoppingCartQty = getShoppingCartQty(index);
        if (shoppingCartQty.compareTo(BigDecimal.ZERO) <= 0) {
            this.getModel().setValue("qty", orderMinQty, index);
        } else {
            this.getModel().setValue("qty", qty.add(orderQty), index);
        }
    }

    /**
     * Same selector rule as add. Otherwise it subtracts one step and drops to zero when the result
     * falls below the minimum. Unlike add, a minimum of 0 is kept as 0. Example: minimum 5, step
     * 5: 10 becomes 5, and 5 becomes 0. A zero quantity then makes propertyChanged delete the cart
     * entry.
     */
    private void reduce(int index) {
        String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
        boolean isUseAuxpty = isUseAuxpty(index);
        boolean isOpenSelectAuxpty = (isUseAuxpty && StringUtils.equals(multiUnitOrder, "A")) || !StringUtils.equals(multiUnitOrder, "A");
        BigDecimal qty = (BigDecimal)this.getModel().getValue("qty", index);
        BigDecimal auxQty = (BigDecimal)this.getModel().getValue("auxqty",index);
        if (isOpenSelectAuxpty){
            MobileFormShowParameter mobileFormShowParameter = ItemHelper.openSelectAuxpty(index, true, getItemId(index), 0L, getSupplyRelationId(),qty,auxQty);
            mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this,OCDMA_SELECT_AUXPTY));
            this.getView().showForm(mobileFormShowParameter);
            return ;
        }
        Map<String, BigDecimal> orderQuantityRule = getOrderQuantity(index);
        BigDecimal orderQty = orderQuantityRule.get("qty");
        orderQty = orderQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : orderQty;
        BigDecimal orderMinQty = orderQuantityRule.get("minqty");

        BigDecimal newQty = qty.subtract(orderQty);
        if (newQty.compareTo(orderMinQty) < 0) {
            newQty = BigDecimal.ZERO;
        }

        this.getModel().setValue("qty", newQty, index);
    }

    @Override
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        Tab tabAp = this.getControl(ITEMCLASS_TAB);
        String tabKey = tabAp.getCurrentTab();
        if (tabKey == null || FIRST_TAB_PAGE_ID.equals(tabKey)) {
            this.refreshItemList();
        } else {
            tabAp.activeTab(FIRST_TAB_PAGE_ID);
        }
        resetButton();
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        this.refreshItemList();
        this.resetButton();
    }

    /**
     * Clears every row and resets the card entry to page one, so the next binding reloads with the
     * current filter. setDataChanged(false) keeps the cleared rows from marking the page as
     * modified.
     */
    private void refreshItemList() {
        // 切换前，将滚动条滚动到顶部
        CardEntry cardEntry = this.getView().getControl(ITEM_LIST);
        cardEntry.setCardScrollBarToTop();
        getModel().deleteEntryData(ITEM_LIST);
        getModel().setDataChanged(false);
        cardEntry.setPageIndex(1);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        if (!isLogin) {
            return;
        }
        EntryGridBindDataListener.super.entryGridBindData(e);

        CardEntry itemList = this.getView().getControl(ITEM_LIST);

        Map<String, Object> entryGridData = e.getData();
        int pageIndex = (Integer) entryGridData.get("pageindex");
        int pageRows = (Integer) entryGridData.get("pagerows");
        int itemCount = getRowCount();
        int rowCount = (Integer) entryGridData.get("rowcount");
        if (rowCount == 0 && itemCount != 0) {
            e.getData().put("pageindex", 1);
            this.getEntryDataEntities(1);
        } else {
            this.getEntryDataEntities(pageIndex + 1);
        }
        // Ceiling division; for example 25 items at 10 rows gives 2 + 1 = 3 pages.
        int pageCount = itemCount / pageRows + (itemCount % pageRows > 0 ? 1 : 0);

        for (RowDataEntity row : e.getRows()) {
            setNumFmtInfo(row);
        }

        // The counts sent to the grid are the server total, not the rows held in the model, so the
        // grid keeps asking for more pages while scrolling.
        e.getData().put("rowcount", itemCount);
        e.getData().put("datacount", itemCount);
        e.getData().put("pagecount", pageCount);

        // Hides each empty label slot. If all six are empty, it also hides the promotion label and
        // its panel so the row shows no empty promotion area.
        for (RowDataEntity row : e.getRows()) {
            int index = row.getRowIndex();
            DynamicObject dataEntity = row.getDataEntity();
            boolean isAllEmpty = true;
            for (int i = 0; i < LABEL_NUMBER; i++) {
                if (StringUtils.isEmpty(dataEntity.getString("label" + i))) {
                    itemList.setChildVisible(false, index, new String[]{("label" + i)});
                } else {
                    isAllEmpty = false;
                }
            }
            if (isAllEmpty) {
                itemList.setChildVisible(false, index, new String[]{PROMOTION_LABEL});
                itemList.setChildVisible(false, index, new String[]{"labelpanel"});
            }
        }
    }

    /**
     * For each currency or unit property of the entry type that has a value in this row, pushes
     * number-format info to the card entry. It is pushed once per control, property class and
     * referenced number. The set is local, so this de-duplicates only within one row.
     */
    private void setNumFmtInfo(RowDataEntity rowObj) {
        CardEntry itemList = this.getView().getControl(ITEM_LIST);
        EntryProp entryProp = (EntryProp) this.getModel().getProperty(itemList.getEntryKey());
        Set<String> ctlNumber = new HashSet();
        for (IDataEntityProperty entryproperty : entryProp.getItemType().getProperties()) {
            if ((!(entryproperty instanceof CurrencyProp)) && (!(entryproperty instanceof UnitProp))) {
                continue;
            }
            DynamicObject o = (DynamicObject) entryproperty.getValueFast(rowObj.getDataEntity());
            if (o != null) {
                String key = itemList.getKey() + "." + entryproperty.getClass().getName() + "." + o.get("number");
                if (ctlNumber.add(key)) {
                    itemList.setNumFmtInfo(entryproperty, o);
                }
            }
        }
    }

    /**
     * Total count of marketable goods under the same filter used for the rows, which drives the
     * page count in paging and binding.
     */
    private int getRowCount() {
        long orderChannelId = getOrderChannelId();
        long saleOrgId = getSaleOrgId();
        long saleChannelId = getSaleChannelId();

        return (int) DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "getMarketableGoodsRecordCount", new Object[]{saleOrgId, saleChannelId, orderChannelId, getItemFilter()});
    }

    /**
     * Queries the ids of all marketable goods and keeps those whose promotion policy list is
     * non-empty. The map keys start with the item id before the first "_". A null policy map
     * caches nothing, and then no promotion restriction is applied.
     */
    private void getPromotionItemIds() {
        long orderChannelId = getOrderChannelId();
        long saleOrgId = getSaleOrgId();
        long saleChannelId = getSaleChannelId();
        QFilter filter = getItemFilter();

        List<Long> marketableGoodsIds = (List<Long>) DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "getMarketableGoodsId",
                new Object[]{saleOrgId, saleChannelId, orderChannelId, filter});
        Map<String, List<PromotionItemVo>> promotionPolicyMap = getPromotionPolicy(marketableGoodsIds);
        if (promotionPolicyMap == null) {
            return;
        }
        Set<Long> promotionItemIds = new HashSet<>(promotionPolicyMap.size());
        for (Map.Entry<String, List<PromotionItemVo>> entry : promotionPolicyMap.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                promotionItemIds.add(Long.valueOf(entry.getKey().split("_")[0]));
            }
        }

        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put(PROMOTION_ITEM_IDS, SerializationUtils.toJsonString(promotionItemIds));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (!this.triggerChangeEvent) {
            this.triggerChangeEvent = true;
            return;
        }
        String key = e.getProperty().getName();
        int index = this.getRowIndex(e);
        switch (key) {
            case "qty":
                // Rows using auxiliary properties get their quantity from the selector callback,
                // so no validation or cart write is done here.
                boolean isUseAuxpty = isUseAuxpty(index);
                if (isUseAuxpty) {
                    break;
                }
                BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", index);
                // Clamping re-fires this event with the capped value, which then runs the checks
                // below. For example 20000000 becomes 10000000. The return keeps the out-of-range
                // value from reaching the cart.
                if (qty.compareTo(QTY_MAX) > 0) {
                    this.getModel().setValue("qty", QTY_MAX, index);
                    return;
                }
                if (qty.compareTo(BigDecimal.ZERO) < 0) {
                    this.getModel().setValue("qty", BigDecimal.ZERO, index);
                    return;
                }

                // A non-zero quantity must reach the minimum and exceed it by a whole number of
                // steps. Example: minimum 5, step 3: 11 passes (6 / 3 leaves 0), while 10 fails (5
                // / 3 leaves 2) and is reset to 0. That reset re-fires the event and deletes the
                // cart entry. A step of 0 skips the remainder check.
                Map<String, BigDecimal> orderQuantityRule = getOrderQuantity(index);
                BigDecimal orderQty = orderQuantityRule.get("qty");
                BigDecimal orderMinQty = orderQuantityRule.get("minqty");
                if (qty.compareTo(BigDecimal.ZERO) != 0) {
                    if (qty.compareTo(orderMinQty) < 0) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("不满足订货批量，起订量%1$s，每次增加%2$s", "MallPlugin_2", "occ-ocdma-formplugin", new Object[0]), orderMinQty.stripTrailingZeros().toPlainString(), orderQty.stripTrailingZeros().toPlainString()));
                        this.getModel().setValue("qty", 0, index);
                        return;
                    } else if (orderQty.compareTo(BigDecimal.ZERO) > 0) {
                        BigDecimal[] dr = qty.subtract(orderMinQty).divideAndRemainder(orderQty);
                        if (dr[1].signum() != 0) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("不满足订货批量，起订量%1$s，每次增加%2$s", "MallPlugin_2", "occ-ocdma-formplugin", new Object[0]), orderMinQty.stripTrailingZeros().toPlainString(), orderQty.stripTrailingZeros().toPlainString()));
                            this.getModel().setValue("qty", 0, index);
                            return;
                        }
                    }
                }
                //购物车修改后，刷新购物车
                BigDecimal auxQty = (BigDecimal) this.getModel().getValue("auxqty",index);
                // Writes the row quantity to the cart with auxpty 0. A quantity of zero or less
                // deletes the cart entry.
                updateCartQty(index, getItemId(index), 0L, qty,auxQty);
                //计算购物车数目、总金额等数据
                setCartBadgeInfo();
                BigDecimal price = (BigDecimal) this.getModel().getValue("price", index);
                // Keeps the row amount equal to price times quantity after each accepted change.
                this.setValue(AMOUNT, price.multiply(qty), index);
                break;
            case PRICE_CLICK_COUNT:
                changeButton();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        switch (key) {
            case OCDMA_SELECT_AUXPTY:
            {
                if (closedCallBackEvent.getReturnData() != null){
                    HashMap<String,Object> returnData = (HashMap) closedCallBackEvent.getReturnData();
                    int index = (Integer) returnData.get("index");
                    long itemId = (Long) returnData.get("item");
                    long auxpty = (Long) returnData.get("auxpty");
                    BigDecimal qty = (BigDecimal) returnData.get("qty");
                    BigDecimal auxQty = (BigDecimal) returnData.get("auxqty");
                    updateCartQty(index, itemId, auxpty, qty,auxQty);
                    Map<String, BigDecimal> shoppingCartMap = getShoppingCartQty(itemId);
                    BigDecimal shoppingCartQty = shoppingCartMap.get("qty");
                    BigDecimal shoppingCartAuxQty = shoppingCartMap.get("auxqty");
                    setValue("qty", shoppingCartQty, index, false);
                    setValue("auxqty", shoppingCartAuxQty, index, false);
                    setCartBadgeInfo();
                    BigDecimal price = (BigDecimal) this.getModel().getValue("price", index);
                    setValue(AMOUNT, price.multiply(shoppingCartQty), index);
                    this.triggerChangeEvent = true;

                }
            }
            break;
            case "ocdma_goods_detail":
                // After the goods detail closes, each row's attention flag is recomputed from a
                // fresh query. The counter gives the row index in iteration order.
                DynamicObjectCollection itemList = this.getModel().getEntryEntity(ITEM_LIST);
                List<Long> attentionItemIds = ItemBusinessHelper.queryAttentionItemIds("ocdbd_item_attention", "itemid");
                if(itemList != null && !itemList.isEmpty())
                {
                    AtomicInteger index = new AtomicInteger();
                    for (DynamicObject itemInfo : itemList) {
                        int rowId = index.getAndIncrement();
                        if(attentionItemIds.contains(itemInfo.getLong("item_id"))) {
                            this.getModel().setValue("isattention", true, rowId);
                        } else {
                            this.getModel().setValue("isattention", false, rowId);
                        }
                    }
                }

                break;
        }
    }

    /**
     * A quantity of zero or less finds the cart entry for this item and auxpty and deletes it by
     * id, doing nothing if there is none. Otherwise it sends one new ocepfp_cart object holding
     * the quantities, the row's units and the auxpty to replaceCartQtyByQuickOrder. The index must
     * point at the row of the same item, because the units are read from it.
     */
    private void updateCartQty(int index, long itemId, long auxptyId, BigDecimal qty, BigDecimal auxQty) {
        long orderChannelId = getOrderChannelId();
        long saleOrgId = getSaleOrgId();
        long saleChannelId = getSaleChannelId();
        String supplyRelation = getSupplyRelation();

        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
            DynamicObject dynamicObject = (DynamicObject)DispatchServiceHelper.invokeBizService("occ","ocbmall","OrderService","getCartData",new Object[]{itemId,auxptyId, orderChannelId, saleOrgId, saleChannelId, supplyRelation});
            if (dynamicObject != null){
                String cartid = dynamicObject.getString("id");
                DispatchServiceHelper.invokeBizService("occ","ocbmall","OrderService","deleteCartByIds",new Object[]{Collections.singletonList(cartid),null});
            }
        } else {
            List<DynamicObject> dynamicObjectList = new ArrayList<>(1);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("ocepfp_cart");
            dynamicObject.set("item", itemId);
            dynamicObject.set("qty", qty);
            dynamicObject.set("auxqty", auxQty);
            dynamicObject.set("unit",getUnitId(index));
            dynamicObject.set("auxunit",getAuxUnitId(index));
            dynamicObject.set("auxpty", auxptyId);
            dynamicObjectList.add(dynamicObject);
            DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService","replaceCartQtyByQuickOrder",
                    new Object[]{orderChannelId, saleOrgId, saleChannelId, supplyRelation, dynamicObjectList});
        }


    }

    /**
     * 从父页面获取供应商ID
     */
    private Object getSupplierFromParent() {

        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return null;
        }

        FormShowParameter formShowParameter = parentView.getFormShowParameter();
        if (formShowParameter == null) {
            return null;
        }

        return formShowParameter.getCustomParam("supplierid");
    }

    /**
     * Returns one page of goods in one of two modes. With a sorted cache, it slices the cached ids
     * for the page and fetches them by an id filter without server paging. For example page 2 at
     * 10 rows takes indexes 10 to 19, clamped to the list size, and a start past the end returns
     * null. The fetch does not keep the slice order, so sortGoodsByPrice re-sorts the page.
     * Otherwise the server pages with the filter.
     */
    private DynamicObjectCollection getMarketableGoods(int pageIndex) {
        CardEntry itemList = this.getView().getControl(ITEM_LIST);
        AbstractGrid.GridState entryState = itemList.getEntryState();
        int pageRows = entryState.getPageRows();

        long orderChannelId = getOrderChannelId();
        long saleOrgId = getSaleOrgId();
        long saleChannelId = getSaleChannelId();
        QFilter filter = getItemFilter();

        if (isLoadItemIdFromCache()) {
            List<Long> cachedItemIds = getItemIdsFromCache();
            int startIndex = (pageIndex - 1) * pageRows;
            int endIndex = pageIndex * pageRows;
            if (startIndex > cachedItemIds.size()) {
                return null;
            }
            endIndex = Math.min(endIndex, cachedItemIds.size());
            List<Long> currentPageItemIds = new ArrayList<>(pageRows);
            for (int i = startIndex; i < endIndex; i++) {
                currentPageItemIds.add(cachedItemIds.get(i));
            }
            filter.and("id", "in", currentPageItemIds);
            return (DynamicObjectCollection) DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "getMarketableGoods",
                    new Object[]{saleOrgId, saleChannelId, orderChannelId, filter});
        } else {
            return (DynamicObjectCollection) DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "getMarketableGoods",
                    new Object[]{saleOrgId, saleChannelId, orderChannelId, filter, pageIndex, pageRows});
        }
    }

    private boolean isLoadItemIdFromCache() {
        IPageCache pageCache = this.getView().getPageCache();
        int priceClickCount = (Integer) this.getModel().getValue(PRICE_CLICK_COUNT);
        // 通过缓存控制获取从商品id的方式，只有点击了排序并且缓存中有数据时，从缓存控制
        return pageCache.get(PRICE_SORT_ITEM_IDS) != null && priceClickCount != 0;
    }

    /**
     * Deserializes the cached sorted id list, or returns an empty list when nothing is cached.
     */
    private List<Long> getItemIdsFromCache() {
        IPageCache pageCache = this.getView().getPageCache();
        if (pageCache.get(PRICE_SORT_ITEM_IDS) != null) {
            return (List<Long>) SerializationUtils.fromJsonString(pageCache.get(PRICE_SORT_ITEM_IDS), List.class);
        } else {
            return new ArrayList<>(0);
        }
    }

    /**
     * Returns two maps, "qty" and "auxqty", keyed by item id as a string. Cart rows of the same
     * item are summed, so entries of 2 and 3 for different auxpty give 5. Items not in the cart
     * are absent rather than zero.
     */
    private Map<String, Map<String, BigDecimal>> getShoppingCartQty(List<Long> marketableGoodsIds) {
        long orderChannelId = getOrderChannelId();
        long saleOrgId = getSaleOrgId();
        long saleChannelId = getSaleChannelId();
        String supplyRelation = getSupplyRelation();

        List<String> marketableGoodsIdList = marketableGoodsIds.stream().map(String::valueOf).collect(Collectors.toList());

        DynamicObjectCollection shoppingCartInfo = (DynamicObjectCollection) DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "getCartData",
                new Object[]{marketableGoodsIdList, orderChannelId, saleOrgId, saleChannelId, supplyRelation});
        Map<String, Map<String, BigDecimal>> mapCart = new HashMap<>(0);
        mapCart.put("qty",shoppingCartInfo.stream().collect(Collectors.toMap(k -> k.getString("item"), k -> k.getBigDecimal("qty"), (qty1, qty2) -> qty1.add(qty2))));
        mapCart.put("auxqty",shoppingCartInfo.stream().collect(Collectors.toMap(k -> k.getString("item"), k -> k.getBigDecimal("auxqty"), (qty1, qty2) -> qty1.add(qty2))));

        return mapCart;
    }

    /**
     * Single-item view of the cart totals; both values are null when the item is not in the cart.
     */
    private Map<String,BigDecimal> getShoppingCartQty(long marketableGoodsId) {
        Map<String, Map<String, BigDecimal>> mapShoppingCart = getShoppingCartQty(Collections.singletonList(marketableGoodsId));
        Map<String, BigDecimal> shoppingCartQty = mapShoppingCart.get("qty");
        Map<String, BigDecimal> shoppingCartAuxQty = mapShoppingCart.get("auxqty");
        BigDecimal qty = shoppingCartQty.get(String.valueOf(marketableGoodsId));
        BigDecimal auxQty = shoppingCartAuxQty.get(String.valueOf(marketableGoodsId));
        Map<String,BigDecimal> mapQty = new HashMap<>(0);
        mapQty.put("qty",qty);
        mapQty.put("auxqty",auxQty);
        return mapQty;
    }

    /**
     * Quantity of this row's cart entry for auxpty 0, or zero when there is none.
     */
    private BigDecimal getShoppingCartQty(int index) {
        long orderChannelId = getOrderChannelId();
        long saleOrgId = getSaleOrgId();
        long saleChannelId = getSaleChannelId();
        String supplyRelation = getSupplyRelation();
        long itemId = getItemId(index);
        DynamicObject shoppingCartInfo = (DynamicObject) DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "getCartData",
                new Object[]{itemId, 0L,orderChannelId, saleOrgId, saleChannelId, supplyRelation});

        if (shoppingCartInfo == null) {
            return BigDecimal.ZERO;
        }
        return shoppingCartInfo.getBigDecimal("qty");
    }

    /**
     * The parent's "supplierid" must be a String holding a number, because it is cast and parsed
     * as a long.
     */
    private long getLoginSupplyRelationId() {
        long channelAuthorizeId = B2BUserHelper.getLoginSupplyRelationId();
        Object supplier = this.getSupplierFromParent();
        if (supplier != null) {
            channelAuthorizeId = Long.parseLong((String) supplier);
        }
        return channelAuthorizeId;
    }

    /**
     * Sets the supply relation F7 by id, then reads it back as a loaded object to copy the order
     * channel, sale org, sale channel and relation type into the model. The currency comes from
     * the customer entry and stays 0 when there is none. The supplier name is the sale channel's
     * name for a channel supply relation and the sale org's name otherwise.
     */
    private void initGlobalInfo(long supplyRelationId) {
        this.setValue("supplyrelationid", supplyRelationId);
        DynamicObject channelAuthorize = (DynamicObject) this.getValue("supplyrelationid");
        long orderChannelId = channelAuthorize.getLong("orderchannel.id");
        long saleOrgId = channelAuthorize.getLong("saleorg.id");
        long saleChannelId = channelAuthorize.getLong("salechannel.id");
        String supplyRelation = channelAuthorize.getString("supplyrelation");

        DynamicObject customerEntity = UserInfoHelper.getCustomerEntryById(orderChannelId);
        long currencyId = 0L;
        if (customerEntity != null) {
            currencyId = customerEntity.getLong("currency");
        }
        getModel().setValue("orderchannelid", orderChannelId);
        getModel().setValue("saleorgid", saleOrgId);
        getModel().setValue("salechannelid", saleChannelId);
        getModel().setValue("supplyrelation", supplyRelation);
        getModel().setValue("currencyid", currencyId);
        if (ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation)) {
            getModel().setValue("suppliername", channelAuthorize.getString(String.join(".", "salechannel", "name")));
        } else {
            getModel().setValue("suppliername", channelAuthorize.getString(String.join(".", "saleorg", "name")));
        }
    }

    /**
     * Loads enabled first-level item classes of standard 1 in number order. It builds an "all" tab
     * followed by one tab per class, keyed by the class id, and getItemFilter later parses that
     * key back as a long. A blank localized name falls back to the plain name value.
     */
    private void initItemClass() {
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("level", QCP.equals, 1));
        qFilters.add(new QFilter("standard.id", QCP.equals, 1));
        qFilters.add(new QFilter("enable", QCP.equals, EnableStatusEnum.ENABLE.getValue()));
        DynamicObject[] itemClasses = BusinessDataServiceHelper.load("mdr_item_class", String.join(",", "id", "name", "number"),
                qFilters.toArray(new QFilter[0]), " number asc");

        List<Map<String, Object>> tab_items = new ArrayList<>(16);
        // 构造第一个所有的tab
        TabPageAp firstTabPageAp = new TabPageAp();
        firstTabPageAp.setKey(FIRST_TAB_PAGE_ID);
        firstTabPageAp.setName(new LocaleString(ResManager.loadKDString("全部", "MallPlugin_0", "occ-ocdma-formplugin", new Object[0])));
        Map<String, Object> firstTabPageMap = firstTabPageAp.createControl();
        firstTabPageMap.put(FIRST_TAB_PAGE_ID, firstTabPageAp);
        tab_items.add(firstTabPageMap);
        // 构造商品分类tab,点击后查询该分类下的商品
        for (DynamicObject itemClass : itemClasses) {
            TabPageAp tabPageAp = new TabPageAp();
            String tabPageId = itemClass.getString("id");
            tabPageAp.setKey(tabPageId);
            tabPageAp.setId(tabPageId);
            String name = itemClass.getLocaleString("name").getLocaleValue();
            if (StringUtils.isBlank(name)) {
                name = itemClass.getString("name");
            }
            tabPageAp.setName(new LocaleString(name));
            Map<String, Object> tabPageMap = tabPageAp.createControl();
            tabPageMap.put(tabPageId, tabPageAp);
            tab_items.add(tabPageMap);
        }

        Tab tabAp = this.getControl(ITEMCLASS_TAB);
        tabAp.addControls(tab_items);
    }

    /**
     * 获取物料行数据
     *
     * @param pageIndex 页码：从1开始
     */
    private void getEntryDataEntities(int pageIndex) {
        CardEntry itemList = this.getView().getControl(ITEM_LIST);
        AbstractGrid.GridState entryState = itemList.getEntryState();
        Integer pageRows = entryState.getPageRows();
        int rowCount = getRowCount();
        int pageCount = (rowCount) / pageRows + ((rowCount) % pageRows > 0 ? 1 : 0);

        if (pageIndex > pageCount)
            return;

        DynamicObjectCollection marketableGoodsCollection = getMarketableGoods(pageIndex);
        if (marketableGoodsCollection == null || marketableGoodsCollection.isEmpty()) {
            return;
        }

        List<Long> marketableGoodsIds = marketableGoodsCollection.stream().map(k -> k.getLong("id")).collect(Collectors.toList());
        Map<String, List<PromotionItemVo>> promotionPolicyMap = getPromotionPolicy(marketableGoodsIds);
        Map<String, Map<String, BigDecimal>> shoppingCartMap = getShoppingCartQty(marketableGoodsIds);
        Map<String, BigDecimal> shoppingCartQty = shoppingCartMap.get("qty");
        Map<String, BigDecimal> shoppingCartAuxQty = shoppingCartMap.get("auxqty");
        Map<Long, BigDecimal> priceMap = getPriceV2(marketableGoodsCollection, shoppingCartQty);

        List<DynamicObject> marketableGoodsList = sortGoodsByPrice(marketableGoodsCollection, priceMap);

        createNewEntryRows(marketableGoodsList, promotionPolicyMap, shoppingCartQty,shoppingCartAuxQty, priceMap);
    }

    /**
     * Orders one page by price according to the sort state: 1 ascending, 2 descending, anything
     * else as fetched. This matters in cached mode, where the fetch order is not the sorted order.
     * With server paging the sort applies only within the page.
     */
    private List<DynamicObject> sortGoodsByPrice(DynamicObjectCollection marketableGoodsCollection, Map<Long, BigDecimal> priceMap) {
        List<DynamicObject> marketableGoodsList = new ArrayList<>(marketableGoodsCollection.size());
        String sortType = "";
        int priceCount = (Integer) this.getModel().getValue(PRICE_CLICK_COUNT);
        if (priceCount != 0) {
            sortType = PRICE_BTN;
        }


        switch (sortType) {
            case PRICE_BTN:
                if (priceCount == 1) {
                    marketableGoodsList = marketableGoodsCollection.stream().sorted(Comparator.comparing(k -> priceMap.get(k.getLong("id")))).collect(Collectors.toList());
                } else if (priceCount == 2) {
                    marketableGoodsList = marketableGoodsCollection.stream().sorted(Comparator.comparing((DynamicObject k) -> priceMap.get(k.getLong("id"))).reversed()).collect(Collectors.toList());
                } else {
                    marketableGoodsList = new ArrayList<>(marketableGoodsCollection);
                }
                break;
            default:
                marketableGoodsList = new ArrayList<>(marketableGoodsCollection);
                break;
        }
        return marketableGoodsList;
    }

    /**
     * 查询促销
     */
    private Map<String, List<PromotionItemVo>> getPromotionPolicy(List<Long> marketableGoodsIds) {
        long orderChannelId = getOrderChannelId();
        long saleOrgId = getSaleOrgId();
        long saleChannelId = getSaleChannelId();
        String supplyRelation = getSupplyRelation();

        DynamicObjectCollection unitCollection = QueryServiceHelper.query("ocdbd_iteminfo", String.join(",", "id", "orderunit.id"),
                new QFilter[]{new QFilter("id", "in", marketableGoodsIds)});
        Map<Long, Long> unitMap = unitCollection.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("orderunit.id")));

        List<String> itemInfo = marketableGoodsIds.stream().map(r -> r + "_" + 0L + "_" + unitMap.get(r)).collect(Collectors.toCollection(ArrayList::new));

        return (Map<String, List<PromotionItemVo>>) DispatchServiceHelper.invokeBizService("occ", "ocbmall", "PromotionService", "getPromotionPolicy",
                new Object[]{orderChannelId, saleOrgId, saleChannelId, supplyRelation, itemInfo});
    }

    /**
     * Builds a new filter on every call, so callers may extend it. Enabled items only, plus a
     * full-text match on name, number and barcode when search text is present. On a class tab,
     * items whose class long number starts with the class number under standard 1; for example
     * number "01" matches "01%". Then the cached id restrictions, the published-status rule and
     * the attention/common-use filter key are added.
     */
    private QFilter getItemFilter() {
        QFilter qFilter = new QFilter("enable", "=", Checked.YES.toString());

        //搜索
        MobileSearch search = this.getView().getControl(SEARCH);
        String searchText = search.getText();
        if (StringUtil.isNotNull(searchText)) {
            qFilter.and(QMatches.ftlike(new String[]{searchText}, new String[]{"name, number, barcodenumber"}));
        }

        Tab tabAp = this.getControl(ITEMCLASS_TAB);
        String tabKey = tabAp.getCurrentTab();
        if (tabKey != null && !FIRST_TAB_PAGE_ID.equals(tabKey)) {
            QFilter[] qFilters = new QFilter[]{new QFilter("id", QCP.equals, Long.parseLong(tabKey))};
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("mdr_item_class", String.join(",", "number"), qFilters);
            String number = dynamicObject.getString("number");
            qFilter.and("itemclassentity.goodsclasssid.longnumber", QCP.like, number + "%");
            qFilter.and("itemclassentity.classstandardid", QCP.equals, 1);
        }

        IPageCache pageCache = this.getView().getPageCache();
        Set<Long> itemIds = new HashSet<>();
        // Promotion ids and priced ids each narrow the list. An empty promotion id set adds no id
        // filter at all.
        if (pageCache.get(PROMOTION_ITEM_IDS) != null) {
            List<Long> promotionItemIds = (List<Long>) SerializationUtils.fromJsonString(pageCache.get(PROMOTION_ITEM_IDS), List.class);
            itemIds.addAll(promotionItemIds);
        }

        // 控制零价商品不展示
        if (isItemPricePermitZero() && pageCache.get(ITEM_HASPRICE_IDS) != null) {
            List<Long> hasPriceItemIds = (List<Long>) SerializationUtils.fromJsonString(pageCache.get(ITEM_HASPRICE_IDS), List.class);
            qFilter.and("id", "in", hasPriceItemIds);
        }
        if (!itemIds.isEmpty()) {
            qFilter.and("id", "in", itemIds);
        }

        // 只显示已发布商品
        boolean isFromOcsaa = getIsFromOCSAA();
        // The status restriction applies when the parameter holds "3" and the page came from a
        // parent supplier, or when it holds "1" and it did not.
        String itemStatusControl = SysParamsUtil.getItemStatusControl();
        boolean ocbmallControl = itemStatusControl.contains("1");
        boolean ocsaaControl = itemStatusControl.contains("3");
        if (isFromOcsaa && ocsaaControl || !isFromOcsaa && ocbmallControl) {
            qFilter.and("itemstatus", "=", "0");
        }


        String filterKey = this.getView().getPageCache().get("filterkey");
        if ("attention".equals(filterKey))
        {
            //添加 关注过滤
            qFilter.and("id", "in", ItemBusinessHelper.queryAttentionItemIds("ocdbd_item_attention", "itemid", new ArrayList(itemIds)));
        }
        else if("commonuse".equals(filterKey))
        {
            //添加 常用过滤
            qFilter.and("id", "in", ItemBusinessHelper.queryAttentionItemIds("ocdbd_item_commonuse","itemid", new ArrayList(itemIds)));
        }

        return qFilter;
    }

    private boolean getIsFromOCSAA() {
        return this.getSupplierFromParent() != null;
    }

    /**
     * Builds one entry row per good: the supplier name, number, thumbnail, the cart qty and auxqty
     * (zero when the item is not in the cart), price and amount. It sets the item, material, unit
     * and auxiliary unit by primary key, plus promotion labels and the attention and common-use
     * flags. The rows are appended after the existing ones, so earlier pages stay in place.
     */
    private void createNewEntryRows(List<DynamicObject> marketableGoods, Map<String, List<PromotionItemVo>> promotionPolicyMap, Map<String, BigDecimal> shoppingCartQty, Map<String,BigDecimal> shoppingCartAuxQty, Map<Long, BigDecimal> priceMap) {
        if (marketableGoods.isEmpty()) {
            return;
        }

        EntityType entityType = this.getModel().getDataEntityType().getAllEntities().get(ITEM_LIST);

        Object supplier = getSupplier();
        List<DynamicObject> itemInfoList = new ArrayList<>(marketableGoods.size());

        //关注
        List<Long> attentionItemIds = ItemBusinessHelper.queryAttentionItemIds("ocdbd_item_attention", "itemid");
        //常用
        List<Long> commonuseItemIds = ItemBusinessHelper.queryAttentionItemIds("ocdbd_item_commonuse", "itemid");

        for (DynamicObject marketableGood : marketableGoods) {
            DynamicObject dataObject = new DynamicObject(entityType);
            long itemId = marketableGood.getLong("id");
            dataObject.set("supplier", supplier);
            dataObject.set("itemnumber",marketableGood.getString("number"));
            dataObject.set("auxpty", 0L);
            dataObject.set("thumbnail", marketableGood.get("thumbnail"));
            dataObject.set("qty", shoppingCartQty.getOrDefault(String.valueOf(itemId), BigDecimal.ZERO));
            dataObject.set("auxqty",shoppingCartAuxQty.getOrDefault(String.valueOf(itemId),BigDecimal.ZERO));
            dataObject.set("price", priceMap.getOrDefault(itemId, BigDecimal.ZERO));
            if (BigDecimal.ZERO.compareTo(dataObject.getBigDecimal("price")) == 0) {
                dataObject.set(ISZEROPRICE, true);
            }
            final BigDecimal price = DynamicObjectUtils.getBigDecimal(dataObject, "price");
            final BigDecimal qty = DynamicObjectUtils.getBigDecimal(dataObject, "qty");
            dataObject.set(AMOUNT, qty.multiply(price));
            DynamicObjectUtils.setDynamicObjectLPkValue(dataObject,"item",itemId);
            DynamicObjectUtils.setDynamicObjectLPkValue(dataObject,"material",marketableGood.getLong("material"));
            DynamicObjectUtils.setDynamicObjectLPkValue(dataObject,"unit", marketableGood.getLong("orderunit"));
            dataObject.set(UNIT_NAME, DynamicObjectUtils.getString(marketableGood, "orderunit.name"));
            DynamicObjectUtils.setDynamicObjectLPkValue(dataObject,"auxunit", marketableGood.getLong("assistunit"));

            // Uses the first policy entry whose key starts with this item id. Its labels are made
            // distinct, stripped of empty values and sorted, and the first six go into label0 to
            // label5. Example: labels "B", "A", "B" give label0 = "A" and label1 = "B".
            for (Map.Entry<String, List<PromotionItemVo>> promotionPolicyEntry : promotionPolicyMap.entrySet()) {
                if (!promotionPolicyEntry.getKey().split("_")[0].equals(String.valueOf(itemId))) {
                    continue;
                }
                List<PromotionItemVo> promotionPolicyList = promotionPolicyEntry.getValue();

                if (CollectionUtil.isNotNull(promotionPolicyList)) {
                    List<String> labelList = promotionPolicyList.stream()
                            .map(PromotionItemVo::getLable)
                            .flatMap(Collection::stream)
                            .distinct()
                            .filter(StringUtils::isNotEmpty)
                            .sorted()
                            .collect(Collectors.toList());
                    for (int i = 0; (i < labelList.size()) && (i < LABEL_NUMBER); i++) {
                        dataObject.set("label" + i, labelList.get(i));
                    }
                }
                break;
            }

            dataObject.set("isattention", attentionItemIds.contains(itemId));

            dataObject.set("iscommonuse", commonuseItemIds.contains(itemId));
            itemInfoList.add(dataObject);
        }

        // Loads the referenced objects behind the primary keys set above, so the material fields
        // read in the loop below are available.
        BusinessDataServiceHelper.loadRefence(itemInfoList.toArray(), this.getModel().getEntryEntity(ITEM_LIST).getDynamicObjectType());

        DynamicObjectCollection itemListCollection = this.getModel().getEntryEntity(ITEM_LIST);
        itemListCollection.addAll(itemInfoList);
        //设置是否启用复合单位
        String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
        // Walks the whole entry, including earlier pages, and marks rows whose add/reduce buttons
        // open the auxpty selector. It uses the same rule as add and reduce.
        for (DynamicObject itemEntry : itemListCollection) {
            DynamicObject material = DynamicObjectUtils.getDynamicObject(itemEntry, "material");
            boolean isUseAuxpty = DynamicObjectUtils.getBoolean(material, "isuseauxpty");
            boolean isOpenSelectAuxpty = (isUseAuxpty && StringUtils.equals(multiUnitOrder, "A")) || !StringUtils.equals(multiUnitOrder, "A");
            if (isOpenSelectAuxpty) {
                itemEntry.set("isuseauxpty", true);
            }
        }
        // Pushes the appended rows into the model's entry cache.
        this.getModel().updateEntryCache(itemListCollection);
    }

    /**
     * 供货关系
     */
    private long getSupplyRelationId() {
        // Reads the supply relation F7 set by initGlobalInfo; this and the channel getters below
        // need that field to be filled.
        return (long) getF7PKValue("supplyrelationid");
    }

    /**
     * 客户
     */
    private long getOrderChannelId() {
        // Order channel of the current supply relation.
        return getF7Value("supplyrelationid").getLong("orderchannel.id");
    }

    /**
     * 销售组织
     */
    private long getSaleOrgId() {
        return getF7Value("supplyrelationid").getLong("saleorg.id");
    }

    /**
     * 渠道
     */
    private long getSaleChannelId() {
        return getF7Value("supplyrelationid").getLong("salechannel.id");
    }

    private String getSupplyRelation() {
        return getF7Value("supplyrelationid").getString("supplyrelation");
    }

    private String getSupplier() {
        return (String) getModel().getValue("suppliername");
    }

    /**
     * 商品
     */
    private long getItemId(int index) {
        // Item primary key of the given row.
        return (long) this.getEntryF7PKValue(ITEM_LIST, "item", index);
    }

    /**
     * Auxiliary property id used for order-quantity rules; always 0 here.
     */
    private long getAuxptyId(int index) {
        return 0L;
    }

    /**
     * 单位
     */
    private long getUnitId(int index) {
        return (long) this.getEntryF7PKValue(ITEM_LIST, "unit", index);
    }


    /**
     * Auxiliary unit primary key of the row, or 0 when the row has none.
     */
    private long getAuxUnitId(int index) {
        Object val = this.getEntryF7PKValue(ITEM_LIST, "auxunit", index);
        if (val == null) {
            return 0L;
        }
        return CommonUtils.stringToLong(val);
    }

    /**
     * Returns item id to actual tax-inclusive price. When the zero-price parameter is on and
     * prices are cached, the JSON map is returned with its string keys turned back into longs.
     * Otherwise one request per good is built, using the cart quantity or 1, the channel's price
     * channel or 0, the sale channel as owner, and the relation type. Each result is found through
     * the key "item.unit.qty"; for example item 7, unit 3, quantity 1 gives "7.3.1". Goods without
     * a result get 0.
     */
    private Map<Long, BigDecimal> getPriceV2(DynamicObjectCollection marketableGoods, Map<String, BigDecimal> shoppingCartMap) {

        if (isItemPricePermitZero()) {
            IPageCache pageCache = this.getView().getPageCache();
            if (pageCache.get(ITEMTABLE_ITEM_PRICES) != null) {
                Map<Long, BigDecimal> cachedItemPrices = (Map<Long, BigDecimal>) SerializationUtils.fromJsonString(pageCache.get(ITEMTABLE_ITEM_PRICES), Map.class);
                Map<Long, BigDecimal> destMap = new HashMap<>(cachedItemPrices.size());
                for (Map.Entry entry : cachedItemPrices.entrySet()) {
                    destMap.put(Long.valueOf(entry.getKey().toString()), (BigDecimal) entry.getValue());
                }
                return destMap;
            }
        }

        long orderChannelId = getOrderChannelId();
        DynamicObject orderChannel = queryById("ocdbd_channel", "pricechannel", orderChannelId);
        long priceChannelId = orderChannel != null ? orderChannel.getLong("pricechannel") : 0L;
        long saleOrgId = getSaleOrgId();
        long saleChannelId = getSaleChannelId();

        // 取客户的结算币别
        DynamicObject settleCurrency = (DynamicObject) this.getModel().getValue("currencyid");
        final long currencyId = settleCurrency.getLong("id");
        List<PriceFetchParam> fetchPriceParamList = new ArrayList<>();
        Map<String, String> itemPriceMap = new HashMap<>(6);

        String supplyRelation = this.getModel().getValue("supplyrelation").toString();

        for (DynamicObject marketableGood : marketableGoods) {
            final long itemId = marketableGood.getLong("id");
            final long unitId = marketableGood.getLong("orderunit.id");
            BigDecimal qty = shoppingCartMap.getOrDefault(String.valueOf(itemId), BigDecimal.ZERO);
            if (BigDecimal.ZERO.compareTo(qty) == 0) {
                qty = BigDecimal.ONE;
            }
            PriceFetchParam priceFetchParam = OrderHelper.builderPriceFetchParam(saleOrgId, priceChannelId, itemId, 0L, unitId, currencyId, qty);
            priceFetchParam.setOwnerId(saleChannelId);

            priceFetchParam.setChannelSupplyRelation(ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation) ? ChannelSupplyRelation.SUPPLY_CHANNEL : ChannelSupplyRelation.SUPPLY_ORG);
            // Maps the composite key to the request's unique key, because the batch result is
            // keyed by the latter.
            itemPriceMap.put(String.join(".", Long.toString(itemId), Long.toString(unitId), qty.toString()), priceFetchParam.getParamUniKey());
            fetchPriceParamList.add(priceFetchParam);
        }

        Map<Long, BigDecimal> priceResultMap = new HashMap<>(marketableGoods.size());

        Map<String, PriceFetchResult> priceMap = PriceServiceUtil.batchGetItemPrice(fetchPriceParamList);
        for (DynamicObject marketableGood : marketableGoods) {
            final long itemId = marketableGood.getLong("id");
            final long unitId = marketableGood.getLong("orderunit.id");
            // The material tax rate is passed to the price conversion together with the settlement
            // currency and quantity.
            BigDecimal taxRate = marketableGood.getBigDecimal("material.taxrate.taxrate");
            BigDecimal qty = shoppingCartMap.getOrDefault(String.valueOf(itemId), BigDecimal.ZERO);
            if (BigDecimal.ZERO.compareTo(qty) == 0) {
                qty = BigDecimal.ONE;
            }

            String key = String.join(".", Long.toString(itemId), Long.toString(unitId), qty.toString());

            PriceFetchResult priceFetchResult = priceMap.get(itemPriceMap.get(key));
            BigDecimal price = BigDecimal.ZERO;
            if (priceFetchResult != null) {
                Map<String, Object> priceDetailMap = OrderHelper.getPriceMap(priceFetchResult, settleCurrency, qty, taxRate, BigDecimal.ZERO, BigDecimal.ZERO);
                price = priceDetailMap != null ? (BigDecimal) priceDetailMap.get("actualtaxprice") : BigDecimal.ZERO;
            }
            priceResultMap.put(itemId, price);

        }

        return priceResultMap;
    }

    /**
     * Single-row query by id returning only the requested fields, or null when no row matches.
     */
    private DynamicObject queryById(String formId, String selectFields, Object pkValue) {
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("id", QCP.equals, pkValue));
        return QueryServiceHelper.queryOne(formId, selectFields,
                qFilters.toArray(new QFilter[0]));
    }

    /**
     * Returns sorting to state 0, removes the bold and drops the sorted id cache, so the next sort
     * re-prices under the current filter. Setting the state can run changeButton, which bolds the
     * button. The bold is therefore removed after the value is set.
     */
    private void resetButton() {
        this.getModel().setValue(PRICE_CLICK_COUNT, 0);
        Control priceBtn = this.getView().getControl(PRICE_BTN);
        MobileControlUtils.ControlSetFontWeight(priceBtn, false);
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.remove(PRICE_SORT_ITEM_IDS);
    }

    /**
     * Order-quantity rule for the row's item and unit with auxpty 0. Callers read "qty" as the
     * step and "minqty" as the minimum.
     */
    protected Map<String, BigDecimal> getOrderQuantity(int index) {
        return OrderQuantityUtil.getOrderQuantityRlue(getSaleOrgId(), getOrderChannelId(), getItemId(index), getUnitId(index), getAuxptyId(index), this.getPageCache());
    }

    /**
     * False when the row has no material; otherwise the material's isuseauxpty flag.
     */
    private boolean isUseAuxpty(int index) {
        DynamicObject entryRowEntity = getModel().getEntryRowEntity(ITEM_LIST, index);
        DynamicObject material = entryRowEntity.getDynamicObject("material");
        return material != null && material.getBoolean("isuseauxpty");
    }


}
