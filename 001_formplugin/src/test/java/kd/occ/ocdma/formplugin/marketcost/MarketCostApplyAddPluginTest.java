/*
 * Tests the market cost application form, reached through "new" or "modify" on the application
 * list, together with its line form. Before each test the store is reset, the list test's data is
 * loaded and the list is opened. newApplication picks the expense type and bill date that the
 * budget lookup depends on. addLine fills one line and saves it through the line form, dec
 * normalises decimals for comparison, and storedBills counts the stored bills. The tests cover
 * defaults, budget lookup and the submit check, editing a saved bill line by line, attachments,
 * and which line fields an expense type shows.
 */
package kd.occ.ocdma.formplugin.marketcost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import host.Client;
import host.FormView;
import host.Prop;
import host.Store;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class MarketCostApplyAddPluginTest {

	private Client client;

	@Before
	public void openList() {
		// Reset runs before load so every test starts from the same fixture and bill counts are
		// not skewed by earlier tests.
		Store.reset();
		Store.load(MarketCostApplyListTest.DATA);
		client = new Client();
		client.open("ocdma_marketcost_apply", null);
	}

	private FormView newApplication(long expenseType, String billdate) {
		client.click("new", null);
		client.f7("expensetype", expenseType);
		client.set("billdate", billdate, null);
		return client.active();
	}

	/** Adds a detail line through the line form. */
	private void addLine(String price, String qty) {
		// Saving the line form closes it and adds the line to the application's entry.
		client.click("newenrty", null);
		client.set("price", price, null);
		client.set("qty", qty, null);
		client.op("save");
	}

	/**
	 * Trailing zeros are stripped so stored scales compare as plain numbers; for example, 300.00
	 * becomes "300".
	 */
	private static String dec(Object value) {
		return Prop.toDecimal(value).stripTrailingZeros().toPlainString();
	}

	private int storedBills() {
		return Store.rows("ocmem_marketcost_apply").size();
	}

	@Test
	public void newApplicationTakesDefaultsGetsLinesAndIsSavedWithItsAttachmentsThenSubmitted() {
		client.click("new", null);
		FormView add = client.active();
		IDataModel model = add.getModel();
		// A new bill gets a generated number and a default department, channel, settlement org and
		// currency.
		assertTrue(model.getValue("billno").toString().startsWith("MCA-"));
		assertEquals(71002L, ((DynamicObject) model.getValue("dept")).getPkValue());
		assertEquals(71000L, ((DynamicObject) model.getValue("orderchannel")).getPkValue());
		assertEquals(1L, ((DynamicObject) model.getValue("settleorgid")).getPkValue());
		assertEquals(1L, ((DynamicObject) model.getValue("currency")).getPkValue());

		// Expense type 71001 with today's date finds budget BG-1, which has a balance of 500.
		client.f7("expensetype", 71001L);
		client.set("billdate", "today", null);
		assertEquals("500", dec(model.getValue("budget")));
		assertEquals("BG-1", model.getValue("number"));

		client.click("newenrty", null);
		FormView line = client.active();
		assertEquals(OperationStatus.ADDNEW, line.getFormShowParameter().getStatus());
		assertEquals("71001", line.getFormShowParameter().getCustomParam("expensetypeId"));
		// 150 × 2 = 300 becomes both the line amount and the bill total, and the line's dates
		// become the bill's begin and end dates.
		client.set("price", "150", null);
		client.set("qty", "2", null);
		client.set("entrybegindate", "2030-05-03", null);
		client.set("entryenddate", "2030-05-10", null);
		client.op("save");
		assertTrue(line.isClosed());
		assertEquals(1, model.getEntryRowCount("entryentity"));
		assertEquals("300", dec(model.getValue("totalamount")));
		assertEquals(Prop.toDate("2030-05-03"), model.getValue("begindate"));
		assertEquals(Prop.toDate("2030-05-10"), model.getValue("enddate"));

		client.attach("attachmentpanel", "plan.pdf", 100L);
		// Save stores the bill with status A, the creator and the company, and moves the
		// attachment off its temporary URL. The stored line id is written back to identry, so a
		// later save can match that row.
		client.op("save");
		assertTrue(client.drain().contains("[ocdma_marketcost_add] success: 保存成功。"));
		long pk = (Long) model.getValue("marketcostid");
		DynamicObject bill = Store.find("ocmem_marketcost_apply", pk);
		assertEquals(71000L, bill.get("creator_id"));
		assertEquals("A", bill.getString("execstatus"));
		assertEquals(71001L, bill.get("company_id"));
		DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
		assertEquals(1, rows.size());
		assertEquals("300", dec(rows.get(0).get("amount")));
		assertEquals(rows.get(0).getPkValue(), model.getValue("identry", 0));
		List<Map<String, Object>> files = AttachmentServiceHelper.getAttachments("ocmem_marketcost_apply", pk, "attachmentpanel");
		assertEquals(1, files.size());
		assertFalse(files.get(0).get("url").toString().startsWith(AttachmentServiceHelper.TEMP_URL));

		// Submit sets status B in the store and on the page and keeps the same bill id.
		client.op("submit");
		assertEquals("B", Store.find("ocmem_marketcost_apply", pk).getString("billstatus"));
		assertEquals("B", model.getValue("billstatus"));
		assertTrue(client.drain().contains("[ocdma_marketcost_add] success: 提交成功。"));
		assertEquals(pk, model.getValue("marketcostid"));
	}

	@Test
	public void submitIsRefusedOnlyWhenTheMatchingBudgetIsShort() {
		// A 501 line exceeds the 500 budget, so submit is refused and nothing is stored, although
		// a plain save still stores the bill. Once that line is removed, a 500 line equals the
		// budget and submit goes through.
		FormView add = newApplication(71001L, "today");
		addLine("501", "1");
		int before = storedBills();
		client.op("submit");
		assertTrue(client.drain().contains("[ocdma_marketcost_add] message: 当前余额不足，请联系财务调整预算后再提交"));
		assertEquals(before, storedBills());
		assertEquals(0L, add.getModel().getValue("marketcostid"));
		client.op("save");
		assertEquals(before + 1, storedBills());

		client.click("deleteicon", 0);
		addLine("500", "1");
		client.op("submit");
		assertEquals("B", add.getModel().getValue("billstatus"));

		client.close();
		// A bill date 30 days ahead falls outside the budget, so even a 1 × 1 line is refused.
		// Expense type 71002 is not refused even at 9000.
		FormView outOfPeriod = newApplication(71001L, "today+30");
		addLine("1", "1");
		client.op("submit");
		assertTrue(client.drain().toString().contains("当前余额不足"));
		assertEquals("A", outOfPeriod.getModel().getValue("billstatus"));

		client.close();
		FormView free = newApplication(71002L, "today");
		client.click("newenrty", null);
		client.set("amount", "9000", null);
		client.op("save");
		client.op("submit");
		assertEquals("B", free.getModel().getValue("billstatus"));
	}

	@Test
	public void budgetIsLookedUpOnlyByTheDimensionsTheExpenseTypeControls() {
		// For 71003 the budget depends on bill date and channel: a later date or an empty channel
		// gives 0, and clearing the channel also clears the currency.
		FormView add = newApplication(71003L, "today");
		assertEquals("100", dec(add.getModel().getValue("budget")));
		assertEquals("BG-3", add.getModel().getValue("number"));
		client.set("billdate", "today+30", null);
		assertEquals("0", dec(add.getModel().getValue("budget")));
		client.set("billdate", "today", null);
		client.set("orderchannel", null, null);
		assertEquals("0", dec(add.getModel().getValue("budget")));
		assertEquals(null, add.getModel().getValue("currency"));
	}

	@Test
	public void aSavedApplicationIsEditedLineByLineAndSavedOntoTheSameBill() {
		Store.load(MarketCostApplyListTest.BILLS);
		client = new Client();
		client.open("ocdma_marketcost_apply", null);
		// Clicking a list row opens the bill in view mode. modify opens it for editing with both
		// lines and its stored attachment.
		client.row("billlistap", 0);
		FormView view = client.active();
		assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
		assertEquals(71112L, view.getModel().getValue("identry", 1));
		client.close();
		client.click("modify", null);
		FormView edit = client.active();
		IDataModel model = edit.getModel();
		assertEquals(2, model.getEntryRowCount("entryentity"));
		assertEquals(71111L, model.getValue("identry", 0));
		assertEquals(1, ((kd.bos.form.control.AttachmentPanel) edit.getControl("attachmentpanel")).getAttachmentData().size());

		client.row("entryentity", 0);
		FormView line = client.active();
		assertEquals(OperationStatus.EDIT, line.getFormShowParameter().getStatus());
		assertEquals("100", dec(line.getModel().getValue("amount")));
		client.set("price", "50", null);
		client.set("qty", "3", null);
		client.op("save");
		assertTrue(line.isClosed());
		assertEquals("150", dec(model.getValue("amount", 0)));
		assertEquals("350", dec(model.getValue("totalamount")));
		client.click("deleteicon", 1);
		assertEquals("150", dec(model.getValue("totalamount")));
		client.attach("attachmentpanel", "photo.jpg", 200L);
		client.op("save");

		// The save updates bill 71101 in place. The remaining line keeps id 71111, the existing
		// attachment keeps its stored URL, the new attachment is appended, and only one stored row
		// has that id.
		DynamicObject bill = Store.find("ocmem_marketcost_apply", 71101L);
		DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
		assertEquals(1, rows.size());
		assertEquals(71111L, rows.get(0).getPkValue());
		assertEquals("150", dec(rows.get(0).get("amount")));
		assertEquals("150", dec(bill.get("totalamount")));
		List<Map<String, Object>> files = AttachmentServiceHelper.getAttachments("ocmem_marketcost_apply", 71101L, "attachmentpanel");
		assertEquals("[plan.pdf, photo.jpg]", files.stream().map(f -> f.get("name")).collect(java.util.stream.Collectors.toList()).toString());
		assertEquals("ocmem/plan.pdf", files.get(0).get("url"));
		assertEquals(1, Store.rows("ocmem_marketcost_apply").stream().filter(r -> r.getLong("id") == 71101L).count());

		// Submit carries the new reason and the removal of the last line, so the stored bill ends
		// with status B and no lines.
		client.set("reason", "Tasting", null);
		client.click("deleteicon", 0);
		client.op("submit");
		bill = Store.find("ocmem_marketcost_apply", 71101L);
		assertEquals("a submit takes the page's changes, the last line's removal too", "B Tasting 0",
				bill.getString("billstatus") + " " + bill.getString("reason") + " " + bill.getDynamicObjectCollection("entryentity").size());
	}

	@Test
	public void theLineFormShowsTheConfiguredFieldsAndRefusesANonPositiveAmountOnlyWhenAmountIsShown() {
		// For 71001 the line form shows price, qty and amount, with amount required. Amount
		// follows price × qty, so 20 × 0 overwrites the typed 999 with 0, and save then throws
		// instead of closing the form.
		newApplication(71001L, "today");
		client.click("newenrty", null);
		FormView line = client.active();
		assertTrue(line.isVisible("price") && line.isVisible("qty") && line.isVisible("amount"));
		assertFalse(line.isVisible("shop") || line.isVisible("entrybegindate"));
		assertTrue(((kd.bos.form.field.FieldEdit) line.getControl("amount")).isMustInput());
		client.set("amount", "999", null);
		client.set("price", "20", null);
		client.set("qty", "0", null);
		assertEquals("0", dec(line.getModel().getValue("amount")));
		try {
			client.op("save");
			fail("a zero amount was taken");
		} catch (KDBizException e) {
			assertEquals("申请金额必须大于0。", e.getMessage());
		}
		assertFalse(line.isClosed());
		// Closing the line form without saving adds no line.
		client.close();
		assertEquals(0, client.active().getModel().getEntryRowCount("entryentity"));

		client.close();
		// For 71002 amount is hidden, the shop lookup offers one choice, and an empty line saves
		// without the amount check.
		newApplication(71002L, "today");
		client.click("newenrty", null);
		assertFalse(client.active().isVisible("amount"));
		assertEquals(1, client.f7("shop", null).size());
		client.op("save");
		assertEquals(1, client.active().getModel().getEntryRowCount("entryentity"));
	}
}
