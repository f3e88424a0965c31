// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Runner;
import kd.bos.host.Store;

public class SaveServiceHelper {

	/** Stores the records as they are, without an operation. */
	public static Object[] save(DynamicObject[] dataEntities) {
		for (DynamicObject dataEntity : dataEntities) {
			Store.put(dataEntity);
		}
		return dataEntities;
	}

	/** Runs the entity's save operation, with its bound plug-ins and validators. */
	public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
		return Runner.operate(entityName, "save", dataEntities, option);
	}
}
