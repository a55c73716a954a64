// Stand-in for the host form platform: runs an operation of an entity over the in-memory store.
package kd.bos.servicehelper.operation;

import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public final class OperationServiceHelper {

	private OperationServiceHelper() {
	}

	/** Targets are ids or data objects. */
	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] targets, OperateOption option) {
		return Operations.execute(operationKey, entityNumber, targets, option);
	}
}
