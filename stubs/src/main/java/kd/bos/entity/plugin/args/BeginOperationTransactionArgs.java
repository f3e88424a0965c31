// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs extends BeforeOperationArgs {
	private final String operationKey;

	public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
		super(dataEntities);
		this.operationKey = operationKey;
	}

	public String getOperationKey() {
		return operationKey;
	}
}
