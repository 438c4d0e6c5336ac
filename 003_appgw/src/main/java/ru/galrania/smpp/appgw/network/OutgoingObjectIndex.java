package ru.galrania.smpp.appgw.network;

/**
 * Finds a sent OutgoingObject in a list by the connection id and sequence number of its message.
 */
public class OutgoingObjectIndex {
	private final int connectionId;
	private final int sequenceNumber;

	public OutgoingObjectIndex(int connectionId, int sequenceNumber) {
		this.connectionId = connectionId;
		this.sequenceNumber = sequenceNumber;
	}

	public boolean equals(Object o) {
		return o instanceof OutgoingObject && ((OutgoingObject) o).getOutgoingMessage().getConnectionId() == connectionId
				&& ((OutgoingObject) o).getOutgoingMessage().getSequenceNumber() == sequenceNumber;
	}

	public int hashCode() {
		return connectionId * 31 + sequenceNumber;
	}
}
