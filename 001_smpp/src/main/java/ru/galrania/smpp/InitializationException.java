package ru.galrania.smpp;

/**
 * A component could not be set up. Unchecked, since lookups such as RegionManager.getRegion throw
 * it without declaring it.
 */
public class InitializationException extends RuntimeException {
	public InitializationException(String message) {
		super(message);
	}

	public InitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
