// Stand-in for the host form platform: comparison operators of query filters.
package kd.bos.orm.query;

public final class QCP {

	public static final String equals = "=";
	public static final String like = "like";
	public static final String in = "in";

	private QCP() {
	}
}
