// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
	public static String toJsonString(Object value) {
		return JSON.toJSONString(value);
	}

	public static <T> T fromJsonString(String json, Class<T> type) {
		return JSON.parseObject(json, type);
	}
}
