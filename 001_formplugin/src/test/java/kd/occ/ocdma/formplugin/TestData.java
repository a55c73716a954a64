package kd.occ.ocdma.formplugin;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** The demo data with the named entities emptied, then the test's own rows. */
public final class TestData {

	private TestData() {
	}

	public static void load(String json, String... emptied) {
		// reset restores the demo data. The listed entities are then emptied so that only the
		// test's rows remain in them.
		Store.reset();
		for (String entity : emptied) {
			for (DynamicObject row : Store.rows(entity)) {
				Store.delete(entity, row.getPkValue());
			}
		}
		Store.load(json);
	}
}
