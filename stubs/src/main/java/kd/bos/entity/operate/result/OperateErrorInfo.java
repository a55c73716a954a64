// Stand-in for the host form platform: an error or warning of an operation, with its level.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {

	private final ErrorLevel level;
	private final String message;
	private final Object pkValue;

	public OperateErrorInfo(ErrorLevel level, String message, Object pkValue) {
		this.level = level;
		this.message = message;
		this.pkValue = pkValue;
	}

	public ErrorLevel getLevel() {
		return level;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public Object getPkValue() {
		return pkValue;
	}
}
