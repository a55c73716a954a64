/*
 * Opens a sale order's sign form from the home page order list and checks how delivery-record
 * lines become sign rows. It covers default quantities and limits, warehouse and location
 * defaults, serial-number picking, and what signing writes back. Signing updates the delivery
 * line's sign and refuse quantities, creates a channel in-bill, changes serial status and sets the
 * order's sign status. DATA is reloaded by sign in every test. The client field is the session
 * that sign creates, and the test goes on using it.
 */
package kd.occ.ocdma.formplugin.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import host.Client;
import host.FormView;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.occ.ocdma.formplugin.TestData;

public class SaleOrderSignPluginTest {

	private static final String DATA = "'ocdbd_iteminfo':[{'id':52010,'number':'G-52010','name':'Speaker','enable':'1','enableserial':true}],"
			+ "'ocdbd_warehouse':[{'id':52301,'name':'Main','enable':'1','status':'C','ownerchannelid':100,'enablelocation':true,'isdefault':true},"
			+ "{'id':52302,'name':'Shop','enable':'1','status':'C','ownerchannelid':100},{'id':52303,'name':'South','enable':'1','status':'C','ownerchannelid':400}],"
			+ "'ocdbd_location':[{'id':52311,'enable':'1','warehouseid':52301,'isdefault':true},{'id':52312,'enable':'1','warehouseid':52301}],"
			+ "'ococic_snmainfile':[{'id':52201,'number':'SN-1','itemid':52010,'snstatus':'2'},{'id':52202,'number':'SN-2','itemid':52010,'snstatus':'2'},"
			+ "{'id':52203,'number':'SN-3','itemid':52010,'snstatus':'1'}],"
			+ "'ocbsoc_saleorder':[{'id':52001,'billno':'SO-52001','billstatus':'E','orderdate':'today','orderchannelid':100,'signstatus':'B'},"
			+ "{'id':52002,'billno':'SO-52002','billstatus':'E','orderdate':'today','orderchannelid':100},"
			+ "{'id':52003,'billno':'SO-52003','billstatus':'E','orderchannelid':100,'sourcebilltype':'ocbsoc_saleorder','sourcebillid':52002}],"
			+ "'ocbsoc_delivery_record':[{'id':52101,'billno':'DR-52101','deliverdate':'today-2','settlecurrency':1,'deliverydetail':["
			+ "{'id':52111,'item':1001,'unit':7,'taxprice':3.456,'amountandtax':34.56,'deliverqty':10,'signqty':2,'refuseqty':1,'mainbillid':52001,'orderchannelid':100},"
			+ "{'id':52112,'item':1002,'unit':7,'deliverqty':5,'signqty':5,'mainbillid':52001,'orderchannelid':100}]},"
			+ "{'id':52102,'billno':'DR-52102','deliverdate':'today-1','settlecurrency':1,'deliverydetail':["
			+ "{'id':52121,'item':52010,'unit':7,'deliverqty':3,'mainbillid':52001,'orderchannelid':100,'subentryentity':["
			+ "{'id':52131,'ocicserialid':52201},{'id':52132,'ocicserialid':52202},{'id':52133,'ocicserialid':52203}]},"
			+ "{'id':52122,'item':1003,'unit':7,'deliverqty':1,'mainbillid':52001,'orderchannelid':100}]},"
			+ "{'id':52104,'billno':'DR-52104','deliverdate':'today','settlecurrency':1,'deliverydetail':["
			+ "{'id':52141,'item':1001,'unit':7,'deliverqty':4,'mainbillid':52003,'orderchannelid':100}]}]";

	private Client client;

	/** The sign form of the order, opened from the order list. */
	private FormView sign(long orderId) {
		TestData.load("{" + DATA + "}", "ocdbd_warehouse", "ocdbd_location", "ococic_snmainfile", "ocbsoc_saleorder", "ocbsoc_delivery_record");
		client = new Client();
		client.open("ocdma_homeindex", null);
		client.click("saleorder", null);
		// The list row is chosen from the id: row 0 for 52001 and row 1 for any other id, which
		// matches 52002 in these tests.
		client.click("btnsign", orderId == 52001L ? 0 : 1);
		// Drops the messages from opening, so each test's drain sees only its own steps.
		client.drain();
		return client.active();
	}

	private static BigDecimal qty(FormView view, String field, int row) {
		// Casts without a check, so the field must hold a BigDecimal.
		return (BigDecimal) view.getModel().getValue(field, row);
	}

	private static DynamicObject detail(long recordId, int line) {
		// Reads the stored delivery line by position in deliverydetail, so the checks see what
		// signing wrote and not the form's copy.
		return Store.find("ocbsoc_delivery_record", recordId).getDynamicObjectCollection("deliverydetail").get(line);
	}

	@Test
	public void signingFillsTheDeliveredLinesAndWritesTheInBill() {
		FormView sign = sign(52001L);
		assertEquals("ocdma_saleorder_sign", sign.getEntityId());
		CardEntry card = sign.getControl("entryentity");
		// Three rows: both lines of record 52102 (the newer one) first, then 52111. 52112 has
		// nothing left to sign.
		assertEquals(3, sign.getModel().getEntryRowCount("entryentity"));
		assertEquals("52102", sign.getModel().getValue("deliverybillid", 0));
		assertEquals("52122", sign.getModel().getValue("deliveryentryid", 1));
		// Row 1 follows a row of the same record 52102, and row 2 is the first row of 52101.
		assertFalse(card.isChildVisible(1, "delivery_info"));
		assertTrue(card.isChildVisible(2, "delivery_info"));
		assertEquals("52111", sign.getModel().getValue("deliveryentryid", 2));
		// 10 delivered - 2 signed - 1 refused = 7, used as both the default and the cap. The 3.456
		// price shows as 3.46.
		assertEquals(7, qty(sign, "signqty", 2).intValue());
		assertEquals(7, qty(sign, "maxsignqty", 2).intValue());
		assertEquals("3.46", qty(sign, "price", 2).toPlainString());
		// The default warehouse 52301 and its default location 52311 are filled in.
		assertEquals(52301L, sign.getModel().getEntryRowEntity("entryentity", 2).getLong("warehouseid_id"));
		assertEquals(52311L, sign.getModel().getEntryRowEntity("entryentity", 2).getLong("locationid_id"));
		assertFalse(card.isChildVisible(2, "selectsn_btn"));

		// Each reduce click takes one off: 7 becomes 5.
		client.click("sign_reduce", 2);
		client.click("sign_reduce", 2);
		assertEquals(5, qty(sign, "signqty", 2).intValue());
		// Refused plus signed may not pass 7, so 9 is cut to 7 - 5 = 2, and then signed is held at
		// 7 - 2 = 5.
		client.set("refuseqty", 9, 2);
		assertEquals(2, qty(sign, "refuseqty", 2).intValue());
		client.set("signqty", 9, 2);
		assertEquals(5, qty(sign, "signqty", 2).intValue());
		// Only warehouses of channel 100 are offered; 52303 of channel 400 is not.
		assertEquals(Arrays.asList(52301L, 52302L), ids(client.f7("warehouseid", null)));
		// 52302 has no location switch, so the location is cleared and hidden.
		client.f7("warehouseid", 52302L);
		assertNull(sign.getModel().getValue("locationid", 2));
		assertFalse(card.isChildVisible(2, "locationid"));

		client.select("entryentity", new int[] { 2 });
		client.click("sign_btn", null);
		assertTrue(client.drain().contains("[ocdma_saleorder_sign] tip: 签收成功。"));
		// The stored line adds what was signed: 2 + 5 = 7 signed and 1 + 2 = 3 refused.
		assertEquals(7, detail(52101, 0).getBigDecimal("signqty").intValue());
		assertEquals(3, detail(52101, 0).getBigDecimal("refuseqty").intValue());
		List<DynamicObject> inBills = Store.rows("ococic_channelinbill");
		assertEquals(1, inBills.size());
		DynamicObject line = inBills.get(0).getDynamicObjectCollection("billentry").get(0);
		assertEquals(5, line.getBigDecimal("qty").intValue());
		assertEquals(52302L, line.getLong("warehouse_id"));
		assertEquals("C", Store.find("ocbsoc_saleorder", 52001L).getString("signstatus"));
		// The signed row drops off the card, leaving 2 rows.
		assertEquals(2, sign.getModel().getEntryRowCount("entryentity"));

		client.close();
		assertEquals("ocdma_saleorder_list", client.active().getEntityId());
	}

	private static List<Object> ids(List<DynamicObject> rows) {
		// Keeps the rows' order, so the comparison with the expected list depends on the F7 order.
		Object[] ids = new Object[rows.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = rows.get(i).getPkValue();
		}
		return Arrays.asList(ids);
	}

	@Test
	public void serialNumbersOnTheWayArePickedForASerialLine() {
		FormView sign = sign(52001L);
		CardEntry card = sign.getControl("entryentity");
		// On a serial line the quantity comes only from picked serials: no add button, no typing,
		// and 0 to start.
		assertTrue(card.isChildVisible(0, "selectsn_btn"));
		assertFalse(card.isChildVisible(0, "sign_add"));
		assertFalse(sign.isEnabled("signqty", 0));
		assertEquals(0, qty(sign, "signqty", 0).signum());

		client.click("selectsn_btn", 0);
		FormView picker = client.active();
		assertEquals("ocdma_saleorder_sign_sn", picker.getEntityId());
		// Only the two serials in status '2' are offered; SN-3 in status '1' is not.
		assertEquals(2, picker.getModel().getEntryRowCount("entryentity"));
		assertEquals("SN-1", picker.getModel().getValue("number", 0));
		assertFalse((Boolean) picker.getModel().getValue("selectall"));
		client.set("selectall", true, null);
		client.close();
		// Closing the picker writes the chosen sub-entry ids, and the count becomes the sign
		// quantity.
		assertEquals("52131,52132", sign.getModel().getValue("snentryids", 0));
		assertEquals(2, qty(sign, "signqty", 0).intValue());

		client.click("selectsn_btn", 0);
		picker = client.active();
		// Reopening passes the picked serial ids back, so both rows come up selected with
		// select-all on.
		assertEquals(Arrays.asList(52201L, 52202L), picker.getFormShowParameter().getCustomParam("SNIdList"));
		assertEquals("[0, 1]", Arrays.toString(((CardEntry) picker.getControl("entryentity")).getSelectRows()));
		assertTrue((Boolean) picker.getModel().getValue("selectall"));
		client.close();

		client.click("selectsn_btn", 0);
		client.set("selectall", true, null);
		client.close();
		client.select("entryentity", new int[] { 0 });
		client.click("sign_btn", null);
		// Signing moves the serials to status '1' and lists them on the in-bill line. 3 delivered
		// - 2 signed leaves a cap of 1.
		assertEquals("1", Store.find("ococic_snmainfile", 52201L).getString("snstatus"));
		assertEquals("1", Store.find("ococic_snmainfile", 52202L).getString("snstatus"));
		assertEquals("52201,52202", Store.rows("ococic_channelinbill").get(0).getDynamicObjectCollection("billentry").get(0).getString("serialids"));
		assertEquals(1, qty(sign, "maxsignqty", 0).intValue());

		client.click("selectsn_btn", 0);
		// The one serial left is in status '1', so the picker is empty. Closing it clears the ids
		// and sets the quantity back to 0.
		assertEquals(0, client.active().getModel().getEntryRowCount("entryentity"));
		client.close();
		assertEquals("", sign.getModel().getValue("snentryids", 0));
		assertEquals(0, qty(sign, "signqty", 0).signum());
		client.select("entryentity", new int[] { 0 });
		client.click("sign_btn", null);
		// The tip counts rows from 1, so index 0 is row 1.
		assertTrue(client.drain().contains("[ocdma_saleorder_sign] tip: 第1行，请先填写签收数量。"));
	}

	@Test
	public void signingIsRefusedWithoutRowsOrWarehouseAndForWhatWasSignedMeanwhile() {
		FormView sign = sign(52001L);
		client.click("sign_btn", null);
		assertTrue(client.drain().contains("[ocdma_saleorder_sign] tip: 请先选择行再进行操作。"));
		// Index 1 has no warehouse, and the tip names it as row 2.
		client.set("warehouseid", null, 1);
		client.select("entryentity", new int[] { 1, 2 });
		client.click("sign_btn", null);
		assertTrue(client.drain().contains("[ocdma_saleorder_sign] tip: 第2行，请先填写仓库和仓位再进行操作。"));

		// A second sign form for the same order signs row 2's 7 (2 + 7 = 9) and is closed before
		// the first form is used again.
		FormView other = client.open("ocdma_saleorder_sign", Collections.<String, Object>singletonMap("orderId", 52001L));
		client.select("entryentity", new int[] { 2 });
		client.click("sign_btn", null);
		client.close();
		client.drain();
		assertEquals(9, detail(52101, 0).getBigDecimal("signqty").intValue());
		assertTrue(other.isClosed());

		client.select("entryentity", new int[] { 2 });
		client.click("sign_btn", null);
		// The first form still offers 7, but the store now has 10 - 9 - 1 = 0 unsigned. The
		// attempt is refused and no second in-bill is made.
		assertTrue(client.drain().contains("[ocdma_saleorder_sign] tip: 第3行：签收数量 7 与拒收数量 0 超过未签收数量 0。"));
		assertEquals(1, Store.rows("ococic_channelinbill").size());
		assertEquals(2, sign.getModel().getEntryRowCount("entryentity"));

		client.set("search", "g-1003", null);
		assertEquals(1, sign.getModel().getEntryRowCount("entryentity"));
		assertEquals("52122", sign.getModel().getValue("deliveryentryid", 0));
	}

	@Test
	public void anOrderWithoutRecordsSignsWhatWasDeliveredOnTheOrderMadeFromIt() {
		// Order 52002 has no records of its own. The row comes from record 52104 on order 52003,
		// whose source is 52002, with all 4 delivered as the sign quantity.
		FormView sign = sign(52002L);
		assertEquals(1, sign.getModel().getEntryRowCount("entryentity"));
		assertEquals("DR-52104", sign.getModel().getValue("deliverybillnumber", 0));
		assertEquals(4, qty(sign, "signqty", 0).intValue());
	}
}
