/*
 * Tests the goods detail form opened by clicking a row thumbnail in the mall list. The detail
 * helper loads the shared mall goods, one item record and per-test extra data, then opens the
 * portal, the mall and a list row. It keeps client, portal and mall in fields so assertions can
 * check what the detail writes back to the list. The tests cover the shown fields, expanding and
 * collapsing promotions, toggling follow, adding to the cart under the quantity rule, and the
 * picker route for variant items.
 */
package kd.occ.ocdma.formplugin.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import host.Client;
import host.FormView;
import host.Query;
import kd.bos.orm.query.QFilter;
import kd.occ.ocdma.formplugin.TestData;

public class MallGoodsDetailPluginTest {

	private Client client;
	private FormView portal;
	private FormView mall;

	/**
	 * The data string is spliced in after the item array, so it must be empty or start with a
	 * comma. Row indexes the shared sale range 1001, 1002, 1003, 1005: row 0 is 1001 and row 3 is
	 * 1005.
	 */
	private FormView detail(String data, int row) {
		TestData.load("{" + MallPluginTest.GOODS + ",'ocdbd_iteminfo':[{'id':1001,'number':'G-1001','name':'绿茶','enable':'1','material':3001,"
				+ "'orderunit':7,'itemtypeid':1,'barcodenumber':'6900000000011','modelnum':'M-1','thumbnail':'t1.png','picture1':'p1.png',"
				+ "'description_tag':'<p>Fresh</p>','itemclassentity':[{'goodsclasssid':11,'classstandardid':1}]}]" + data + "}", MallPluginTest.EMPTIED);
		client = new Client();
		portal = client.open("ocdma_homeindex", null);
		client.click("mall", null);
		mall = client.active();
		client.click("thumbnail_tab", row);
		return client.active();
	}

	@Test
	public void detailShowsTheItemPricePicturesSupplierAndPromotions() {
		FormView detail = detail(",'ocdbd_item_attention':[{'id':32001,'user':9,'itemid':1001}],'ocdbd_promotiongoods':["
				+ "{'id':32001,'policy':20001,'strategy':1,'describe':'First','labels':'a','item':1001,'effectivedate':'today-1','expirationdate':'today+1'},"
				+ "{'id':32002,'policy':20001,'strategy':2,'describe':'Second','labels':'b','item':1001,'effectivedate':'today-1','expirationdate':'today+1'}]", 0);
		// Copying into a TreeMap gives a sorted key order, so the expected string does not depend
		// on the map's iteration order.
		assertEquals("{auxptyId=0, itemId=1001, parent_index=0, supplyRelationId=500}",
				new java.util.TreeMap<>(detail.getFormShowParameter().getCustomParams()).toString());
		assertEquals("华北销售公司", detail.getModel().getValue("supplier"));
		// The shared price of 12.5 for item 1001 is shown with two decimals.
		assertEquals("12.50", detail.getModel().getValue("pricefield").toString());
		assertEquals("6900000000011 M-1 个 1", detail.getModel().getValue("barcodenumber") + " " + detail.getModel().getValue("modelnum") + " "
				+ detail.getModel().getValue("unit_name") + " " + detail.getModel().getValue("qty"));
		assertEquals("1", detail.getModel().getValue("attentionflag"));
		assertEquals("html: <p>Fresh</p>", detail.getControl("description_tag").describe());
		assertEquals("[{labelap={imageKey=t1.png}, imageap={imageKey=t1.png}}, {labelap={imageKey=p1.png}, imageap={imageKey=p1.png}}]",
				detail.getControl("imggroup").describe());
		// Item 1001 has two promotions, but only one row is shown until promotion_more is clicked.
		assertEquals(1, detail.getModel().getEntryRowCount("promotion_entity"));
		assertTrue(detail.isVisible("promotion_more"));
		client.click("promotion_more", null);
		assertEquals(2, detail.getModel().getEntryRowCount("promotion_entity"));
		assertFalse(detail.isVisible("promotion_more"));
		assertTrue(detail.isVisible("promotion_less"));
		client.click("promotion_less", null);
		assertEquals(1, detail.getModel().getEntryRowCount("promotion_entity"));

		// attention_yes unfollows the item, so the flag turns 0, and attention_no follows it
		// again. After the detail closes, mall row 0 shows as followed and row 1 does not.
		client.click("attention_yes", null);
		assertEquals("0", detail.getModel().getValue("attentionflag"));
		client.click("attention_no", null);
		client.close();
		assertEquals(true, mall.getModel().getValue("isattention", 0));
		assertEquals(false, mall.getModel().getValue("isattention", 1));

		// Row 2 is item 1003, which has no price list entry, so it is flagged zero-priced and has
		// no promotion panel.
		detail = detail("", 2);
		assertEquals(true, detail.getModel().getValue("iszeroprice"));
		assertFalse(detail.isVisible("promotion_policy"));
	}

	@Test
	public void addToCartAddsTheRuleQuantityUpdatesTheListRowAndGoesToTheCart() {
		FormView detail = detail("", 1);
		// Draining first means the next drain holds only the messages from this click.
		client.drain();
		client.click("addcart", null);
		assertTrue(client.drain().contains("[ocdma_goods_detail] tip: 成功加入购物车。"));
		// Item 1002's rule has qty 3 and minqty 5, so the first add stores 5 and the second raises
		// the line to 8. The badge counts two lines: the shared line for 1001 and this one.
		client.click("addcart", null);
		assertEquals(new BigDecimal("8"), Query.load("ocepfp_cart", new QFilter("item", "=", 1002L).toArray(), null).get(0).getBigDecimal("qty"));
		assertEquals(new BigDecimal("8"), mall.getModel().getValue("qty", 1));
		assertEquals(2, portal.getBadges().get("cart"));

		// Going to the cart closes both the detail and the mall and moves the portal's selection
		// to the cart.
		client.click("cart", null);
		assertTrue(detail.isClosed());
		assertTrue(mall.isClosed());
		assertEquals("cart", portal.getModel().getValue("selectedindex"));
		assertEquals("ocdma_cart", portal.getContainers().get("show").get(0).getEntityId());
	}

	@Test
	public void aVariantItemIsAddedThroughThePicker() {
		// Row 3 is item 1005, which uses variants, so addcart opens the picker instead of writing
		// the cart.
		detail("", 3);
		client.click("addcart", null);
		assertEquals("ocdma_select_auxpty", client.active().getEntityId());
		// Closing the picker without confirming leaves only the shared cart line.
		client.close();
		assertEquals(1, Query.load("ocepfp_cart", null, null).size());
		client.click("addcart", null);
		client.set("$$auxpty__name", "原味", null);
		// Confirming a chosen variant stores qty 1 under auxpty 61, and list row 3 shows that
		// quantity.
		client.op("confirm");
		assertEquals(new BigDecimal("1"), Query.load("ocepfp_cart", new QFilter("auxpty", "=", 61L).toArray(), null).get(0).getBigDecimal("qty"));
		assertEquals(new BigDecimal("1"), mall.getModel().getValue("qty", 3));
	}
}
