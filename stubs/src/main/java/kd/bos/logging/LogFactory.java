// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.logging;

public class LogFactory {
	public static Log getLog(Class<?> type) {
		return new Log(type.getSimpleName());
	}
}
