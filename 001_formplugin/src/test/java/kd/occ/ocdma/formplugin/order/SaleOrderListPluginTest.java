/*
 * Drives the portal's sale order list end to end through a scripted client. Each test seeds orders
 * and their lines as JSON, opens the portal home, clicks into the list and reads the grid back by
 * bill number. The order and row builders fill one shared format template. The list helper loads
 * the data and stores a new client in a field that the rest of the test keeps using. The tests
 * cover tab, date span, date range and search filters, opening and editing rows, deleting,
 * withdrawing, return requests and shortcut entry points.
 */
package kd.occ.ocdma.formplugin.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.Client;
import host.FormView;
import host.Store;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.occ.ocdma.formplugin.TestData;

public class SaleOrderListPluginTest {

	/**
	 * %1$d reuses the id for billno and uuid without taking an argument, so the other specifiers
	 * take status, date, order channel, supplier, bill type and the joined line JSON in that
	 * order.
	 */
	private static final String ORDER = "{'id':%d,'billno':'SO-%1$d','billstatus':'%s','orderdate':'%s','uuid':'U%1$d','orderchannelid':%d,'balancechannelid':100,"
			+ "'pricechannelid':100,'saleorgid':10,'settleorgid':1,'settlecurrencyid':1,'supplierid':%d,'supplyrelation':'A','billtypeid':%d,'itementry':[%s]}";

	private Client client;

	private static String order(long id, String status, String date, long channel, long supplier, long billType, String rows) {
		// Example: order(51001, "A", "today", 100, 500, 100000, rows) gives id 51001, billno
		// SO-51001 and uuid U51001, with balance and price channel fixed at 100.
		return String.format(ORDER, id, status, date, channel, supplier, billType, rows);
	}

	private static String row(long id, long item, double qty, double returned) {
		// The one qty fills requested, requested base and approved quantity alike, while returned
		// seeds joinreturnbaseqty; row(51131, 1001, 4, 4) is therefore a line already fully
		// returned.
		return String.format("{'id':%d,'itemid':%d,'unit':7,'baseunit':7,'reqqty':%s,'reqbaseqty':%s,'approveqty':%s,'joinreturnbaseqty':%s}", id, item, qty, qty,
				qty, returned);
	}

	/** The portal with these orders (and returns) only, on the order list. */
	private FormView list(String... orders) {
		TestData.load("{'ocbsoc_saleorder':[" + String.join(",", orders) + "]}", "ocbsoc_saleorder", "ocbsoc_returnorder");
		// A new client replaces the field on every call, so each test must build its list before
		// using client.
		client = new Client();
		client.open("ocdma_homeindex", null);
		client.click("saleorder", null);
		// Flushing the messages queued while opening means later drain results hold only what the
		// test's own actions produced.
		client.drain();
		return client.active();
	}

	private static List<String> numbers(FormView list) {
		List<String> numbers = new ArrayList<>();
		// Reads the grid as currently filtered, so each call reflects the latest set or click.
		for (DynamicObject row : ((BillList) list.getControl("billlistap")).getRows()) {
			numbers.add(row.getString("billno"));
		}
		return numbers;
	}

	private static int indexOf(FormView list, String number) {
		// Gives -1 when the order is not on screen, so tests first widen the span before clicking
		// a row of an older order.
		return numbers(list).indexOf(number);
	}

	private FormView standardList() {
		// Each order differs from 51001 by one value: 51003 is channel 400 and 40 days old, 51006
		// is channel 300, 51007 is bill type 100001, 51008 is 100 days old and 51009 is supplier
		// 900.
		return list(order(51001, "A", "today", 100, 500, 100000, row(51011, 1001, 2.5, 0)), order(51002, "B", "today-1", 100, 500, 100000, row(51021, 1002, 3, 0)),
				order(51003, "C", "today-40", 400, 800, 100000, row(51031, 1003, 1, 0)), order(51004, "D", "today-2", 100, 500, 100000, row(51041, 1001, 1, 0)),
				order(51005, "E", "today-3", 100, 500, 100000, row(51051, 1001, 1, 0)), order(51006, "B", "today", 300, 700, 100000, row(51061, 1001, 1, 0)),
				order(51007, "B", "today", 100, 500, 100001, row(51071, 1001, 1, 0)), order(51008, "A", "today-100", 100, 500, 100000, row(51081, 1001, 1, 0)),
				order(51009, "A", "today", 100, 900, 100000, row(51091, 1001, 1, 0)));
	}

	@Test
	public void listShowsTheLoginChannelsOrdersByTabDateSpanRangeAndSearch() {
		FormView list = standardList();
		// On opening only the status A orders dated today on channel 100 show; 51008, though
		// status A, is left out by its age.
		assertEquals("[SO-51001, SO-51009]", numbers(list).toString());
		assertEquals("2.5", ((BillList) list.getControl("billlistap")).getRows().get(0).getString("orderremark"));
		assertFalse(list.isVisible("btnclose"));

		client.set("orderdatespan", "A", null);
		// Span A adds 51002, 51004 and 51005, up to three days old, but never 51006 or 51007,
		// whose channel or bill type differ.
		assertEquals("[SO-51001, SO-51002, SO-51004, SO-51005, SO-51009]", numbers(list).toString());
		client.set("orderdatespan", "C", null);
		// Span C reaches 51003 at 40 days yet still not 51008 at 100.
		assertEquals("[SO-51001, SO-51002, SO-51003, SO-51004, SO-51005, SO-51009]", numbers(list).toString());
		// Tabs narrow by status within the current span: b leaves only status B, d leaves D and E.
		client.click("b", null);
		assertEquals("[SO-51002]", numbers(list).toString());
		client.click("d", null);
		assertEquals("[SO-51004, SO-51005]", numbers(list).toString());
		client.click("tp_all", null);
		client.set("ordersearch", "红茶", null);
		assertEquals("[SO-51002]", numbers(list).toString());
		client.set("ordersearch", "51003", null);
		assertEquals("[SO-51003]", numbers(list).toString());

		client.set("ordersearch", "", null);
		// The search must be cleared first or the 51003 match would still apply; a start 41 days
		// back gives the six orders of span C.
		client.set("startdate", "today-41", null);
		assertEquals(6, numbers(list).size());
		client.set("enddate", "today-39", null);
		assertEquals("[SO-51003]", numbers(list).toString());

		Map<String, Object> params = new HashMap<>();
		params.put("fromFormId", "ocsaa_channel");
		params.put("channelId", 400L);
		params.put("opkey", "c");
		// Opened from the channel form with channelId 400, the list shows that channel's order and
		// the close button the portal list hides.
		FormView channelList = client.open("ocdma_saleorder_list", params);
		client.set("orderdatespan", "C", null);
		assertEquals("[SO-51003]", numbers(channelList).toString());
		assertTrue(channelList.isVisible("btnclose"));
	}

	@Test
	public void aRowOpensTheOrderAndNewOrEditOpensTheEntryAfterWhichTheListShowsToday() {
		FormView list = standardList();
		// Span A brings 51002, a status B order from yesterday, on screen for the row click.
		client.set("orderdatespan", "A", null);
		client.row("billlistap", indexOf(list, "SO-51002"));
		FormView view = client.active();
		assertEquals("ocdma_saleorder_view", view.getEntityId());
		assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
		assertEquals(51002L, view.getModel().getDataEntity().getLong("id"));
		client.close();
		assertEquals("A", list.getModel().getValue("orderdatespan"));

		client.click("btnedit", indexOf(list, "SO-51002"));
		assertTrue(client.drain().contains("[ocdma_saleorder_list] tip: 只能修改暂存的订单。"));
		// 51009 matches 51001 except for supplier 900, so its refusal comes from the supply
		// relation check and the list stays active.
		client.click("btnedit", indexOf(list, "SO-51009"));
		assertTrue(client.drain().contains("[ocdma_saleorder_list] tip: 要货订单供货关系已被禁用，请启用供货关系再继续操作。"));
		assertEquals("ocdma_saleorder_list", client.active().getEntityId());

		client.click("btnedit", indexOf(list, "SO-51001"));
		FormView edit = client.active();
		assertEquals("ocdma_saleorder_add", edit.getEntityId());
		assertEquals(OperationStatus.EDIT, edit.getFormShowParameter().getStatus());
		assertEquals(51001L, edit.getFormShowParameter().<Object>getCustomParam("orderId"));
		client.close();
		// Once the edit form closes the span becomes F and the rows fall back to today's two
		// status A orders.
		assertEquals("F", list.getModel().getValue("orderdatespan"));
		assertEquals("[SO-51001, SO-51009]", numbers(list).toString());

		client.click("btnadd", 0);
		assertEquals(OperationStatus.ADDNEW, client.active().getFormShowParameter().getStatus());
		assertEquals("ocdma_saleorder_add", client.active().getEntityId());
	}

	@Test
	public void aDraftIsDeletedAfterItsConfirmOtherOrdersAreRefused() {
		FormView list = standardList();
		client.click("btndelete", indexOf(list, "SO-51001"));
		assertEquals("是否删除选中订单？", list.getConfirm().message);
		// Declining keeps both rows; the delete runs only on a yes.
		client.answer(false);
		assertEquals(2, numbers(list).size());
		client.click("btndelete", indexOf(list, "SO-51001"));
		client.answer(true);
		assertNull(Store.find("ocbsoc_saleorder", 51001L));
		assertEquals("[SO-51009]", numbers(list).toString());

		client.set("orderdatespan", "A", null);
		client.drain();
		// A status B order is refused before any confirm is raised, and its stored status stays B.
		client.click("btndelete", indexOf(list, "SO-51002"));
		assertTrue(client.drain().contains("[ocdma_saleorder_list] tip: 只能删除暂存的订单。"));
		assertNull(list.getConfirm());
		assertEquals("B", Store.find("ocbsoc_saleorder", 51002L).getString("billstatus"));
	}

	@Test
	public void aSubmittedOrderIsWithdrawnOthersAreRefused() {
		FormView list = standardList();
		client.set("orderdatespan", "A", null);
		// Withdrawing sets 51002 back to status A in the store, after which tab a lists it.
		client.click("unsubmit", indexOf(list, "SO-51002"));
		assertEquals("A", Store.find("ocbsoc_saleorder", 51002L).getString("billstatus"));
		client.click("a", null);
		assertTrue(numbers(list).contains("SO-51002"));

		client.click("tp_all", null);
		client.drain();
		client.click("unsubmit", indexOf(list, "SO-51004"));
		assertTrue(client.drain().contains("[ocdma_saleorder_list] tip: 只能撤销待审核的订单。"));
		assertEquals("D", Store.find("ocbsoc_saleorder", 51004L).getString("billstatus"));
	}

	@Test
	public void aReturnRequestOpensOnTheOrdersOpenLinesAndSavesUntilAllIsReturned() {
		// 51101 is status D with open lines of 10 and 5; 51102 is status B; 51103 is status E with
		// its line's 4 already returned.
		FormView list = list(order(51101, "D", "today", 100, 500, 100000, row(51111, 1001, 10, 0) + "," + row(51112, 1002, 5, 0)),
				order(51102, "B", "today", 100, 500, 100000, row(51121, 1001, 1, 0)), order(51103, "E", "today", 100, 500, 100000, row(51131, 1001, 4, 4)));
		client.click("btnretorder", indexOf(list, "SO-51102"));
		assertTrue(client.drain().contains("[ocdma_saleorder_list] tip: 不能对暂存，已提交，变更中订单进行退货"));
		client.click("btnretorder", indexOf(list, "SO-51103"));
		assertTrue(client.drain().contains("[ocdma_saleorder_list] tip: 该单据已进行整单退货，请检查单据"));
		assertTrue(Store.rows("ocbsoc_returnorder").isEmpty());

		client.click("btnretorder", indexOf(list, "SO-51101"));
		FormView request = client.active();
		assertEquals("ocsaa_retorder_req_add", request.getEntityId());
		assertEquals(OperationStatus.EDIT, request.getFormShowParameter().getStatus());
		assertEquals("51101", request.getFormShowParameter().getCustomParam("orderId"));
		// A return order is stored as soon as the request opens, before any save, and its id comes
		// through the form parameters.
		DynamicObject saved = Store.find("ocbsoc_returnorder", request.getFormShowParameter().getCustomParam("returnOrderId"));
		assertEquals(51101L, saved.getLong("sourcebillid"));
		assertEquals(2, request.getModel().getEntryRowCount("itementry"));
		// Opening books line one's whole open quantity, 10, into joinreturnbaseqty at once.
		assertEquals(10, Store.find("ocbsoc_saleorder", 51101L).getDynamicObjectCollection("itementry").get(0).getBigDecimal("joinreturnbaseqty").intValue());

		client.set("qty", 11, 0);
		client.op("save");
		assertTrue(client.drain().contains("[ocsaa_retorder_req_add] error: SO-51101 第1行：退货数量 11 超过订货数量 10。"));
		client.set("qty", 4, 0);
		client.op("save");
		assertEquals(4, Store.find("ocbsoc_returnorder", saved.getPkValue()).getDynamicObjectCollection("itementry").get(0).getBigDecimal("qty").intValue());
		// Saving 4 lowers the booked quantity on the order line from 10 to 4.
		assertEquals(4, Store.find("ocbsoc_saleorder", 51101L).getDynamicObjectCollection("itementry").get(0).getBigDecimal("joinreturnbaseqty").intValue());
		client.close();

		client.click("btnretorder", indexOf(list, "SO-51101"));
		FormView second = client.active();
		// Only line one comes back, its open quantity being 10 - 4 = 6; line two's 5 now counts as
		// returned.
		assertEquals(1, second.getModel().getEntryRowCount("itementry"));
		assertEquals(6, ((java.math.BigDecimal) second.getModel().getValue("qty", 0)).intValue());
		client.close();
		// Closing without saving still leaves the 6 booked, so the next try finds nothing left to
		// return.
		client.click("btnretorder", indexOf(list, "SO-51101"));
		assertTrue(client.drain().contains("[ocdma_saleorder_list] tip: 该单据已进行整单退货，请检查单据"));
	}

	@Test
	public void mineButtonsAndTheSignShortcutOpenTheListOnTheirTab() {
		list(order(51201, "B", "today", 100, 500, 100000, row(51211, 1001, 1, 0)), order(51202, "D", "today", 100, 500, 100000, row(51221, 1001, 1, 0)));
		// The mine page buttons b and d open the list on the matching tab, filtered to that
		// status.
		client.click("mine", null);
		client.click("b", null);
		FormView list = client.active();
		assertEquals("ocdma_saleorder_list", list.getEntityId());
		assertEquals("b", ((Tab) list.getControl("tabap")).getCurrentTab());
		assertEquals("[SO-51201]", numbers(list).toString());
		client.click("mine", null);
		client.click("d", null);
		assertEquals("[SO-51202]", numbers(client.active()).toString());

		client.click("home", null);
		client.click("allapp", null);
		client.returnValue("ordersign");
		assertEquals("d", ((Tab) client.active().getControl("tabap")).getCurrentTab());
		assertEquals("[SO-51202]", numbers(client.active()).toString());
	}
}
