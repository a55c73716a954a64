/*
 * Tests the variant and quantity picker, opened directly with the parameters a mall row passes:
 * parent row 3, variant "0", supply relation 500 and zero quantities. The picker helper loads the
 * shared goods plus per-test data, and labels joins the quantity, unit and amount labels into one
 * string. The tests cover assist-unit conversion, the order quantity rule, the checks made on
 * confirm, a channel without a currency, and variant pricing.
 */
package kd.occ.ocdma.formplugin.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import host.Client;
import host.FormView;
import kd.bos.form.control.Label;
import kd.occ.ocdma.formplugin.TestData;

public class SelectAuxptyPluginTest {

	private Client client;

	private FormView picker(String data, String item) {
		TestData.load("{" + MallPluginTest.GOODS + data + "}", MallPluginTest.EMPTIED);
		client = new Client();
		client.open("ocdma_homeindex", null);
		Map<String, Object> params = new HashMap<>();
		params.put("parent_index", 3);
		params.put("isNeedSelectQty", true);
		params.put("item", item);
		params.put("auxpty", "0");
		params.put("supplyrelationid", "500");
		params.put("qty", BigDecimal.ZERO);
		params.put("auxqty", BigDecimal.ZERO);
		return client.open("ocdma_select_auxpty", params);
	}

	/**
	 * Builds a string in the form "qty unit amount" from the three labels.
	 */
	private static String labels(FormView picker) {
		return ((Label) picker.getControl("lbl_qty")).getText() + " " + ((Label) picker.getControl("lbl_unit")).getText() + " "
				+ ((Label) picker.getControl("lbl_amount")).getText();
	}

	@Test
	public void assistUnitQuantitiesConvertBothWaysAndConfirmReturnsThem() {
		// With multiUnitOrder 'B', the assist quantity is shown in brackets after the unit. Item
		// 1004 has no variants here; the variant panel is enabled and the variant field is hidden.
		FormView picker = picker(",'params':{'multiUnitOrder':'B'},'ocdbd_salerange':[{'id':32001,'saleorg':10,'items':[1004]}],'ocdbd_orderqtyrule':[{'id':32002,'item':1004,'qty':1,'minqty':1}],"
				+ "'ocdbd_pricelist':[{'id':32002,'saleorg':10,'currency':1,'priceentry':[{'item':1004,'unit':7,'price':2}]}]", "1004");
		assertEquals("0 个（0箱） 0.00", labels(picker));
		assertFalse(picker.isEnabled("saleunit", -1));
		assertFalse(picker.isEnabled("auxunit", -1));
		assertTrue(picker.isEnabled("fp_auxpty", -1));
		assertFalse(picker.isVisible("auxpty"));

		// 2 assist units convert to 48 base units at 24 each, priced 48 × 2 = 96.00. One add gives
		// 49, converted back as 49 / 24 ≈ 2.0416666667 to ten places.
		client.set("auxqty", "2", null);
		assertEquals("48 个（2箱） 96.00", labels(picker));
		client.click("add_saleqty", null);
		assertEquals("49 个（2.0416666667箱） 98.00", labels(picker));
		client.drain();
		// 0.02 assist units comes to less than one base unit, so the rule refuses it and every
		// label resets to zero.
		client.set("auxqty", "0.02", null);
		assertTrue(client.drain().contains("[ocdma_select_auxpty] tip: 不满足订货批量，起订量1，每次增加1"));
		assertEquals("0 个（0箱） 0.00", labels(picker));

		// Confirming with a zero quantity keeps the picker open. With one assist unit it closes
		// and returns the row index, item, variant and both quantities, which includes 24 base
		// units.
		client.op("confirm");
		assertTrue(client.drain().contains("[ocdma_select_auxpty] tip: 请先选择数量"));
		assertFalse(picker.isClosed());
		client.set("auxqty", "1", null);
		client.op("confirm");
		assertTrue(picker.isClosed());
		assertEquals("{auxpty=0, auxqty=1, index=3, item=1004, qty=24}", new java.util.TreeMap<>((Map<?, ?>) picker.getReturnData()).toString());
	}

	@Test
	public void aChannelWithoutCurrencyOpensThePickerUnpriced() {
		// This channel record has no currency, so no price is found and the amount stays 0.00.
		FormView picker = picker(",'ocdbd_channel':[{'id':100,'name':'East','pricechannel':100}]", "1002");
		assertEquals("0 个 0.00", labels(picker));
	}

	@Test
	public void aChosenVariantSeedsTheMinimumAndPricesTheVariant() {
		// The rule for 1005 has qty 6 and minqty 0. Confirming before a variant is chosen is
		// refused.
		FormView picker = picker(",'ocdbd_orderqtyrule':[{'id':32002,'item':1005,'qty':6,'minqty':0}],"
				+ "'ocdbd_pricelist':[{'id':32002,'saleorg':10,'currency':1,'priceentry':[{'item':1005,'unit':7,'price':6.5},{'item':1005,'auxpty':62,'unit':7,'price':7}]}]", "1005");
		assertEquals("0 个 0.00", labels(picker));
		client.op("confirm");
		assertTrue(client.drain().contains("[ocdma_select_auxpty] tip: 请先选择辅助属性"));
		assertFalse(picker.isVisible("fp_auxpty"));
		assertNull(picker.getModel().getValue("auxpty"));
		// Choosing a variant by name sets id 62 and starts the quantity at 6. It is priced by the
		// variant's own entry, 6 × 7 = 42.00, not the item's 6.50.
		client.set("$$auxpty__name", "柠檬味", null);
		assertEquals(62L, picker.getModel().getDataEntity().getLong("auxpty_id"));
		assertEquals("6 个 42.00", labels(picker));
		// A variant name that does not exist yet creates a new variant record.
		client.set("$$auxpty__name", "蓝莓味", null);
		assertEquals("a new variant is stored", "蓝莓味", picker.getModel().getDataEntity().getDynamicObject("auxpty").getString("name"));
		client.drain();
		// 7 is not 0 plus a multiple of 6, so it is refused and the labels reset.
		client.set("qty", "7", null);
		assertTrue(client.drain().contains("[ocdma_select_auxpty] tip: 不满足订货批量，起订量0，每次增加6"));
		assertEquals("0 个 0.00", labels(picker));
	}
}
