// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs {
	private final DynamicObject[] dataEntities;

	public BeforeOperationArgs(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}
}
