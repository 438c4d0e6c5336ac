package ru.galrania.smpp.ub_sme.inman;

/**
 * A message of the InMan protocol. On the wire each is one line of fields separated by spaces, the
 * first field its name and the second its dialog id.
 */
public abstract class InManPDU {
	protected final String[] fields;

	protected InManPDU(String[] fields) {
		this.fields = fields;
	}

	public int getDialogID() throws InManPDUException {
		return intField(1);
	}

	protected int intField(int index) throws InManPDUException {
		try {
			return Integer.parseInt(fields[index]);
		} catch (RuntimeException e) {
			throw new InManPDUException("Field " + index + " is not a number in " + String.join(" ", fields));
		}
	}

	protected String field(int index) throws InManPDUException {
		if (index >= fields.length)
			throw new InManPDUException("Field " + index + " is missing in " + String.join(" ", fields));
		return fields[index];
	}

	/** The PDU of a line received, or null for an unknown one. */
	static InManPDU parse(String line) {
		final String[] fields = line.trim().split(" ");
		return fields[0].equals(AbonentContractResult.NAME) ? new AbonentContractResult(fields) : null;
	}
}
