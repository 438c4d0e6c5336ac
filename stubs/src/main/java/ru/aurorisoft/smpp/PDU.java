/*
 * Replacement of the SMPP client library (ru.aurorisoft.smpp), which no registry serves; written
 * from the project's callers.
 */
package ru.aurorisoft.smpp;

/** A response to a sent message: command id, status, status class (0 ok, 1 temporary, 2 permanent). */
public class PDU {
	private final int type, status, statusClass, connectionId, sequenceNumber;
	public PDU(int type, int status, int statusClass, int connectionId, int sequenceNumber) {
		this.type = type;
		this.status = status;
		this.statusClass = statusClass;
		this.connectionId = connectionId;
		this.sequenceNumber = sequenceNumber;
	}
	public int getType() { return type; }
	public int getStatus() { return status; }
	public int getStatusClass() { return statusClass; }
	public int getConnectionId() { return connectionId; }
	public int getSequenceNumber() { return sequenceNumber; }
	public String toString() {
		return "PDU[type=0x" + Integer.toHexString(type) + ", status=" + status + ", class=" + statusClass + ", cid=" + connectionId + ", sn=" + sequenceNumber + "]";
	}
}
