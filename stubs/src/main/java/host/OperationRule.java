// Stand-in engine: extra rules of an entity operation, named in the entity's metadata after a '|'.
package host;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public interface OperationRule {

	/** Null when the bill may go on; otherwise the message ("warn:" in front makes it a warning). */
	String check(String operationKey, DynamicObject bill, OperateOption option);

	/** Work done on the bill after its status changed and before it is stored. */
	default void apply(String operationKey, DynamicObject bill, OperateOption option) {
	}
}
