/*
 * Checks OcdmaFormMobPlugin.isSupplyRelationExist: a supply relation counts only when its
 * authorisation row exists and is enabled.
 */
package kd.occ.ocdma.formplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Store;

public class OcdmaFormMobPluginTest {

	@Test
	public void aDisabledSupplyRelationCountsAsAbsent() {
		Store.reset();
		Store.load("{'ocdbd_channel_authorize':[{'id':9201,'orderchannel':100,'saleorg':10,'supplyrelation':'A','enable':'0'},"
				+ "{'id':9202,'orderchannel':100,'saleorg':10,'supplyrelation':'A','enable':'1'}]}");
		OcdmaFormMobPlugin plugin = new OcdmaFormMobPlugin();
		// 9201 exists but has enable '0', 9202 is enabled and 9203 has no row at all.
		assertFalse(plugin.isSupplyRelationExist(9201L));
		assertTrue(plugin.isSupplyRelationExist(9202L));
		assertFalse(plugin.isSupplyRelationExist(9203L));
	}
}
