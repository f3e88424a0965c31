// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.trace;

public class Tracer {
	public static TraceSpan create(String type, String name) {
		return new TraceSpan();
	}
}
