// Stand-in for the sibling library: texts of operation results.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public final class OperationResultUtil {

	private OperationResultUtil() {
	}

	/** The error and validation messages, one a line; the result's message when there are none. */
	public static String getErrorInfoMsg(OperationResult result) {
		if (result == null) {
			return "";
		}
		List<String> messages = new ArrayList<>();
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			if (info.getMessage() != null && !info.getMessage().isEmpty()) {
				messages.add(info.getMessage());
			}
		}
		if (messages.isEmpty()) {
			return result.getMessage() == null ? "" : result.getMessage();
		}
		return String.join("\n", messages);
	}
}
