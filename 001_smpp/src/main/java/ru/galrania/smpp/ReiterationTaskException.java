/*
 * Checked exception for ReiterationTask.execute; the constructors take a message, a cause, or
 * both.
 */
package ru.galrania.smpp;

public class ReiterationTaskException extends Exception {

	public ReiterationTaskException(java.lang.String message) {
		super(message);
	}
	public ReiterationTaskException(java.lang.String message, Throwable cause) {
		super(message, cause);
	}
	public ReiterationTaskException(Throwable cause) {
		super(cause);
	}
}
