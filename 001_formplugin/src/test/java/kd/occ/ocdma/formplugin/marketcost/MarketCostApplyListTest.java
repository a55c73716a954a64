/*
 * Drives the market cost application list page and checks the rows, sort order, button visibility
 * and stored bill states it produces. Before each test the store is reset, both fixtures are
 * loaded and the list is opened for login channel 71000. The tests then act only through the
 * client: row taps, clicks, field sets and answers to confirmations. The focus helper taps a row
 * and closes the opened bill so that list operations act on that row, and billnos reads the bill
 * numbers in the order the list shows them.
 */
package kd.occ.ocdma.formplugin.marketcost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import host.Client;
import host.FormView;
import host.Store;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.list.BillList;

public class MarketCostApplyListTest {

	/** Login user 71000 of department 71002 (company 71001) and channel 71000; expense types, bill configs, budgets. */
	static final String DATA = "{'login':{'user':71000,'channel':71000,'supplyrelation':0},"
			+ "'bos_adminorg':[{'id':71001,'name':'Co','fiscompany':true},{'id':71002,'name':'Mkt','parent':71001}],"
			+ "'bd_user':[{'id':71000,'name':'u','entryentity':[{'dpt':71002}]}],"
			+ "'ocdbd_channel':[{'id':71000,'name':'Ch71','enable':'1','currency':1,'customer':1,'saleorg':10},"
			+ "{'id':71009,'name':'Shop','enable':'1','parent':71000,'channeltype':2}],"
			+ "'ocdbd_channeluser':[{'id':71000,'owner':71000,'sysuser':71000}],"
			+ "'ocdbd_expensetype':[{'id':71001,'name':'Promo','ifbudget':true,'control':'12'},{'id':71002,'name':'Free','ifbudget':false},"
			+ "{'id':71003,'name':'ByChannel','ifbudget':true,'control':'2'}],"
			+ "'ocdbd_billconfigfield':[{'id':71001,'number':'shop'},{'id':71002,'number':'price'},{'id':71003,'number':'qty'},{'id':71004,'number':'amount'}],"
			+ "'ocdbd_billconfig':[{'id':71001,'enable':'1','expensetype':71001,'billconfigentry':[{'fieldname':71002,'isdisplay':true},"
			+ "{'fieldname':71003,'isdisplay':true},{'fieldname':71004,'isdisplay':true,'isrequired':true}]},"
			+ "{'id':71002,'enable':'1','expensetype':71002,'billconfigentry':[{'fieldname':71001,'isdisplay':true},{'fieldname':71004}]},"
			+ "{'id':71003,'enable':'1','expensetype':71003,'billconfigentry':[{'fieldname':71004,'isdisplay':true}]}],"
			+ "'ocmem_budgetbalance':[{'id':71001,'number':'BG-1','org':71002,'channel':71000,'currency':1,'expensetype':71001,"
			+ "'begindate':'today-10','enddate':'today+10','availableamount':500},"
			+ "{'id':71003,'number':'BG-3','channel':71000,'currency':1,'expensetype':71003,'begindate':'today-10','enddate':'today+10','availableamount':100}]}";

	/** Bills of channel 71000: 71101 saved (rows 71111, 71112, one attachment), 71102 submitted, 71103 audited. */
	static final String BILLS = "{'ocmem_marketcost_apply':["
			+ "{'id':71101,'billno':'MC-T1','billdate':'today-2','billstatus':'A','expensetype':71001,'dept':71002,'orderchannel':71000,'currency':1,"
			+ "'totalamount':300,'entryentity':[{'id':71111,'price':50,'qty':2,'amount':100},{'id':71112,'amount':200}]},"
			+ "{'id':71102,'billno':'MC-T2','billdate':'today-20','billstatus':'B','expensetype':71002,'orderchannel':71000,'currency':1,'totalamount':80},"
			+ "{'id':71103,'billno':'MC-T3','billdate':'today-200','billstatus':'E','expensetype':71002,'orderchannel':71000,'currency':1,'totalamount':90}],"
			+ "'bos_attachment':[{'id':71101,'fbilltype':'ocmem_marketcost_apply','finterid':'71101','fattachmentpanel':'attachmentpanel',"
			+ "'fuid':'u1','fattachmentname':'plan.pdf','fattachmentsize':100,'ffileid':'ocmem/plan.pdf'}]}";

	private Client client;
	/**
	 * A new list form is opened for each test, and its bill list is the "billlistap" control.
	 */
	private FormView list;

	@Before
	public void openList() {
		// The reset comes before the two loads so each test starts from these fixtures alone, and
		// BILLS follows DATA because the bills refer to its channel, department and expense types.
		Store.reset();
		Store.load(DATA);
		Store.load(BILLS);
		client = new Client();
		list = client.open("ocdma_marketcost_apply", null);
	}

	private BillList billList() {
		return list.getControl("billlistap");
	}

	/**
	 * Returns the bill numbers in display order, so each assertion also checks the sort, and focus
	 * uses their positions as row indexes.
	 */
	private List<Object> billnos() {
		List<Object> numbers = new ArrayList<>();
		for (DynamicObject row : billList().getRows()) {
			numbers.add(row.get("billno"));
		}
		return numbers;
	}

	/** Taps the list row of the bill (its view opens) and comes back: the row stays focused. */
	private void focus(String billno) {
		// indexOf gives -1 when the bill is not listed under the current filters, so focus only
		// works for a bill that is visible.
		client.row("billlistap", billnos().indexOf(billno));
		client.close();
	}

	@Test
	public void listShowsTheChannelsBillsByStatusDateAndTextSortedByCustomerOnRequest() {
		// The default order is newest bill date first, so the bills dated 2, 20 and 200 days back
		// show as T1, T2, T3 with ordernum 1 and a grey up icon.
		assertEquals("[MC-T1, MC-T2, MC-T3]", billnos().toString());
		assertEquals("billdate desc, createtime desc", billList().getOrderBy());
		assertEquals("#666666", list.getControl("iconup").getStyle("foreColor"));
		assertEquals(1, list.getModel().getValue("ordernum"));

		// The first click on the customer button sorts ascending by channel name and lights the up
		// icon. A second click flips the sort to descending and lights the down icon.
		client.click("customerbutton", null);
		assertEquals("orderchannel.name asc", billList().getOrderBy());
		assertEquals("#16b0f1", list.getControl("iconup").getStyle("foreColor"));
		client.click("customerbutton", null);
		assertEquals("orderchannel.name desc", billList().getOrderBy());
		assertEquals("#16b0f1", list.getControl("icondowm").getStyle("foreColor"));

		// Choosing a status tab keeps the chosen sort, and tab "1" brings back every status.
		client.set("statusspan", "B", null);
		assertEquals("[MC-T2]", billnos().toString());
		assertEquals("orderchannel.name desc", billList().getOrderBy());
		client.set("statusspan", "1", null);
		client.set("orderdatespan", "C", null);
		assertEquals("[MC-T1, MC-T2]", billnos().toString());
		// The search "t3" together with date tab C yields no rows, which shows that the filters
		// combine. Clearing the date tab lets MC-T3 match despite the lowercase text.
		client.set("search", "t3", null);
		assertEquals("[]", billnos().toString());
		client.set("orderdatespan", "", null);
		assertEquals("[MC-T3]", billnos().toString());
	}

	@Test
	public void actionButtonsFollowTheStatusTab() {
		// Adds a voided bill in status H so that the H tab has a row to list.
		Store.load("{'ocmem_marketcost_apply':[{'id':71104,'billno':'MC-T4','billdate':'today-2','billstatus':'H','orderchannel':71000,'currency':1}]}");
		String[] keys = { "submit", "delete", "modify", "unsubmit", "closebill" };
		// Each case pairs a status tab with a visibility mask over keys, read left to right. For
		// example "A" gives "11100", which shows submit, delete and modify only. Tab "1" shows all
		// five buttons and H shows none.
		String[][] cases = { { "A", "11100" }, { "B", "00010" }, { "E", "00001" }, { "F", "00001" }, { "1", "11111" }, { "H", "00000" } };
		for (String[] c : cases) {
			client.set("statusspan", c[0], null);
			StringBuilder shown = new StringBuilder();
			for (String key : keys) {
				shown.append(list.isVisible(key) ? '1' : '0');
			}
			assertEquals("status " + c[0], c[1], shown.toString());
		}
		assertEquals("the voided tab lists the voided bills", "[MC-T4]", billnos().toString());
	}

	@Test
	public void submitWithdrawCloseAndDeleteRunOnTheFocusedRowWithTheirStatusRules() {
		// Deleting a submitted bill is asked first, and the confirmation then raises an error
		// naming the bill. No success message follows and the status stays B.
		focus("MC-T2");
		client.click("delete", null);
		try {
			client.answer(true);
			fail("a submitted bill was deleted");
		} catch (KDBizException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("市场费用申请单删除失败：") && e.getMessage().contains("MC-T2"));
		}
		assertFalse(client.drain().toString().contains("删除成功"));
		assertEquals("B", Store.find("ocmem_marketcost_apply", 71102L).getString("billstatus"));

		// Withdrawing acts on the still-focused MC-T2 and returns it to A. The list then has no
		// focused row, so every later operation is preceded by a new focus.
		client.click("unsubmit", null);
		assertTrue(client.drain().contains("[ocdma_marketcost_apply] success: 撤销成功。"));
		assertEquals("A", Store.find("ocmem_marketcost_apply", 71102L).getString("billstatus"));
		assertNull(billList().getFocusRowPkId());

		focus("MC-T1");
		client.click("submit", null);
		assertEquals("B", Store.find("ocmem_marketcost_apply", 71101L).getString("billstatus"));
		assertTrue(client.drain().contains("[ocdma_marketcost_apply] success: 提交成功。"));

		// Closing an audited bill sets execstatus to B, and closing it a second time raises a
		// failure.
		focus("MC-T3");
		client.click("closebill", null);
		assertEquals("B", Store.find("ocmem_marketcost_apply", 71103L).getString("execstatus"));
		focus("MC-T3");
		try {
			client.click("closebill", null);
			fail("closed twice");
		} catch (KDBizException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("市场费用申请单关闭失败："));
		}

		// MC-T2 is back in status A after the withdrawal, so delete is now allowed: answering no
		// keeps the bill and answering yes removes it.
		focus("MC-T2");
		client.click("delete", null);
		client.answer(false);
		assertTrue(Store.find("ocmem_marketcost_apply", 71102L) != null);
		client.click("delete", null);
		client.answer(true);
		assertNull(Store.find("ocmem_marketcost_apply", 71102L));
		assertTrue(client.drain().contains("[ocdma_marketcost_apply] success: 删除成功。"));
	}

	@Test
	public void onlyASavedBillOpensForEditing() {
		// Modify on a submitted bill raises the error and leaves the list active. On the saved
		// MC-T1 it opens an editor in EDIT status, with the bill id passed as a string.
		focus("MC-T2");
		try {
			client.click("modify", null);
			fail("a submitted bill opened for editing");
		} catch (KDBizException e) {
			assertEquals("只有暂存状态的单据才能修改", e.getMessage());
		}
		assertEquals(list, client.active());
		focus("MC-T1");
		client.click("modify", null);
		assertEquals(OperationStatus.EDIT, client.active().getFormShowParameter().getStatus());
		assertEquals("71101", client.active().getFormShowParameter().getCustomParam("billId"));
	}
}
