/*
 * Tests the promotion list that opens floating from a mall row's promotion label. The clock is
 * fixed so effective and expiration dates are judged against one instant, and tearDown unfixes it
 * so later tests use the real clock. Six promotion rows are loaded on item 1001. The form receives
 * the row's item, unit, channels, sale org and supply relation, and it lists only the promotions
 * in force, grouped by policy.
 */
package kd.occ.ocdma.formplugin.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import host.Client;
import host.Clock;
import host.FormView;
import host.Prop;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.occ.ocdma.formplugin.TestData;

public class PromotionPluginTest {

	@After
	public void tearDown() {
		Clock.fix(null);
	}

	@Test
	public void policiesInForceAreMergedByPolicyDateAndStrategy() {
		Clock.fix(Prop.toDate("2024-02-09 12:00"));
		// Row template; item is always 1001, so every promotion belongs to mall row 0.
		String row = "{'id':%d,'policy':%d,'strategy':%d,'describe':'%s','labels':'%s','item':1001,'effectivedate':'%s','expirationdate':'%s'}";
		TestData.load("{" + MallPluginTest.GOODS + ",'ocdbd_promotiongoods':["
				+ String.format(row, 32001, 20001, 3, "Buy 10 get 1", "gift", "2024-02-01 00:00", "2024-02-10 00:00") + ","
				+ String.format(row, 32002, 20001, 7, "5% off", "discount,", "2024-02-01 00:00", "2024-02-10 00:00") + ","
				+ String.format(row, 32003, 20002, 5, "Rebate", "rebate", "2024-02-01 00:00", "2024-02-10 00:00") + ","
				+ String.format(row, 32004, 20002, 5, "Rebate 2", "rebate", "2024-02-08 00:00", "2024-02-20 00:00") + ","
				+ String.format(row, 32006, 20002, 5, "Rebate 3", "rebate", "2024-02-09 00:00", "2024-02-12 00:00") + ","
				+ String.format(row, 32005, 20002, 9, "Later", "later", "2024-03-01 00:00", "2024-03-20 00:00") + "]}",
				MallPluginTest.EMPTIED);
		Client client = new Client();
		client.open("ocdma_homeindex", null);
		client.click("mall", null);
		client.click("promotion_detail_label", 0);
		FormView promotions = client.active();
		assertEquals("ocdma_promotion", promotions.getEntityId());
		assertEquals(ShowType.Floating, promotions.getFormShowParameter().getOpenStyle().getShowType());
		assertEquals("{itemId=1001, orderChannelId=100, saleChannelId=0, saleOrgId=10, supplyRelation=A, unitId=7}",
				new java.util.TreeMap<>(promotions.getFormShowParameter().getCustomParams()).toString());
		// The row whose window starts after the fixed instant is left out. The first policy's two
		// strategies share one window and become one entry carrying both labels, without the empty
		// label after "discount,". The second policy's three rows with the same strategy become
		// one entry spanning the earliest start to the latest end, with the text "Rebate" from its
		// earliest row.
		assertEquals(2, promotions.getModel().getEntryRowCount("promotion_entity"));
		assertEquals("2024-02-01 00:00 至 2024-02-10 00:00", promotions.getModel().getValue("date", 0));
		assertEquals("Buy 10 get 1", promotions.getModel().getValue("content", 0));
		assertEquals("discount", promotions.getModel().getValue("label0", 0));
		assertEquals("gift", promotions.getModel().getValue("label1", 0));
		CardEntry entry = promotions.getControl("promotion_entity");
		assertTrue(entry.isChildVisible(0, "label1"));
		assertFalse(entry.isChildVisible(0, "label2"));
		assertEquals("2024-02-01 00:00 至 2024-02-20 00:00", promotions.getModel().getValue("date", 1));
		assertEquals("Rebate", promotions.getModel().getValue("content", 1));

		client.close();
		// Row 1 is item 1002, which has no promotions, so the list opens empty.
		client.click("promotion_detail_label", 1);
		assertEquals(0, client.active().getModel().getEntryRowCount("promotion_entity"));
	}
}
