// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
	private final DynamicObject dataEntity;

	public ExtendedDataEntity(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}
}
