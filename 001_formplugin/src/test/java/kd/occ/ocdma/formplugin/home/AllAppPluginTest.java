/*
 * Opens the all-apps panel from the portal with a close call-back to a recording plugin. It then
 * checks that clicking a function hands that function's key back to the opener and closes the
 * panel.
 */
package kd.occ.ocdma.formplugin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import host.Client;
import host.FormPlugin;
import host.FormView;
import host.Store;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;

public class AllAppPluginTest {

	@Test
	public void chosenFunctionGoesBackToTheOpenerAndThePanelCloses() {
		Store.reset();
		Client client = new Client();
		client.open("ocdma_homeindex", null);
		List<Object> returned = new ArrayList<>();
		// Records each call-back as actionId=returnData, so the list prints as
		// [allapp=deliveryserivce].
		FormPlugin opener = new FormPlugin() {
			@Override
			public void closedCallBack(ClosedCallBackEvent e) {
				returned.add(e.getActionId() + "=" + e.getReturnData());
			}
		};
		MobileFormShowParameter parameter = new MobileFormShowParameter();
		parameter.setFormId("ocdma_allapp");
		// The opener receives allapp as the call-back's action id.
		parameter.setCloseCallBack(new CloseCallBack(opener, "allapp"));
		client.active().showForm(parameter);
		FormView panel = client.active();
		assertEquals("ocdma_allapp", panel.getEntityId());

		client.click("deliveryserivce", null);
		assertEquals("[allapp=deliveryserivce]", returned.toString());
		assertTrue(panel.isClosed());
	}
}
