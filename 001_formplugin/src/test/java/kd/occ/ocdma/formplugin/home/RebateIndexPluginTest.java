/*
 * Drives the balance-centre page through the host client. Opened with a channel and an account
 * type, the page caches the channel, selects the rebate tab and embeds the mall form in the "show"
 * container with that account type. Clicking payment history swaps the embedded form and the tab
 * controls, and clicking home closes the centre. Reopening it without parameters embeds the rebate
 * balance form and leaves no channel in the cache.
 */
package kd.occ.ocdma.formplugin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import host.Client;
import host.FormView;
import host.Store;
import kd.bos.form.ShowType;

public class RebateIndexPluginTest {

	@Test
	public void balanceCentreOpensOnTheGivenAccountTypeAndSwitchesTabs() {
		Store.reset();
		Client client = new Client();
		client.open("ocdma_homeindex", null);
		Map<String, Object> params = new HashMap<>();
		params.put("channelId", 400L);
		params.put("accounttype", "A");
		FormView centre = client.open("ocdma_amountindex", params);
		// The channel id goes in as a Long but comes back from the page cache as the string "400".
		assertEquals("400", centre.getPageCache().get("channelId"));
		assertEquals("rebate", centre.getModel().getValue("selectedindex"));
		FormView embedded = centre.getContainers().get("show").get(0);
		assertEquals("ocdma_mall", embedded.getEntityId());
		assertEquals(ShowType.InContainer, embedded.getFormShowParameter().getOpenStyle().getShowType());
		assertEquals("A", embedded.getFormShowParameter().getCustomParam("accounttype"));

		client.click("paymenthistory", null);
		assertEquals("paymenthistory", centre.getModel().getValue("selectedindex"));
		// Each tab has a plain control and a "_s" control; after the switch the chosen tab shows
		// only its "_s" control and the other tab shows only its plain one.
		assertFalse(centre.isVisible("paymenthistory"));
		assertFalse(centre.isVisible("rebate_s"));
		assertTrue(centre.isVisible("paymenthistory_s"));
		assertTrue(centre.isVisible("rebate"));
		assertEquals("ocdma_paymenthistory", centre.getContainers().get("show").get(0).getEntityId());

		client.click("home", null);
		assertTrue(centre.isClosed());

		centre = client.open("ocdma_amountindex", null);
		assertEquals("ocdma_rebatebalance", centre.getContainers().get("show").get(0).getEntityId());
		assertFalse(centre.isVisible("rebate"));
		assertTrue(centre.isVisible("rebate_s"));
		assertEquals(null, centre.getPageCache().get("channelId"));
	}
}
