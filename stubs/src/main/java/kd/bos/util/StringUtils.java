// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.util;

public class StringUtils {
	public static boolean isNotEmpty(String value) {
		return value != null && !value.isEmpty();
	}
}
