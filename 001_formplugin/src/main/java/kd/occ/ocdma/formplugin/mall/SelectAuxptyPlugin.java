/*
 * Runs a mobile dialog where a buyer picks the variant (auxpty) and quantity of one mall item and
 * sends the choice back to the opening page. afterCreateNewData reads item, auxpty,
 * supplyrelationid, qty and auxqty from the custom params, loads the item's marketable-goods row,
 * and fills units, currency, price and labels. Each quantity edit is checked against the order
 * quantity rule, converted between sale and auxiliary units, re-priced and redrawn. A successful
 * confirm operation returns index, item, auxpty, qty and auxqty to the parent and closes the
 * dialog. The multi-unit order mode is shared through the page cache key "multiunitorder", and the
 * sales context is read from the supplyrelationid object that afterCreateNewData sets first.
 */
package kd.occ.ocdma.formplugin.mall;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.flex.FlexService;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FlexBeforeClosedEvent;
import kd.bos.form.field.FlexEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.business.b2b.OrderHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.item.ConversionDirection;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.OrderQuantityUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocdma.formplugin.OcdmaFormMobPlugin;
import kd.occ.ocepfp.common.util.CollectionUtil;
import kd.occ.ocepfp.core.servicehelper.userinfo.UserInfoHelper;

import org.apache.commons.lang.StringUtils;

/**
 * Helpers such as setValue, getValue, getParameter, getF7PKValue and the triggerChangeEvent flag
 * are inherited, since none is declared in this class.
 */
public class SelectAuxptyPlugin extends OcdmaFormMobPlugin {

    private static final String ADD = "add";
    private static final String REDUCE = "reduce";

    /**
     * Button keys for stepping the sale quantity (qty) and the auxiliary quantity (auxqty); click
     * sends each to addQty or reduceQty with the matching field name.
     */
    private static final String ADD_SALEQTY = ADD + "_saleqty";
    private static final String REDUCE_SALEQTY = REDUCE + "_saleqty";
    private static final String ADD_AUXQTY = ADD + "_auxqty";
    private static final String REDUCE_AUXQTY = REDUCE + "_auxqty";

    /**
     * Used both as a click key and as the operation key tested in afterDoOperation; only a
     * successful operation with this key returns data to the parent.
     */
    private static final String CONFIRM = "confirm";

    /**
     * Shown only when the isNeedSelectQty parameter is true.
     */
    private static final String AMOUNT_QTY_PANEL = "amount_qty_panel";
    /**
     * Hidden in multi-unit modes "A" and "C", and disabled in mode "B" when the item has no
     * auxiliary unit.
     */
    private static final String AUXPTY_PANEL = "fp_auxpty";
    /**
     * Upper bound for qty: propertyChanged clamps a typed value above it down to it, while setQty
     * clears both quantities when a converted value exceeds it.
     */
    private static final BigDecimal QTY_MAX = BigDecimal.valueOf(10000000);

    private static final String OCDMA_SALEORDER_ADD = "ocdma_saleorder_add";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The mode is cached so afterBindData and propertyChanged reuse it; each falls back to
        // SysParamsUtil when the cache entry is empty.
        String multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
        getPageCache().put("multiunitorder", multiUnitOrder);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // These three params must be numeric strings; Long.parseLong throws NumberFormatException
        // on null or on any other text.
        long itemId = Long.parseLong((String) customParams.get("item"));
        long auxptyId = Long.parseLong((String) customParams.get("auxpty"));
        long supplyRelationId = Long.parseLong((String) customParams.get("supplyrelationid"));
        BigDecimal qty = new BigDecimal(CommonUtils.convertObjectToString(customParams.get("qty")));
        BigDecimal auxQty = new BigDecimal(CommonUtils.convertObjectToString(customParams.get("auxqty")));
        setValue("item", itemId);
        setValue("auxpty", auxptyId);
        // supplyrelationid must be set before the service call, because getSaleOrgId,
        // getSaleChannelId and getOrderChannelId all read it from the model.
        setValue("supplyrelationid", supplyRelationId);
        // The marketable-goods query is narrowed to this one item id and scoped by sale org, sale
        // channel and order channel; only the first returned row is used.
        QFilter filter = new QFilter("id", "in", itemId);
        DynamicObjectCollection items =
                (DynamicObjectCollection) DispatchServiceHelper
                        .invokeBizService("occ", "ocbmall",
                                "OrderService", "getMarketableGoods",
                                new Object[]{getSaleOrgId(), getSaleChannelId(), getOrderChannelId(), filter});
        // When the item is not marketable in this context, material, units, price and labels are
        // all left unset.
        if (CollectionUtil.isNotNull(items)) {
            DynamicObject itemInfo = items.get(0);
            getModel().setValue("material", itemInfo.getLong("material"));
            getModel().setValue("thumbnail", itemInfo.getString("thumbnail"));
            getModel().setValue("unit", itemInfo.getLong("orderunit.id"));
            getModel().setValue("saleunit", itemInfo.getLong("orderunit.id"));
            getModel().setValue("auxunit", itemInfo.getLong("assistunit.id"));
            DynamicObject material = (DynamicObject) getModel().getValue("material");
            // The condition reduces to: the incoming quantities are applied unless the material
            // uses variants and no variant id above zero was passed.
            if (!DynamicObjectUtils.getBoolean(material, "isuseauxpty")
                    || (DynamicObjectUtils.getBoolean(material, "isuseauxpty") && auxptyId > 0)) {
                getModel().setValue("qty", qty);
                getModel().setValue("auxqty", auxQty);
            }
            // The currency comes from the order channel's customer entry and stays 0 when there is
            // no such entry.
            DynamicObject customerEntity = UserInfoHelper.getCustomerEntryById(getOrderChannelId());
            long currencyId = 0;
            if (customerEntity != null) {
                currencyId = customerEntity.getLong("currency");
            }
            getModel().setValue("currencyid", currencyId);
            // The price is fetched after qty is set, because getPrice passes the quantity (1 when
            // it is zero) to the price lookup.
            getModel().setValue("price", getPrice());
            calSumQtyAmount(multiUnitOrder);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().executeClientCommand("loadThirdPartyJS",
                new Object[]{"./kingdee/drp/ocdma/ocdma_select_auxpty.js"});
        String multiUnitOrder = getPageCache().get("multiunitorder");
        if (StringUtils.isEmpty(multiUnitOrder)) {
            multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
        }
        // The quantity panel follows the isNeedSelectQty parameter, which is also the switch
        // afterDoOperation uses to demand a positive quantity.
        this.getView().setVisible(isNeedSelectQty(), AMOUNT_QTY_PANEL);
        boolean isUseAuxpty = isUseAuxpty();
        if (!isUseAuxpty) {
            getView().setVisible(Boolean.FALSE, new String[]{"auxpty"});
        }
        // In mode "B" both unit fields are locked, and the auxiliary panel is also disabled when
        // the item has no auxiliary unit.
        if (StringUtils.equals(multiUnitOrder, "B")) {
            getView().setEnable(Boolean.FALSE, new String[]{"saleunit"});
            getView().setEnable(Boolean.FALSE, new String[]{"auxunit"});
            Object auxUnit = getModel().getValue("auxunit");
            if (auxUnit == null) {
                getView().setEnable(Boolean.FALSE, new String[]{AUXPTY_PANEL});
            }
        }
        // Modes "A" and "C" hide the auxiliary panel completely and lock only the sale unit.
        if (StringUtils.equals(multiUnitOrder, "A") || StringUtils
                .equals(multiUnitOrder, "C")) {
            getView().setVisible(Boolean.FALSE, new String[]{AUXPTY_PANEL});
            getView().setEnable(Boolean.FALSE, "saleunit");
        }
        // The labels are redrawn here because afterCreateNewData skips calSumQtyAmount when the
        // item lookup returns nothing.
        calSumQtyAmount(multiUnitOrder);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{ADD, REDUCE, ADD_SALEQTY, ADD_AUXQTY, REDUCE_SALEQTY, REDUCE_AUXQTY,
            CONFIRM});
    }

    @Override
    public void flexBeforeClosed(FlexBeforeClosedEvent e) {
        super.flexBeforeClosed(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only the four stepper keys act here; ADD, REDUCE, CONFIRM and any other key do nothing
        // in this method.
        switch (key) {
            case ADD_SALEQTY:
                addQty("qty");
                break;
            case REDUCE_SALEQTY:
                reduceQty("qty");
                break;
            case ADD_AUXQTY:
                addQty("auxqty");
                break;
            case REDUCE_AUXQTY:
                reduceQty("auxqty");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A failed confirm operation, or any other operation, leaves the dialog open with nothing
        // returned.
        if (StringUtils.equals(args.getOperateKey(), CONFIRM) && args.getOperationResult().isSuccess()) {
            BigDecimal returnQty = getQty();
            BigDecimal auxQty = (BigDecimal) getModel().getValue("auxqty");
            // Confirmation is refused when the item is ordered by variant and none was chosen, or
            // when this dialog was opened in quantity-selection mode and no positive quantity was chosen.
            if (!isAuxptySelected()) {
                return;
            }
            if (isNeedSelectQty() && (returnQty == null || returnQty.compareTo(BigDecimal.ZERO) <= 0)) {
                getView().showTipNotification("请先选择数量");
                return;
            }

            // The parent finds the row to update by index and reads item, auxpty, qty and auxqty
            // under these exact keys.
            Map<String, Object> returnData = new HashMap<>(4);
            returnData.put("index", getParentIndex());
            returnData.put("item", getItemId());
            returnData.put("auxpty", getAuxptyId());
            returnData.put("qty", returnQty);
            returnData.put("auxqty", auxQty);
            // Data is returned before close so that the parent receives it from a dialog that is
            // still open.
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // When the inherited flag is false, one change event is swallowed and the flag is reset,
        // so the next event is handled again.
        if (!triggerChangeEvent) {
            triggerChangeEvent = true;
            return;
        }
        String key = e.getProperty().getName();
        String multiUnitOrder = getPageCache().get("multiunitorder");
        if (StringUtils.isEmpty(multiUnitOrder)) {
            multiUnitOrder = SysParamsUtil.getMultiUnitOrder();
        }
        switch (key) {
            case "qty": {
                BigDecimal qty = (BigDecimal) getValue("qty");
                // Out-of-range values are written back as the bound and the method returns at
                // once; the remaining steps run only if that write raises its own change event.
                if (qty.compareTo(QTY_MAX) > 0) {
                    setValue("qty", QTY_MAX);
                    return;
                }
                if (qty.compareTo(BigDecimal.ZERO) < 0) {
                    setValue("qty", BigDecimal.ZERO);
                    return;
                }
                // The rule map holds the step ("qty") and the minimum ("minqty"); both are assumed
                // non-null. Zero always passes. A nonzero qty below the minimum is rejected, and
                // with a positive step, qty minus the minimum must be a whole multiple of it.
                // Example: minimum 5, step 3: 11 gives 6 remainder 0 and passes, 10 gives
                // remainder 2 and resets qty to 0.
                Map<String, BigDecimal> orderQuantityRule = getOrderQuantityRule();
                BigDecimal orderQty = orderQuantityRule.get("qty");
                BigDecimal orderMinQty = orderQuantityRule.get("minqty");
                if (qty.compareTo(BigDecimal.ZERO) != 0) {
                    if (qty.compareTo(orderMinQty) < 0) {
                        getView().showTipNotification(String.format(
                                ResManager.loadKDString("不满足订货批量，起订量%1$s，每次增加%2$s",
                                        "MallPlugin_2", "occ-ocdma-formplugin"),
                                orderMinQty.stripTrailingZeros().toPlainString(),
                                orderQty.stripTrailingZeros().toPlainString()));
                        getModel().setValue("qty", 0);
                        return;
                    }
                    if (orderQty.compareTo(BigDecimal.ZERO) > 0) {
                        BigDecimal[] dr = qty.subtract(orderMinQty).divideAndRemainder(orderQty);
                        if (dr[1].signum() != 0) {
                            getView().showTipNotification(String.format(
                                    ResManager.loadKDString("不满足订货批量，起订量%1$s，每次增加%2$s",
                                            "MallPlugin_2", "occ-ocdma-formplugin"),
                                    orderMinQty.stripTrailingZeros().toPlainString(),
                                    orderQty.stripTrailingZeros().toPlainString()));
                            getModel().setValue("qty", 0);
                            return;
                        }
                    }
                }

                // The price is fetched again because getPrice passes the current qty, then auxqty
                // is derived from qty and the labels are redrawn.
                BigDecimal price = getPrice();
                getModel().setValue("price", price);
                calQtyCvtAssistQty(true);
                calSumQtyAmount(multiUnitOrder);
            }
            break;
            case "auxqty":
                // Only the unit conversion and the labels are redone here; the price is not
                // fetched again on an auxiliary quantity change.
                calQtyCvtAssistQty(false);
                calSumQtyAmount(multiUnitOrder);
                break;
            default:
                // A key such as "$$auxpty__x" splits to "$$auxpty" before the first "__", so any
                // sub-field of the auxpty flex field lands here.
                if (key.startsWith("$$") && key.split("__")[0].equals("$$auxpty")) {
                    // The chosen combination is saved first so that getAuxptyId returns its id for
                    // the cart, rule and price lookups below.
                    saveAuxpty();
                    BigDecimal saleQty = getQty();
                    // An existing quantity is kept. From zero, the quantity already in the cart
                    // for this item and variant is used, or add() supplies the minimum when the
                    // cart has none.
                    if (saleQty.compareTo(BigDecimal.ZERO) == 0) {
                        BigDecimal shoppingCartQty = getShoppingCartQty();
                        if (shoppingCartQty.compareTo(BigDecimal.ZERO) <= 0) {
                            setValue("qty", BigDecimal.ZERO, false);
                            add();
                        } else {
                            setValue("qty", shoppingCartQty);
                        }
                        setValue("price", getPrice(), false);
                    }
                    return;
                }
                // Any other field change may affect the price, so only the price is fetched again.
                BigDecimal price = getPrice();
                getModel().setValue("price", price);
                break;
        }
    }

    /**
     * Shows qty, the unit label and the amount, which is qty times price rounded HALF_UP to 2
     * places, e.g. 3 × 12.345 = 37.035 shows as 37.04.
     */
    private void calSumQtyAmount(String multiUnitOrder) {
        Label lblQty = getView().getControl("lbl_qty");
        BigDecimal qty = new BigDecimal(CommonUtils.convertObjectToString(getValue("qty")));
        BigDecimal price = new BigDecimal(CommonUtils.convertObjectToString(getValue("price")));
        DynamicObject unit = (DynamicObject) getValue("unit");
        lblQty.setText(qty.stripTrailingZeros().toPlainString());
        Label lblUnit = getView().getControl("lbl_unit");
        DynamicObject auxUnit = (DynamicObject) getValue("auxunit");
        BigDecimal auxQty = new BigDecimal(CommonUtils.convertObjectToString(getValue("auxqty")));
        // The auxiliary quantity is added in brackets after the unit name only outside modes "A"
        // and "C" and only when an auxiliary unit exists.
        if (StringUtils.equals(multiUnitOrder, "A")
                || StringUtils.equals(multiUnitOrder, "C")
                || auxUnit == null) {
            lblUnit.setText(String.format("%s", DynamicObjectUtils.getString(unit, "name")));
        } else {
            lblUnit.setText(String.format("%s（%s%s）", DynamicObjectUtils.getString(unit, "name"),
                    auxQty.stripTrailingZeros().toPlainString(), DynamicObjectUtils.getString(auxUnit, "name")));
        }
        Label lblAmount = getView().getControl("lbl_amount");
        lblAmount.setText(qty.multiply(price).setScale(2, RoundingMode.HALF_UP).toPlainString());
    }

    /**
     * The page cache is handed to the helper along with the sale org, order channel, item, unit
     * and variant.
     */
    private Map<String, BigDecimal> getOrderQuantityRule() {
        return OrderQuantityUtil.getOrderQuantityRlue(getSaleOrgId(), getOrderChannelId(), getItemId(), getUnitId(),
                getAuxptyId(), getPageCache());
    }

    /**
     * Reads the cart row for this item and variant; when no row exists the result is zero rather
     * than null.
     */
    private BigDecimal getShoppingCartQty() {
        long orderChannelId = getOrderChannelId();
        long saleOrgId = getSaleOrgId();
        long saleChannelId = getSaleChannelId();
        String supplyRelation = getSupplyRelation();
        long itemId = getItemId();
        long auxpty = getAuxptyId();
        DynamicObject shoppingCartInfo = (DynamicObject) DispatchServiceHelper
                .invokeBizService("occ", "ocbmall",
                        "OrderService", "getCartData", new Object[]{itemId, auxpty,
                                orderChannelId, saleOrgId, saleChannelId, supplyRelation});
        if (shoppingCartInfo == null) {
            return BigDecimal.ZERO;
        }
        return shoppingCartInfo.getBigDecimal("qty");
    }

    /**
     * Rows returned for the item are summed by item id, with the BigDecimal::add merge folding
     * duplicates, e.g. rows of 2 and 3 for item 7 map "7" to 5; an item with no rows yields null.
     */
    private BigDecimal getShoppingCartTotalQty() {
        long orderChannelId = getOrderChannelId();
        long saleOrgId = getSaleOrgId();
        long saleChannelId = getSaleChannelId();
        String supplyRelation = getSupplyRelation();
        long itemId = getItemId();
        getAuxptyId();
        DynamicObjectCollection shoppingCartInfo = (DynamicObjectCollection) DispatchServiceHelper
                .invokeBizService("occ", "ocbmall","OrderService", "getCartData",
                        new Object[]{Collections.singletonList(itemId),
                                orderChannelId, saleOrgId, saleChannelId, supplyRelation});
        Map<String, BigDecimal> shoppingCartInfoMap = shoppingCartInfo.stream().collect(
                Collectors.toMap(k -> k.getString("item"), k -> k.getBigDecimal("qty"), BigDecimal::add));
        return shoppingCartInfoMap.get(String.valueOf(itemId));
    }

    /**
     * Requires the item field to be set; a missing item throws NullPointerException, and the
     * primary key must be a Long.
     */
    private long getItemId() {
        return (Long) ((DynamicObject) getModel().getValue("item")).getPkValue();
    }

    private long getUnitId() {
        return (Long) ((DynamicObject) getModel().getValue("unit")).getPkValue();
    }

    private BigDecimal getQty() {
        return (BigDecimal) getModel().getValue("qty");
    }

    /**
     * The item's conversion direction decides the flow: FOR_EACH converts both ways,
     * FOR_ASSISTUNIT only from qty to auxqty, FOR_MWASUREUNIT only from auxqty to qty, and any
     * other value converts nothing.
     */
    private void calQtyCvtAssistQty(boolean isSaleQtyChange) {
        DynamicObject item = (DynamicObject) getModel().getValue("item");
        DynamicObject material = (DynamicObject) getModel().getValue("material");
        long materialId = DynamicObjectUtils.getPkValue(material);
        DynamicObject saleUnit = (DynamicObject) getModel().getValue("saleunit");
        long saleUnitId = DynamicObjectUtils.getPkValue(saleUnit);
        DynamicObject auxUnit = (DynamicObject) getModel().getValue("auxunit");
        long auxUnitId = DynamicObjectUtils.getPkValue(auxUnit);
        String conversionFor = DynamicObjectUtils.getString(item, "conversionfor");
        SysParamsUtil.getMultiUnitOrder();
        if (ConversionDirection.FOR_EACH.getConversionFor().equals(conversionFor)) {
            if (isSaleQtyChange) {
                setAuxQty(materialId, saleUnitId, auxUnitId);
            } else {
                setQty(materialId, auxUnitId, saleUnitId);
            }
        } else if (ConversionDirection.FOR_ASSISTUNIT.getConversionFor().equals(conversionFor) && isSaleQtyChange) {
            setAuxQty(materialId, saleUnitId, auxUnitId);
        } else if (ConversionDirection.FOR_MWASUREUNIT.getConversionFor().equals(conversionFor) && !isSaleQtyChange) {
            setQty(materialId, auxUnitId, saleUnitId);
        }
    }

    /**
     * The write happens between beginInit and endInit and the field is then pushed to the client
     * with updateView; keep that pairing when changing this.
     */
    private void setAuxQty(long materialId, long saleUnitId, long auxUnitId) {
        BigDecimal qty = (BigDecimal) getModel().getValue("qty");
        BigDecimal auxQty = UnitConvertHelper.calculateDestQty(qty, materialId, saleUnitId, auxUnitId);
        getModel().beginInit();
        getModel().setValue("auxqty", auxQty);
        getModel().endInit();
        getView().updateView("auxqty");
    }

    /**
     * The converted qty goes through the same bounds and order quantity rule as propertyChanged,
     * but any failure clears both qty and auxqty through clearQty instead of zeroing qty alone.
     */
    private void setQty(long materialId, long auxUnitId, long saleUnitId) {
        BigDecimal auxqty = (BigDecimal) getModel().getValue("auxqty");
        BigDecimal qty = UnitConvertHelper.calculateDestQty(auxqty, materialId, auxUnitId, saleUnitId);
        if (qty.compareTo(QTY_MAX) > 0) {
            clearQty();
            return;
        }
        if (qty.compareTo(BigDecimal.ZERO) < 0) {
            clearQty();
            return;
        }
        Map<String, BigDecimal> orderQuantityRule = getOrderQuantityRule();
        BigDecimal orderQty = orderQuantityRule.get("qty");
        BigDecimal orderMinQty = orderQuantityRule.get("minqty");
        if (qty.compareTo(BigDecimal.ZERO) != 0) {
            if (qty.compareTo(orderMinQty) < 0) {
                getView().showTipNotification(String.format(
                        ResManager.loadKDString("不满足订货批量，起订量%1$s，每次增加%2$s",
                                "MallPlugin_2", "occ-ocdma-formplugin"),
                        orderMinQty.stripTrailingZeros().toPlainString(),
                        orderQty.stripTrailingZeros().toPlainString()));
                clearQty();
                return;
            }
            if (orderQty.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal[] dr = qty.subtract(orderMinQty).divideAndRemainder(orderQty);
                if (dr[1].signum() != 0) {
                    getView().showTipNotification(String.format(ResManager.loadKDString(
                            "不满足订货批量，起订量%1$s，每次增加%2$s",
                            "MallPlugin_2", "occ-ocdma-formplugin"),
                            orderMinQty.stripTrailingZeros().toPlainString(),
                            orderQty.stripTrailingZeros().toPlainString()));
                    clearQty();
                    return;
                }
            }
        }
        getModel().beginInit();
        getModel().setValue("qty", qty);
        getModel().endInit();
        getView().updateView("qty");
    }

    /**
     * Both quantities are reset together so the pair never holds one value that was converted and
     * one that was not.
     */
    private void clearQty() {
        getModel().beginInit();
        getModel().setValue("qty", BigDecimal.ZERO);
        getModel().setValue("auxqty", BigDecimal.ZERO);
        getView().updateView("qty");
        getView().updateView("auxqty");
        getModel().endInit();
    }

    private int getParentIndex() {
        // The parent must pass parent_index as an Integer; a missing value fails on unboxing.
        return (int) this.getParameter("parent_index");
    }

    private boolean isNeedSelectQty() {
        Object isNeedSelectQty = getParameter("isNeedSelectQty");
        // A missing parameter counts as false, so quantity selection is off by default.
        return isNeedSelectQty != null && (boolean) isNeedSelectQty;
    }

    /**
     * This getter and the three below read from the supplyrelationid object, so each one requires
     * afterCreateNewData to have set it.
     */
    private long getOrderChannelId() {
        DynamicObject channelAuthorize = (DynamicObject) getValue("supplyrelationid");
        return channelAuthorize.getLong("orderchannel.id");
    }

    private long getSaleOrgId() {
        DynamicObject channelAuthorize = (DynamicObject) getValue("supplyrelationid");
        return channelAuthorize.getLong("saleorg.id");
    }

    private long getSaleChannelId() {
        DynamicObject channelAuthorize = (DynamicObject) getValue("supplyrelationid");
        return channelAuthorize.getLong("salechannel.id");
    }

    private String getSupplyRelation() {
        DynamicObject channelAuthorize = (DynamicObject) getValue("supplyrelationid");
        return channelAuthorize.getString("supplyrelation");
    }

    /**
     * An empty currency, as when the order channel has none, is reported as 0.
     */
    private long getCurrencyId() {
        DynamicObject currency = (DynamicObject) getModel().getValue("currencyid");
        return currency == null ? 0L : currency.getLong("id");
    }

    private String getSupplier() {
        return (String) getModel().getValue("suppliername");
    }

    /**
     * An unselected variant reads as 0, which isAuxptySelected treats as none and which is passed
     * as-is to the rule, cart and price lookups.
     */
    private long getAuxptyId() {
        Object pkValue = getF7PKValue("auxpty");
        if (pkValue == null) {
            return 0L;
        }
        return (long) pkValue;
    }

    private boolean isUseAuxpty() {
        DynamicObject material = (DynamicObject) getView().getModel().getValue("material");
        // A missing material counts as not using variants.
        return material != null && material.getBoolean("isuseauxpty");
    }

    /**
     * A material that does not use variants always passes; otherwise a missing variant shows a tip
     * and blocks confirmation.
     */
    private boolean isAuxptySelected() {
        boolean isUseAuxpty = isUseAuxpty();
        if (isUseAuxpty) {
            long auxpty = getAuxptyId();
            if (auxpty == 0) {
                getView().showTipNotification("请先选择辅助属性");
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the flex field's current entity into FlexEntireData, saves it through FlexService and
     * writes the returned id into auxpty, so the field then refers to the stored combination.
     */
    private void saveAuxpty() {
        FlexEdit flexEdit = getControl("auxpty");
        IDataModel flexModel = flexEdit.getFlexModel();
        DynamicObject dataEntity = flexModel.getDataEntity();
        MainEntityType dataEntityType = flexModel.getDataEntityType();
        FlexEntireData flexEntireData = new FlexEntireData();
        flexEntireData.setFlexData(dataEntityType, dataEntity);
        long id = FlexService.saveFlexData(dataEntityType, flexEntireData);
        setValue("auxpty", id);
    }

    /**
     * Builds a price request from the sales context, item, variant, unit, currency and quantity,
     * and returns the tax-inclusive actual price from the result map.
     */
    private BigDecimal getPrice() {
        // 销售组织
        long saleOrgId = getSaleOrgId();
        // 价格渠道
        long orderChannelId = getOrderChannelId();
        DynamicObject orderChannel = BusinessDataServiceHelper
                .loadSingle(orderChannelId, "ocdbd_channel", "pricechannel");
        // The order channel's own price channel is used when the channel record loads; otherwise
        // the order channel id itself is used for pricing.
        long priceChannelId = orderChannelId;
        if (orderChannel != null) {
            priceChannelId = orderChannel.getLong("pricechannel_id");
        }

        // 商品
        long itemId = getItemId();
        // 辅助属性
        long auxptyId = getAuxptyId();
        // 销售单位
        long unitId = getUnitId();
        // 币别
        long currencyId = getCurrencyId();
        // 结算币别
        DynamicObject settleCurrency = (DynamicObject) getModel().getValue("currencyid");
        BigDecimal qty = getQty();
        // A quantity of zero or less is priced as 1, so a dialog opened with qty 0 still shows a
        // unit price.
        qty = BigDecimal.ZERO.compareTo(qty) >= 0 ? BigDecimal.ONE : qty;
        // The tax rate stays zero unless the material has a tax rate whose bd_taxrate record
        // loads.
        BigDecimal taxRate = BigDecimal.ZERO;
        DynamicObject material = (DynamicObject) getModel().getValue("material");
        if (material != null) {
            DynamicObject taxrate = material.getDynamicObject("taxrate");
            if (taxrate != null) {
                long taxrateId = taxrate.getLong("id");
                // 税率
                DynamicObject bdTaxrate = BusinessDataServiceHelper.loadSingle(taxrateId, "bd_taxrate");
                if (bdTaxrate != null) {
                    taxRate = bdTaxrate.getBigDecimal("taxrate");
                }
            }
        }
        PriceFetchParam params = OrderHelper
                .builderPriceFetchParam(saleOrgId, priceChannelId, itemId, auxptyId, unitId,
                        currencyId, qty);
        // 获取商品的售价/政策/折扣
        long saleChannelId = getSaleChannelId();
        // The owner is set only for a nonzero sale channel; otherwise the builder's default
        // applies.
        if (saleChannelId != 0) {
            params.setOwnerId(saleChannelId);
        }
        HashMap<String, Object> priceMap =
                OrderHelper.getPriceMap(params, settleCurrency, qty, taxRate);
        return (BigDecimal) priceMap.get("actualtaxprice");
    }

    /**
     * A zero step counts as 1 and a zero minimum counts as the step; from zero or below, qty jumps
     * to the minimum, otherwise it grows by one step. Example: step 2, minimum 5: 0 becomes 5,
     * then 7. With no rule, 0 becomes 1.
     */
    private void add() {
        BigDecimal qty = (BigDecimal) getModel().getValue("qty");
        Map<String, BigDecimal> orderQuantityRule = getOrderQuantityRule();
        BigDecimal orderQty = orderQuantityRule.get("qty");
        orderQty = orderQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : orderQty;
        BigDecimal orderMinQty = orderQuantityRule.get("minqty");
        orderMinQty = orderMinQty.compareTo(BigDecimal.ZERO) == 0 ? orderQty : orderMinQty;
        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
            setValue("qty", orderMinQty);
        } else {
            setValue("qty", qty.add(orderQty));
        }
    }

    /**
     * Same stepping as add() but applied to the field named by qtyKey; auxqty also follows the
     * sale-unit rule, and the write raises propertyChanged for that field.
     */
    private void addQty(String qtyKey) {
        BigDecimal qty = (BigDecimal) getModel().getValue(qtyKey);
        Map<String, BigDecimal> orderQuantityRule = getOrderQuantityRule();
        BigDecimal orderQty = orderQuantityRule.get("qty");
        orderQty = orderQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : orderQty;
        BigDecimal orderMinQty = orderQuantityRule.get("minqty");
        orderMinQty = orderMinQty.compareTo(BigDecimal.ZERO) == 0 ? orderQty : orderMinQty;
        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
            setValue(qtyKey, orderMinQty);
        } else {
            setValue(qtyKey, qty.add(orderQty));
        }
    }

    /**
     * Subtracts one step (1 when the step is zero) and drops to 0 when the result falls below the
     * minimum, e.g. step 2, minimum 5: 7 becomes 5, then 3 falls below 5 and becomes 0.
     */
    private void reduce() {
        BigDecimal qty = (BigDecimal) getModel().getValue("qty");
        Map<String, BigDecimal> orderQuantityRule = getOrderQuantityRule();
        BigDecimal orderQty = orderQuantityRule.get("qty");
        orderQty = orderQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : orderQty;
        BigDecimal orderMinQty = orderQuantityRule.get("minqty");
        BigDecimal newQty = qty.subtract(orderQty);
        if (newQty.compareTo(orderMinQty) < 0) {
            newQty = BigDecimal.ZERO;
        }
        getModel().setValue("qty", newQty);
    }

    /**
     * Same as reduce() for the field named by qtyKey; unlike the add path, the minimum is not
     * defaulted, so a zero minimum lets values step down to 0.
     */
    private void reduceQty(String qtyKey) {
        BigDecimal qty = (BigDecimal) getModel().getValue(qtyKey);
        Map<String, BigDecimal> orderQuantityRule = getOrderQuantityRule();
        BigDecimal orderQty = orderQuantityRule.get("qty");
        orderQty = orderQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : orderQty;
        BigDecimal orderMinQty = orderQuantityRule.get("minqty");
        BigDecimal newQty = qty.subtract(orderQty);
        if (newQty.compareTo(orderMinQty) < 0) {
            newQty = BigDecimal.ZERO;
        }
        getModel().setValue(qtyKey, newQty);
    }
}
