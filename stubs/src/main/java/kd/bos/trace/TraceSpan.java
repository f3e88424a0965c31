// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.trace;

/** A trace span; the stand-in traces nothing. */
public class TraceSpan implements AutoCloseable {
	@Override
	public void close() {
	}
}
