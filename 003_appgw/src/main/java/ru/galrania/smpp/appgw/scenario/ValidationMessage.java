package ru.galrania.smpp.appgw.scenario;

/**
 * A result of validating scenarios; type 0 debug, 1 warning, 2 error, 3 fatal.
 */
public class ValidationMessage {
	private final int type;
	private final String message;

	public ValidationMessage(int type, String message) {
		this.type = type;
		this.message = message;
	}

	public int getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}
}
