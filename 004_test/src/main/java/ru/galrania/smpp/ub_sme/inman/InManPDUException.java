package ru.galrania.smpp.ub_sme.inman;

/** A field of a received PDU is missing or malformed. */
public class InManPDUException extends Exception {
	public InManPDUException(String message) {
		super(message);
	}
}
