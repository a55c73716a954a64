/*
 * Drives the mobile cart through a simulated client. Each test seeds sale ranges, price lists, a
 * promotion, an order quantity rule and cart lines, opens the home portal and clicks its cart tab.
 * It then checks the card rows, the selection totals and the stored cart rows after clicks, edits,
 * confirmations and pop-ups. cart(...) sets the shared client and cart fields, so each test calls
 * it before row, totals or stored.
 */
package kd.occ.ocdma.formplugin.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import host.Client;
import host.FormView;
import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.occ.ocdma.formplugin.TestData;

public class MobCartEditTest {

	/**
	 * Placeholders are id, user, sale channel, supply relation, item and qty, then raw extra
	 * fields that must be empty or begin with a comma; order channel 100, sale org 10 and unit 7
	 * are fixed.
	 */
	private static final String LINE = "{'id':%d,'user':%d,'orderchannel':100,'saleorg':10,'salechannel':%d,'supplyrelation':'%s','item':%d,'unit':7,'qty':%d%s}";

	private Client client;
	private FormView cart;

	private FormView cart(String lines) {
		return cart(lines, "");
	}

	/**
	 * lines goes into the cart array after the four base lines, and data goes after that array, so
	 * each must start with a comma. The five named entities are emptied first, so only these rows
	 * count. Base lines: 33001 (item 1001, qty 4) and 33002 (item 1002, qty 2) of user 9 and
	 * supplier A; 33003 of user 9, sale channel 300 and supplier B; 33009 of user 8.
	 */
	private FormView cart(String lines, String data) {
		TestData.load("{'ocdbd_salerange':[{'id':33001,'saleorg':10,'items':[1001,1005]},{'id':33002,'saleorg':10,'salechannel':300,'items':[1004]}],"
				+ "'ocdbd_pricelist':[{'id':33001,'saleorg':10,'currency':1,'priceentry':[{'item':1001,'unit':7,'price':12.5},{'item':1002,'unit':7,'price':8},"
				+ "{'item':1005,'unit':7,'price':6.5}]},{'id':33002,'saleorg':10,'owner':300,'currency':1,'priceentry':[{'item':1004,'unit':7,'price':5}]}],"
				+ "'ocdbd_promotiongoods':[{'id':33001,'policy':20001,'strategy':1,'labels':'gift','item':1001,'effectivedate':'today-1','expirationdate':'today+1'}],"
				+ "'ocdbd_orderqtyrule':[{'id':33001,'item':1005,'qty':2,'minqty':4}],'ocepfp_cart':["
				+ String.format(LINE, 33001, 9, 0, "A", 1001, 4, "") + "," + String.format(LINE, 33002, 9, 0, "A", 1002, 2, "") + ","
				+ String.format(LINE, 33003, 9, 300, "B", 1004, 1, "") + "," + String.format(LINE, 33009, 8, 0, "A", 1001, 1, "") + lines + "]" + data + "}",
				"ocepfp_cart", "ocdbd_salerange", "ocdbd_pricelist", "ocdbd_promotiongoods", "ocdbd_orderqtyrule");
		client = new Client();
		client.open("ocdma_homeindex", null);
		client.click("cart", null);
		cart = client.active();
		return cart;
	}

	/**
	 * The row index of a cart line on the page, or -1 when the page does not list it.
	 */
	private int row(long cartId) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject row : cart.getModel().getEntryEntity("itemlist")) {
			ids.add(row.getLong("id"));
		}
		return ids.indexOf(cartId);
	}

	/**
	 * The order amount and the quantity label's text, as in "50.00 4".
	 */
	private String totals() {
		return cart.getModel().getValue("orderamount") + " " + ((Label) cart.getControl("orderqty")).getText();
	}

	/**
	 * The line's quantity as stored now, read afresh each call, or null once the line is deleted.
	 */
	private static BigDecimal stored(long cartId) {
		List<DynamicObject> lines = Query.load("ocepfp_cart", new kd.bos.orm.query.QFilter("id", "=", cartId).toArray(), null);
		return lines.isEmpty() ? null : lines.get(0).getBigDecimal("qty");
	}

	@Test
	public void cartListsTheUsersLinesBySupplierAndTotalsTheSelection() {
		cart("");
		assertEquals(3, cart.getModel().getEntryRowCount("itemlist"));
		assertEquals(-1, row(33009));
		int l1 = row(33001);
		int l2 = row(33002);
		int l3 = row(33003);
		// Lines of the same supplier sit together: 33002 follows 33001.
		assertEquals(l1 + 1, l2);
		// Price 12.50 × qty 4 gives amount 50.00.
		assertEquals("12.50 50.00 1 true 华北销售公司，华东渠道 500", cart.getModel().getValue("price", l1) + " " + cart.getModel().getValue("amount", l1) + " "
				+ cart.getModel().getValue("status", l1) + " " + cart.getModel().getValue("haspromotion", l1) + " " + cart.getModel().getValue("supplier", l1)
				+ " " + cart.getModel().getDataEntity().getDynamicObjectCollection("itemlist").get(l1).getLong("supplyrelationid_id"));
		CardEntry entry = cart.getControl("itemlist");
		assertTrue(entry.isChildVisible(l1, "promotion_label"));
		// Item 1002 has a price but is in no sale range: status 0, its orderext part hidden and
		// its add button disabled.
		assertEquals("0 已下架 true", cart.getModel().getValue("status", l2) + " " + cart.getModel().getValue("statusname", l2) + " " + cart.getModel().getValue("groupchild", l2));
		assertFalse(entry.isChildVisible(l2, "orderext"));
		assertFalse(cart.isEnabled("add", l2));
		assertEquals("华西渠道，华东渠道", cart.getModel().getValue("supplier", l3));
		// 33003 is priced by the channel 300 price list: 5 × 1.
		assertEquals("5.00", cart.getModel().getValue("amount", l3).toString());

		client.select("itemlist", new int[] { l1 });
		// Selected lines are summed: 50.00 + 8 × 2 = 66.00 for 6 units, and select-all adds
		// 33003's 5.00 for 71.00 and 7.
		assertEquals("50.00 4", totals());
		client.select("itemlist", new int[] { l1, l2 });
		assertEquals("66.00 6", totals());
		assertEquals(false, cart.getModel().getValue("selectall"));
		client.set("selectall", true, null);
		assertEquals("71.00 7", totals());
		client.set("selectall", false, null);
		assertEquals("0 0", totals());
		// Group select takes every line of that row's supplier, then hides its own button.
		client.click("selectgroupall", l1);
		assertEquals("66.00 6", totals());
		assertFalse(entry.isChildVisible(l1, "selectgroupall"));
		client.click("unselectgroupall", l1);
		assertEquals("0 0", totals());
	}

	@Test
	public void quantitiesChangeByTheRuleAndAVariantChangeUpdatesTheLine() {
		// Adds two lines of item 1005, with variants 61 and 62; that item's quantity rule has
		// minqty 4.
		cart(",{'id':33004,'user':9,'orderchannel':100,'saleorg':10,'supplyrelation':'A','item':1005,'auxpty':61,'unit':7,'qty':4},"
				+ "{'id':33005,'user':9,'orderchannel':100,'saleorg':10,'supplyrelation':'A','item':1005,'auxpty':62,'unit':7,'qty':6}");
		int l1 = row(33001);
		// Add and reduce move the stored quantity by one; after the add the totals show 12.50 × 5
		// = 62.50 for 5 units.
		client.click("add", l1);
		assertEquals(new BigDecimal("5"), stored(33001));
		assertEquals("62.50 5", totals());
		client.click("reduce", l1);
		assertEquals(new BigDecimal("4"), stored(33001));
		client.set("qty", -2, l1);
		assertEquals("a negative quantity is set back to 0", "0 0.00", stored(33001).toPlainString() + " " + cart.getModel().getValue("amount", l1));
		client.set("qty", 4, l1);
		client.click("add", row(33002));
		assertEquals(new BigDecimal("2"), stored(33002));

		client.drain();
		// 3 is below item 1005's minqty 4, so a tip shows and the stored quantity stays 4.
		client.set("qty", 3, row(33004));
		assertTrue(client.drain().contains("[ocdma_cart] tip: 订货数量不能小于最小订货量4个"));
		assertEquals(new BigDecimal("4"), stored(33004));

		// The variant picker opens without the quantity part; choosing a variant by name stores
		// auxpty 63 on the line and shows the name on the card.
		client.click("auxpty_value", row(33004));
		assertEquals(false, client.active().getFormShowParameter().getCustomParam("isNeedSelectQty"));
		client.set("$$auxpty__name", "草莓味", null);
		client.op("confirm");
		assertEquals(63L, Query.load("ocepfp_cart", new kd.bos.orm.query.QFilter("id", "=", 33004L).toArray(), null).get(0).getLong("auxpty_id"));
		assertEquals("{auxpty_value={text=草莓味}}", ((CardEntry) cart.getControl("itemlist")).customOf(row(33004)).toString());

		// Picking a variant that another line of item 1005 already holds deletes 33004, so five
		// listed lines become four.
		client.click("auxpty_value", row(33004));
		client.set("$$auxpty__name", "柠檬味", null);
		client.op("confirm");
		assertNull("a line that now repeats another's variant goes", stored(33004));
		assertEquals(4, cart.getModel().getEntryRowCount("itemlist"));
	}

	@Test
	public void deletingOneOrTheSelectedLinesRemovesTheirCartRows() {
		// Answering no keeps the line; answering yes deletes it and leaves two rows.
		cart("");
		client.click("delete_btn", row(33002));
		client.answer(false);
		assertEquals(new BigDecimal("2"), stored(33002));
		client.click("delete_btn", row(33002));
		client.answer(true);
		assertNull(stored(33002));
		assertEquals(2, cart.getModel().getEntryRowCount("itemlist"));

		client.drain();
		// With nothing selected, batch delete only shows a tip. With two lines selected and
		// confirmed, both go while user 8's 33009 stays and the cart badge drops to 0.
		client.click("batch_delete", null);
		assertTrue(client.drain().contains("[ocdma_cart] tip: 请选择数据。"));
		client.select("itemlist", new int[] { row(33001), row(33003) });
		client.click("batch_delete", null);
		client.answer(true);
		assertNull(stored(33001));
		assertNull(stored(33003));
		assertEquals(new BigDecimal("1"), stored(33009));
		assertEquals(0, client.getRoot().getBadges().get("cart"));
	}

	@Test
	public void anOrderIsStartedFromTheSelectedLinesOfOneSupplier() {
		cart("");
		client.drain();
		// 33001 and 33003 differ in supplier, and then 33002 has status 0: each case blocks the
		// order with a tip.
		client.select("itemlist", new int[] { row(33001), row(33003) });
		client.click("createorder", null);
		assertTrue(client.drain().contains("[ocdma_cart] tip: 请选择相同的订货渠道和供货方的商品进行订货。"));
		client.select("itemlist", new int[] { row(33001), row(33002) });
		client.click("createorder", null);
		assertTrue(client.drain().contains("[ocdma_cart] tip: 存在下架商品，请重新选择。"));
		client.select("itemlist", new int[] { row(33001) });
		client.click("createorder", null);
		// The order page gets the cart ids and supply relation 500; the TreeMap sorts the keys so
		// the text is stable.
		FormView order = client.active();
		assertEquals("ocdma_saleorder_add", order.getEntityId());
		assertEquals("{cartids=33001, supplyrelationid=500}", new java.util.TreeMap<>(order.getFormShowParameter().getCustomParams()).toString());
		// Closing the order page clears the cart's selection and select-all.
		client.close();
		assertEquals(0, ((kd.bos.form.control.EntryGrid) cart.getControl("itemlist")).getSelectRows().length);
		assertEquals(false, cart.getModel().getValue("selectall"));
	}

	@Test
	public void linesOfASupplierTheUserCanNoLongerOrderFromAreCleared() {
		cart("", ",'ocdbd_channeluser':[{'id':1,'owner':400,'sysuser':9},{'id':3,'owner':400,'sysuser':8}]");
		client.select("itemlist", new int[] { row(33001) });
		client.click("createorder", null);
		assertEquals("您已没有此渠道订货权限，是否需要删除相关商品？", cart.getConfirm().message);
		client.answer(true);
		assertNull(stored(33001));
		assertNull(stored(33002));
		assertEquals(new BigDecimal("1"), stored(33003));

		// A disabled authorisation for channel 100 and supplier B makes ordering 33003 ask about
		// the supply relation; answering no keeps the line.
		cart("", ",'ocdbd_channel_authorize':[{'id':700,'orderchannel':100,'saleorg':10,'salechannel':300,'supplyrelation':'B','enable':'0'}]");
		client.select("itemlist", new int[] { row(33003) });
		client.click("createorder", null);
		assertEquals("您的当前渠道与供货商已不存在供货关系，是否需要删除相关商品？", cart.getConfirm().message);
		client.answer(false);
		assertEquals(new BigDecimal("1"), stored(33003));
	}
}
