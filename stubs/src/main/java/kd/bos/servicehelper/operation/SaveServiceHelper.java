// Stand-in for the host form platform: saves data objects through the entity's save operation.
package kd.bos.servicehelper.operation;

import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class SaveServiceHelper {

	private SaveServiceHelper() {
	}

	/** The objects themselves get their ids (and number) from the save. */
	public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
		return Operations.execute("save", entityName, dataEntities, option);
	}
}
