/*
 * Checks promotions on the portal's cart order form, built through SaleOrderBillPluginTest's
 * cartOrder with fixed promotion policies and per-test parameters. Each test builds an order,
 * takes over that helper's client, then presses the promotion, undo, gift dialog or submit
 * buttons. It then compares entry rows as space-separated strings. The tests trace deductions,
 * fixed and chosen gift lines, the confirm that guards edits after a promotion, the gift dialog's
 * checks, the choice between promotion and price discount, and promotions run on submit.
 */
package kd.occ.ocdma.formplugin.order;

import static kd.occ.ocdma.formplugin.order.SaleOrderBillPluginTest.line;
import static kd.occ.ocdma.formplugin.order.SaleOrderBillPluginTest.rows;
import static kd.occ.ocdma.formplugin.order.SaleOrderBillPluginTest.saved;
import static kd.occ.ocdma.formplugin.order.SaleOrderBillPluginTest.text;
import static kd.occ.ocdma.formplugin.order.SaleOrderBillPluginTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import host.Client;
import host.FormView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;

public class SaleOrderPromotionTest {

	/** Item 1001 × 10 earns a fixed gift (1009 × 1) and a deduction of 15 from 100; item 1002 × 2 a choice among gift groups P1 and P2 (any one). */
	private static final String POLICIES = ",'ocdbd_promotionpolicy':[{'id':46001,'name':'P46001'},{'id':46002,'name':'P46002'}],'ocdbd_promotiongoods':["
			+ goods(46001, 46001, 1001) + "," + goods(46001, 46002, 1001) + "," + goods(46002, 46003, 1002) + "],"
			+ "'ocdbd_presentgroup':[{'id':46001,'number':'P1'},{'id':46002,'number':'P2'}],'ocdbd_promotionstrategy':["
			+ "{'id':46001,'policy':46001,'strategy':46001,'minqty':10,'presententry':[{'presentitem':1009,'presentqty':1}]},"
			+ "{'id':46002,'policy':46001,'strategy':46002,'minamount':100,'deductamount':15},"
			+ "{'id':46003,'policy':46002,'strategy':46003,'minqty':2,'betweengrouptype':1102931071542367232,'presententry':["
			+ "{'presentgroup':46001,'ingrouptype':1102930620486668288,'presentitem':1009,'presentqty':3},"
			+ "{'presentgroup':46001,'ingrouptype':1102930620486668288,'presentitem':1005,'presentqty':3},"
			+ "{'presentgroup':46002,'ingrouptype':1102930547782602752,'presentitem':1001,'presentqty':1}]}]";

	private final SaleOrderBillPluginTest orders = new SaleOrderBillPluginTest();
	private Client client;

	private static String goods(long policy, long strategy, long item) {
		// The goods row reuses the strategy id as its own id, and its validity from yesterday to
		// tomorrow keeps it active on the test day.
		return String.format("{'id':%d,'policy':%d,'strategy':%d,'item':%d,'saleorg':10,'effectivedate':'today-1','expirationdate':'today+1'}", strategy,
				policy, strategy, item);
	}

	/** A cart order of the lines with the policies and these parameters. */
	private FormView order(String params, String... lines) {
		// params fills the 'params' object, so "'openPromotion':true" turns the promotion button
		// on and an empty string leaves it off.
		FormView order = orders.cartOrder(POLICIES + ",'params':{" + params + "}", lines);
		// Refreshed after every build so client always drives the latest order.
		client = orders.client;
		return order;
	}

	private static List<DynamicObject> items(FormView order) {
		return order.getModel().getEntryEntity("itementry");
	}

	private static List<DynamicObject> promotions(FormView order) {
		return order.getModel().getEntryEntity("promotion_entry");
	}

	@Test
	public void promotionsDeductAndGiveFixedGiftsAgainOnARerunAndTheUndoRestoresTheLines() {
		FormView order = order("", line(46001, 1001, 10));
		// Without openPromotion the button is hidden; a click is only logged and saves nothing.
		assertFalse(order.isShown("btnpromotion"));
		client.click("btnpromotion", null);
		assertTrue(client.drain().contains("[ocdma_saleorder_add] btnpromotion is not shown"));
		assertTrue(saved().isEmpty());

		// Nine units miss the minimum of 10, so the order is saved but no policy matches.
		order = order("'openPromotion':true", line(46001, 1001, 9));
		client.click("btnpromotion", null);
		assertTrue(client.drain().contains("[ocdma_saleorder_add] tip: 订单已保存,未匹配到促销政策。"));
		assertEquals(1, saved().size());
		client.set("qty", 10, 0);
		client.click("btnpromotion", null);
		assertTrue(client.drain().contains("[ocdma_saleorder_add] tip: 订单已保存,促销执行成功。"));
		assertEquals(saved().get(0).getLong("id"), order.getModel().getValue("id"));
		String lineId = text(items(order).get(0).get("id"));
		// Three promotion rows: the fixed gift against line one with no deduction, the gift itself
		// with no order line, and the 15 deduction against line one.
		assertEquals("X 0 0 false 1 | 0 0 0 true 1 | X 15 15 false 1".replace("X", lineId),
				rows(promotions(order), "orderentryid", "planedeductamount", "actualdeductamount", "promotionispresent", "processstatus"));
		// Ten units at 10 give 100, less the 15 deduction, 85; the free gift line is marked
		// present and promotional, with its quantity locked.
		assertEquals("1001 10 15 0 85 false false true | 1009 1 0 0 0 true true false",
				rows(items(order), "itemid_id", "qty", "promotiondiscount", "pricediscount", "taxamount", "ispresent", "ispromotion", "isjoinpromotion"));
		assertFalse(order.isEnabled("qty", 1));
		assertNotNull(order.getModel().getValue("promotionupatetime"));
		assertEquals("85", text(order.getModel().getValue("sumreceivableamount")));

		// A rerun asks first, then rebuilds the same lines and three rows instead of adding more.
		client.click("btnpromotion", null);
		assertEquals("已执行了促销政策，再次执行促销将清空当前执行的促销政策并重新计算， 请确认是否继续？", order.getConfirm().message);
		client.answer(true);
		assertEquals("1001 10 15 | 1009 1 0", rows(items(order), "itemid_id", "qty", "promotiondiscount"));
		assertEquals(3, promotions(order).size());

		// Undo drops the promotion rows and the gift line, restores line one to 100 and clears the
		// timestamp.
		client.click("btn_closepromotion", null);
		assertTrue(promotions(order).isEmpty());
		assertEquals("1001 10 0 100 false", rows(items(order), "itemid_id", "qty", "promotiondiscount", "taxamount", "isjoinpromotion"));
		assertNull(order.getModel().getValue("promotionupatetime"));
		assertTrue(order.isEnabled("qty", 1));
		client.drain();
		client.click("btn_closepromotion", null);
		assertTrue(client.drain().contains("[ocdma_saleorder_add] tip: 订单未执行任何促销， 无法撤消促销。"));
	}

	@Test
	public void aChangedLineAfterPromotionsAsksToUndoThemFirst() {
		FormView order = order("'openPromotion':true", line(46001, 1001, 10));
		client.click("btnpromotion", null);
		client.drain();
		client.set("qty", 2, 1);
		assertTrue(client.drain().contains("[ocdma_saleorder_add] qty is locked on row 1"));
		// A change to line one raises a confirm, and the value stays 10 until it is answered.
		client.set("qty", 12, 0);
		assertEquals("检测到已执行促销，如需变动订单内容需要先撤销原有促销，确认撤销吗？", order.getConfirm().message);
		assertEquals("10", text(order.getModel().getValue("qty", 0)));
		client.answer(false);
		assertEquals("10 | 1", rows(items(order), "qty"));
		assertEquals(3, promotions(order).size());

		client.set("qty", 12, 0);
		// Agreeing undoes the promotions and gift line, then applies 12, giving 12 × 10 = 120 with
		// no deduction.
		client.answer(true);
		assertEquals("1001 12 0 120", rows(items(order), "itemid_id", "qty", "promotiondiscount", "taxamount"));
		assertTrue(promotions(order).isEmpty());
		assertNull(order.getModel().getValue("promotionupatetime"));
	}

	@Test
	public void aGiftChoiceComesBackFromTheDialogAsGiftLines() {
		FormView order = order("'openPromotion':true", line(46001, 1002, 2));
		// With no receive address the run stops at that single tip, before any dialog opens.
		client.set("receiveaddressid", null, null);
		client.click("btnpromotion", null);
		assertEquals("[[ocdma_saleorder_add] tip: 请填写收货地址。]", client.drain().toString());
		order.getModel().setValue("receiveaddressid", 1L);
		client.click("btnpromotion", null);
		FormView gifts = client.active();
		assertEquals("ocdma_saleorder_gift", gifts.getEntityId());
		List<DynamicObject> rows = gifts.getModel().getEntryEntity("entryentity");
		// Two P1 items start at 0 toward a group total of 3, while P2's item 1001 has a fixed 1
		// and no total.
		assertEquals("1 1009 46001 0 3 | 2 1005 46001 0 3 | 3 1001 46002 1 0",
				rows(rows, "rowseq", "itemid_id", "presentgroupno_id", "presentqty", "presentsumqty"));
		CardEntry card = gifts.getControl("entryentity");
		assertFalse(gifts.isEnabled("isselect", 1) || gifts.isEnabled("presentqty", 2) || card.isChildVisible(2, "add") || card.isChildVisible(1, "result_group"));
		assertTrue(card.isChildVisible(2, "present_group") && !card.isChildVisible(1, "present_group"));

		// Selecting row 0 also selects row 1, which shares group P1, but not row 2.
		client.set("isselect", true, 0);
		assertEquals("true true false", rows(rows, "isselect").replace(" |", ""));
		// Reduce at 0 stays 0, then two adds give 1009 a 2 and one gives 1005 a 1, meeting P1's
		// total of 3.
		client.click("reduce", 0);
		client.click("add", 0);
		client.click("add", 0);
		client.click("add", 1);
		client.click("btnok", null);
		assertTrue(gifts.isClosed());
		assertEquals("1002 2 false false | 1009 2 true true | 1005 1 true true", rows(items(order), "itemid_id", "qty", "ispresent", "ispromotion"));
		assertEquals("false 0 | true 2 | true 1", rows(promotions(order), "promotionispresent", "presentqty"));
		assertNotNull(order.getModel().getValue("promotionupatetime"));
	}

	@Test
	public void theGiftDialogRefusesNoChoiceAQuantityOffTheGroupTotalAndTooManyGroups() {
		order("'openPromotion':true", line(46001, 1002, 2));
		client.click("btnpromotion", null);
		FormView gifts = client.active();
		// Steps accumulate in one open dialog: nothing selected; P1 at 2 + 2 = 4 over its total of
		// 3; both reduced to 0; then row 0 at 1 with P2 also selected.
		String[][] steps = { {}, { "set isselect 0", "add 0", "add 0", "add 1", "add 1" }, { "reduce 0", "reduce 0", "reduce 1", "reduce 1" },
				{ "add 0", "set isselect 2" } };
		String[] tips = { "请至少勾选1个赠品组。", "在结果组1的赠品包P1中,同结果组下同一个赠品包中的指定明细数量之和不能大于指定合计总数量。",
				"在结果组1的赠品包P1中,同结果组下的同一个赠品包的指定明细数量加起来必须大于0。", "结果组1中勾选的赠品组数量不能超过同结果组下“赠品包选择方式”中的任选数量。" };
		for (int i = 0; i < steps.length; i++) {
			for (String step : steps[i]) {
				// A step is either "set <field> <row>", which ticks that checkbox, or "<button>
				// <row>".
				String[] w = step.split(" ");
				if ("set".equals(w[0])) {
					client.set(w[1], true, Integer.valueOf(w[2]));
				} else {
					client.click(w[0], Integer.valueOf(w[1]));
				}
			}
			client.drain();
			client.click("btnok", null);
			// The tip doubles as the failure message, naming the failing step; the dialog stays
			// open after each refusal.
			assertEquals(tips[i], "[[ocdma_saleorder_gift] tip: " + tips[i] + "]", client.drain().toString());
			assertFalse(gifts.isClosed());
		}
	}

	@Test
	public void theDiscountTypeDecidesBetweenThePromotionAndThePriceDiscount() {
		// Twenty units worth 200: A keeps only the 15 deduction, B both (200 - 15 - 20 = 165), C
		// the larger of 15 and discount × 20, D the smaller, so D with 0.5 keeps 10 (190).
		String[][] cases = { { "A", "1", "15 0 185" }, { "B", "1", "15 1 165" }, { "C", "0.5", "15 0 185" }, { "C", "1", "0 1 180" },
				{ "D", "0.5", "0 0.5 190" }, { "D", "1", "15 0 185" } };
		for (String[] c : cases) {
			FormView order = order("'openPromotion':true,'promotionType':'" + c[0] + "'", line(46001, 1001, 20));
			client.set("pricediscount", c[1], 0);
			client.click("btnpromotion", null);
			assertEquals(c[0] + c[1], c[2], values(items(order).get(0), "promotiondiscount", "pricediscount", "taxamount"));
		}
		// Item 1005 has no policy here, so its price discount of 1 stays while line one takes its
		// promotion.
		FormView order = order("'openPromotion':true", line(46001, 1001, 10), line(46002, 1005, 2));
		client.set("pricediscount", "1", 1);
		client.click("btnpromotion", null);
		assertEquals("a line without a promotion keeps its price discount", "1 11", values(items(order).get(1), "pricediscount", "taxamount"));
	}

	@Test
	public void withAutomaticPromotionTheSubmitAppliesThePoliciesOrAsksForTheGiftsFirst() {
		// Automatic promotion lets the submit run the policies, so the stored order reaches status
		// B already carrying the deduction, the gift line and three promotion rows.
		order("'openPromotion':true,'openAutoPromotion':true", line(46001, 1001, 10));
		client.click("submit", null);
		DynamicObject stored = saved().get(0);
		assertEquals("B", stored.getString("billstatus"));
		assertEquals("1001 10 15 85 false | 1009 1 0 0 true", rows(stored.getDynamicObjectCollection("itementry"), "itemid_id", "approveqty",
				"promotiondiscount", "taxamount", "ispresent"));
		assertEquals(3, stored.getDynamicObjectCollection("promotion_entry").size());

		order("'openPromotion':true,'openAutoPromotion':true", line(46001, 1002, 2));
		// A gift choice halts the submit: the order stays saved in status A and the gift dialog
		// opens.
		client.click("submit", null);
		assertEquals("ocdma_saleorder_gift", client.active().getEntityId());
		assertEquals("A", saved().get(0).getString("billstatus"));
		client.set("isselect", true, 2);
		client.click("btnok", null);
		stored = saved().get(0);
		assertEquals("B", stored.getString("billstatus"));
		assertEquals("1002 2 false | 1001 1 true", rows(stored.getDynamicObjectCollection("itementry"), "itemid_id", "approveqty", "ispresent"));
		assertEquals("ocdma_saleorder_list", client.active().getEntityId());
	}
}
