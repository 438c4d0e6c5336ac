package ru.galrania.smpp.ub_sme.inman;

/**
 * The answer to a contract request: "RESULT <dialogId> <contractType> <nmPolicy> <gsmSCFAddress>
 * <serviceKey> <error>"; error 0 means the abonent is known.
 */
public class AbonentContractResult extends InManPDU {
	static final String NAME = "RESULT";

	AbonentContractResult(String[] fields) {
		super(fields);
	}

	public int getContractType() throws InManPDUException {
		return intField(2);
	}

	public int getNmPolicy() throws InManPDUException {
		return intField(3);
	}

	public String getGsmSCFAddress() throws InManPDUException {
		return field(4);
	}

	public int getServiceKey() throws InManPDUException {
		return intField(5);
	}

	public int getError() throws InManPDUException {
		return intField(6);
	}
}
