/*
 * Tests the mall list form opened from the home portal. GOODS is shared fixture data: a sale range
 * of four items, a price list for three of them, one cart line of 4 for item 1001, an order
 * quantity rule for 1002 (qty 3, minqty 5) and one promotion on 1001. EMPTIED names the entities
 * passed to TestData.load with it, and the other mall test classes reuse both. The mall helper
 * appends per-test data, opens the portal and clicks into the mall. The items helper reads back
 * list order and cartQty reads stored cart totals.
 */
package kd.occ.ocdma.formplugin.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import host.Client;
import host.FormView;
import host.Query;
import host.Session;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.orm.query.QFilter;
import kd.occ.ocdma.formplugin.TestData;

public class MallPluginTest {

	static final String[] EMPTIED = { "ocdbd_salerange", "ocdbd_pricelist", "ocepfp_cart", "ocdbd_orderqtyrule", "ocdbd_promotiongoods" };
	/**
	 * Per-test strings are appended after this one and start with a comma. Tests that repeat a
	 * key, such as 'ocdbd_salerange' or 'ocdbd_promotiongoods', expect the later entry to replace
	 * the shared one.
	 */
	static final String GOODS = "'ocdbd_salerange':[{'id':32001,'saleorg':10,'items':[1001,1002,1003,1005]}],"
			+ "'ocdbd_pricelist':[{'id':32001,'saleorg':10,'currency':1,'priceentry':[{'item':1001,'unit':7,'price':12.5},"
			+ "{'item':1002,'unit':7,'price':8},{'item':1005,'unit':7,'price':6.5}]}],"
			+ "'ocepfp_cart':[{'id':32001,'user':9,'orderchannel':100,'saleorg':10,'supplyrelation':'A','item':1001,'unit':7,'qty':4}],"
			+ "'ocdbd_orderqtyrule':[{'id':32001,'item':1002,'qty':3,'minqty':5}],"
			+ "'ocdbd_promotiongoods':[{'id':32001,'policy':20001,'strategy':1,'labels':'sale,,gift,sale','item':1001,'effectivedate':'today-1','expirationdate':'today+1'}]";

	private Client client;
	private FormView portal;

	private FormView mall(String data) {
		TestData.load("{" + GOODS + data + "}", EMPTIED);
		client = new Client();
		portal = client.open("ocdma_homeindex", null);
		client.click("mall", null);
		return client.active();
	}

	/**
	 * Returns the item ids of the itemlist entry in display order, so assertions check both which
	 * items are listed and how they are sorted.
	 */
	private static List<Long> items(FormView mall) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject row : mall.getModel().getEntryEntity("itemlist")) {
			ids.add(row.getLong("item_id"));
		}
		return ids;
	}

	/**
	 * Sums qty over every stored cart line for the item, so lines split by variant add up; an item
	 * with no lines gives zero.
	 */
	private static BigDecimal cartQty(long item) {
		BigDecimal qty = BigDecimal.ZERO;
		for (DynamicObject line : Query.load("ocepfp_cart", new QFilter("item", "=", item).toArray(), null)) {
			qty = qty.add(line.getBigDecimal("qty"));
		}
		return qty;
	}

	@Test
	public void mallListsTheSuppliersGoodsWithPriceCartQuantityAndLabels() {
		FormView mall = mall("");
		// The all tab comes first, followed by one tab per goods class.
		assertEquals("[all 全部] 11 饮料  12 零食", mall.getControl("tabap").describe());
		assertEquals("华北销售公司", mall.getModel().getValue("suppliername"));
		assertEquals("[1001, 1002, 1003, 1005]", items(mall).toString());
		assertEquals(new BigDecimal("4"), mall.getModel().getValue("qty", 0));
		assertEquals("12.50", mall.getModel().getValue("price", 0).toString());
		// Amount is price times cart quantity: 12.50 × 4 = 50.00.
		assertEquals("50.00", mall.getModel().getValue("amount", 0).toString());
		// The labels 'sale,,gift,sale' yield just two labels, so the empty and repeated entries
		// are dropped. Row 0 therefore shows no third label slot, and row 1 has no promotion, so
		// its label panel is hidden.
		assertEquals("gift", mall.getModel().getValue("label0", 0));
		assertEquals("sale", mall.getModel().getValue("label1", 0));
		CardEntry list = mall.getControl("itemlist");
		assertTrue(list.isChildVisible(0, "label1"));
		assertFalse(list.isChildVisible(0, "label2"));
		assertFalse(list.isChildVisible(1, "labelpanel"));
		// Row 2 (item 1003) has no price entry; row 3 (item 1005) uses variants.
		assertEquals(true, mall.getModel().getValue("iszeroprice", 2));
		assertEquals(true, mall.getModel().getValue("isuseauxpty", 3));
	}

	@Test
	public void zeroPricedGoodsAreHiddenWhenTheSettingSaysSoAndPagingStopsAtTheLastPage() {
		// With itemPricePermitZero set, unpriced item 1003 drops out of the list. The activity
		// page lists only promoted goods, so of 1001 and 1003 only 1001 remains.
		FormView mall = mall(",'params':{'itemPricePermitZero':true},'ocdbd_promotiongoods':[{'id':32001,'policy':20001,'strategy':1,'item':1001,"
				+ "'effectivedate':'today-1','expirationdate':'today+1'},{'id':32002,'policy':20001,'strategy':1,'item':1003,'effectivedate':'today-1','expirationdate':'today+1'}]");
		assertEquals("[1001, 1002, 1005]", items(mall).toString());
		client.click("home", null);
		client.click("activity", null);
		assertEquals("promoted goods with a price", "[1001]", items(client.active()).toString());

		// With 24 items in the sale range, the list holds all 24 at once. The HashSet check shows
		// that no item repeats, and more reports no further page.
		mall = mall(",'ocdbd_salerange':[{'id':32001,'saleorg':10,'items':[1001,1002,1003,1004,1005,1006,1007,1008,1009,1010,1011,"
				+ "1012,1013,1014,1015,1016,1017,1018,1019,1020,1021,1022,1023,1024]}]");
		assertEquals(24, items(mall).size());
		assertEquals(24, new java.util.HashSet<>(items(mall)).size());
		assertFalse(client.more("itemlist"));
	}

	@Test
	public void categorySearchPriceSortAndFollowFiltersNarrowOrOrderTheList() {
		FormView mall = mall(",'ocdbd_item_attention':[{'id':32001,'user':9,'itemid':1002}],'ocdbd_item_commonuse':[{'id':32001,'user':9,'itemid':1005}]");
		// Class tab 12 keeps only 1003. Typing a search switches the tab back to all and matches
		// items by name.
		client.click("12", null);
		assertEquals("[1003]", items(mall).toString());
		client.set("search", "茶", null);
		// The regex takes the key inside the first bracket of describe, which is the tab currently
		// marked.
		assertEquals("all", mall.getControl("tabap").describe().replaceAll(".*\\[(\\w+).*", "$1"));
		assertEquals("[1001, 1002]", items(mall).toString());
		client.set("search", "", null);
		// pricebtn cycles through ascending, descending and the original order. Unpriced 1003
		// comes first when ascending, ahead of 6.5, 8 and 12.5, and last when descending.
		client.click("pricebtn", null);
		assertEquals("[1003, 1005, 1002, 1001]", items(mall).toString());
		assertEquals("#000000", mall.getControl("priceup").getStyle("foreColor"));
		client.click("pricebtn", null);
		assertEquals("[1001, 1002, 1005, 1003]", items(mall).toString());
		client.click("pricebtn", null);
		assertEquals("[1001, 1002, 1003, 1005]", items(mall).toString());

		// attention and commonuse keep only the items the user follows or commonly uses; all
		// brings back the four items.
		client.op("attention");
		assertEquals("[1002]", items(mall).toString());
		client.op("commonuse");
		assertEquals("[1005]", items(mall).toString());
		client.op("all");
		assertEquals(4, items(mall).size());
	}

	@Test
	public void aMallPageWithoutSupplyRelationLeavesAnotherMallPageLoading() {
		// A second mall opened while the session's supply relation is 0 and then closed must not
		// stop the first mall from answering a search once 500 is restored.
		FormView mall = mall("");
		Session.switchTo(100L, 0L);
		client.open("ocdma_mall", null);
		client.close();
		Session.switchTo(100L, 500L);
		client.set("search", "茶", null);
		assertEquals("[1001, 1002]", items(mall).toString());
	}

	@Test
	public void followAndCommonUseMarksAreStored() {
		FormView mall = mall("");
		// Row 1 is item 1002. A second click on attentionpanel deletes the stored follow record
		// and clears the row's mark.
		client.click("attentionpanel", 1);
		client.click("commonusepanel", 1);
		assertEquals(true, mall.getModel().getValue("isattention", 1));
		assertEquals(1, Query.load("ocdbd_item_attention", new QFilter("itemid", "=", 1002L).and("user", "=", 9L).toArray(), null).size());
		assertEquals(1, Query.load("ocdbd_item_commonuse", new QFilter("itemid", "=", 1002L).toArray(), null).size());
		client.click("attentionpanel", 1);
		assertEquals(false, mall.getModel().getValue("isattention", 1));
		assertEquals(0, Query.load("ocdbd_item_attention", new QFilter("itemid", "=", 1002L).toArray(), null).size());
	}

	@Test
	public void plusMinusAndTypedQuantitiesFollowTheRuleAndWriteTheCart() {
		FormView mall = mall("");
		// The first add on 1002 goes straight to the minimum 5 (5 × 8.00 = 40.00), and the next
		// add is one step of 3. Two reduces then go 8 → 5 → 0, and the badge falls back to 1.
		client.click("add", 1);
		assertEquals(new BigDecimal("5"), cartQty(1002));
		assertEquals("40.00", mall.getModel().getValue("amount", 1).toString());
		assertEquals(2, portal.getBadges().get("cart"));
		client.click("add", 1);
		assertEquals(new BigDecimal("8"), cartQty(1002));
		client.click("reduce", 1);
		client.click("reduce", 1);
		assertEquals(BigDecimal.ZERO, cartQty(1002));
		assertEquals(1, portal.getBadges().get("cart"));

		client.drain();
		// 9 is not 5 plus a multiple of 3, so it is refused with a tip and the row resets to zero.
		// 11 = 5 + 2 × 3 is accepted, and a negative quantity clears the item from the cart.
		client.set("qty", 9, 1);
		assertTrue(client.drain().contains("[ocdma_mall] tip: 不满足订货批量，起订量5，每次增加3"));
		assertEquals(0, ((BigDecimal) mall.getModel().getValue("qty", 1)).signum());
		client.set("qty", 11, 1);
		assertEquals(new BigDecimal("11"), cartQty(1002));
		client.set("qty", -2, 1);
		assertEquals(BigDecimal.ZERO, cartQty(1002));
	}

	@Test
	public void aVariantItemGoesThroughThePickerAndTheRowShowsTheCartSum() {
		// The existing line of 2 for variant 61 reaches the picker as qty 2. Choosing variant 62
		// stores 2 more, and the row shows the cart sum 2 + 2 = 4, with 4 × 6.50 = 26.00.
		FormView mall = mall(",'ocepfp_cart':[{'id':32002,'user':9,'orderchannel':100,'saleorg':10,'supplyrelation':'A','item':1005,'auxpty':61,'unit':7,'qty':2}]");
		client.click("add", 3);
		FormView picker = client.active();
		assertEquals("ocdma_select_auxpty", picker.getEntityId());
		assertEquals("2", picker.getFormShowParameter().getCustomParam("qty").toString());
		client.set("$$auxpty__name", "柠檬味", null);
		client.click("add_saleqty", null);
		client.op("confirm");
		assertTrue(picker.isClosed());
		assertEquals(new BigDecimal("2"), Query.load("ocepfp_cart", new QFilter("auxpty", "=", 62L).toArray(), null).get(0).getBigDecimal("qty"));
		assertEquals(new BigDecimal("4"), mall.getModel().getValue("qty", 3));
		assertEquals("26.00", mall.getModel().getValue("amount", 3).toString());
	}
}
