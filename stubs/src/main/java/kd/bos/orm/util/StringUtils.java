// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.orm.util;

public class StringUtils {
	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
