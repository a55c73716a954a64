// Stand-in for the host form platform: which plug-in hears that a child form closed, and under which id.
package kd.bos.form;

public class CloseCallBack {

	private final Object plugin;
	private final String actionId;

	public CloseCallBack(Object plugin, String actionId) {
		this.plugin = plugin;
		this.actionId = actionId;
	}

	public Object getPlugin() {
		return plugin;
	}

	public String getActionId() {
		return actionId;
	}
}
