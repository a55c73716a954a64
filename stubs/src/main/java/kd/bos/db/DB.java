// Stand-in for the host form platform: database id generation, from the in-memory store's id sequence.
package kd.bos.db;

import host.Store;

public final class DB {

	private DB() {
	}

	public static long genGlobalLongId() {
		return Store.newId();
	}

	public static long[] genGlobalLongIds(int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = Store.newId();
		}
		return ids;
	}

	/** An id for a row of the table with that alias; one sequence serves all tables. */
	public static long genLongId(String tableAlias) {
		return Store.newId();
	}
}
