// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
	private final Map<String, String> variables = new HashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public boolean containsVariable(String name) {
		return variables.containsKey(name);
	}

	public String getVariableValue(String name) {
		return variables.get(name);
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}
}
