/*
 * Checks the rebate balance page and the flow record page opened from it, with only rebate
 * accounts and account flows loaded. Each test starts from the same place: the portal is opened,
 * then the amount page for channel 400 is opened over it, and the innermost page then active is
 * kept as the balance page. The first test reads the account lists and switches between their
 * tabs. The second test opens one account's flows from a row button and narrows them by date.
 */
package kd.occ.ocdma.formplugin.rebate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import host.Client;
import host.FormView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.occ.ocdma.formplugin.TestData;

public class RebateBalanceListTest {

	private Client client;
	private FormView balances;

	@Before
	public void setUp() {
		// Account 31004 belongs to channel 100 and flow 31004 to receive channel 999, so neither
		// should appear for channel 400. Flow 31005 is on account type 21 rather than the type B
		// account's type, so it should not appear either. The two type A accounts differ only in
		// org, balance and update time, which lets the test check their order.
		TestData.load("{'ocdbd_rebateaccount':["
				+ "{'id':31001,'channel':400,'customer':3,'org':1,'accounttype':21,'type':'A','balance':10,'availablebalance':8,'updatedatetime':'today-2'},"
				+ "{'id':31002,'channel':400,'customer':3,'org':10,'accounttype':21,'type':'A','balance':20,'updatedatetime':'today-1'},"
				+ "{'id':31003,'channel':400,'customer':3,'receivechannel':300,'accounttype':1176015964144286720,'type':'B','balance':30},"
				+ "{'id':31004,'channel':100,'customer':1,'org':10,'accounttype':22,'type':'A','balance':40}],"
				+ "'ocdbd_rebateaccountflow':["
				+ "{'id':31001,'channel':400,'accout':1176015964144286720,'customer':3,'receivechannel':300,'amount':1,'createtime':'2024-05-01 08:00'},"
				+ "{'id':31002,'channel':400,'accout':1176015964144286720,'customer':3,'receivechannel':300,'amount':2,'createtime':'2024-05-31 23:00'},"
				+ "{'id':31003,'channel':400,'accout':1176015964144286720,'customer':3,'receivechannel':300,'amount':3,'createtime':'2024-06-01 00:00'},"
				+ "{'id':31004,'channel':400,'accout':1176015964144286720,'customer':3,'receivechannel':999,'amount':4,'createtime':'2024-05-10'},"
				+ "{'id':31005,'channel':400,'accout':21,'customer':3,'receivechannel':300,'amount':5,'createtime':'2024-05-10'}]}",
				"ocdbd_rebateaccount", "ocdbd_rebateaccountflow");
		client = new Client();
		client.open("ocdma_homeindex", null);
		// The channel id is a custom parameter of the amount page, and the lists below are
		// expected to hold only channel 400's accounts.
		client.open("ocdma_amountindex", Collections.singletonMap("channelId", 400L));
		balances = client.active();
	}

	@Test
	public void balancePageListsTheChannelsAccountsOfEachTypeNewestFirst() {
		assertEquals("ocdma_rebatebalance", balances.getEntityId());
		assertTrue(balances.isVisible("accountlist2"));
		assertFalse(balances.isVisible("accountlist1"));
		assertFalse(balances.isVisible("accountlist3"));
		// The type A list is filled even while its tab is hidden. Row 1 is 31001, the only account
		// with an available balance of 8. So the today-1 account (31002) is expected ahead of the
		// today-2 one.
		assertEquals(2, balances.getModel().getEntryRowCount("accountlist1"));
		assertEquals("华北销售公司", balances.getModel().getValue("supplier1", 0));
		assertEquals("华北集团", balances.getModel().getValue("supplier1", 1));
		assertEquals(8, ((java.math.BigDecimal) balances.getModel().getValue("availablebalance1", 1)).intValue());
		assertEquals("华西渠道", balances.getModel().getValue("supplier2", 0));
		// Channel 400 has no account of the kind that fills the third list, so it stays empty.
		assertEquals(0, balances.getModel().getEntryRowCount("accountlist3"));

		client.click("incentivebalance", null);
		assertTrue(balances.isVisible("accountlist1"));
		assertFalse(balances.isVisible("accountlist2"));
		client.click("costbalance", null);
		assertTrue(balances.isVisible("accountlist3"));
		assertFalse(balances.isVisible("accountlist1"));
	}

	/**
	 * Gives the ids of the flow list's rows in the order the list shows them, so the assertions
	 * check both which flows appear and their order.
	 */
	private List<Object> flowIds(FormView flows) {
		List<Object> ids = new ArrayList<>();
		for (DynamicObject row : ((BillList) flows.getControl("incentivelist")).getRows()) {
			ids.add(row.get("id"));
		}
		return ids;
	}

	@Test
	public void oneAccountsFlowRecordsOpenFilteredByTheDateRange() {
		// Clicks the button on row 0. The expected parameters match 31003, the only type B account
		// of channel 400. It has no org, which reaches the flow page as orgid=0.
		client.click("buttonb", 0);
		FormView flows = client.active();
		assertEquals("ocdma_flowrecord", flows.getEntityId());
		assertEquals("{accounttypeid=1176015964144286720, channelid=400, customerid=3, orgid=0, receivechannelid=300, type=B}",
				new TreeMap<>(flows.getFormShowParameter().getCustomParams()).toString());
		assertEquals("[31001, 31002, 31003]", flowIds(flows).toString());

		client.set("startdate", "2024-05-01", null);
		assertEquals("[31001, 31002, 31003]", flowIds(flows).toString());
		client.set("enddate", "2024-05-31", null);
		// 31002, created at 23:00 on May 31, stays and 31003 (June 1, 00:00) goes, so the end date
		// covers that whole day.
		assertEquals("[31001, 31002]", flowIds(flows).toString());
	}
}
