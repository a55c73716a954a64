// Stand-in for the sibling library: runs an operation on data objects of their own entity.
package kd.occ.ocbase.common.util;

import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** The operation works on the given instances: a save gives them their ids and number. */
public final class OperationUtil {

	private OperationUtil() {
	}

	public static OperationResult invokeOperation(DynamicObject dataEntity, String operationKey) {
		return invokeOperation(new DynamicObject[] { dataEntity }, operationKey, OperateOption.create());
	}

	public static OperationResult invokeOperation(DynamicObject[] dataEntities, String operationKey, OperateOption option) {
		if (dataEntities == null || dataEntities.length == 0) {
			OperationResult result = new OperationResult();
			result.setSuccess(false);
			result.setMessage("没有要操作的数据。");
			return result;
		}
		return Operations.execute(operationKey, dataEntities[0].getDataEntityType().getName(), dataEntities, option);
	}

	/** "" when the operation succeeded, otherwise its error text. */
	public static String invokeOperationToStr(DynamicObject[] dataEntities, String operationKey, OperateOption option) {
		OperationResult result = invokeOperation(dataEntities, operationKey, option);
		return result.isSuccess() ? "" : OperationResultUtil.getErrorInfoMsg(result);
	}
}
