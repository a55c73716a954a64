/*
 * Builds the mobile ordering home page: the banner carousel, the prepayment and rebate totals, the
 * followed and promotion item counts, the product showcase windows, and shortcut buttons that
 * switch the parent page or open floating forms. beforeBindData first gets a channel authorization
 * id and stores it in the supplyrelationid field. Every getter for order channel, sale org, sale
 * channel and supply relation reads that field, so no later step runs when the id is 0. Showcase
 * data comes from order services and is cached in the ocdma app cache per order channel, while the
 * promotion count is computed only when the client fires the promotiongoods callback registered
 * during binding. Choices returned by the all-apps form are routed to the same navigation actions
 * the buttons use.
 */
package kd.occ.ocdma.formplugin.home;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.CarouselFigure;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.business.promotion.PromotionHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.util.LogUtil;

/**
 * 订货首页
 *
 */
public class HomePlugin extends OcdmaFormMobPlugin {
    // 轮播图
    private static final String CAROUSELFIGUREAP = "carouselfigureap";

    // 活动商品
    private static final String QUICK_PROMOTION = "activity";

    // 再次购买
    private static final String QUICK_BUYAGAIN = "buyagain";
    // 返利余额明细
    private static final String QUICK_REBATEDETAIL = "rebatedetail";
    // 全部应用
    private static final String QUICK_ALLAPP = "allapp";
    // 市场费用申请
    private static final String QUICK_COSTAPPLY = "costapply";
    // 我的收益
    private static final String QUICK_MONEYINCOME = "moneyincome";


    //关注
    private static final String QUICK_FOLLOW = "follow";

    // 发货确认
    private static final String QUICK_DELIVERYCONFIRM = "deliveryconfirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key registered here needs a case in click; a key without one reaches the default
        // branch and does nothing.
        this.addClickListeners(new String[]{QUICK_BUYAGAIN, QUICK_PROMOTION, QUICK_REBATEDETAIL,
                QUICK_ALLAPP, QUICK_COSTAPPLY, QUICK_MONEYINCOME, QUICK_FOLLOW, QUICK_DELIVERYCONFIRM});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        CarouselFigure carouselFigure = this.getControl(CAROUSELFIGUREAP);
        // The carousel is filled from ocdma_banner base data before the authorization check, so
        // the banner still shows when the method returns early.
        carouselFigure.setBasdataNumber("ocdma_banner");
        carouselFigure.updateValue();

        long supplyRelationId = getChannelAuthorize();
        // An id of 0 means no authorization was found; returning here skips every step below, each
        // of which reads channel ids through the supplyrelationid field.
        if (supplyRelationId == 0) {
            return;
        }
        // This must come before the loaders below, because getOrderChannelId, getSaleOrgId and the
        // other getters read this field's F7 value.
        this.setValue("supplyrelationid", supplyRelationId);

        loadShowWindow();    // 首页导航窗口

        //获取当前登录用户余额渠道的返利账户信息
        this.loadRebateAmount(this.getOrderChannelId());

        // The promotion count is not loaded during binding; clientCallBack runs getPromotionGoods
        // when the client returns this named callback.
        getView().addClientCallBack("promotiongoods");

        // 关注商品
        loadAttentionItemCount();
    }

    /**
     * 关注商品
     */
    private void loadAttentionItemCount() {
        Label followMessage = this.getControl("followmessage");

        long orderChannelId = this.getOrderChannelId();
        long saleOrgId = this.getSaleOrgId();
        long saleChannelId = this.getSaleChannelId();
        // The filter is null when item status control is off, and the service then gets no status
        // condition.
        QFilter filter = getItemStatusQFilter(null);// 商品状态为“可售”
        DynamicObjectCollection marketableGoods = (DynamicObjectCollection)
                DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "getMarketableGoods",
                        new Object[]{saleOrgId, saleChannelId, orderChannelId, filter});
        // With no marketable goods no followed item can be counted, so 0 is shown without querying
        // attention records.
        if (marketableGoods == null || marketableGoods.isEmpty()) {
            followMessage.setText("0");
            return;
        }

        List<Long> marketableGoodIds = marketableGoods.stream().map(k -> k.getLong("id")).collect(Collectors.toList());
        // The label shows how many ids come back for the marketable id list; for example, 4
        // returned ids give the text 4.
        List<Long> attentionIds = ItemBusinessHelper.queryAttentionItemIds(
                "ocdbd_item_attention", "itemid", marketableGoodIds);
        followMessage.setText(attentionIds.size() + "");
    }

    /**
     * 获取我的预存余额和我的返利
     *
     * @param orderChannelId
     */
    private void loadRebateAmount(long orderChannelId) {
        DynamicObject orderChannel = BusinessDataServiceHelper.loadSingle(orderChannelId, "ocdbd_channel");
        // A missing channel falls back to balance channel 0, which is still sent to the rebate
        // service.
        long balanceChannelId = orderChannel != null ? orderChannel.getLong("balancechannel_id") : 0L;
        Label prepaymentAmount_label = this.getControl("prepaymentamount");
        // Account type C fills the prepayment label and type A fills the rebate label, and both
        // use the same balance channel.
        BigDecimal prepaymentAmount = getRebateAccount(balanceChannelId, "C");
        // The value is rounded half up to two places, so 12.345 becomes 12.35; with a positive
        // scale toEngineeringString gives plain digits, not exponent form.
        prepaymentAmount_label.setText(prepaymentAmount.setScale(2, RoundingMode.HALF_UP).toEngineeringString());

        Label rebateAmount_label = this.getControl("rebateamount");
        BigDecimal rebateAmount = getRebateAccount(balanceChannelId, "A");
        rebateAmount_label.setText(rebateAmount.setScale(2, RoundingMode.HALF_UP).toEngineeringString());
    }

    /**
     * 获取余额账户信息
     *
     * @param balanceChannelId
     * @param accountType
     * @return
     */
    private BigDecimal getRebateAccount(long balanceChannelId, String accountType) {
        BigDecimal defaultAmount = BigDecimal.ZERO;
        // Any failure, including a null result or a missing "data" node, is logged and shown as
        // zero so the home page still loads. A missing total is shown as zero too.
        try {
            JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService(
                    "occ", "occba", "Occba_rebateService",
                    "getCollectAccountAmount", new Object[]{balanceChannelId + "", accountType});
            BigDecimal totalAmount = result.getJSONObject("data").getBigDecimal("totalAmount");
            return totalAmount != null ? totalAmount : defaultAmount;
        } catch (Exception e) {
            LogUtil.info(this.getClass(), e);
            return defaultAmount;
        }
    }

    // 点击事件
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The three parent-view cases do nothing when this page has no parent view.
        switch (key) {
            case QUICK_BUYAGAIN:
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    parentView.invokeOperation("saleorder");
                    // sendFormAction sends the parent view's pending operation together with this
                    // view's response.
                    getView().sendFormAction(parentView);
                }
                break;
            case QUICK_PROMOTION:
                parentView = this.getView().getParentView();
                if (parentView != null) {
                    IPageCache pageCache = parentView.getService(IPageCache.class);
                    // The flag is written to the parent's page cache before mall is invoked, so it
                    // is already set when that operation runs.
                    pageCache.put("isFromHomePromotion", "true");
                    parentView.invokeOperation("mall");
                    getView().sendFormAction(parentView);
                }
                break;
            case QUICK_REBATEDETAIL:
                jumpToRebatePage();
                break;
            case QUICK_ALLAPP:
                jumpToAllAppPage();
                break;
            case QUICK_COSTAPPLY:
                jumpToMarketCostApply();
                break;
            case QUICK_MONEYINCOME:
                jumpToMoneyIncome();
                break;
            case QUICK_FOLLOW:
                parentView = this.getView().getParentView();
                if (parentView != null) {
                    IPageCache pageCache = parentView.getService(IPageCache.class);
                    // This follows the same path as the promotion case but sets the
                    // isFromHomeAttention flag.
                    pageCache.put("isFromHomeAttention", "true");
                    parentView.invokeOperation("mall");
                    getView().sendFormAction(parentView);
                }
                break;
            case QUICK_DELIVERYCONFIRM:
                MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
                // Like every floating form here except the all-apps form, this one opens without a
                // close callback.
                mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);// 浮动显示页面
                mobileBillShowParameter.setFormId("ocdma_deliveryconfirm");
                getView().showForm(mobileBillShowParameter);
                break;
            default:
                break;
        }
    }


    /**
     * 显示迷你表单（我的收益）
     */
    private void jumpToMoneyIncome() {
        MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
        mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);// 浮动显示页面
        // The view parameter is passed to the amount index form; jumpToRebatePage opens the same
        // form without it.
        mobileBillShowParameter.setCustomParam("view", "paymenthistory");
        mobileBillShowParameter.setFormId("ocdma_amountindex");
        getView().showForm(mobileBillShowParameter);
    }

    /**
     * 显示迷你表单（市场费用申请）
     */
    private void jumpToMarketCostApply() {
        MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
        mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);// 浮动显示页面
        mobileBillShowParameter.setFormId("ocdma_marketcost_apply");
        getView().showForm(mobileBillShowParameter);
    }

    /**
     * 打开全部应用迷你表单
     */
    private void jumpToAllAppPage() {
        MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
        mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);// 浮动显示页面
        mobileBillShowParameter.setFormId("ocdma_allapp");
        // closedCallBack matches the action id allapp to route the choice the form returns.
        CloseCallBack closeCallBack = new CloseCallBack(this, "allapp");
        mobileBillShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(mobileBillShowParameter);
    }

    /**
     * 全部应用返回信息确认
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the allapp action is handled here, but every action id is still passed to super at
        // the end.
        String key = closedCallBackEvent.getActionId();
        if ("allapp".equals(key)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            IFormView parentView = getView().getParentView();
            // The return value is matched by its string form. For example, ordersign switches the
            // parent to saleorder and sets the ordersign flag in its page cache, and unknown
            // values do nothing.
            switch (returnData.toString()) {
                case "mall":
                    if (parentView != null) {
                        parentView.invokeOperation("mall");
                        getView().sendFormAction(parentView);
                    }
                    break;
                case "saleorder":
                    if (parentView != null) {
                        parentView.invokeOperation("saleorder");
                        getView().sendFormAction(parentView);
                    }
                    break;
                case "ordersign":
                    if (parentView != null) {
                        parentView.invokeOperation("saleorder");
                        parentView.getPageCache().put("ordersign", "true");
                        getView().sendFormAction(parentView);
                    }
                    break;
                case "moneyincome":
                    jumpToMoneyIncome();
                    break;
                case "returnorder":
                    // Return order, delivery confirm and delivery service run operations on this
                    // view itself, not on the parent.
                    getView().invokeOperation("openreturnorder");
                    break;
                case "mybalance":
                    jumpToRebatePage();
                    break;
                case "deliveryconfirm":
                    getView().invokeOperation("opendeliveryconfirm");
                    break;
                case "deliveryserivce":
                    getView().invokeOperation("opendeliveryserivce");
                    break;
                default:
                    break;
            }
        }

        super.closedCallBack(closedCallBackEvent);
    }


    /**
     * 显示迷你表单（余额明细）
     */
    private void jumpToRebatePage() {
        MobileFormShowParameter mobileBillShowParameter = new MobileFormShowParameter();
        mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);// 浮动显示页面
        mobileBillShowParameter.setFormId("ocdma_amountindex");
        getView().showForm(mobileBillShowParameter);
    }

    /* 活动商品数量 */
    private void getPromotionGoods() {
        // This runs from clientCallBack after beforeBindData has stored supplyrelationid, which
        // the getters below read.
        long orderChannelId = this.getOrderChannelId();
        long saleOrgId = this.getSaleOrgId();
        long saleChannelId = this.getSaleChannelId();
        String supplyRelation = this.getSupplyRelation();
        Label activityMessage = this.getControl("activitymessage");

        // 获取可售商品列表
        DynamicObjectCollection marketableGoods = getMarketableGoods(orderChannelId, saleOrgId, saleChannelId);
        if (marketableGoods == null || marketableGoods.isEmpty()) {
            activityMessage.setText("0");
            return;
        }

        // 获取商品ID列表
        List<String> marketableGoodIds = marketableGoods.stream().map(k -> k.getString("id")).collect(Collectors.toList());

        // 获取促销政策
        Map<Long, List<Object>> promotionPolicyMap = PromotionHelper.getPromotionPolicy(orderChannelId, saleOrgId, saleChannelId, supplyRelation, marketableGoodIds);
        // The count is the number of keys in the policy map, so three keys show 3, whatever each
        // list holds.
        int promotionGoodsNumber = promotionPolicyMap.size();
        activityMessage.setText(String.valueOf(promotionGoodsNumber));
    }

    /**
     * 获取商品状态是可售的
     */
    private QFilter getItemStatusQFilter(QFilter filter) {

        // Status filtering applies only when the parameter string contains 1; otherwise null is
        // returned and any filter passed in is left unchanged.
        String itemStatusControl = SysParamsUtil.getItemStatusControl();
        boolean ocbmallControl = itemStatusControl.contains("1");
        if (ocbmallControl) {
            if (filter == null) {
                return new QFilter("itemstatus", "=", "0");
            }
            // The passed filter is changed in place, so a caller that ignores the return value
            // still gets the status condition.
            filter.and("itemstatus", "=", "0");
            return filter;
        }
        return null;
    }

    /**
     * 获取商品列表
     *
     * @param orderChannelId
     * @param saleOrgId
     * @param saleChannelId
     * @return
     */
    private DynamicObjectCollection getMarketableGoods(long orderChannelId, long saleOrgId, long saleChannelId) {
        // 排除指定商品类型
        QFilter filter = new QFilter("itemtypeid", "!=", 870945697287898112L);
        // The return value is not needed, because the filter is extended in place when status
        // control is on and stays the type exclusion alone when it is off.
        getItemStatusQFilter(filter);

        return (DynamicObjectCollection)
                DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "getMarketableGoods",
                        new Object[]{saleOrgId, saleChannelId, orderChannelId, filter});
    }

    /**
     * 首页窗口展示
     * @param itemList   首页陈列窗
     * @param title      标题
     * @param supplierId 供应商id
     * @param supplyRelationId 渠道供货关系id
     */
    private void showWindow(List<JSONObject> itemList, String title, long supplierId, long supplyRelationId) {
        // 过滤商品
        filterItem(itemList, supplierId);

        // The form opens as a new tab page with target key showwindow; in type B mode this method
        // is called once per item type with that same target key.
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.setFormId("ocdma_showwindow");

        OpenStyle openStyle = mobileFormShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.NewTabPage);
        openStyle.setTargetKey("showwindow");

        mobileFormShowParameter.setCustomParam("title", title);
        // The filtered list is passed, so items removed by filterItem never reach the showcase
        // form.
        mobileFormShowParameter.setCustomParam("itemList", itemList);
        mobileFormShowParameter.setCustomParam("supplyRelationId", supplyRelationId);

        getView().showForm(mobileFormShowParameter);
    }

    /**
     * 过滤不属于当前供货商的商品
     * @param itemList
     * @param supplierId   0表示不过滤
     */
    private void filterItem(List<JSONObject> itemList, long supplierId) {
        // A supplier id of 0 keeps every item, and an empty list has nothing to remove.
        if (supplierId == 0 || CollectionUtils.isEmpty(itemList)){
            return;
        }
        // Items are removed from the caller's list in place. An item's supplier is its
        // saleCustomerId when its own supplyRelation is the supply-channel value, otherwise its
        // saleorgid; with supplierId 100, an item with saleorgid 200 is removed.
        itemList.removeIf(item -> {
            String supplyRelation = item.getString("supplyRelation");
            long itemSupplierId;    //供货商id
            if (ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation)){
                itemSupplierId = item.getLong("saleCustomerId");
            }else {
                itemSupplierId = item.getLong("saleorgid");
            }

            return itemSupplierId != supplierId;
        });
    }

    /**
     * Chooses the showcase content and shows it. The supplier is the sale channel when the supply
     * relation is the supply-channel value and the sale org otherwise, and showWindow uses it to
     * filter items.
     */
    private void loadShowWindow(){
        long orderChannelId = this.getOrderChannelId();
        long saleOrgId = this.getSaleOrgId();
        long saleChannelId = this.getSaleChannelId();
        String supplyRelation = this.getSupplyRelation();
        long supplierId;    //供货商
        if (ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation)) {
            supplierId = saleChannelId;
        } else {
            supplierId = saleOrgId;
        }

        // The SY02 home config's enabled item type entries decide between mode A and mode B.
        DynamicObject firstPageCfgData = findFirstPageCfgData();
        DynamicObjectCollection itemTypeList = getItemTypeList(firstPageCfgData);
        IAppCache appCache = AppCache.get("ocdma");
        // The entry is cached under lasttopitem_01 plus the order channel id and is reused while
        // its type matches, so service data is fetched again only when the entry is missing or the
        // mode has changed.
        JSONObject data = appCache.get("lasttopitem_01" + orderChannelId, JSONObject.class);
        // For example, a config with no enabled item types gives type A.
        String type = CollectionUtils.isEmpty(itemTypeList) ? "A" : "B";   // 首页显示数据类型，A-订货量最多，B-商品分类

        // 显示类型与缓存不一致时重新生成缓存
        boolean isSameType = data != null && data.getString("type").equalsIgnoreCase(type);
        if (data == null || !isSameType) {
            data = new JSONObject();
            if ("A".equalsIgnoreCase(type)) {   //订货量最多
                List<JSONObject> itemList = (List<JSONObject>) DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "getMostAmountOrderGoods",
                        new Object[]{orderChannelId});

                data.put("type", "A");
                // 只显示前10个数据
                data.put("data", SerializationUtils.toJsonString(itemList != null && itemList.size() > 10 ? itemList.subList(0, 10) : itemList));
            } else {
                Map<Long, List<JSONObject>> marketableGoodsMap = (Map<Long, List<JSONObject>>)
                        DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "getShowItemListGroupByType",
                                new Object[]{orderChannelId, itemTypeList});

                data.put("type", "B");
                // Each group list is serialized to its own JSON string, so the stored map is Long
                // key to string. Reading it back below depends on this two-level encoding.
                data.put("data", SerializationUtils.toJsonString(marketableGoodsMap.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, entry -> SerializationUtils.toJsonString(entry.getValue())))));
            }
            appCache.put("lasttopitem_01" + orderChannelId, data);
        }

        // Both branches read the data node whether it was just built or came from the cache, so
        // both cases share one rendering path.
        if ("A".equalsIgnoreCase(type)) {
            List<JSONObject> itemList = SerializationUtils.fromJsonStringToList(data.get("data").toString(), JSONObject.class);
            showWindow(itemList, ResManager.loadKDString("最近一个月订货量最多的商品", "HomePlugin_0", "occ-ocdma-formplugin"), supplierId,getSupplyRelationId());
        } else {
            // Deserialization yields String keys; they are converted back with Long.valueOf so
            // lookups by item type id in updateItemTypeGoodsExhibition match.
            Map<String, String> stringMap = SerializationUtils.fromJsonString(data.get("data").toString(), Map.class);
            Map<Long, List<JSONObject>> marketableGoodsMap = stringMap.entrySet().stream().collect(Collectors.toMap(entry -> Long.valueOf(entry.getKey()),
                    entry -> SerializationUtils.fromJsonStringToList(entry.getValue().toString(), JSONObject.class)));
            updateItemTypeGoodsExhibition(itemTypeList, marketableGoodsMap, orderChannelId,supplierId,getSupplyRelationId());
        }
    }

    /**
     * 按商品分类展示陈列窗
     *
     * @param itemTypeList       商品分类列表
     * @param marketableGoodsMap 按分类分组的商品列表
     * @param supplierId          供货商id
     * @param supplyRelationId   渠道供货关系id
     */
    private void updateItemTypeGoodsExhibition(DynamicObjectCollection itemTypeList, Map<Long, List<JSONObject>> marketableGoodsMap, long orderChannelId, long supplierId, long supplyRelationId) {
        // 排序：按配置分类的层级排序，层级越小越优先显示
        itemTypeList.sort(Comparator.comparingInt(itemType -> itemType.getInt("typelevel")));
        // The sort reorders the passed collection itself; type levels 3, 1, 2 are shown in the
        // order 1, 2, 3. A type with no group in the map gives a null item list to showWindow.
        for (DynamicObject itemType : itemTypeList) {
            long itemTypeId = itemType.getLong("id");
            List<JSONObject> itemList = marketableGoodsMap.get(itemTypeId);
            showWindow(itemList, itemType.getString("itemtype"), supplierId, supplyRelationId);
        }
    }


    /**
     * 获取编码为SY02的首页配置
     *
     * @return
     */
    private DynamicObject findFirstPageCfgData() {
        QFilter filters = new QFilter("number", "=", "SY02");
        // The config is loaded through the cache by number SY02, and getItemTypeList reads this
        // result directly.
        return BusinessDataServiceHelper.loadSingleFromCache("ocdbd_firstpageconfig", filters.toArray());
    }

    /**
     * 商品分类列表
     *
     * @param firstPageCfg
     * @return
     */
    private DynamicObjectCollection getItemTypeList(DynamicObject firstPageCfg) {
        DynamicObjectCollection dynamicObjectCollection = firstPageCfg.getDynamicObjectCollection("usetypeentity");
        // 过滤未启用商品分类
        dynamicObjectCollection.removeIf(itemType -> !itemType.getBoolean("typeusestatus"));
        return firstPageCfg.getDynamicObjectCollection("usetypeentity");
    }

    /**
     * 获取默认订货渠道
     *
     * @param customerEntity
     * @return
     */
    private long getDefaultOrderCustomerId(ExtDynamicObject customerEntity) {
        // A null entity shows a prompt to set the user channel and returns 0.
        if (customerEntity != null) {
            return customerEntity.getLong("channel");
        }
        getView().showMessage(ResManager.loadKDString("未设置用户渠道，请先设置用户渠道", "HomePlugin_1", "occ-ocdma-formplugin"));
        return 0L;
    }

    /**
     * 获取供应商
     *
     * @param customerEntity
     * @return
     */
    private long getSupplierId(ExtDynamicObject customerEntity) {
        // 获取供货渠道ID
        long supplierId = 0L;

        if (customerEntity != null) {
            // The entity's supplierid is used as a channel authorization id. The supplier is that
            // record's sale channel for supply-channel relations and its sale org otherwise.
            long supplyRelationId = customerEntity.getLong("supplierid");
            QFilter qFilter = new QFilter("id", "=", supplyRelationId);
            DynamicObject queryOne = QueryServiceHelper.queryOne("ocdbd_channel_authorize",
                    "supplyrelation,saleorg,salechannel", qFilter.toArray());
            if (queryOne != null) {
                String supplyRelation = queryOne.getString("supplyrelation");
                if (ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation)) {
                    supplierId = queryOne.getLong("salechannel");
                } else {
                    supplierId = queryOne.getLong("saleorg");
                }
            }
        }
        // The result stays 0 when the entity is null or no authorization record matches.
        return supplierId;
    }

    /**
     * 获取渠道授权ID
     *
     * @return
     */
    private long getSupplyRelationId() {
        // The F7 primary key is cast to long, which works only after beforeBindData has stored
        // supplyrelationid.
        return (long) this.getF7PKValue("supplyrelationid");
    }

    /**
     * 获取订货渠道ID
     *
     * @return
     */
    private long getOrderChannelId() {
        // The order channel is read from the authorization record in the supplyrelationid field,
        // the same record the three getters below read.
        return this.getF7Value("supplyrelationid").getLong("orderchannel.id");
    }

    /**
     * 获取销售组织ID
     *
     * @return
     */
    private long getSaleOrgId() {
        return this.getF7Value("supplyrelationid").getLong("saleorg.id");
    }

    /**
     * 获取销售渠道ID
     *
     * @return
     */
    private long getSaleChannelId() {
        return this.getF7Value("supplyrelationid").getLong("salechannel.id");
    }

    /**
     * 获取供货关系
     *
     * @return
     */
    private String getSupplyRelation() {
        return this.getF7Value("supplyrelationid").getString("supplyrelation");
    }

    public void clientCallBack(ClientCallBackEvent e) {
        // Only the promotiongoods callback added in beforeBindData is handled; other names are
        // ignored.
        if ("promotiongoods".equals(e.getName())) {
            getPromotionGoods();
        }
    }

}
