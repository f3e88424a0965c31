// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.entity.operate.result;

import kd.bos.dataentity.entity.DynamicObject;

/** A message of an operation, with the record it is about (null for the whole operation). */
public class OperateErrorInfo {
	private final DynamicObject dataEntity;
	private final String message;

	public OperateErrorInfo(DynamicObject dataEntity, String message) {
		this.dataEntity = dataEntity;
		this.message = message;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public String getMessage() {
		return message;
	}
}
