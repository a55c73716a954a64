// Stand-in for the host form platform: an operation of a form, as its plug-ins see it.
package kd.bos.form.operate;

public abstract class AbstractOperate {

	private final String operateKey;
	private final String type;

	protected AbstractOperate(String operateKey, String type) {
		this.operateKey = operateKey;
		this.type = type;
	}

	public String getOperateKey() {
		return operateKey;
	}

	/** The operation type of the form metadata (openform, close, save, ...). */
	public String getType() {
		return type;
	}
}
