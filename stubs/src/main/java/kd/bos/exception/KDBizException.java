// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.exception;

/** A business error: the operation fails with its message. */
public class KDBizException extends RuntimeException {
	public KDBizException(String message) {
		super(message);
	}
}
