// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.servicehelper.basedata;

import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.entity.BasedataEntityType;
import kd.bos.host.Store;

public class BaseDataRefrenceHelper {
	/** The three further arguments, which the project passes as null, are not used here. */
	public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entityNumber, Object[] pks,
			Object arg2, Object arg3, Object arg4) {
		return new BaseDataCheckRefrence().checkRef((BasedataEntityType) Store.type(entityNumber), pks);
	}
}
