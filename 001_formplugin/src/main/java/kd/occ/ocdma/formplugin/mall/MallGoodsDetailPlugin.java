/*
 * Runs a mobile mall goods-detail form: on creation it reads the item, auxiliary property, parent
 * row index and supply relation from the show parameters. From these it fills the supplier name,
 * promotion policies, goods data, price, description, image carousel and attention flag. Clicks go
 * to jumping to the cart, adding to the cart, expanding or collapsing the promotion list, and
 * toggling attention. Adding either opens an auxiliary-property picker, whose close callback saves
 * the cart, or saves directly using order-quantity rules. Both paths then refresh the parent mall
 * row and cart badge. Every channel, org and supply-relation getter reads the supplyrelationid
 * value, so afterCreateNewData must set it before any other step runs.
 */
package kd.occ.ocdma.formplugin.mall;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.container.MessageCarouselContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.business.b2b.OrderHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.util.OrderQuantityUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.business.item.ItemHelper;
import kd.occ.ocdma.business.promotion.PromotionHelper;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.occ.ocepfp.common.util.BigDecimalUtil;
import kd.occ.ocepfp.common.util.CollectionUtil;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.common.util.StringUtil;

/**
 *小程序商品详情页面
 *
 */
public class MallGoodsDetailPlugin extends OcdmaFormMobPlugin {

    /**
     *购物车
     */
    private static final String CART = "cart";
    /**
     *加入购物车
     */
    private static final String ADD_CART = "addcart";
    /**
     * Holds the page-cache key for the serialized policy list; PROMOTION_POLICY_KEY has the same
     * string and is used as the control key to hide when there are no policies.
     */
    private static final String PROMOTION_POLICY = "promotion_policy";
    private static final String PROMOTION_MORE_BTN = "promotion_more";
    private static final String PROMOTION_LESS_BTN = "promotion_less";
    private static final String PROMOTION_ENTITY = "promotion_entity";
    private static final String PROMOTION_POLICY_KEY = "promotion_policy";
    /**
     * Number of label fields (label0 to label7) on each promotion row: extra labels are dropped
     * and unused slots are hidden.
     */
    private static final int LABEL_NUMBER = 8;
    /**
     * 金额精度
     */
    private static final int amtPrecision = 2;
    /**
     * Action id given to the auxiliary-property picker's close callback; closedCallBack only acts
     * when the returned action id equals it.
     */
    private static final String OCDMA_SELECT_AUXPTY = "ocdma_select_auxpty";
    /**
     * 未关注商品
     */
    private static final String ATTENTION_NO = "attention_no";
    /**
     * 已关注商品
     */
    private static final String ATTENTION_YES = "attention_yes";

    /**
     * Routes clicks on the cart, add-to-cart, more/less promotion and both attention controls to
     * click().
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册点击事件
        this.addClickListeners(new String[]{CART, ADD_CART, PROMOTION_MORE_BTN, PROMOTION_LESS_BTN, ATTENTION_NO, ATTENTION_YES});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // parent_index must arrive as an Integer and the three ids as numeric strings; a missing
        // key or a non-numeric string throws here, before any model value is set.
        int parentIndex = (int) customParams.get("parent_index");
        long itemId = Long.parseLong((String) customParams.get("itemId"));
        long auxptyId = Long.parseLong((String) customParams.get("auxptyId"));
        long supplyRelationId = Long.parseLong((String) customParams.get("supplyRelationId"));
        // These must be written first, because getOrderChannelId, getSaleOrgId, getSaleChannelId
        // and getSupplyRelation all read the supplyrelationid value from the model.
        this.setValue("parent_index", parentIndex); //父标识
        this.setValue("itemid", itemId);//商品ID
        this.setValue("auxptyid", auxptyId); //辅助属性
        this.setValue("supplyrelationid", supplyRelationId);
        // region 从渠道查找默认值
        long orderChannelId = getOrderChannelId();
        DynamicObject orderChannel = BusinessDataServiceHelper.loadSingle(orderChannelId,"ocdbd_channel");// 初始化单据
        // If the order channel cannot be loaded, both the price channel and the currency fall back
        // to 0.
        long priceChannelId = orderChannel != null ? orderChannel.getLong("pricechannel_id") : 0L;// 获取价格渠道
        long currencyId = (orderChannel != null ? orderChannel.getLong("currency_id") : 0L);// 币别
        this.getModel().setValue("currencyid", currencyId);
        long saleOrgId = getSaleOrgId();
        long saleChannelId = getSaleChannelId();
        String supplyRelation = getSupplyRelation();
        DynamicObject dataObject = this.getModel().getDataEntity();
        // The supply relation decides who is shown as supplier: for a supplying channel it is the
        // channel's customer name from the mall service, otherwise it is the sales org name from
        // bos_org.
        if(ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation)){
            DynamicObject channelInfo = (DynamicObject) DispatchServiceHelper.invokeBizService("occ", "ocbmall", "ChannelService", "getCustomerInfoById", new Object[]{saleChannelId});
            String channelName = channelInfo.getString("name");
            dataObject.set("supplier",channelName);
        }else{
            QFilter filter = new QFilter("id", "=", saleOrgId);
            DynamicObject saleOrg = QueryServiceHelper.queryOne("bos_org", "name", filter.toArray());
            String orgName = saleOrg.getString("name");
            dataObject.set("supplier",orgName);
        }
        // endregion
        // region 查询营销政策
        this.promotion(orderChannelId, saleOrgId, saleChannelId, supplyRelation, Collections.singletonList(String.valueOf(itemId)));
        // endregion
        //region 加载商品信息
        QFilter filter = new QFilter("id", "in", itemId);
        // The mall service returns only goods that are marketable for this org and channel
        // context; only the first row is used, and if nothing comes back the goods fields, price
        // and images stay unset.
        DynamicObjectCollection items = (DynamicObjectCollection) DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "getMarketableGoods",
                new Object[]{saleOrgId, saleChannelId, orderChannelId, filter});
        if (CollectionUtil.isNotNull(items)) {
            DynamicObject itemInfo = items.get(0);
            //商品
            this.getModel().setValue("itemid", itemId);
            //物料
            this.getModel().setValue("materiel", itemInfo.getLong("material"));
            //单位
            long unitId = itemInfo.getLong("orderunit.id");
            dataObject.set("unit", unitId);
            // Order unit and auxiliary unit are kept on the entity so that add() and
            // closedCallBack can copy them into cart records.
            long auxUnitId = itemInfo.getLong("assistunit.id");
            dataObject.set("auxunit", auxUnitId);
            dataObject.set("unit_name", itemInfo.getString("orderunit.name"));
            //商品数量
            dataObject.set("qty", BigDecimal.ONE);
            // region 设置商品条码，规格信息
            dataObject.set("barcodenumber", itemInfo.getString("barcodenumber"));
            dataObject.set("modelnum", itemInfo.getString("modelnum"));
            // endregion
            // region 获取物料信息的税率
            long materialId = itemInfo.getLong("material");
            BigDecimal taxRate = BigDecimal.ZERO;
            // The tax rate stays zero when the goods have no material or the material has no tax
            // rate, and it is passed into the price calculation below.
            if (materialId != 0) {
                DynamicObject material = BusinessDataServiceHelper.loadSingle(materialId,"bd_material");
                DynamicObject taxrate = material.getDynamicObject("taxrate");
                if (taxrate != null) {
                    taxRate = taxrate.getBigDecimal("taxrate");
                }
            }
            // endregion
            // region 设置商品价格
            PriceFetchParam params = OrderHelper.builderPriceFetchParam(saleOrgId, priceChannelId, itemId, 0L, unitId, currencyId, BigDecimal.ONE);
            params.setOwnerId(saleChannelId);
            HashMap<String, Object> priceMap = OrderHelper.getPriceMap(params, null, BigDecimal.ONE, taxRate);
            // actualtaxprice from the price map is the tax-inclusive price shown on the page.
            BigDecimal price = (BigDecimal) priceMap.get("actualtaxprice");
            //判断是否零元购
            if (price == null || BigDecimal.ZERO.compareTo(price) == 0) {
                dataObject.set("iszeroprice", true);
            }
            dataObject.set("pricefield", BigDecimalUtil.setScale(price, amtPrecision));
            // endregion
            // region 设置商品描述
            filter = new QFilter("id", "=", itemId);
            // The description is loaded separately from ocdbd_iteminfo, because the rich-text
            // field feeds the Html control rather than the model.
            DynamicObject item = BusinessDataServiceHelper.loadSingle("ocdbd_iteminfo", String.join(",", "id", "description", "description_tag"), filter.toArray());
            //富文本
            Html html = this.getView().getControl("description_tag");
            html.setConent(item.getString("description_tag"));

            // endregion
            // 设置轮播
            MessageCarouselContainer imgGroup = this.getControl("imggroup");
            List<Map<String, Object>> imgGroupList = new ArrayList(6);
            List<String> urls = new ArrayList(6);
            // The thumbnail is used as stored, while picture1 to picture5 are turned into server
            // URLs, so the carousel holds at most six images, with the thumbnail first.
            if (StringUtil.isNotNull(itemInfo.getString("thumbnail")))
                urls.add(itemInfo.getString("thumbnail"));
            if (StringUtil.isNotNull(itemInfo.getString("picture1")))
                urls.add(PictureUtil.getServerPictureUrl(itemInfo.getString("picture1")));
            if (StringUtil.isNotNull(itemInfo.getString("picture2")))
                urls.add(PictureUtil.getServerPictureUrl(itemInfo.getString("picture2")));
            if (StringUtil.isNotNull(itemInfo.getString("picture3")))
                urls.add(PictureUtil.getServerPictureUrl(itemInfo.getString("picture3")));
            if (StringUtil.isNotNull(itemInfo.getString("picture4")))
                urls.add(PictureUtil.getServerPictureUrl(itemInfo.getString("picture4")));
            if (StringUtil.isNotNull(itemInfo.getString("picture5")))
                urls.add(PictureUtil.getServerPictureUrl(itemInfo.getString("picture5")));

            // A built-in default image keeps the carousel from being empty when the goods have no
            // pictures.
            if(urls.isEmpty()){
                urls.add("kingdee/drp/p/staticweb/img/defaultm.jpg");
            }
            // Each slide points both its labelap and imageap entries at the same property map,
            // which holds the image URL under imageKey.
            for (String url : urls) {
                Map<String, Object> controlsMap = new HashMap();
                Map<String, Object> propsMap = new HashMap();
                controlsMap.put("labelap", propsMap);
                propsMap.put("imageKey", url);
                //图片控件
                controlsMap.put("imageap", propsMap);
                imgGroupList.add(controlsMap);
            }
            imgGroup.setData(imgGroupList);
            // region 设置关注
            dataObject.set("attentionflag", ItemBusinessHelper.checkIfAttentionItemId(itemId) ? Checked.YES.toString(): Checked.NO.toString());
            // endregion
        }
        //endregion
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case CART:
                // 跳转到来源地点
                this.jumpTo(this.getView());
                break;
            case ADD_CART:
                this.add();
                break;
            case PROMOTION_MORE_BTN:
                // 展示所有的促销政策
                this.createNewEntryRows(true);
                this.getView().setVisible(false, new String[]{PROMOTION_MORE_BTN});
                this.getView().setVisible(true, new String[]{PROMOTION_LESS_BTN});
                break;
            case PROMOTION_LESS_BTN:
                // 显示1条促销政策
                this.createNewEntryRows(false);
                this.getView().setVisible(true, new String[]{PROMOTION_MORE_BTN});
                this.getView().setVisible(false, new String[]{PROMOTION_LESS_BTN});
                break;
            case ATTENTION_NO:
                // 设置关注状态
                this.setAttention(true);
                break;
            case ATTENTION_YES:
                // 设置关注状态
                this.setAttention(false);
                break;
            default:
                break;
        }
    }

    /**
     * 设置是否关注商品
     *
     * @param flag true设置为关注状态
     */
    private void setAttention(boolean flag) {
        // The model flag changes before the service call; if no item is set, only the displayed
        // state changes and nothing is saved.
        this.getModel().setValue("attentionflag", flag ? Checked.YES.toString(): Checked.NO.toString());
        DynamicObject item = (DynamicObject) this.getModel().getValue("itemid");
        if (item == null) {
            return;
        }
        // region 调用服务
        if (flag) {
            // region 保存关注
            ItemBusinessHelper.saveItemAttention(item.getLong("id"), "ocdbd_item_attention", "itemid");
            // endregion
        } else {
            // region 取消关注
            ItemBusinessHelper.deleteItemAttention(item.getLong("id"), "ocdbd_item_attention", "itemid");
            // endregion
        }
        // endregion
    }

    /**
     * 复写弹窗回调
     *
     * @param closedCallBackEvent closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        long orderChannelId = getOrderChannelId();
        long saleOrgId = getSaleOrgId();
        long saleChannelId = getSaleChannelId();
        String supplyRelation = getSupplyRelation();
        switch (key) {
            case OCDMA_SELECT_AUXPTY:
                // Return data is null when the picker is closed without confirming, in which case
                // no cart record is written.
                if (closedCallBackEvent.getReturnData() != null) {
                    HashMap<String, Object> returnData = (HashMap) closedCallBackEvent.getReturnData();
                    // These casts require the picker to return boxed Long and BigDecimal values
                    // under item, auxpty, qty and auxqty.
                    long itemId = (long) returnData.get("item");
                    long auxpty = (long) returnData.get("auxpty");
                    BigDecimal qty = (BigDecimal) returnData.get("qty");
                    BigDecimal auxQty = (BigDecimal) returnData.get("auxqty");
                    this.getModel().getDataEntity();
                    List<DynamicObject> dynamicObjectList = new ArrayList(1);
                    // Builds one cart record with the picked quantities plus this page's units,
                    // then saves it through the quick-order service under the current channel
                    // context.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("ocepfp_cart");
                    dynamicObject.set("item", itemId);
                    dynamicObject.set("qty", qty);
                    dynamicObject.set("auxqty", auxQty);
                    dynamicObject.set("unit", this.getValue("unit"));
                    dynamicObject.set("auxunit", this.getValue("auxunit"));
                    dynamicObject.set("auxpty", auxpty);
                    dynamicObjectList.add(dynamicObject);
                    DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "saveCartByQuickOrder",
                            new Object[]{orderChannelId, saleOrgId, saleChannelId, supplyRelation, dynamicObjectList});

                    this.getView().showTipNotification(ResManager.loadKDString("成功加入购物车。", "MallGoodsDetailPlugin_0", "occ-ocdma-formplugin"));
                    // 刷新父窗口数据
                    this.setParentView();
                }
                break;
        }
    }

    /**
     * Pushes cart totals back to the row at parent_index only when the parent is the mall list
     * (ocdma_mall); sendFormAction sends those model changes to the client, and the cart badge is
     * refreshed in every case.
     */
    private void setParentView() {
        //刷新主窗体数量
        IFormView parentView = this.getView().getParentView();
        if ("ocdma_mall".equals(parentView.getEntityId())) {
            long itemId = getItemId();
            // Reads totals from the cart service for this item rather than adding the new quantity
            // locally, so rows saved earlier are included.
            Map<String, BigDecimal> shoppingCartMap = this.getShoppingCartQty(itemId);
            BigDecimal shoppingCartQty = shoppingCartMap.get("qty");
            BigDecimal shoppingCartAuxQty = shoppingCartMap.get("auxqty");
            parentView.getModel().setValue("auxqty", shoppingCartAuxQty, getParentIndex());
            parentView.getModel().setValue("qty", shoppingCartQty, getParentIndex());
            this.getView().sendFormAction(parentView);
        }
        // 购物车小红点
        this.setCartBadgeInfo();
    }

    /**
     * 商品下单
     */
    private void add() {
        long orderChannelId = getOrderChannelId();
        long saleOrgId = getSaleOrgId();
        long saleChannelId = getSaleChannelId();
        String supplyRelation = getSupplyRelation();
        // 判断是否使用辅助属性
        boolean isUseAuxpty = this.isUseAuxpty();
        String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
        // 判断是否打开辅助属性选择页面
        boolean isOpenSelectAuxpty = (isUseAuxpty && StringUtils.equals(multiUnitOrder, "A")) || (!StringUtils.equals(multiUnitOrder, "A"));
        if (isOpenSelectAuxpty) {
            // 打开辅助属性选择界面
            MobileFormShowParameter mobileFormShowParameter = ItemHelper.openSelectAuxpty(-1, true, this.getItemId(), 0L, this.getSupplyRelationId(), BigDecimal.ZERO, BigDecimal.ZERO);
            // The close callback carries OCDMA_SELECT_AUXPTY, so the picker's result is handled in
            // closedCallBack.
            mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, OCDMA_SELECT_AUXPTY));
            this.getView().showForm(mobileFormShowParameter);
        } else {
            // 取得订货规则
            Map<String, BigDecimal> orderQuantityRule = this.getOrderQuantityRule();
            // 取得订货批量和起订量
            BigDecimal orderQty = orderQuantityRule.get("qty");
            // A zero order batch becomes 1 and a zero minimum becomes the batch. For example, with
            // batch 6 and minimum 12, the first add puts in 12 and each later add puts in 6; with
            // both at 0, every add puts in 1.
            orderQty = (orderQty.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ONE : orderQty;
            BigDecimal minQty = orderQuantityRule.get("minqty");
            minQty = (minQty.compareTo(BigDecimal.ZERO) == 0) ? orderQty : minQty;
            BigDecimal qty = BigDecimal.ZERO;
            // 查询购物车数据是否存在
            DynamicObject cartData = getCartData();
            // A cart row with a positive quantity means the item is already in the cart, so only
            // the batch is added; otherwise the minimum is added.
            if (cartData != null && cartData.getBigDecimal("qty").compareTo(BigDecimal.ZERO) > 0) {
                // 购物车中已存在商品则按订货批量加入
                qty = orderQty;
            } else {
                qty = minQty;
            }
            List<DynamicObject> dynamicObjectList = new ArrayList<>(1);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("ocepfp_cart");
            dynamicObject.set("item", this.getItemId());
            dynamicObject.set("qty", qty);
            dynamicObject.set("unit", this.getValue("unit"));
            // No auxiliary property or auxiliary quantity is set on this path, because the picker
            // was skipped.
            dynamicObject.set("auxpty", 0L);
            dynamicObjectList.add(dynamicObject);
            DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "saveCartByQuickOrder",
                    new Object[]{orderChannelId, saleOrgId, saleChannelId, supplyRelation, dynamicObjectList});
            this.getView().showTipNotification(ResManager.loadKDString("成功加入购物车。", "MallGoodsDetailPlugin_0", "occ-ocdma-formplugin"));
            // 刷新父窗口数据
            this.setParentView();
        }
    }

    /**
     * 获取销售政策
     *
     * @param orderChannelId      单据渠道
     * @param saleOrgId           销售组织
     * @param saleChannelId       销售渠道
     * @param supplyRelation      供货关系
     * @param marketableGoodIds   商品
     */
    private void promotion(long orderChannelId, long saleOrgId, long saleChannelId, String supplyRelation, List<String> marketableGoodIds) {
        // The service returns policies keyed by goods id, and only the first id in the list is
        // looked up.
        Map<Long, List<Object>> promotionPolicyMap = PromotionHelper.getPromotionPolicy(orderChannelId, saleOrgId, saleChannelId, supplyRelation, marketableGoodIds);
        List<Object> promotionPolicyArray = promotionPolicyMap.get(Long.parseLong(marketableGoodIds.get(0)));
        // The policy list is cached as JSON, so the more/less clicks can rebuild the rows without
        // querying again.
        this.getPageCache().put(PROMOTION_POLICY, JSON.toJSONString(promotionPolicyArray));
        if (CollectionUtil.isNull(promotionPolicyArray)) {
            // 促销政策为空隐藏收起和展开按钮
            this.getView().setVisible(false, new String[]{PROMOTION_POLICY_KEY});
            return;
        }
        // With exactly one policy there is nothing more to show, so the expand button is hidden.
        if (promotionPolicyArray.size() == 1) {
            this.getView().setVisible(false, new String[]{PROMOTION_MORE_BTN});
        }
        this.createNewEntryRows(false);
    }

    /**
     * 设置促销政策信息
     *
     * @param isAllRows 是否显示全部促销政策
     */
    private void createNewEntryRows(boolean isAllRows) {
        // Clears the entry and rebuilds it from the cached JSON, showing either one policy or all
        // of them.
        IDataModel model = this.getModel();
        // 删除所有分录
        model.deleteEntryData(PROMOTION_ENTITY);
        List<Object> promotionPolicyArray = JSON.parseArray(this.getPageCache().get(PROMOTION_POLICY));
        if (CollectionUtil.isNull(promotionPolicyArray)) {
            return;
        }
        int rowNumber = isAllRows ? promotionPolicyArray.size() : 1;
        CardEntry promotionEntity = this.getView().getControl(PROMOTION_ENTITY);
        // 增加分录，返回新增的分录索引列表
        int[] indexes = this.getModel().batchCreateNewEntryRow(PROMOTION_ENTITY, rowNumber);
        // 设置促销政策信息
        for (int index : indexes) {
            JSONObject promotionPolicy = (JSONObject) promotionPolicyArray.get(index);
            // 获取第几条记录
            DynamicObject dataObject = this.getRowInfo(PROMOTION_ENTITY, index);
            String effectiveDate = promotionPolicy.getString("effectiveDate");
            // Effective and expiration dates come as epoch-millisecond strings; they are shown as
            // "yyyy-MM-dd HH:mm" joined by " 至 ".
            Timestamp effectiveDateTimestamp = new Timestamp(Long.parseLong(effectiveDate));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String effectiveDateFormat = simpleDateFormat.format(effectiveDateTimestamp);
            String expirationDate = promotionPolicy.getString("expirationDate");
            Timestamp expirationDateTimestamp = new Timestamp(Long.parseLong(expirationDate));
            String expirationDateFormat = simpleDateFormat.format(expirationDateTimestamp);
            dataObject.set("date", effectiveDateFormat + " 至 " + expirationDateFormat);
            dataObject.set("content", promotionPolicy.getString("describe"));

            //设置标签
            JSONArray labelArray=promotionPolicy.getJSONArray("lable");
            if(CollectionUtil.isNotNull(labelArray)) {
                // Labels are deduplicated, stripped of empty strings and sorted, then written into
                // label0 upward. For example, ["b","a","a",""] becomes ["a","b"], so label0=a,
                // label1=b, and label2 to label7 are hidden. Every element must be a String.
                List<Object> labelList = (List) labelArray.stream().distinct().filter(k -> StringUtils.isNotEmpty((String) k))
                        .sorted().collect(Collectors.toList());
                for (int i = 0; i < labelList.size() && i < LABEL_NUMBER; i++) {
                    this.getModel().setValue("label" + i, labelList.get(i), index);
                }
                for (int i = labelList.size(); i < LABEL_NUMBER; i++) {
                    promotionEntity.setChildVisible(false, index, new String[]{"label" + i});
                }
            }else{
                //隐藏标签面板
                promotionEntity.setChildVisible(false, index, new String[]{"labelpanel"});
            }
        }
        // Sends the rebuilt entry and the label visibility changes to the client.
        this.getView().updateView(PROMOTION_ENTITY);
    }

    /**
     * 获取订货规则
     *
     * @return 订货规则
     */
    private Map<String, BigDecimal> getOrderQuantityRule() {
        // region 获取参数
        long orderChannelId = this.getOrderChannelId();
        long saleOrgId = this.getSaleOrgId();
        this.getSaleChannelId();
        this.getSupplyRelation();
        long auxptyId = this.getAuxptyId();
        // The unit comes from the current data entity, which afterCreateNewData filled from the
        // goods' order unit.
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        long unitId = dynamicObject.getLong("unit");
        // endregion
        return OrderQuantityUtil.getOrderQuantityRlue(saleOrgId, orderChannelId, this.getItemId(), unitId, auxptyId, this.getPageCache());
    }

    /**
     * 获取购物车数据
     *
     * @return 购物车
     */
    private DynamicObject getCartData() {
        long orderChannelId = this.getOrderChannelId();
        long saleOrgId = this.getSaleOrgId();
        long saleChannelId = this.getSaleChannelId();
        String supplyRelation = this.getSupplyRelation();
        // Looks up this item's cart data with auxiliary property 0, the same value add() writes on
        // its direct path.
        return (DynamicObject) DispatchServiceHelper.invokeBizService("occ", "ocbmall", "OrderService", "getCartData",
                new Object[]{this.getItemId(), 0L, orderChannelId, saleOrgId, saleChannelId, supplyRelation});
    }

    /**
     * 是否使用辅助属性
     *
     * @return true: 是
     */
    private boolean isUseAuxpty() {
        DynamicObject material = this.getModel().getDataEntity().getDynamicObject("materiel");
        // A missing material counts as not using auxiliary properties.
        return material != null && material.getBoolean("isuseauxpty");

    }

    /**
     * 获取商品ID
     *
     * @return 商品ID
     */
    private long getItemId() {
        // The cast assumes itemid is set; afterCreateNewData sets it from the show parameters.
        return (long) this.getF7PKValue("itemid");
    }

    /**
     * 获取物料ID
     *
     * @return 物料ID
     */
    private long getMaterialId() {
        return (long) this.getF7PKValue("materiel");
    }

    /**
     * 获取父窗口索引
     *
     * @return 索引
     */
    private int getParentIndex() {
        return (int) this.getModel().getValue("parent_index");
    }

    private long getSupplyRelationId() {
        return (long) this.getF7PKValue("supplyrelationid");
    }

    /**
     * All four channel getters dereference the supplyrelationid object, so calling them before
     * afterCreateNewData sets that value throws a NullPointerException.
     */
    private long getOrderChannelId() {
        DynamicObject channelAuthorize = (DynamicObject) this.getValue("supplyrelationid");
        return channelAuthorize.getLong("orderchannel.id");
    }

    private long getSaleOrgId() {
        DynamicObject channelAuthorize = (DynamicObject) this.getValue("supplyrelationid");
        return channelAuthorize.getLong("saleorg.id");
    }

    private long getSaleChannelId() {
        DynamicObject channelAuthorize = (DynamicObject) this.getValue("supplyrelationid");
        return channelAuthorize.getLong("salechannel.id");
    }

    private String getSupplyRelation() {
        DynamicObject channelAuthorize = (DynamicObject) this.getValue("supplyrelationid");
        return channelAuthorize.getString("supplyrelation");
    }

    /**
     * 获取商品的辅助属性
     *
     * @return 辅助属性
     */
    private long getAuxptyId() {
        // Returns 0 when no auxiliary property is set.
        Object pkValue = this.getF7PKValue("auxptyid");
        if (pkValue == null) {
            return 0L;
        }
        return (long) pkValue;
    }

    /**
     * Returns two maps, under "qty" and "auxqty", each keyed by item id as a string. Cart rows for
     * the same item are summed; for example, rows of 2 and 3 for item 5 give "5" mapped to 5.
     * Collectors.toMap rejects null values, so each returned row needs both quantities.
     */
    private Map<String, Map<String, BigDecimal>> getShoppingCartQty(List<Long> marketableGoodsIds) {
        //region 获取参数
        long orderChannelId = this.getOrderChannelId();
        long saleOrgId = this.getSaleOrgId();
        long saleChannelId = this.getSaleChannelId();
        String supplyRelation = this.getSupplyRelation();
        //endregion
        List<String> marketableGoodsIdList = marketableGoodsIds.stream().map(String::valueOf).collect(Collectors.toList());
        DynamicObjectCollection shoppingCartInfo = (DynamicObjectCollection) DispatchServiceHelper.invokeBizService("occ", "ocbmall",
                "OrderService", "getCartData", new Object[]{marketableGoodsIdList, orderChannelId, saleOrgId, saleChannelId, supplyRelation});
        //region 获取商品购物车数量
        Map<String, Map<String, BigDecimal>> shoppingCartMap = new HashMap<>(0);
        shoppingCartMap.put("qty", shoppingCartInfo.stream().collect(Collectors.toMap(k -> k.getString("item"), k -> k.getBigDecimal("qty"), BigDecimal::add)));
        shoppingCartMap.put("auxqty", shoppingCartInfo.stream().collect(Collectors.toMap(k -> k.getString("item"), k -> k.getBigDecimal("auxqty"), BigDecimal::add)));
        return shoppingCartMap;
        //endregion
    }

    /**
     * 根据商品获取购物车数量
     *
     * @param marketableGoodsId 商品ID
     * @return 购物车数量
     */
    private Map<String, BigDecimal> getShoppingCartQty(long marketableGoodsId) {
        // Narrows the list form to one item and turns a missing entry (item not in the cart) into
        // zero for both quantities.
        Map<String, Map<String, BigDecimal>> shoppingCartMap = this.getShoppingCartQty(Collections.singletonList(marketableGoodsId));
        Map<String, BigDecimal> shoppingCartQty = shoppingCartMap.get("qty");
        Map<String, BigDecimal> shoppingCartAuxQty = shoppingCartMap.get("auxqty");
        BigDecimal qty = shoppingCartQty.get(String.valueOf(marketableGoodsId));
        BigDecimal auxQty = shoppingCartAuxQty.get(String.valueOf(marketableGoodsId));
        Map<String, BigDecimal> cartMap = new HashMap<>(0);
        cartMap.put("qty", qty == null ? BigDecimal.ZERO : qty);
        cartMap.put("auxqty", auxQty == null ? BigDecimal.ZERO : auxQty);
        return cartMap;
    }

    /**
     * 跳转到来源
     */
    private void jumpTo(IFormView view) {
        // Stops at a null view, a view with no entity id, or one whose id does not start with
        // "oc". The home page and the customer-order-add form are asked to run "cart"; any other
        // view is closed and the walk continues with its parent. For example, detail opened from a
        // form with another id inside ocdma_homeindex closes the detail and that form, then opens
        // the home page's cart.
        if (view == null || view.getEntityId() == null || !view.getEntityId().startsWith("oc")) {
            return;
        }
        switch (view.getEntityId()) {
            case "ocdma_homeindex":
                view.invokeOperation("cart");
                this.getView().sendFormAction(view);
                break;
            case "ocsaa_customerorder_add":
                view.invokeOperation("cart");
                this.getView().sendFormAction(view);
                break;
            default:
                view.invokeOperation("close");
                this.getView().sendFormAction(view);
                jumpTo(view.getParentView());
        }
    }

}
