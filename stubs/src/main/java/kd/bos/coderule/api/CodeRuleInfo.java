// Stand-in for the host form platform: the code rule of an entity (bill numbers), handed from getCodeRule to getNumber.
package kd.bos.coderule.api;

public class CodeRuleInfo {

	private final String entityName;

	public CodeRuleInfo(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}
}
