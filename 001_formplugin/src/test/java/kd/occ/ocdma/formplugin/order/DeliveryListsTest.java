/*
 * Tests the two delivery lists reached from home: confirming sale orders as received and
 * confirming delivery records as delivered. In the fixture channel 100 has rows in distribution
 * status 1 and 2, and a channel 400 row is never listed. Tests click row buttons by index, switch
 * tabs and search, then check the stored status flips between 1 and 2 and the list refreshes.
 * numbers reads a list's bill numbers, and status reads a stored row's distribution status.
 */
package kd.occ.ocdma.formplugin.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import host.Client;
import host.FormView;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.occ.ocdma.formplugin.TestData;

public class DeliveryListsTest {

	private Client client;

	@Before
	public void setUp() {
		TestData.load("{'ocbsoc_saleorder':[{'id':53001,'billno':'SO-53001','billstatus':'C','distributionchannelid':100,'distributionstatus':'1'},"
				+ "{'id':53002,'billno':'SO-53002','billstatus':'B','distributionchannelid':100,'distributionstatus':'2'},"
				+ "{'id':53003,'billno':'SO-53003','billstatus':'A','distributionchannelid':100,'distributionstatus':'1'},"
				+ "{'id':53004,'billno':'SO-53004','billstatus':'C','distributionchannelid':400,'distributionstatus':'1'}],"
				+ "'ocbsoc_delivery_record':[{'id':53101,'billno':'DR-53101','distributionchannelid':100,'distributionstatus':'1'},"
				+ "{'id':53102,'billno':'DR-53102','distributionchannelid':100,'distributionstatus':'2'},"
				+ "{'id':53103,'billno':'DR-53103','distributionchannelid':400,'distributionstatus':'1'}]}", "ocbsoc_saleorder", "ocbsoc_delivery_record");
		client = new Client();
		client.open("ocdma_homeindex", null);
	}

	private static String numbers(FormView list) {
		List<String> numbers = new ArrayList<>();
		for (DynamicObject row : ((BillList) list.getControl("billlistap")).getRows()) {
			numbers.add(row.getString("billno"));
		}
		return numbers.toString();
	}

	private static String status(String entity, long id) {
		return Store.find(entity, id).getString("distributionstatus");
	}

	@Test
	public void shippedOrdersAreConfirmedAsReceivedAndTheConfirmationCancelled() {
		client.click("deliveryconfirm", null);
		FormView list = client.active();
		assertEquals("ocdma_deliveryconfirm", list.getEntityId());
		// Only SO-53001 is listed: 53002 is already in status 2, 53003 has bill status A, and
		// 53004 belongs to channel 400.
		assertEquals("[SO-53001]", numbers(list));
		// The number after the key is the row index the button acts on.
		client.click("deliveryconfirm", 0);
		assertEquals("2", status("ocbsoc_saleorder", 53001L));
		assertEquals("[]", numbers(list));

		// The confirmed tab lists the status 2 orders: the order just confirmed and 53002.
		client.click("tab_confirm", null);
		assertEquals("[SO-53001, SO-53002]", numbers(list));
		// The search text matches part of the bill number.
		client.set("searchap", "53002", null);
		assertEquals("[SO-53002]", numbers(list));
		client.click("cancelconfirm", 0);
		assertEquals("1", status("ocbsoc_saleorder", 53002L));
		assertEquals("[]", numbers(list));

		client.set("searchap", "", null);
		client.drain();
		// On the confirmed tab SO-53001 is in status 2, so confirming it again is refused with an
		// error that quotes the status, and the row stays listed.
		client.click("deliveryconfirm", 0);
		assertTrue(client.drain().contains("[ocdma_deliveryconfirm] error: SO-53001：当前状态（2）不允许此操作"));
		assertEquals("[SO-53001]", numbers(list));
	}

	@Test
	public void deliveryRecordsAreConfirmedAsDeliveredAndTheConfirmationCancelled() {
		client.click("allapp", null);
		// The delivery service page is reached through the all-apps page, which returns the page's
		// key.
		client.returnValue("deliveryserivce");
		FormView list = client.active();
		assertEquals("ocdma_deliveryservice", list.getEntityId());
		assertEquals("[DR-53101]", numbers(list));
		client.click("confirmdelivery", 0);
		assertEquals("2", status("ocbsoc_delivery_record", 53101L));

		client.click("tab_delivery", null);
		assertEquals("[DR-53101, DR-53102]", numbers(list));
		// Row 1 is DR-53102; cancelling its confirmation sets it back to 1, so it leaves this tab.
		client.click("cancelconfirm", 1);
		assertEquals("1", status("ocbsoc_delivery_record", 53102L));
		assertEquals("[DR-53101]", numbers(list));

		client.click("tab_notdelivery", null);
		client.drain();
		// On the not-delivered tab DR-53102 is in status 1, so cancelling is refused with the
		// status in the message.
		client.click("cancelconfirm", 0);
		assertTrue(client.drain().contains("[ocdma_deliveryservice] error: DR-53102：当前状态（1）不允许此操作"));
		assertEquals("[DR-53102]", numbers(list));
	}
}
