/*
 * Reads a record's primary key as a Long, whether it is held as a number or as text such as "42".
 */
package kd.bd.sbd.utils.pdm.mftbom;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjDataUtil {

	private DynamicObjDataUtil() {
	}

	/**
	 * 获取数据的主键
	 */
	public static Long getDynamicObjectPK(DynamicObject obj) {
		Object pk = obj.getPkValue();
		return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString());
	}
}
