// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.dataentity.utils;

public class StringUtils {
	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean isNotBlank(String value) {
		return value != null && !value.trim().isEmpty();
	}
}
