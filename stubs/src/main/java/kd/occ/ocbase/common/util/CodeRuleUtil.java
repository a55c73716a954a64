// Stand-in for the sibling library: bill numbers by the entity's code rule (prefix, date, sequence).
package kd.occ.ocbase.common.util;

import host.Operations;
import host.Store;

/** getCodeRule takes the next number of the entity's sequence, as the save operation would; readCodeRule only reads it. */
public final class CodeRuleUtil {

	private CodeRuleUtil() {
	}

	public static String readCodeRule(String entityName) {
		return Store.peekNumber(entityName, Operations.numberPrefix(entityName));
	}

	public static String getCodeRule(String entityName) {
		return Operations.newNumber(entityName);
	}
}
