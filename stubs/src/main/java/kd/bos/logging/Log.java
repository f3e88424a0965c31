// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.logging;

/** Writes to standard error. */
public class Log {
	private final String name;

	public Log(String name) {
		this.name = name;
	}

	public void info(String message) {
		System.err.println("INFO " + name + ": " + message);
	}

	public void error(String message, Throwable error) {
		// Only the throwable's toString is printed, on the same line, and not its stack trace,
		// which the platform's logger records with an error.
		System.err.println("ERROR " + name + ": " + message + " " + error);
	}

	public void error(Throwable error) {
		error(String.valueOf(error.getMessage()), error);
	}
}
