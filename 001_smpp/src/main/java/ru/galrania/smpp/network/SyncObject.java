package ru.galrania.smpp.network;

/**
 * The monitor that a sender and the response listener share: in sync mode the sender waits on it
 * for the response to the message it has just sent.
 */
public class SyncObject {
	private boolean syncMode = false;
	private boolean locked = false;
	private int connId = -1;
	private int seqNum = -1;
	private int status = -1;

	public boolean isSyncMode() { return syncMode; }
	public void setSyncMode(boolean syncMode) { this.syncMode = syncMode; }
	public boolean isLocked() { return locked; }
	public void setLocked(boolean locked) { this.locked = locked; }
	public int getConnId() { return connId; }
	public void setConnId(int connId) { this.connId = connId; }
	public int getSeqNum() { return seqNum; }
	public void setSeqNum(int seqNum) { this.seqNum = seqNum; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }

	/** Unlocks and forgets the last message before the next send. */
	public void clean() {
		locked = false;
		connId = -1;
		seqNum = -1;
		status = -1;
	}
}
