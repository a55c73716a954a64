// Stand-in for the host form platform: calls to a control on the mobile client.
package kd.bos.form;

public interface IClientViewProxy {

	void invokeControlMethod(String key, String method);
}
