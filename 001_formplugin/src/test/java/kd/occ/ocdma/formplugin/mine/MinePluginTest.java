/*
 * Tests the portal's mine page for sysuser 9, whose channel users point at channels 100, 400 and
 * the disabled 31000, against sale orders in several statuses. Setup opens the home portal and
 * clicks into mine. The tests check the shown channel, supplier and per-status order counts,
 * switch the login channel and supplier through lookups, open the order list inside the portal,
 * and log out. The login channel and supply relation read through B2BUserHelper carry from mine to
 * the home page.
 */
package kd.occ.ocdma.formplugin.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import host.Client;
import host.FormView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocdma.formplugin.TestData;

public class MinePluginTest {

	private Client client;
	private FormView portal;

	@Before
	public void setUp() {
		// The names after the JSON list the entities emptied before this fixture is loaded.
		// Channel user 31004 belongs to sysuser 8 and so is never offered to user 9.
		TestData.load("{'ocdbd_channel':[{'id':31000,'name':'Closed','enable':'0'}],"
				+ "'ocdbd_channeluser':[{'id':31001,'owner':100,'sysuser':9},{'id':31002,'owner':400,'sysuser':9},"
				+ "{'id':31003,'owner':31000,'sysuser':9},{'id':31004,'owner':300,'sysuser':8}],"
				+ "'ocbsoc_saleorder':[{'id':31001,'orderchannelid':100,'billstatus':'B'},{'id':31002,'orderchannelid':100,'billstatus':'B'},"
				+ "{'id':31003,'orderchannelid':100,'billstatus':'C'},{'id':31004,'orderchannelid':100,'billstatus':'D'},"
				+ "{'id':31005,'orderchannelid':100,'billstatus':'E'},{'id':31006,'orderchannelid':100,'billstatus':'B','billtypeid':100001},"
				+ "{'id':31007,'orderchannelid':400,'billstatus':'B'}]}", "ocdbd_channeluser", "ocbsoc_saleorder");
		client = new Client();
		portal = client.open("ocdma_homeindex", null);
		client.click("mine", null);
	}

	/**
	 * Returns the primary keys of the given rows in order, so lookup results can be compared as
	 * strings.
	 */
	private static List<Object> ids(List<DynamicObject> rows) {
		List<Object> ids = new ArrayList<>();
		for (DynamicObject row : rows) {
			ids.add(row.getPkValue());
		}
		return ids;
	}

	@Test
	public void mineShowsTheCurrentChannelAndSupplierAndTheOrdersAwaitingEachStep() {
		FormView mine = client.active();
		assertEquals(100L, mine.getModel().getDataEntity().getLong("channelid_id"));
		assertEquals(500L, mine.getModel().getDataEntity().getLong("supplierid_id"));
		assertEquals("张三", ((Label) mine.getControl("username")).getText());
		// Channel 100 has three B orders, and one of them carries bill type 100001, which leaves
		// the expected 2. Order 31007 belongs to channel 400 and is not counted.
		assertEquals("{b=2, c=1, d=2}", mine.getBadges().toString());
	}

	@Test
	public void switchingTheChannelAndSupplierChangesTheLoginThatLaterPagesUse() {
		// Without a value the lookup only lists the choices. Channel 31000 is left out because it
		// is disabled.
		assertEquals("[100, 400]", ids(client.f7("channelid", null)).toString());
		// Picking channel 400 also moves the supplier to 800 and the login ids to 400 and 800, and
		// the home page then shows supply relation 800.
		client.f7("channelid", 400L);
		FormView mine = client.active();
		assertEquals(800L, mine.getModel().getDataEntity().getLong("supplierid_id"));
		assertEquals(400L, B2BUserHelper.getLoginChannelId());
		assertEquals(800L, B2BUserHelper.getLoginSupplyRelationId());
		client.click("home", null);
		assertEquals(800L, client.active().getModel().getDataEntity().getLong("supplyrelationid_id"));

		client.click("mine", null);
		assertEquals(400L, client.active().getModel().getDataEntity().getLong("channelid_id"));
		client.f7("channelid", 100L);
		// With channel 100 chosen, the supplier lookup offers 500 and 700.
		assertEquals("[500, 700]", ids(client.f7("supplierid", null)).toString());
		client.f7("supplierid", 700L);
		assertEquals(700L, B2BUserHelper.getLoginSupplyRelationId());

		// Messages are drained first so the contains checks see only the tips caused by the
		// following steps.
		client.drain();
		client.set("supplierid", null, null);
		assertTrue(client.drain().contains("[ocdma_mine] tip: 请选择供货方。"));
		client.set("channelid", null, null);
		assertTrue(client.drain().contains("[ocdma_mine] tip: 请选择当前渠道。"));
		// The supplier lookup returns null while no channel is chosen. Clearing the fields leaves
		// the login channel at 100, so empty choices never change the login.
		assertNull(client.f7("supplierid", null));
		assertTrue(client.drain().contains("[ocdma_mine] tip: 请先选择当前渠道。"));
		assertEquals(100L, B2BUserHelper.getLoginChannelId());
	}

	@Test
	public void orderButtonsOpenTheOrderListInThePortal() {
		// The order button loads the order list into the portal's "show" container and passes its
		// own key as opkey. It also marks saleorder as selected, so the plain saleorder and mine_s
		// icons hide and saleorder_s and mine show.
		client.click("c", null);
		FormView list = portal.getContainers().get("show").get(0);
		assertEquals("ocdma_saleorder_list", list.getEntityId());
		assertEquals("c", list.getFormShowParameter().getCustomParam("opkey"));
		assertEquals("saleorder", portal.getModel().getValue("selectedindex"));
		assertFalse(portal.isVisible("saleorder"));
		assertFalse(portal.isVisible("mine_s"));
		assertTrue(portal.isVisible("saleorder_s"));
		assertTrue(portal.isVisible("mine"));
	}

	@Test
	public void logoutShowsThePortalAnewWithNoUser() {
		// Logout closes this portal and opens a new root with no login. The cart badge and the
		// login channel are 0, and home tips that no channel user is set.
		client.drain();
		client.click("logout", null);
		assertTrue(portal.isClosed());
		FormView fresh = client.getRoot();
		assertEquals("ocdma_homeindex", fresh.getEntityId());
		assertFalse(fresh == portal);
		assertEquals(0, fresh.getBadges().get("cart"));
		assertEquals(0L, B2BUserHelper.getLoginChannelId());
		assertTrue(client.drain().contains("[ocdma_home] tip: 未设置渠道用户，请联系管理员到渠道客户中心-渠道用户设置渠道用户信息！"));
	}
}
