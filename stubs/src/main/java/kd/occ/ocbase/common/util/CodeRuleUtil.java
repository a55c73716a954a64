// Stand-in for the sibling library: bill numbers by the entity's code rule (prefix, date, sequence).
package kd.occ.ocbase.common.util;

import host.Meta;
import host.Store;

/** getCodeRule takes the next number of the entity's sequence, as the save operation would; readCodeRule only reads it. */
public final class CodeRuleUtil {

	private CodeRuleUtil() {
	}

	public static String readCodeRule(String entityName) {
		return Store.peekNumber(entityName, prefix(entityName));
	}

	public static String getCodeRule(String entityName) {
		return next(entityName);
	}

	private static String next(String entityName) {
		return Store.newNumber(entityName, prefix(entityName));
	}

	private static String prefix(String entityName) {
		String prefix = Meta.of(entityName).getJson().getString("numberPrefix");
		return prefix == null ? entityName.replaceAll(".*_", "").toUpperCase() + "-" : prefix;
	}
}
