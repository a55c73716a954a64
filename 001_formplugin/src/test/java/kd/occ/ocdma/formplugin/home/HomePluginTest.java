/*
 * Tests the home page the portal shows first: its dashboard figures, the tips when the login user
 * lacks a channel or an order relation, the showcase windows and their goods, and the links that
 * switch tabs or open pages. Each test loads its rows through TestData. home() then opens a new
 * client's portal and returns the page in its "show" container, and the client field keeps that
 * client for clicks and message checks.
 */
package kd.occ.ocdma.formplugin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Client;
import host.FormView;
import host.Store;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.occ.ocdma.formplugin.TestData;

public class HomePluginTest {

	/**
	 * A first page config with no type rows, so no class windows are built.
	 */
	private static final String NO_WINDOWS = "'ocdbd_firstpageconfig':[{'id':1,'number':'SY02','usetypeentity':[]}]";
	/**
	 * Three type rows: Old is switched off and is not shown, and the others come in typelevel
	 * order, Snacks (1) before New arrivals (2).
	 */
	private static final String WINDOWS = "'ocdbd_firstpageconfig':[{'id':1,'number':'SY02','usetypeentity':["
			+ "{'id':41,'itemtype':'New arrivals','itemclass':11,'typeusestatus':true,'typelevel':2},"
			+ "{'id':42,'itemtype':'Snacks','itemclass':12,'typeusestatus':true,'typelevel':1},"
			+ "{'id':43,'itemtype':'Old','itemclass':11,'typeusestatus':false,'typelevel':0}]}]";
	/**
	 * Sale org 10 sells items 1001 to 1003 with no sale channel set, and 1013 only to sale channel
	 * 300.
	 */
	private static final String RANGES = "'ocdbd_salerange':[{'id':31001,'saleorg':10,'items':[1001,1002,1003]},"
			+ "{'id':31002,'saleorg':10,'salechannel':300,'items':[1013]}]";

	private Client client;

	private FormView home() {
		client = new Client();
		// A fresh client on each call; get(0) is the page the portal shows.
		return client.open("ocdma_homeindex", null).getContainers().get("show").get(0);
	}

	private static String text(FormView view, String label) {
		return ((Label) view.getControl(label)).getText();
	}

	@Test
	public void dashboardShowsBannersBalancesOfTheBalanceChannelAndGoodsCounts() {
		// Channel 100 has balance channel 300, so balances come from channel 300's accounts. The
		// two of one type add to 1000 + 234.5 = 1234.50, the other type gives 0.126, rounded to
		// 0.13, and channel 100's own account 31004 is ignored.
		TestData.load("{" + NO_WINDOWS + "," + RANGES + ","
				+ "'ocdbd_channel':[{'id':100,'name':'East','currency':1,'pricechannel':100,'balancechannel':300}],"
				+ "'ocdbd_rebateaccount':[{'id':31001,'channel':300,'accounttype':1176015964144286720,'balance':1000},"
				+ "{'id':31002,'channel':300,'accounttype':1176015964144286720,'balance':234.5},"
				+ "{'id':31003,'channel':300,'accounttype':21,'balance':0.126},{'id':31004,'channel':100,'accounttype':21,'balance':99}],"
				+ "'ocdbd_item_attention':[{'id':31001,'user':9,'itemid':1002},{'id':31002,'user':9,'itemid':1020},{'id':31003,'user':8,'itemid':1001}],"
				+ "'ocdbd_promotiongoods':[{'id':31001,'policy':20001,'strategy':1,'labels':'gift','item':1001,'effectivedate':'today-1','expirationdate':'today+1'},"
				+ "{'id':31002,'policy':20001,'strategy':1,'labels':'gift','item':1003,'effectivedate':'today+1','expirationdate':'today+9'}]}",
				"ocdbd_salerange", "ocdbd_rebateaccount", "ocdbd_item_attention", "ocdbd_promotiongoods");
		FormView home = home();
		assertEquals(500L, home.getModel().getDataEntity().getLong("supplyrelationid_id"));
		assertEquals("ocdma_banner [新品上市, 夏季饮品促销]", home.getControl("carouselfigureap").describe());
		assertEquals("1234.50", text(home, "prepaymentamount"));
		assertEquals("0.13", text(home, "rebateamount"));
		// User 9 follows 1002 and 1020, yet the count is 1, and user 8's row does not count. Of
		// the two promotions only 1001's is in effect today; 1003's starts tomorrow.
		assertEquals("1", text(home, "followmessage"));
		assertEquals("1", text(home, "activitymessage"));
		// No tip is logged once channel and supply relation are set.
		assertTrue(client.drain().stream().noneMatch(line -> line.contains("tip")));
	}

	@Test
	public void aUserWithoutChannelGetsTheTipAndNothingLoads() {
		// With channel 0 the channel-user tip shows, and no supply relation, balance or window
		// loads.
		TestData.load("{'login':{'user':9,'channel':0,'supplyrelation':0}}");
		FormView home = home();
		assertTrue(client.drain().contains("[ocdma_home] tip: 未设置渠道用户，请联系管理员到渠道客户中心-渠道用户设置渠道用户信息！"));
		assertNull(home.getModel().getValue("supplyrelationid"));
		assertNull(text(home, "rebateamount"));
		assertTrue(home.getContainers().isEmpty());

		// A channel without a supply relation gives the order-relation tip instead.
		TestData.load("{'login':{'user':9,'channel':100,'supplyrelation':0}}");
		home();
		assertTrue(client.drain().contains("[ocdma_home] tip: 未设置渠道订货关系，请联系管理员设置订货关系！"));
	}

	@Test
	public void showcaseWindowsListTheSuppliersGoodsByClassAndOpenTheDetail() {
		TestData.load("{" + WINDOWS + "," + RANGES + "}", "ocdbd_salerange");
		FormView home = home();
		List<FormView> windows = home.getContainers().get("showwindow");
		assertEquals(2, windows.size());
		// Windows open as new tab pages carrying supply relation 500. Snacks (class 12) holds only
		// item 1003, and New arrivals (class 11) holds two items.
		assertEquals(ShowType.NewTabPage, windows.get(0).getFormShowParameter().getOpenStyle().getShowType());
		assertEquals("\"Snacks\"", windows.get(0).getControl("title").describe());
		assertEquals(500L, (long) windows.get(0).getFormShowParameter().getCustomParam("supplyRelationId"));
		assertEquals(1, windows.get(0).getModel().getEntryRowCount("goodsentity"));
		assertEquals(1003L, windows.get(0).getModel().getValue("goodsid", 0));
		assertEquals("苏打饼干", windows.get(0).getModel().getValue("goodsname", 0));
		assertEquals(10L, windows.get(0).getModel().getValue("saleorgid", 0));
		assertTrue(windows.get(0).isVisible("flexpanelap"));
		assertEquals("\"New arrivals\"", windows.get(1).getControl("title").describe());
		assertEquals(2, windows.get(1).getModel().getEntryRowCount("goodsentity"));
		// A top-item record with type B is left under this key in the ocdma app cache.
		assertEquals("B", AppCache.get("ocdma").get("lasttopitem_01100", JSONObject.class).getString("type"));

		// Clicking the first goods row opens the goods detail as a floating form with ItemHelper's
		// parameters: ids as strings, variant 0, row index 0 and no close call-back.
		client.row("goodsentity", 0);
		FormView detail = client.active();
		assertEquals("ocdma_goods_detail", detail.getEntityId());
		assertEquals(ShowType.Floating, detail.getFormShowParameter().getOpenStyle().getShowType());
		assertEquals("{auxptyId=0, itemId=1003, parent_index=0, supplyRelationId=500}",
				new java.util.TreeMap<>(detail.getFormShowParameter().getCustomParams()).toString());
		assertNull(detail.getFormShowParameter().getCloseCallBack());
	}

	@Test
	public void theMostOrderedWindowSumsTheLastMonthsPlacedOrdersOfTheSupplier() {
		// Among the orders: 31001 (status C) and 31002 (status B) count, 31003 (status A) does
		// not, 31004 is 60 days old, 31005 is of supplier B and 31006 of channel 400. That leaves
		// 1002 with 5 and 1001 with 1 + 2 = 3, so 1002 ranks first.
		TestData.load("{" + NO_WINDOWS + ",'ocbsoc_saleorder':["
				+ "{'id':31001,'orderchannelid':100,'saleorgid':10,'supplyrelation':'A','billstatus':'C','orderdate':'today-3','itementry':[{'itemid':1001,'approveqty':1},{'itemid':1002,'approveqty':5}]},"
				+ "{'id':31002,'orderchannelid':100,'saleorgid':10,'supplyrelation':'A','billstatus':'B','orderdate':'today-10','itementry':[{'itemid':1001,'approveqty':2}]},"
				+ "{'id':31003,'orderchannelid':100,'saleorgid':10,'supplyrelation':'A','billstatus':'A','orderdate':'today-1','itementry':[{'itemid':1003,'approveqty':90}]},"
				+ "{'id':31004,'orderchannelid':100,'saleorgid':10,'supplyrelation':'A','billstatus':'C','orderdate':'today-60','itementry':[{'itemid':1004,'approveqty':90}]},"
				+ "{'id':31005,'orderchannelid':100,'saleorgid':10,'salechannelid':300,'supplyrelation':'B','billstatus':'C','orderdate':'today-1','itementry':[{'itemid':1005,'approveqty':90}]},"
				+ "{'id':31006,'orderchannelid':400,'saleorgid':10,'supplyrelation':'A','billstatus':'C','orderdate':'today-1','itementry':[{'itemid':1006,'approveqty':90}]}]}",
				"ocbsoc_saleorder");
		FormView window = home().getContainers().get("showwindow").get(0);
		assertEquals("\"最近一个月订货量最多的商品\"", window.getControl("title").describe());
		assertEquals(2, window.getModel().getEntryRowCount("goodsentity"));
		assertEquals(1002L, window.getModel().getValue("goodsid", 0));
		assertEquals(1001L, window.getModel().getValue("goodsid", 1));

		// Adds today's order of 1003 straight to the store, without a reset, before a new client
		// opens home.
		Store.load("{'ocbsoc_saleorder':[{'id':31007,'orderchannelid':100,'saleorgid':10,'supplyrelation':'A','billstatus':'C','orderdate':'today','itementry':[{'itemid':1003,'approveqty':9}]}]}");
		window = home().getContainers().get("showwindow").get(0);
		assertEquals("the cached window of the same type is shown again", 2, window.getModel().getEntryRowCount("goodsentity"));
	}

	@Test
	public void homeLinksOpenTheirTargets() {
		TestData.load("{" + NO_WINDOWS + "}");
		home();
		FormView portal = client.getRoot();
		// Activity switches to the mall tab. The portal's isFromHomePromotion flag is gone, and
		// the mall holds the demo data's promoted item ids and lists three items.
		client.click("activity", null);
		assertEquals("mall", portal.getModel().getValue("selectedindex"));
		FormView mall = portal.getContainers().get("show").get(0);
		assertEquals(null, portal.getPageCache().get("isFromHomePromotion"));
		assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList(1001L, 1005L, 1012L)),
				new java.util.TreeSet<>(com.alibaba.fastjson.JSON.parseArray(mall.getPageCache().get("promotionItemIds"), Long.class)));
		assertEquals(3, mall.getModel().getEntryRowCount("itemlist"));

		client.click("home", null);
		// Follow opens the mall filtered by attention, again leaving no flag on the portal.
		client.click("follow", null);
		assertEquals(null, portal.getPageCache().get("isFromHomeAttention"));
		assertEquals("attention", portal.getContainers().get("show").get(0).getPageCache().get("filterkey"));
		client.click("home", null);
		// Buy again switches to the orders tab.
		client.click("buyagain", null);
		assertEquals("saleorder", portal.getModel().getValue("selectedindex"));
		assertFalse(portal.isVisible("saleorder"));

		client.click("home", null);
		// Rebate detail opens the floating balances page with the rebate balance inside. Income
		// opens the payment history, with that tab selected in its parent.
		client.click("rebatedetail", null);
		FormView balances = (FormView) client.active().getParentView();
		assertEquals("ocdma_rebatebalance", client.active().getEntityId());
		assertEquals("ocdma_amountindex", balances.getEntityId());
		assertEquals(ShowType.Floating, balances.getFormShowParameter().getOpenStyle().getShowType());
		client.close();
		client.click("moneyincome", null);
		FormView income = client.active();
		assertEquals("ocdma_paymenthistory", income.getEntityId());
		assertEquals("paymenthistory", ((FormView) income.getParentView()).getModel().getValue("selectedindex"));
	}

	@Test
	public void allAppsPanelChoicesRunOnTheHomePage() {
		TestData.load("{" + NO_WINDOWS + "}");
		home();
		FormView portal = client.getRoot();
		client.click("allapp", null);
		// ordersign switches to the orders tab and leaves the flag "true" in the portal cache.
		client.click("ordersign", null);
		assertEquals("saleorder", portal.getModel().getValue("selectedindex"));
		assertEquals("true", portal.getPageCache().get("ordersign"));

		client.click("home", null);
		client.click("allapp", null);
		// My balance opens the balances page, and closing the panel without a choice returns to
		// home. A tab key such as mall switches the portal tab.
		client.click("mybalance", null);
		assertEquals("ocdma_amountindex", client.active().getParentView().getEntityId());
		client.close();
		client.click("allapp", null);
		client.close();
		assertEquals("ocdma_home", client.active().getEntityId());
		client.drain();
		client.click("allapp", null);
		client.click("mall", null);
		assertEquals("mall", portal.getModel().getValue("selectedindex"));
	}
}
