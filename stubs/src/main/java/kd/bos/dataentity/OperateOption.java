// Stand-in for the host form platform: the named options of one operation run.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

	private final Map<String, String> variables = new HashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}

	public boolean isTrue(String name) {
		return "true".equalsIgnoreCase(variables.get(name)) || "1".equals(variables.get(name));
	}
}
