/*
 * Tests the portal page ocdma_homeindex: which tab it opens on, the cart badge, and how each tab
 * click swaps the icon pair and the page in the "show" container. The fromPage parameter picks the
 * opening tab.
 */
package kd.occ.ocdma.formplugin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import host.Client;
import host.FormView;
import host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HomeIndexPluginTest {

	private Client client;

	@Before
	public void setUp() {
		Store.reset();
		// One cart line for user 9 and one for user 8; the badge is checked against user 9's
		// count.
		Store.load("{'ocepfp_cart':[{'id':9101,'user':9,'orderchannel':100,'saleorg':10,'supplyrelation':'A','item':1001,'qty':1},{'id':9102,'user':8,'item':1001,'qty':1}]}");
		client = new Client();
	}

	/**
	 * The page the portal shows for its current tab.
	 */
	private FormView tabPage(FormView portal) {
		return portal.getContainers().get("show").get(0);
	}

	@Test
	public void portalOpensOnHomeWithCartBadgeAndSwitchesTabs() {
		FormView portal = client.open("ocdma_homeindex", null);
		assertEquals("home", portal.getModel().getValue("selectedindex"));
		// Each tab has a plain icon and a selected one with the suffix _s, and only one of the
		// pair is visible.
		assertTrue(portal.isVisible("home_s"));
		assertFalse(portal.isVisible("home"));
		assertEquals("ocdma_home", tabPage(portal).getEntityId());
		int userRows = QueryServiceHelper.query("ocepfp_cart", "id", new QFilter("user", "=", 9L).toArray()).size();
		assertEquals(userRows, portal.getBadges().get("cart"));

		// Each tab key with the form it shows. The list ends on home, so the round also switches
		// back to the first tab.
		String[][] tabs = { { "mall", "ocdma_mall" }, { "cart", "ocdma_cart" }, { "saleorder", "ocdma_saleorder_list" },
				{ "mine", "ocdma_mine" }, { "home", "ocdma_home" } };
		String previous = "home";
		for (String[] tab : tabs) {
			client.click(tab[0], null);
			assertEquals(tab[0], portal.getModel().getValue("selectedindex"));
			assertTrue(portal.isVisible(tab[0] + "_s"));
			assertFalse(portal.isVisible(tab[0]));
			assertTrue(portal.isVisible(previous));
			assertFalse(portal.isVisible(previous + "_s"));
			assertEquals(tab[1], tabPage(portal).getEntityId());
			previous = tab[0];
		}
	}

	@Test
	public void reclickingTheCurrentTabLeavesTheIconsAlone() {
		FormView portal = client.open("ocdma_homeindex", null);
		client.click("mall", null);
		// Clicking the current tab's selected icon changes no visibility and keeps the tab.
		String before = portal.getVisibility().toString();
		client.click("mall_s", null);
		assertEquals(before, portal.getVisibility().toString());
		assertEquals("mall", portal.getModel().getValue("selectedindex"));
	}

	@Test
	public void returnFromOrderEntryLandsOnTheOrdersTabAndAnyOtherPageOnHome() {
		FormView portal = client.open("ocdma_homeindex", Collections.singletonMap("fromPage", "ocdma_saleorder_add"));
		assertEquals("saleorder", portal.getModel().getValue("selectedindex"));
		assertEquals("ocdma_saleorder_list", tabPage(portal).getEntityId());
		assertFalse(portal.isVisible("saleorder"));

		// A second client opens its own portal, with another page as fromPage.
		Client other = new Client();
		FormView home = other.open("ocdma_homeindex", Collections.singletonMap("fromPage", "ocdma_mall"));
		assertEquals("home", home.getModel().getValue("selectedindex"));
		assertEquals("ocdma_home", tabPage(home).getEntityId());
	}
}
