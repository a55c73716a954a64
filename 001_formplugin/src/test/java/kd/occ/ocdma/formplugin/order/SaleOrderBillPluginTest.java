/*
 * Drives the mobile sale order form from start to finish, with orders built from cart lines or
 * opened from the order list by id for a new order, edit or view. BASE holds the items, a
 * combination item, sale range, price list, vehicle, addresses and a partner user, and ORDERS
 * holds four orders in different states. Tests act through the client, then check form values,
 * drained messages, confirmations and the orders written to the store, which saved() separates
 * from the fixture by id. A test may fix the clock, and freeClock releases it after each test.
 */
package kd.occ.ocdma.formplugin.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import host.Client;
import host.Clock;
import host.FormView;
import host.Store;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocdma.formplugin.TestData;

public class SaleOrderBillPluginTest {

	/**
	 * Entities emptied before each fixture load. fromList always uses this array, and cartOrder
	 * uses the emptied field.
	 */
	static final String[] EMPTIED = { "ocepfp_cart", "ocdbd_salerange", "ocdbd_pricelist", "ocdbd_orderqtyrule", "ocdbd_itemcombination",
			"ocdbd_vehicle", "ocbsoc_saleorder", "ocbsoc_saleorderunique", "ocdbd_promotiongoods" };
	/**
	 * Item 41001 is a combination of one 1001 at 60% of its price and two 1002 at 40%, so each set
	 * at 30 splits into 18 and 12. Item 1005 costs 6.5 plainly and 7 with auxpty 62. Address 41002
	 * is in status A.
	 */
	static final String BASE = "'ocdbd_iteminfo':[{'id':41001,'number':'G-41001','name':'Combo','enable':'1','itemstatus':'0','material':3001,"
			+ "'orderunit':7,'baseunit':7,'itemtypeid':870945697287898112}],'ocdbd_itemcombination':[{'id':41001,'combitemid':41001,'status':'C',"
			+ "'isonsell':'1','itemdetail':[{'item':1001,'qty':1,'pricepercent':60},{'item':1002,'qty':2,'pricepercent':40}]}],"
			+ "'ocdbd_salerange':[{'id':41001,'saleorg':10,'items':[1001,1002,1005,1009,41001]}],'ocdbd_pricelist':[{'id':41001,'saleorg':10,'currency':1,"
			+ "'priceentry':[{'item':1001,'unit':7,'price':10},{'item':1002,'unit':7,'price':8},{'item':1005,'unit':7,'price':6.5},"
			+ "{'item':1005,'auxpty':62,'unit':7,'price':7},{'item':1009,'unit':7,'price':5},{'item':41001,'unit':7,'price':30}]}],"
			+ "'ocdbd_vehicle':[{'id':41001,'status':'C','enable':'1','channelentryentity':[{'channelid':100}]}],'ocdbd_channeladdress':["
			+ "{'id':41001,'orderchannel':100,'status':'C','contactname':'Li','telephone':'123','address':1,'address2':'Room 1'},"
			+ "{'id':41002,'orderchannel':100,'status':'A'}],'ocdbd_bizpartneruser':[{'id':41001,'user':8,'orderchannelid':100,'status':'C','enable':'1'}]";
	/**
	 * The id fills %d and is reused by %1$d, so id 41101 gives billno SO-41101 and uuid U41101.
	 * The first %s is the bill status, and the last %s appends more fields with a leading comma.
	 */
	private static final String ORDER = "{'id':%d,'billno':'SO-%1$d','billstatus':'%s','uuid':'U%1$d','orderchannelid':100,'balancechannelid':100,"
			+ "'pricechannelid':100,'saleorgid':10,'settleorgid':1,'settlecurrencyid':1,'supplierid':500,'supplyrelation':'A','createtime':'today-1'%s}";
	/**
	 * Order 41101 is audited and holds item 1003, which is outside the sale range, plus a gift
	 * line. 41201 is a draft with line ids and a delivery date. 41301 awaits signing and has two
	 * receipt offset rows. 41401 holds two lines of the combination item.
	 */
	private static final String ORDERS = String.format(ORDER, 41101, "C", ",'itementry':[{'itemid':1001,'approveqty':2},{'itemid':1003,'approveqty':1},"
			+ "{'itemid':1005,'approveqty':1,'ispresent':true}]") + ","
			+ String.format(ORDER, 41201, "A", ",'bazk_deliverydate':'2030-02-01','itementry':[{'id':41211,'itemid':1001,'approveqty':5,'taxprice':10,"
					+ "'taxrateid':1,'taxrate':13,'entryreceiveaddressid':1},{'id':41216,'itemid':1005,'approveqty':2,'taxprice':7,'taxrateid':1,'taxrate':13,"
					+ "'entryreceiveaddressid':1}]")
			+ "," + String.format(ORDER, 41301, "C", ",'signstatus':'B','itementry':[{'itemid':1001,'approveqty':2.5},{'itemid':1005,'approveqty':3}],"
					+ "'recentryentity':[{'receiptoffsetid':1026781252864431104,'accounttypeid':1027343189390260224,'usedamount':50},"
					+ "{'receiptoffsetid':31,'accounttypeid':21,'usedamount':30}]")
			+ "," + String.format(ORDER, 41401, "C", ",'itementry':[{'itemid':41001,'approveqty':2},{'itemid':41001,'approveqty':1}]");

	Client client;
	/** The entities a cart order starts without. */
	String[] emptied = EMPTIED;

	/**
	 * Releasing the fixed clock keeps a clock fixed by one test from reaching the next.
	 */
	@After
	public void freeClock() {
		Clock.fix(null);
	}

	/**
	 * Builds a cart line for user 9, channel 100, supply relation A and unit 7, with its own id,
	 * item and quantity.
	 */
	static String line(long id, long item, int qty) {
		return String.format("{'id':%d,'user':9,'orderchannel':100,'saleorg':10,'supplyrelation':'A','item':%d,'unit':7,'qty':%d}", id, item, qty);
	}

	/** The cart's lines (of one supplier) all selected and made an order. */
	FormView cartOrder(String data, String... lines) {
		// data is spliced in as more top-level JSON members, so it is either empty or starts with
		// a comma.
		TestData.load("{" + BASE + ",'ocepfp_cart':[" + String.join(",", lines) + "]" + data + "}", emptied);
		// Counts are cleared so each order shows only the hooks of its own opening and later
		// steps.
		CountingSaleOrderMobile.CALLS.clear();
		client = new Client();
		client.open("ocdma_homeindex", null);
		client.click("cart", null);
		// Selects every cart line, indexes 0 to n-1, before creating the order.
		int[] all = new int[lines.length];
		for (int i = 0; i < all.length; i++) {
			all[i] = i;
		}
		client.select("itemlist", all);
		client.click("createorder", null);
		// Messages from opening are dropped, so later drains hold only what the test's own steps
		// cause.
		client.drain();
		return client.active();
	}

	/** An order of ORDERS opened from the order list. */
	private FormView fromList(OperationStatus status, long orderId) {
		TestData.load("{" + BASE + ",'ocbsoc_saleorder':[" + ORDERS + "]}", EMPTIED);
		CountingSaleOrderMobile.CALLS.clear();
		client = new Client();
		client.open("ocdma_homeindex", null);
		client.click("saleorder", null);
		// VIEW opens the view form and any other status opens the add form, both with the order id
		// as parameter.
		return client.open(status == OperationStatus.VIEW ? "ocdma_saleorder_view" : "ocdma_saleorder_add", status,
				Collections.singletonMap("orderId", orderId));
	}

	/**
	 * BigDecimal values lose trailing zeros, so 40.00 reads "40" and 2.50 reads "2.5". An object
	 * gives its primary key and null gives "null".
	 */
	static String text(Object value) {
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).stripTrailingZeros().toPlainString();
		}
		return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : String.valueOf(value);
	}

	static String values(DynamicObject object, String... keys) {
		List<String> values = new ArrayList<>();
		for (String key : keys) {
			values.add(text(object.get(key)));
		}
		return String.join(" ", values);
	}

	static String rows(List<DynamicObject> rows, String... keys) {
		List<String> values = new ArrayList<>();
		for (DynamicObject row : rows) {
			values.add(values(row, keys));
		}
		return String.join(" | ", values);
	}

	/** The orders saved by the test (not of the fixture). */
	static List<DynamicObject> saved() {
		List<DynamicObject> orders = new ArrayList<>();
		for (DynamicObject order : Store.rows("ocbsoc_saleorder")) {
			if (order.getLong("id") > 999999L) {
				orders.add(order);
			}
		}
		return orders;
	}

	/**
	 * Dates are compared by day only, since times of day differ.
	 */
	private static String day(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	@Test
	public void aCartOrderTakesTheDefaultsAndPricesAndItsSubmitClearsTheOrderedCartLines() {
		FormView order = cartOrder("", line(41001, 1001, 4), line(41002, 41001, 2));
		DynamicObject head = order.getModel().getDataEntity();
		assertEquals("500 10 100 1 1 1 100 100 41001 A 1", values(head, "supplierid_id", "saleorgid_id", "orderchannelid_id", "settleorgid_id",
				"settlecurrencyid_id", "receiveaddressid_id", "pricechannelid_id", "balancechannelid_id", "vehicleid_id", "supplyrelation", "paytype"));
		// The bill number is SO, today's date and sequence 0001, and the request date is three
		// days ahead.
		assertEquals("SO-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "0001", head.getString("billno"));
		assertEquals(day(DateUtil.getNextDate(new Date(), 3)), day(head.getDate("requestdate")));
		List<DynamicObject> rows = order.getModel().getEntryEntity("itementry");
		// The combination row expands into part rows, which are linked through combineparentid to
		// the combination row's id. Their amounts are 4×10=40, 2×30=60, 2×18=36 and 4×6=24.
		assertEquals("1001 4 10 40 41001 0 | 41001 2 30 60 41002 0 | 1001 2 18 36 0 X | 1002 4 6 24 0 X".replace("X", text(rows.get(1).get("id"))),
				rows(rows, "itemid_id", "qty", "taxprice", "taxamount", "cartid", "combineparentid"));
		assertEquals("[1275450144497713152]", rows.stream().map(r -> r.getLong("orderlinetypeid_id")).distinct().collect(java.util.stream.Collectors.toList()).toString());
		// The count and total quantity skip the combination row and take its parts: 4+2+4=10 over
		// 3 rows. The receivable is 40+36+24=100.
		assertEquals("3 10 100", values(head, "entrycount", "totalqty", "sumreceivableamount"));

		// Submit closes the form, shows the order list, stores the order in status B with the same
		// uuid, and empties the ordered cart lines and the cart badge.
		client.click("submit", null);
		assertTrue(order.isClosed());
		assertEquals("ocdma_saleorder_list", client.active().getEntityId());
		DynamicObject stored = saved().get(0);
		assertEquals("B 100 100000 2 true " + head.getString("uuid"), values(stored, "billstatus", "sumreceivableamount", "billtypeid_id",
				"sourceplatform", "istax", "uuid"));
		assertEquals("4 40 | 2 60 | 2 36 | 4 24", rows(stored.getDynamicObjectCollection("itementry"), "approveqty", "taxamount"));
		assertTrue(Store.rows("ocepfp_cart").isEmpty());
		assertEquals(0, client.getRoot().getBadges().get("cart"));
	}

	@Test
	public void anOrderOrderedAgainKeepsWhatCanStillBeSoldAndADuplicateSubmitAsksFirst() {
		// Ordering again tips that 1003 is outside the sale range and keeps only 1001 at the
		// current price of 10, still carrying the old uuid.
		FormView order = fromList(OperationStatus.ADDNEW, 41101L);
		assertTrue(client.drain().contains("[ocdma_saleorder_add] tip: 商品：苏打饼干不在可销范围，不能再次购买。"));
		assertEquals("1001 2 10", rows(order.getModel().getEntryEntity("itementry"), "itemid_id", "qty", "taxprice"));
		assertEquals("U41101", order.getModel().getValue("uuid"));

		// A uniqueness row with the same uuid, created now, makes submit ask for confirmation.
		// Answering no saves nothing, and answering yes saves the order under a new uuid.
		Store.load("{'ocbsoc_saleorderunique':[{'id':41101,'uuid':'U41101','createtime':'"
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "'}]}");
		client.click("submit", null);
		assertEquals("有重复的订单，是否要再次提交？", order.getConfirm().message);
		client.answer(false);
		assertTrue(saved().isEmpty());
		client.click("submit", null);
		client.answer(true);
		assertTrue(order.isClosed());
		assertNotEquals("U41101", saved().get(0).getString("uuid"));
		assertEquals("B", saved().get(0).getString("billstatus"));
	}

	@Test
	public void aDraftOpensToEditUnderALockAndAnyOrderOpensToView() {
		FormView edit = fromList(OperationStatus.EDIT, 41201L);
		assertEquals("41201 SO-41201 U41201 1", values(edit.getModel().getDataEntity(), "id", "billno", "uuid", "receiveaddressid_id"));
		assertEquals("41211 41211 5 10 50 | 41216 41216 2 7 14", rows(edit.getModel().getEntryEntity("itementry"), "id", "entryid", "qty", "taxprice", "taxamount"));
		// The page cache holds the locked order id, so a second edit of 41201 gets a lock error
		// and closes. Once the first editor closes, the order opens for edit again.
		assertEquals("41201", edit.getPageCache().get("mutexorder"));
		FormView second = client.open("ocdma_saleorder_add", OperationStatus.EDIT, Collections.singletonMap("orderId", 41201L));
		assertTrue(client.drain().contains("[ocdma_saleorder_add] error: 修改失败。单据SO-41201:其他人正在编辑该记录，请稍后再试或联系系统管理员。"));
		assertTrue(second.isClosed());
		edit.close();
		assertFalse(client.open("ocdma_saleorder_add", OperationStatus.EDIT, Collections.singletonMap("orderId", 41201L)).isClosed());
		client.click("submit", null);
		// The submitted draft keeps its line order, and each standard price comes from the line's
		// tax price.
		assertEquals("the kept lines keep their order", "1001 10 | 1005 7",
				rows(Store.find("ocbsoc_saleorder", 41201L).getDynamicObjectCollection("itementry"), "itemid_id", "standardprice"));

		FormView view = fromList(OperationStatus.VIEW, 41301L);
		assertEquals("\"已审核\" \"待签收\"", view.getControl("billstatus").describe() + " " + view.getControl("signstatus").describe());
		// Of the two receipt offset rows, only the 50 one counts toward incdeduction. The total
		// quantity is 2.5+3=5.5.
		assertEquals("50 2 5.5", values(view.getModel().getDataEntity(), "incdeduction", "entrycount", "totalqty"));
		assertTrue(view.isVisible("flexpanelapinc"));
		assertEquals("1001 2.5 | 1005 3", rows(view.getModel().getEntryEntity("itementry"), "itemid_id", "qty"));
	}

	@Test
	public void goodsPickedStepsAndRemovedLinesRecomputeTheTotals() {
		FormView order = cartOrder("", line(41001, 1001, 4));
		client.click("itemselect_btn", null);
		FormView picker = client.active();
		// The picker gets the items already on the order as selected and the sale range items as
		// ids, and it flags the items on order.
		assertEquals("ocdbd_itemmobf7 [1001] [1001, 1002, 1005, 1009, 41001]", picker.getEntityId() + " "
				+ picker.getFormShowParameter().getCustomParam("selected") + " " + picker.getFormShowParameter().getCustomParam("ids"));
		assertEquals("1001 true | 1002 false | 1005 false | 1009 false | 41001 false", rows(picker.getModel().getEntryEntity("entryentity"), "itemid_id", "onorder"));
		// Row 3 is item 1009, which is appended with quantity 1 at price 5. Setting its quantity
		// to 3 gives 2 rows, 4+3=7 and 40+15=55.
		client.select("entryentity", new int[] { 3 });
		client.click("btnok", null);
		assertEquals("1001 4 40 | 1009 1 5", rows(order.getModel().getEntryEntity("itementry"), "itemid_id", "qty", "taxamount"));
		client.set("qty", 3, 1);
		assertEquals("2 7 55", values(order.getModel().getDataEntity(), "entrycount", "totalqty", "sumreceivableamount"));
		// Deleting row 0 recomputes the totals to 1 row, 3 and 15, and clears the grid selection.
		client.select("itementry", new int[] { 0 });
		client.click("deleteentry", null);
		assertEquals("1009 3 15", rows(order.getModel().getEntryEntity("itementry"), "itemid_id", "qty", "taxamount"));
		assertEquals("1 3 15", values(order.getModel().getDataEntity(), "entrycount", "totalqty", "sumreceivableamount"));
		assertEquals(0, ((EntryGrid) order.getControl("itementry")).getSelectRows().length);
	}

	@Test
	public void theChosenAddressAndTheInvoiceDetailsAreSavedWithTheOrder() {
		FormView order = cartOrder("", line(41001, 1001, 4));
		client.op("selectaddress");
		assertEquals("100", client.active().getFormShowParameter().getCustomParam("channelid"));
		// Address 41002 is in status A and is not offered. Row 2 is 41001, which becomes the
		// receive address.
		assertEquals("1 | 40001 | 41001", rows(client.active().getModel().getEntryEntity("entryentity"), "addressid_id"));
		client.row("entryentity", 2);
		assertEquals(41001L, order.getModel().getValue("receiveaddressid_id"));

		// Invoice type 1 makes the taker, phone and address required, so submit lists all three as
		// missing and saves nothing.
		client.set("invoicetype", "1", null);
		assertTrue(((FieldEdit) order.getControl("invoicephone")).isMustInput());
		client.click("submit", null);
		assertTrue(client.drain().contains("[ocdma_saleorder_add] error: 请填写必录项：invoeicetakerid, invoicephone, invoiceaddress"));
		assertTrue(saved().isEmpty());
		// The taker lookup offers users 9 and 8, and picking 8 sets it.
		assertEquals("[9, 8]", client.f7("invoeicetakerid", 8L).stream().map(DynamicObject::getPkValue).collect(java.util.stream.Collectors.toList()).toString());
		client.set("invoicephone", "021-1", null);
		client.set("invoiceaddress", "Addr 1", null);
		client.click("submit", null);
		DynamicObject stored = saved().get(0);
		assertEquals("1 8 021-1 Addr 1", values(stored, "invoicetype", "invoeicetakerid_id", "invoicephone", "invoiceaddress"));
		// The saved lines copy the contact, phone, address and detail of the chosen address 41001.
		assertEquals("41001 Li 123 1 Room 1", rows(stored.getDynamicObjectCollection("itementry"), "entryreceiveaddressid_id", "entrycontactname",
				"entrytelephone", "entryaddressid_id", "entrydetailaddress"));
	}

	@Test
	public void aSubmitTheRulesRefuseDropsANewOrderButKeepsAnEditedOne() {
		// A disabled supply relation refuses submit. A new order is dropped: its id stays 0, the
		// four fixture orders are unchanged and no uniqueness row is written. The edited draft
		// stays in status A.
		String disabled = "{'ocdbd_channel_authorize':[{'id':500,'orderchannel':100,'saleorg':10,'supplyrelation':'A','leadtime':3,'enable':'0'}]}";
		FormView order = fromList(OperationStatus.ADDNEW, 41101L);
		Store.load(disabled);
		client.drain();
		client.click("submit", null);
		assertTrue(client.drain().stream().anyMatch(said -> said.startsWith("[ocdma_saleorder_add] error: SO-") && said.endsWith("：供货关系已禁用，不能提交。")));
		assertTrue(saved().isEmpty());
		assertEquals(0L, order.getModel().getValue("id"));
		assertEquals(4, Store.rows("ocbsoc_saleorder").size());
		assertTrue(Store.rows("ocbsoc_saleorderunique").isEmpty());

		fromList(OperationStatus.EDIT, 41201L);
		Store.load(disabled);
		client.click("submit", null);
		assertTrue(client.drain().contains("[ocdma_saleorder_add] error: SO-41201：供货关系已禁用，不能提交。"));
		assertEquals("A", Store.find("ocbsoc_saleorder", 41201L).getString("billstatus"));
	}

	@Test
	public void theValidatorStopsTheSaveWithItsTip() {
		FormView order = cartOrder("", line(41001, 1001, 4));
		// Each case clears the address or zeroes row 0's price or quantity, expects the tip with
		// the form still open, and restores the old value afterwards. A reference is restored by
		// its key, and the head field uses row -1.
		String[][] cases = { { "receiveaddressid", null, "请填写收货地址。" }, { "taxprice", "0", "第1行商品单价不能为0， 请联系价格管理员维护正确的价格。" },
				{ "qty", "0", "第1行商品数量不能为0。" } };
		for (String[] c : cases) {
			Object old = order.getModel().getValue(c[0], 0);
			client.set(c[0], c[1], c[0].equals("receiveaddressid") ? null : 0);
			client.click("submit", null);
			List<String> said = client.drain();
			assertTrue(said.toString(), said.contains("[ocdma_saleorder_add] tip: " + c[2]));
			assertFalse(said.toString(), said.contains("[ocdma_saleorder_add] error: 数据不存在或已被删除：0") || order.isClosed());
			order.getModel().setValue(c[0], old instanceof DynamicObject ? ((DynamicObject) old).getPkValue() : old, c[0].equals("receiveaddressid") ? -1 : 0);
		}
		// A uniqueness row with this form's uuid makes the save refuse with only the
		// already-submitted error. Deleting that row lets the empty-lines check be reached.
		Store.load("{'ocbsoc_saleorderunique':[{'id':41001,'uuid':'" + order.getModel().getValue("uuid") + "','createtime':'today'}]}");
		client.click("submit", null);
		assertEquals("a save the operation refuses stops the submit", "[[ocdma_saleorder_add] error: 订单已提交，请勿重复提交。]", client.drain().toString());
		assertEquals(1, Store.rows("ocbsoc_saleorderunique").size());
		Store.delete("ocbsoc_saleorderunique", 41001L);
		client.select("itementry", new int[] { 0 });
		client.click("deleteentry", null);
		client.click("submit", null);
		assertTrue(client.drain().contains("[ocdma_saleorder_add] tip: 至少要有一条商品明细分录。"));
		assertTrue(saved().isEmpty());
	}

	@Test
	public void leavingASavedCartOrderAsksWhetherToDropIt() {
		// Closing an order that was never saved closes it without asking.
		FormView order = cartOrder("", line(41001, 1001, 4));
		client.op("close");
		assertTrue(order.isClosed());
		assertNull(order.getConfirm());

		for (boolean drop : new boolean[] { false, true }) {
			// With openPromotion on, the promotion button saves the order in status A. Closing
			// then asks: no keeps the order and shows the list, yes deletes it and goes back to
			// the cart.
			order = cartOrder(",'params':{'openPromotion':true}", line(41001, 1001, 4));
			client.click("btnpromotion", null);
			assertTrue(client.drain().contains("[ocdma_saleorder_add] tip: 订单已保存,未匹配到促销政策。"));
			assertEquals("A", saved().get(0).getString("billstatus"));
			client.op("close");
			assertEquals("订单已保存，是否删除订单并退出？", order.getConfirm().message);
			client.answer(drop);
			assertTrue(order.isClosed());
			assertEquals(drop ? 0 : 1, saved().size());
			assertEquals(drop ? "ocdma_cart" : "ocdma_saleorder_list", client.active().getEntityId());
		}
	}

	@Test
	public void theRegisteredExtensionKeepsTheDeliveryDate() {
		// The delivery date starts at today and is saved as set. A cart order calls the create and
		// submit hooks, while opening a draft for edit calls only the bind hook.
		FormView order = cartOrder("", line(41001, 1001, 4));
		assertEquals(day(new Date()), day((Date) order.getModel().getValue("bazk_deliverydate")));
		assertEquals("{afterCreateNewData=1}", CountingSaleOrderMobile.CALLS.toString());
		client.set("bazk_deliverydate", "2030-01-31", null);
		client.click("submit", null);
		assertEquals("2030-01-31", day(saved().get(0).getDate("bazk_deliverydate")));
		assertEquals("{afterCreateNewData=1, beforeSubmit=1}", CountingSaleOrderMobile.CALLS.toString());

		FormView edit = fromList(OperationStatus.EDIT, 41201L);
		assertEquals("2030-02-01", day((Date) edit.getModel().getValue("bazk_deliverydate")));
		assertEquals("{beforeBindData=1}", CountingSaleOrderMobile.CALLS.toString());
	}

	@Test
	public void rowAmountsTakeTaxAndDiscountsAndTheSavedOrderCarriesThem() {
		FormView order = cartOrder("", line(41001, 1001, 4));
		// A unit discount of 1.5 on 4 units at 10 gives a discount of 6, an amount of 34 and a
		// unit price of 8.5. At 13% tax the net is 34/1.13=30.09, the tax is 3.91 and the net unit
		// price is 8.5/1.13=7.52.
		client.set("pricediscount", "1.5", 0);
		DynamicObject row = order.getModel().getEntryRowEntity("itementry", 0);
		assertEquals("40 6 34 30.09 3.91 8.5 7.52 1.5", values(row, "beforetaxamount", "discountamount", "taxamount", "amount", "tax", "actualtaxprice",
				"actualprice", "unitdiscount"));
		// A promotion discount of 4 adds to the total discount (6+4=10), leaving 30 and a unit
		// price of 7.5. The stored net unit price is 10/1.13=8.85.
		client.set("promotiondiscount", "4", 0);
		assertEquals("10 30 7.5", values(row, "discountamount", "taxamount", "actualtaxprice"));
		assertEquals("30 30", values(order.getModel().getDataEntity(), "sumreceivableamount", "sumunrecamount"));
		client.click("submit", null);
		DynamicObject stored = saved().get(0);
		assertEquals("8.85 30 26.55 3.45 7.5 7.5 30 1.5 4", rows(stored.getDynamicObjectCollection("itementry"), "price", "taxamount", "amount", "tax",
				"actualtaxprice", "standardprice", "standardamount", "pricediscount", "promotiondiscount"));
		assertEquals("30 10 30", values(stored, "sumreceivableamount", "sumdiscountamount", "sumunrecamount"));
	}

	@Test
	public void quantitiesStepByTheRuleAndAQuantityOffTheRuleIsTippedOrCorrected() {
		// The rule has a minimum of 10 and a step of 5, so add and reduce move 10 to 15, 20, 15
		// and back to 10.
		FormView order = cartOrder(",'ocdbd_orderqtyrule':[{'id':41001,'item':1001,'qty':5,'minqty':10}]", line(41001, 1001, 10));
		List<String> steps = new ArrayList<>();
		for (String button : new String[] { "add", "add", "reduce", "reduce" }) {
			client.click(button, 0);
			steps.add(text(order.getModel().getValue("qty", 0)));
		}
		assertEquals("[15, 20, 15, 10]", steps.toString());
		assertEquals("100", text(order.getModel().getValue("taxamount", 0)));
		client.drain();
		// Reducing below the minimum tips and sets the quantity to 0.
		client.click("reduce", 0);
		assertTrue(client.drain().contains("[ocdma_saleorder_add] tip: 订货数量不能小于最小订货量10个"));
		assertEquals("0", text(order.getModel().getValue("qty", 0)));
		// A quantity of 12 is off the rule: it is only tipped and kept (12×10=120). With strong
		// control on, 13 is corrected up to 15 (150).
		client.set("qty", 12, 0);
		assertTrue(client.drain().contains("[ocdma_saleorder_add] tip: 订货数量须为起订量10个加订货倍量5个的整数倍"));
		assertEquals("12 120", text(order.getModel().getValue("qty", 0)) + " " + text(order.getModel().getValue("taxamount", 0)));
		Store.setParam("orderQuantityStrongControl", true);
		client.set("qty", 13, 0);
		assertEquals("15 150", text(order.getModel().getValue("qty", 0)) + " " + text(order.getModel().getValue("taxamount", 0)));
	}

	@Test
	public void aVariantRepricesTheLineAndAGiftLineLosesItsPriceAndTakesTheGiftLineType() {
		FormView order = cartOrder("", "{'id':41001,'user':9,'orderchannel':100,'saleorg':10,'supplyrelation':'A','item':1005,'auxpty':61,'unit':7,'qty':2}");
		// The variant picker opens without quantity selection. Choosing the second flavour sets
		// auxpty 62, which reprices the line to 7 and 14.
		client.click("auxpty_value", 0);
		assertEquals(false, client.active().getFormShowParameter().getCustomParam("isNeedSelectQty"));
		client.set("$$auxpty__name", "柠檬味", null);
		client.op("confirm");
		assertEquals("62 7 14", rows(order.getModel().getEntryEntity("itementry"), "auxptyid_id", "taxprice", "taxamount"));
		assertEquals("{auxpty_value={text=柠檬味}}", ((CardEntry) order.getControl("itementry")).customOf(0).toString());

		// Marking the line as a gift zeroes its price and amount, keeps the standard price of 7,
		// switches the line type and locks price and discount. Unmarking restores them.
		client.set("ispresent", true, 0);
		assertEquals("0 0 7 1275450424601722880", rows(order.getModel().getEntryEntity("itementry"), "taxprice", "taxamount", "standardprice",
				"orderlinetypeid_id"));
		assertFalse(order.isEnabled("taxprice", 0) || order.isEnabled("pricediscount", 0));
		assertEquals("0", text(order.getModel().getValue("sumreceivableamount")));
		client.set("ispresent", false, 0);
		assertEquals("7 14 1275450144497713152", rows(order.getModel().getEntryEntity("itementry"), "taxprice", "taxamount", "orderlinetypeid_id"));
		assertTrue(order.isEnabled("taxprice", 0));

		// Under login user 8 the line type lookup offers two more types besides the default.
		Store.load("{'login':{'user':8,'channel':100,'supplyrelation':500}}");
		assertEquals("[1275450144497713152, 45001, 45002]", client.f7("orderlinetypeid", null).stream().map(DynamicObject::getPkValue)
				.collect(java.util.stream.Collectors.toList()).toString());
	}

	@Test
	public void aCombinationMovesWithItsParentAndItsPartsCannotBeDeletedAlone() {
		FormView order = cartOrder("", line(41001, 1001, 1), line(41002, 41001, 1));
		// Setting the set quantity to 3 scales its parts to 3 and 6. The totals count 3 rows,
		// 1+3+6=10 and 10+90=100.
		client.set("qty", 3, 1);
		assertEquals("1 | 3 | 3 | 6", rows(order.getModel().getEntryEntity("itementry"), "qty"));
		assertEquals("3 10 100", values(order.getModel().getDataEntity(), "entrycount", "totalqty", "sumreceivableamount"));
		// Deleting a part row alone is refused. Deleting the set row removes its parts too.
		client.select("itementry", new int[] { 2 });
		client.click("deleteentry", null);
		assertTrue(client.drain().contains("[ocdma_saleorder_add] tip: 不能删除组合商品子件。"));
		assertEquals(4, order.getModel().getEntryRowCount("itementry"));
		client.select("itementry", new int[] { 1 });
		client.click("deleteentry", null);
		assertEquals("1001 1", rows(order.getModel().getEntryEntity("itementry"), "itemid_id", "qty"));
		assertEquals("1 1 10", values(order.getModel().getDataEntity(), "entrycount", "totalqty", "sumreceivableamount"));
		order = cartOrder("", line(41001, 41001, 1), line(41002, 41001, 2), line(41003, 1001, 1));
		// Each set is followed by its own parts. Deleting rows 0 and 6 removes the first set with
		// its parts and the last 1001 line.
		assertEquals("41001 1 | 1001 1 | 1002 2 | 41001 2 | 1001 2 | 1002 4 | 1001 1", rows(order.getModel().getEntryEntity("itementry"), "itemid_id", "qty"));
		client.select("itementry", new int[] { 0, 6 });
		client.click("deleteentry", null);
		assertEquals("41001 2 | 1001 2 | 1002 4", rows(order.getModel().getEntryEntity("itementry"), "itemid_id", "qty"));

		fromList(OperationStatus.ADDNEW, 41401L);
		client.close();
		// The promotion button saves the ordered-again order. Changing the first set to 3 still
		// scales only that set's parts, while the second set stays 1, 1, 2.
		Store.setParam("openPromotion", true);
		order = client.open("ocdma_saleorder_add", OperationStatus.ADDNEW, Collections.singletonMap("orderId", 41401L));
		client.click("btnpromotion", null);
		client.set("qty", 3, 0);
		assertEquals("an ordered-again set keeps its parts after the save", "3 | 3 | 6 | 1 | 1 | 2", rows(order.getModel().getEntryEntity("itementry"), "qty"));
	}

	@Test
	public void aWarningIsConfirmedAndAnEarlyRepeatOrAnOrderedCartLineStopsTheSubmit() {
		FormView order = cartOrder("", line(41001, 1001, 4));
		// A request date of today is earlier than the 3-day lead time, so submit asks first.
		// Answering yes submits the order.
		client.set("requestdate", "today", null);
		client.click("submit", null);
		assertEquals("提交失败 - 要货日期早于供货提前期（3天）", order.getConfirm().message);
		assertTrue(saved().isEmpty());
		client.answer(true);
		assertEquals("B", saved().get(0).getString("billstatus"));
		assertTrue(order.isClosed());

		order = cartOrder("", line(41001, 1001, 4));
		Clock.fix(new Date());
		// The next allowed submit lies 4300 ms after the fixed clock, so submit is refused with a
		// wait of 4 seconds.
		order.getPageCache().put("nextsubmittime", String.valueOf(Clock.now().getTime() + 4300));
		client.click("submit", null);
		assertTrue(client.drain().contains("[ocdma_saleorder_add] error: 订单正在提交中，请4秒后再提交"));
		assertTrue(saved().isEmpty());
		Clock.fix(null);

		order = cartOrder("", line(41001, 1001, 4), line(41002, 1002, 2));
		// A cart line removed from the store before submit makes submit tip, close the form and
		// save nothing.
		Store.delete("ocepfp_cart", 41002L);
		client.click("submit", null);
		assertTrue(client.drain().contains("[ocdma_saleorder_add] tip: 操作失败，此购物车有商品已被他人下单"));
		assertTrue(order.isClosed());
		assertTrue(saved().isEmpty());
	}
}
