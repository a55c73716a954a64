/*
 * Drives the sale order's receipt-offset card through SaleOrderBillPluginTest's cart-order setup,
 * with RECEIPTS appended as seed data. The first test sets a line type on each order line, then
 * checks each offset row's balance, bill amount, used amount, sufficiency flag and tip, and which
 * cells are editable. It then checks how edits, refused edits, deletions, a new row and submit
 * change the rows and the two sums. The second test opens an order without this seed data. The
 * helpers rows and values join fields with spaces and rows with " | ", which is the shape of every
 * expected string.
 */
package kd.occ.ocdma.formplugin.order;

import static kd.occ.ocdma.formplugin.order.SaleOrderBillPluginTest.line;
import static kd.occ.ocdma.formplugin.order.SaleOrderBillPluginTest.rows;
import static kd.occ.ocdma.formplugin.order.SaleOrderBillPluginTest.saved;
import static kd.occ.ocdma.formplugin.order.SaleOrderBillPluginTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import host.Client;
import host.FormView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;

public class SaleOrderReceiptTest {

	/**
	 * Offsets: 46101 (type 1) on prepayment-type account 46201 (balance 80), 46102 (type 4) on 46202
	 * (500), 46103 (type 1) on 46203 (30), 46104 (prepayment) on 46204, 46105 (manual) on 46205; the
	 * line types 46301 and 46302 take their lines off accounts 46201 and 46202. An account row of
	 * another org does not count.
	 */
	private static final String RECEIPTS = ",'params':{'useRebateAmount':true,'recUseType':'1'},'ocdbd_incentiveaccount':[{'id':46201,'accounttype':'C'},"
			+ "{'id':46202,'accounttype':'A'},{'id':46203,'accounttype':'A'},{'id':46204,'accounttype':'C'},{'id':46205,'accounttype':'B'}],"
			+ "'ocdbd_receiptoffset':[" + offset(46101, 1, 46201) + "," + offset(46102, 4, 46202) + "," + offset(46103, 1, 46203) + "," + offset(46104, 2, 46204)
			+ "," + offset(46105, 3, 46205) + "],'ocdbd_orderlinetype':[{'id':46301,'offsettype':'1','moneyaccountid':46201},"
			+ "{'id':46302,'offsettype':'1','moneyaccountid':46202}],'ocdbd_rebateaccount':[" + account(46201, 46201, 1, 80) + ","
			+ account(46202, 46202, 1, 500) + "," + account(46203, 46203, 1, 30) + "," + account(46204, 46201, 10, 1000) + "]";

	/**
	 * The format reuses the first argument through %1$d, and the plain %d specifiers still count
	 * in order: offset(46101, 1, 46201) gives
	 * {'id':46101,'number':'R46101','type':'1','moneyaccountid':46201}.
	 */
	private static String offset(long id, int type, long account) {
		return String.format("{'id':%d,'number':'R%1$d','type':'%d','moneyaccountid':%d}", id, type, account);
	}

	/**
	 * The account parameter goes into accounttype, and channel, customer and currency are fixed;
	 * account(46204, 46201, 10, 1000) makes a row of org 10 on account 46201 with balance 1000.
	 */
	private static String account(long id, long account, long org, int balance) {
		return String.format("{'id':%d,'channel':100,'customer':1,'org':%d,'accounttype':%d,'setcurrency':1,'availablebalance':%d}", id, org, account, balance);
	}

	@Test
	public void receiptRowsShowBalancesAndNeedsAndCheckTheUsedAmounts() {
		SaleOrderBillPluginTest orders = new SaleOrderBillPluginTest();
		// Keeps the default names of SaleOrderBillPluginTest.EMPTIED first and adds the
		// receipt-offset and rebate-account entities seeded here.
		orders.emptied = Stream.concat(Stream.of(SaleOrderBillPluginTest.EMPTIED), Stream.of("ocdbd_receiptoffset", "ocdbd_rebateaccount")).toArray(String[]::new);
		FormView order = orders.cartOrder(RECEIPTS, line(46001, 1001, 10), line(46002, 1002, 5));
		Client client = orders.client;
		client.set("orderlinetypeid", 46301L, 0);
		client.set("orderlinetypeid", 46302L, 1);
		List<DynamicObject> rows = order.getModel().getEntryEntity("recentryentity");
		// 46102 has 500 against a need of 40, so all 40 is used and it is enough. 46101 has 80
		// against 100, so nothing is used and the tip asks for 100 - 80 = 20.00 more.
		assertEquals("46101 80 100 0 false 订单超额，至少还需打款20.00元 | 46102 500 40 40 true 余额充足 | 46103 30 0 0 false  | 46104 0 0 0 false  | 46105 0 0 0 false ",
				rows(rows, "receiptoffset_id", "availablebalance", "billamount", "usedamount", "isenough", "tipmsg"));
		// Rows 0 and 3 (the prepayment offset) are locked. Row 2, with no line type on its
		// account, stays editable.
		assertFalse(order.isEnabled("usedamount", 0) || order.isEnabled("receiptoffset", 0) || order.isEnabled("usedamount", 3));
		assertTrue(order.isEnabled("usedamount", 2));
		CardEntry card = order.getControl("recentryentity");
		// The regex keeps the text after the last '=' before the closing brace, that is, the
		// colour: grey on locked row 0 and white on row 2.
		assertEquals("#f2f2f2 #ffffff", card.customOf(0).get("usedamount").toString().replaceAll(".*=(.*)}", "$1") + " "
				+ card.customOf(2).get("usedamount").toString().replaceAll(".*=(.*)}", "$1"));
		// The two sums stay at 140 in every check: 40 + 100 here, then 70 + 70 and 60 + 80.
		assertEquals("40 100", values(order.getModel().getDataEntity(), "sumrecamount", "sumunrecamount"));

		client.set("usedamount", 20, 2);
		client.set("usedamount", -10, 4);
		assertEquals("70 70", values(order.getModel().getDataEntity(), "sumrecamount", "sumunrecamount"));
		// Only the offsets with a used amount on a non-manual row get a payment entry; the -10 on
		// manual row 4 adds none.
		assertEquals("40 46202 | 20 46203", rows(order.getModel().getEntryEntity("paymententryentity"), "usedamount_p", "accounttypeid_p"));
		// Empties the pending messages, so the next drain holds only the two tips these edits
		// raise.
		client.drain();
		// 50 is above 46103's balance of 30, and -5 is negative on a non-manual type; both are
		// refused, and the row keeps 20.
		client.set("usedamount", 50, 2);
		client.set("usedamount", -5, 2);
		assertEquals("[[ocdma_saleorder_add] tip: 本次抵扣金额不能大于当前可用余额。, [ocdma_saleorder_add] tip: 非手工调整的收款抵扣类型不允许输入负数。]",
				client.drain().toString());
		assertEquals("20 70", values(rows.get(2), "usedamount") + " " + values(order.getModel().getDataEntity(), "sumrecamount"));

		// Row 3 is the prepayment offset 46104, whose deletion is refused with a message.
		client.select("recentryentity", new int[] { 3 });
		client.click("rec_deleteentry", null);
		assertTrue(client.drain().contains("[ocdma_saleorder_add] message: 不能删除收款抵扣类型为预付款的分录行。"));
		// Row 4 is the manual offset 46105. Its deletion shrinks the live list read at the start
		// and takes its 10 off sumrecamount (70 to 60).
		client.select("recentryentity", new int[] { 4 });
		client.click("rec_deleteentry", null);
		assertEquals("46101 46102 46103 46104", rows(rows, "receiptoffset_id").replace(" |", ""));
		assertEquals("60 80", values(order.getModel().getDataEntity(), "sumrecamount", "sumunrecamount"));
		client.click("rec_newentry", null);
		// With 46105 gone from the card, the F7 list holds only it. Picking it fills the new row's
		// account type with its money account 46205.
		assertEquals("[46105]", client.f7("receiptoffset", 46105L).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()).toString());
		assertEquals("46105 46205", values(rows.get(4), "receiptoffset_id", "accounttype_id"));

		client.click("submit", null);
		// The saved rows keep the used amounts set above; only the offsets with a line type carry
		// a bill amount.
		assertEquals("46101 0 100 | 46102 40 40 | 46103 20 0 | 46104 0 0 | 46105 0 0", rows(saved().get(0).getDynamicObjectCollection("recentryentity"),
				"receiptoffsetid_id", "usedamount", "billamount"));
	}

	@Test
	public void aRebateOffsetNoLineTakesItsAccountFromIsEmptiedAndLeftOutOfTheTotals() {
		SaleOrderBillPluginTest orders = new SaleOrderBillPluginTest();
		// Only the params are given, with no offsets, accounts or line types. The offset rows come
		// from the defaults behind cartOrder.
		FormView order = orders.cartOrder(",'params':{'useRebateAmount':true,'recUseType':'1'}", line(46001, 1001, 4), line(46002, 1002, 2));
		// The 50 typed on row 1 does not stay: the row is reset to 0 and sumrecamount stays 0.
		orders.client.set("usedamount", 50, 1);
		assertEquals("1026781817216422912 0 0 56", values(order.getModel().getEntryRowEntity("recentryentity", 1), "receiptoffset_id", "usedamount") + " "
				+ values(order.getModel().getDataEntity(), "sumrecamount", "sumunrecamount"));
	}
}
