/*
 * Exercises the payment bill form. A new bill takes its defaults from the logged-in channel and
 * its customer's default bank account. The fund org is found by walking up the org structure from
 * the sale org of the login's supply relation. Further tests cover saving and submitting, picking
 * another paying account, refusing totals of zero or below, reopening a stored bill, and spreading
 * the total over entry rows. setUp resets the Store and loads the shared seed before each test.
 * open makes a new Client for each form it opens.
 */
package kd.occ.ocdma.formplugin.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import host.Client;
import host.FormView;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.BillList;

public class MoneyIncomeBillPluginTest {

	private Client client;

	/** Channel 60100 (enterprise) pays for customer 60200; its sale org 60300 sits two levels below fund org 60320. */
	@Before
	public void setUp() {
		// Without the reset, bills saved by one test would show up in another test's counts and
		// lookups.
		Store.reset();
		// Login channel 60100 uses supply relation 60500, whose sale org is 60300. The structure
		// runs 60300 to 60310 to 60320, and only 60320 is marked fisbankroll.
		Store.load("{'login':{'user':9,'channel':60100,'supplyrelation':60500},"
				+ "'bd_bank':[{'id':60601,'name':'Bank X'},{'id':60602,'name':'Bank Y'}],"
				+ "'bd_customer':[{'id':60200,'name':'Cust','entry_bank':[{'id':60201,'bankaccount':'6222-1','bank':60601},"
				+ "{'id':60202,'bankaccount':'6222-2','bank':60602,'isdefault_bank':true}]}],"
				+ "'ocdbd_channel':[{'id':60100,'name':'North','channelproperty':'A','currency':1,'customer':60200},"
				+ "{'id':60110,'name':'Shop','channelproperty':'B','currency':1,'customer':60200}],"
				+ "'bos_org':[{'id':60300,'name':'Sale'},{'id':60310,'name':'Mid'},{'id':60320,'name':'Fund','fisbankroll':true}],"
				+ "'bos_org_structure':[{'id':60301,'org':60300,'parent':60310,'level':3,'view':1},"
				+ "{'id':60311,'org':60310,'parent':60320,'level':2,'view':1},{'id':60321,'org':60320,'level':1,'view':1}],"
				+ "'ocdbd_channel_authorize':[{'id':60500,'orderchannel':60100,'saleorg':60300,'supplyrelation':'A','enable':'1'}]}");
	}

	private FormView open(Object id) {
		client = new Client();
		// A null id opens a new bill with no parameters; any other value is passed as the "id"
		// parameter.
		client.open("ocdma_moneyincome", id == null ? null : Collections.<String, Object>singletonMap("id", id));
		client.drain();
		return client.active();
	}

	private static long id(Object ref) {
		// A null reference gives 0. Otherwise the primary key is cast to Long, which fails for any
		// other key type.
		return ref == null ? 0L : (Long) ((DynamicObject) ref).getPkValue();
	}

	@Test
	public void aNewPrepaymentIsFilledSavedAndSubmitted() {
		FormView bill = open(null);
		assertEquals(60100L, id(bill.getModel().getValue("paychannelid")));
		assertEquals(1L, id(bill.getModel().getValue("currencyid")));
		assertEquals(60200L, id(bill.getModel().getValue("paycustomerid")));
		// Bank row 60202 is the one marked isdefault_bank, so its account and bank name are filled
		// in.
		assertEquals("6222-2", bill.getModel().getValue("payaccount"));
		assertEquals("Bank Y", bill.getModel().getValue("paybank"));
		assertEquals("A", bill.getModel().getValue("pooltype"));
		assertFalse(bill.isEnabled("pooltype", -1));
		// Sale org 60300 is not a fund org, so the walk goes two levels up to 60320, on the header
		// and on entry row 0.
		assertEquals(60320L, id(bill.getModel().getValue("moneyorgid")));
		assertEquals(60320L, id(bill.getModel().getValue("settleorgid", 0)));
		String number = (String) bill.getModel().getValue("billno");
		assertTrue(number.startsWith("PAY-"));

		client.set("sumrecamount", "100", null);
		client.click("btn_save", null);
		assertEquals(Collections.singletonList("[ocdma_moneyincome] success: 保存成功"), client.drain());
		// The form's id after saving is used to find the stored bill.
		long id = bill.getModel().getDataEntity().getLong("id");
		DynamicObject saved = Store.find("occba_moneyincome", id);
		assertEquals(number, saved.getString("billno"));
		assertEquals("A", saved.getString("billstatus"));
		assertEquals("3", saved.getString("datasources"));
		DynamicObjectCollection rows = saved.getDynamicObjectCollection("entryentity");
		assertEquals(1, rows.size());
		assertEquals(0, new BigDecimal("100").compareTo(rows.get(0).getBigDecimal("recamount")));
		// The entry id matches the stored one, so a later save reaches the same row.
		assertEquals(rows.get(0).getLong("id"), bill.getModel().getEntryEntity("entryentity").get(0).getLong("id"));

		client.click("btn_submit", null);
		assertEquals(Collections.singletonList("[ocdma_moneyincome] success: 提交成功"), client.drain());
		assertEquals("B", bill.getModel().getValue("billstatus"));
		assertEquals("B", Store.find("occba_moneyincome", id).getString("billstatus"));
		// Submitting changes the status of the same stored bill and adds no copy.
		assertEquals(1, Store.rows("occba_moneyincome").stream().filter(r -> r.getLong("id") == id).count());
	}

	@Test
	public void anotherPayingAccountIsChosenFromTheCustomersBanks() {
		FormView bill = open(null);
		client.click("btn_payaccount", null);
		FormView picker = client.active();
		assertEquals("ocdma_selectpayaccount", picker.getEntityId());
		// The customer id reaches the picker as a String, not a Long.
		assertEquals("60200", picker.getFormShowParameter().getCustomParam("customerid"));
		BillList list = picker.getControl("billlistap");
		assertEquals(2, list.getRows().size());
		// Lowercase "bank x" still narrows the list to the Bank X row.
		client.set("mobilesearchap", "bank x", null);
		assertEquals(1, list.getRows().size());

		// Tapping a row closes the picker and copies its account, bank and row id (as a String)
		// onto the bill.
		client.row("billlistap", 0);
		assertTrue(picker.isClosed());
		assertEquals("6222-1", bill.getModel().getValue("payaccount"));
		assertEquals("Bank X", bill.getModel().getValue("paybank"));
		assertEquals("60201", bill.getModel().getValue("payaccountid"));
	}

	@Test
	public void aTotalOfZeroOrLessIsRefused() {
		int bills = Store.rows("occba_moneyincome").size();
		open(null);
		// An untouched total is refused; so is -5, with the same tip.
		client.click("btn_save", null);
		assertEquals(Collections.singletonList("[ocdma_moneyincome] tip: 付款总额不能为0"), client.drain());
		client.set("sumrecamount", "-5", null);
		client.click("btn_save", null);
		assertEquals(Collections.singletonList("[ocdma_moneyincome] tip: 付款总额不能为0"), client.drain());
		// The submit after a refused save gives only the same tip, and the bill count is
		// unchanged.
		client.click("btn_submit", null);
		assertEquals("a refused save is not submitted", Collections.singletonList("[ocdma_moneyincome] tip: 付款总额不能为0"), client.drain());
		assertEquals(bills, Store.rows("occba_moneyincome").size());
	}

	@Test
	public void aReopenedBillIsSavedOntoTheSameBill() {
		// A stored bill with two rows of 150, pool type B and the other channel 60110.
		Store.load("{'occba_moneyincome':[{'id':60900,'billno':'PAY-9','billstatus':'A','billdate':'2024-05-02','pooltype':'B',"
				+ "'paychannelid':60110,'paycustomerid':60200,'currencyid':1,'sumrecamount':300,'remark':'old','datasources':'3',"
				+ "'entryentity':[{'id':60901,'recamount':150},{'id':60902,'recamount':150}]}]}");
		int bills = Store.rows("occba_moneyincome").size();
		// The id is passed as the String "60900" and still loads bill 60900.
		FormView bill = open("60900");
		assertEquals(60900L, bill.getModel().getDataEntity().getLong("id"));
		assertEquals("PAY-9", bill.getModel().getValue("billno"));
		assertEquals("B", bill.getModel().getValue("pooltype"));
		assertFalse(bill.isEnabled("pooltype", -1));
		assertEquals(2, bill.getModel().getEntryRowCount("entryentity"));

		// 400 over two rows gives 200 each. The row ids are kept, and no new bill is made.
		client.set("sumrecamount", "400", null);
		client.set("remark", "new", null);
		client.click("btn_save", null);
		assertEquals(Collections.singletonList("[ocdma_moneyincome] success: 保存成功"), client.drain());
		assertEquals(bills, Store.rows("occba_moneyincome").size());
		// The saved bill is read back through the occba_moneyincome_b2b entity name.
		DynamicObject saved = Store.find("occba_moneyincome_b2b", 60900L);
		assertEquals("new", saved.getString("remark"));
		DynamicObjectCollection rows = saved.getDynamicObjectCollection("entryentity");
		assertEquals(2, rows.size());
		assertEquals(60901L, rows.get(0).getLong("id"));
		assertEquals(0, new BigDecimal("200").compareTo(rows.get(1).getBigDecimal("recamount")));
	}

	@Test
	public void theTotalIsSplitEvenlyAndTheLastRowTakesTheRemainder() {
		Store.load("{'occba_moneyincome':[{'id':60910,'billstatus':'A','paychannelid':60100,'datasources':'3',"
				+ "'entryentity':[{'id':60911},{'id':60912},{'id':60913}]},"
				+ "{'id':60920,'billstatus':'A','paychannelid':60100,'datasources':'3','entryentity':[{'id':60921},{'id':60922}]}]}");
		FormView three = open(60910L);
		// 100 / 3 gives 33.33 per row, and the last row takes 100 - 2 × 33.33 = 33.34.
		client.set("sumrecamount", "100", null);
		assertEquals(new BigDecimal("33.33"), three.getModel().getValue("recamount", 0));
		assertEquals(new BigDecimal("33.33"), three.getModel().getValue("recamount", 1));
		assertEquals(new BigDecimal("33.34"), three.getModel().getValue("recamount", 2));

		FormView two = open(60920L);
		// 100.01 / 2 = 50.005 rounds to 50.01, and the last row takes 100.01 - 50.01 = 50.00.
		// BigDecimal equality also checks the two-decimal scale.
		client.set("sumrecamount", "100.01", null);
		assertEquals(new BigDecimal("50.01"), two.getModel().getValue("recamount", 0));
		assertEquals(new BigDecimal("50.00"), two.getModel().getValue("recamount", 1));
	}

	@Test
	public void theFundOrgIsTheSaleOrgItselfOrTheFirstFundOrgAboveIt() {
		// With the sale org itself marked fisbankroll, no walk upward is needed.
		Store.load("{'bos_org':[{'id':60300,'name':'Sale','fisbankroll':true}]}");
		FormView own = open(null);
		assertEquals(60300L, id(own.getModel().getValue("moneyorgid")));

		// bos_org is reloaded with no fisbankroll flag anywhere, so no fund org is found and both
		// fields stay empty.
		Store.load("{'bos_org':[{'id':60300,'name':'Sale'},{'id':60320,'name':'Fund'}]}");
		FormView none = open(null);
		assertNull(none.getModel().getValue("moneyorgid"));
		assertNull(none.getModel().getValue("settleorgid", 0));
	}
}
