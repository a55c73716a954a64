// Stand-in for the host form platform: the context of the current request (the login user).
package kd.bos.context;

import host.Session;

public final class RequestContext {

	private static final RequestContext CURRENT = new RequestContext();

	private RequestContext() {
	}

	public static RequestContext get() {
		return CURRENT;
	}

	public long getCurrUserId() {
		return Session.userId();
	}

	public String getUserId() {
		return String.valueOf(Session.userId());
	}
}
