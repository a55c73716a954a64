// Stand-in engine: the login context (user, order channel, supply relation) of the mobile client.
package host;

import com.alibaba.fastjson.JSONObject;

public final class Session {

	private static long userId;
	private static long channelId;
	private static long supplyRelationId;

	private Session() {
	}

	static void login(JSONObject login) {
		userId = login.getLongValue("user");
		channelId = login.getLongValue("channel");
		supplyRelationId = login.getLongValue("supplyrelation");
	}

	public static long userId() {
		Store.ensure();
		return userId;
	}

	public static long channelId() {
		Store.ensure();
		return channelId;
	}

	public static long supplyRelationId() {
		Store.ensure();
		return supplyRelationId;
	}

	/** Switches the current order channel and supply relation (0 = none). */
	public static void switchTo(long channel, long supplyRelation) {
		channelId = channel;
		supplyRelationId = supplyRelation;
	}

	/** Logs the user out: no channel, no supply relation. */
	public static void logout() {
		userId = 0L;
		channelId = 0L;
		supplyRelationId = 0L;
	}
}
