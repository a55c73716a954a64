// Stand-in for the host form platform: bill numbers by the code rule of an entity.
package kd.bos.servicehelper.coderule;

import host.Operations;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

/** One plain rule an entity: the number series the save operation uses too. */
public final class CodeRuleServiceHelper {

	private CodeRuleServiceHelper() {
	}

	public static CodeRuleInfo getCodeRule(String entityName, DynamicObject dataObject, String orgId) {
		return new CodeRuleInfo(entityName);
	}

	public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataObject) {
		return Operations.newNumber(codeRule.getEntityName());
	}
}
