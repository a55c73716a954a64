/*
 * Checks the payment history page of the logged-in channel against a fixed clock. It covers the
 * period tabs, the date range, the fund-org search, and submit, withdraw, delete and edit on a
 * tapped row. setUp fixes the time and seeds six bills: four of channel 60100 from the app, one of
 * another channel and one with another data source. It then opens the page. numbers reads the list
 * sorted, so checks do not depend on row order. onRow taps the row with a bill number, presses a
 * button and returns the messages.
 */
package kd.occ.ocdma.formplugin.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import host.Client;
import host.Clock;
import host.FormView;
import host.Prop;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;

public class PaymentHistoryListPluginTest {

	private Client client;
	private FormView history;

	/** Wednesday 2024-05-15; payments of channel 60100 on that day, that week, that month, before; one of another channel, one not from the app. */
	@Before
	public void setUp() {
		// A Wednesday, so the week runs from Monday 2024-05-13 and the month from 2024-05-01.
		Clock.fix(Prop.toDate("2024-05-15 10:00"));
		Store.reset();
		Store.load("{'login':{'user':9,'channel':60100,'supplyrelation':0},"
				+ "'bos_org':[{'id':60320,'name':'North Fund'},{'id':60330,'name':'South Fund'}],"
				+ "'ocdbd_channel':[{'id':60100,'name':'Mine'},{'id':60110,'name':'Other'}],"
				+ "'occba_moneyincome':["
				+ "{'id':60701,'billno':'P1','billstatus':'A','billdate':'2024-05-15 09:00','moneyorgid':60320,'paychannelid':60100,'datasources':'3'},"
				+ "{'id':60702,'billno':'P2','billstatus':'B','billdate':'2024-05-13','moneyorgid':60330,'paychannelid':60100,'datasources':'3'},"
				+ "{'id':60703,'billno':'P3','billstatus':'A','billdate':'2024-05-02','moneyorgid':60320,'paychannelid':60100,'datasources':'3'},"
				+ "{'id':60704,'billno':'P4','billstatus':'A','billdate':'2024-04-20','moneyorgid':60320,'paychannelid':60100,'datasources':'3'},"
				+ "{'id':60705,'billno':'P5','billstatus':'A','billdate':'2024-05-15','moneyorgid':60320,'paychannelid':60110,'datasources':'3'},"
				+ "{'id':60706,'billno':'P6','billstatus':'A','billdate':'2024-05-15','moneyorgid':60320,'paychannelid':60100,'datasources':'1'}]}");
		client = new Client();
		history = client.open("ocdma_paymenthistory", null);
		client.drain();
	}

	@After
	public void tearDown() {
		// Resets the clock fixed in setUp, so the fixed date stays within this class.
		Clock.fix(null);
	}

	private List<String> numbers() {
		List<String> numbers = new ArrayList<>();
		for (DynamicObject row : ((BillList) history.getControl("billlistap")).getRows()) {
			numbers.add(row.getString("billno"));
		}
		Collections.sort(numbers);
		return numbers;
	}

	/** Taps the row of that bill number and clicks the button; gives what the page said. */
	private List<String> onRow(String number, String button) {
		BillList list = history.getControl("billlistap");
		// Every row with a matching number is tapped. With no match, such as an empty number, no
		// row is tapped and the button acts on the current selection.
		for (int i = 0; i < list.getRows().size(); i++) {
			if (number.equals(list.getRows().get(i).getString("billno"))) {
				client.row("billlistap", i);
			}
		}
		client.click(button, null);
		return client.drain();
	}

	@Test
	public void theChannelsPaymentsAreListedByPeriodTabDatesAndFundOrg() {
		assertEquals("all", ((Tab) history.getControl("tabap")).getCurrentTab());
		// P5 of channel 60110 and P6 with data source '1' are left out of every list.
		assertEquals(Arrays.asList("P1", "P2", "P3", "P4"), numbers());
		// Today keeps only P1 (09:00 on the 15th). The week adds P2 on Monday the 13th, and the
		// month adds P3 on the 2nd.
		client.click("today", null);
		assertEquals(Collections.singletonList("P1"), numbers());
		client.click("thisweek", null);
		assertEquals(Arrays.asList("P1", "P2"), numbers());
		client.click("thismooth", null);
		assertEquals(Arrays.asList("P1", "P2", "P3"), numbers());

		// "south" matches the fund org South Fund, which only P2 uses.
		client.set("search", "south", null);
		assertEquals(Collections.singletonList("P2"), numbers());
		client.set("search", "", null);
		// Both range ends are included: P3 on the 2nd and P2 on the 13th.
		client.set("startdate", "2024-05-02", null);
		client.set("enddate", "2024-05-13", null);
		assertEquals(Arrays.asList("P2", "P3"), numbers());
		// The All tab keeps the end date of the 13th, so a start of April 1st adds P4 but not P1.
		client.click("all", null);
		client.set("startdate", "2024-04-01", null);
		assertEquals(Arrays.asList("P2", "P3", "P4"), numbers());
	}

	@Test
	public void aRowIsSubmittedWithdrawnDeletedOrOpened() {
		// After the submit, P1 is in status B and no row is still selected.
		assertEquals(Collections.singletonList("[ocdma_paymenthistory] tip: 提交成功"), onRow("P1", "btn_submit"));
		assertEquals("B", Store.find("occba_moneyincome", 60701L).getString("billstatus"));
		assertNull(((BillList) history.getControl("billlistap")).getCurrentSelectedRowInfo());
		// With no row tapped, edit opens nothing and says nothing.
		assertTrue("edit without a row opens nothing", onRow("", "btn_edit").isEmpty());
		assertEquals(Collections.singletonList("[ocdma_paymenthistory] tip: 撤销成功"), onRow("P1", "btn_unsubmit"));
		// The withdraw puts P1 back to status A.
		assertEquals("A", Store.find("occba_moneyincome_b2b", 60701L).getString("billstatus"));
		assertEquals(Collections.singletonList("[ocdma_paymenthistory] tip: 删除成功"), onRow("P1", "btn_delete"));
		assertNull(Store.find("occba_moneyincome", 60701L));
		assertEquals(Arrays.asList("P2", "P3", "P4"), numbers());

		// Edit on P3 opens the payment bill form loaded with bill 60703.
		assertEquals(Collections.singletonList("[ocdma_moneyincome] opened ocdma_moneyincome"), onRow("P3", "btn_edit"));
		FormView bill = client.active();
		assertEquals(60703L, bill.getModel().getDataEntity().getLong("id"));
		assertEquals("P3", bill.getModel().getValue("billno"));
	}

	@Test
	public void aSubmittedPaymentCannotBeDeletedOrSubmittedAgainNorASavedOneWithdrawn() {
		// Each refused action gives no message and leaves the status and the list as they were.
		assertTrue(onRow("P2", "btn_delete").isEmpty());
		assertEquals("B", Store.find("occba_moneyincome", 60702L).getString("billstatus"));
		assertTrue(onRow("P2", "btn_submit").isEmpty());
		assertEquals("B", Store.find("occba_moneyincome", 60702L).getString("billstatus"));
		assertTrue(onRow("P3", "btn_unsubmit").isEmpty());
		assertEquals("A", Store.find("occba_moneyincome", 60703L).getString("billstatus"));
		assertEquals(Arrays.asList("P1", "P2", "P3", "P4"), numbers());
	}
}
