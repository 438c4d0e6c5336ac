/*
 * Replacement of the SMPP client library's Message (ru.aurorisoft.smpp), which no registry serves:
 * a serializable short-message value object written from the project's callers. Optional numbers
 * are -1 and optional objects null when absent; each has* method tests exactly that.
 */
package ru.aurorisoft.smpp;

import com.logica.smpp.GSM7CharSet;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class Message implements Serializable {
	private static final long serialVersionUID = 1L;

	private int type = -1;
	private int connectionId = -1;
	private int sequenceNumber = -1;
	private int status = 0;
	private String connectionName;
	private String operatorName;
	private String sourceAddress;
	private String destinationAddress;
	private String addressPrefix;
	private String serviceType = "";
	private byte esmClass = 0;
	private int encoding = 0;
	private byte[] message;
	private boolean forceMessagePayload = false;
	private Date scheduleDeliveryTime;
	private Date validityPeriod;
	private byte receiptRequested = 0;
	private boolean replaceIfPresent = false;
	private int msValidity = -1;
	private int msMsgWaitFacilities = -1;
	private int itsSessionInfo = -1;
	private String transactionId;
	private int transactionIdPlace = -1;
	private short destinationPort = -1;
	private short sourcePort = -1;
	private int ussdServiceOp = -1;
	private int userMessageReference = -1;
	private short sarMsgRefNum = -1;
	private short sarSegmentSeqnum = -1;
	private short sarTotalSegments = -1;
	private byte chargingType = -1;
	private byte messageTransportType = -1;
	private String messageContentType;
	private byte expectedMessageTransportType = -1;
	private String expectedMessageContentType;
	private byte sdpResponseType = -1;
	private String deliverRoute;
	private byte dialogDirective = -1;
	private byte lifeChargingId = -1;

	public Message() {
	}

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getConnectionId() { return connectionId; }
	public void setConnectionId(int connectionId) { this.connectionId = connectionId; }
	public int getSequenceNumber() { return sequenceNumber; }
	public void setSequenceNumber(int sequenceNumber) { this.sequenceNumber = sequenceNumber; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public String getConnectionName() { return connectionName; }
	public void setConnectionName(String connectionName) { this.connectionName = connectionName; }
	public String getOperatorName() { return operatorName; }
	public void setOperatorName(String operatorName) { this.operatorName = operatorName; }
	public String getSourceAddress() { return sourceAddress; }
	public void setSourceAddress(String sourceAddress) { this.sourceAddress = sourceAddress; }
	public String getDestinationAddress() { return destinationAddress; }
	public void setDestinationAddress(String destinationAddress) { this.destinationAddress = destinationAddress; }
	public boolean hasAddressPrefix() { return addressPrefix != null; }
	public String getAddressPrefix() { return addressPrefix; }
	public void setAddressPrefix(String addressPrefix) { this.addressPrefix = addressPrefix; }
	public String getServiceType() { return serviceType; }
	public void setServiceType(String serviceType) { this.serviceType = serviceType; }
	public byte getEsmClass() { return esmClass; }
	public void setEsmClass(byte esmClass) { this.esmClass = esmClass; }
	public int getEncoding() { return encoding; }
	public byte[] getMessage() { return message; }
	public void setMessage(byte[] message, int encoding) {
		this.message = message == null ? null : message.clone();
		this.encoding = encoding;
	}
	public boolean isForceMessagePayload() { return forceMessagePayload; }
	public void setForceMessagePayload(boolean forceMessagePayload) { this.forceMessagePayload = forceMessagePayload; }
	public Date getScheduleDeliveryTime() { return scheduleDeliveryTime; }
	public void setScheduleDeliveryTime(Date scheduleDeliveryTime) { this.scheduleDeliveryTime = scheduleDeliveryTime; }
	public Date getValidityPeriod() { return validityPeriod; }
	public void setValidityPeriod(Date validityPeriod) { this.validityPeriod = validityPeriod; }
	public byte getReceiptRequested() { return receiptRequested; }
	public void setReceiptRequested(byte receiptRequested) { this.receiptRequested = receiptRequested; }
	public boolean isReplaceIfPresent() { return replaceIfPresent; }
	public void setReplaceIfPresent(boolean replaceIfPresent) { this.replaceIfPresent = replaceIfPresent; }
	public int getMsValidity() { return msValidity; }
	public void setMsValidity(int msValidity) { this.msValidity = msValidity; }
	public int getMsMsgWaitFacilities() { return msMsgWaitFacilities; }
	public void setMsMsgWaitFacilities(int msMsgWaitFacilities) { this.msMsgWaitFacilities = msMsgWaitFacilities; }
	public boolean hasItsSessionInfo() { return itsSessionInfo != -1; }
	public int getItsSessionInfo() { return itsSessionInfo; }
	public void setItsSessionInfo(int itsSessionInfo) { this.itsSessionInfo = itsSessionInfo; }
	public boolean hasTransactionId() { return transactionId != null; }
	public String getTransactionId() { return transactionId; }
	public void setTransactionId(String transactionId) { this.transactionId = transactionId; }
	public int getTransactionIdPlace() { return transactionIdPlace; }
	public void setTransactionIdPlace(int transactionIdPlace) { this.transactionIdPlace = transactionIdPlace; }
	public boolean hasDestinationPort() { return destinationPort != -1; }
	public short getDestinationPort() { return destinationPort; }
	public void setDestinationPort(short destinationPort) { this.destinationPort = destinationPort; }
	public boolean hasSourcePort() { return sourcePort != -1; }
	public short getSourcePort() { return sourcePort; }
	public void setSourcePort(short sourcePort) { this.sourcePort = sourcePort; }
	public boolean hasUssdServiceOp() { return ussdServiceOp != -1; }
	public int getUssdServiceOp() { return ussdServiceOp; }
	public void setUssdServiceOp(int ussdServiceOp) { this.ussdServiceOp = ussdServiceOp; }
	public boolean hasUserMessageReference() { return userMessageReference != -1; }
	public int getUserMessageReference() { return userMessageReference; }
	public void setUserMessageReference(int userMessageReference) { this.userMessageReference = userMessageReference; }
	public boolean hasSarMsgRefNum() { return sarMsgRefNum != -1; }
	public short getSarMsgRefNum() { return sarMsgRefNum; }
	public void setSarMsgRefNum(short sarMsgRefNum) { this.sarMsgRefNum = sarMsgRefNum; }
	public boolean hasSarSegmentSeqnum() { return sarSegmentSeqnum >= 0; }
	public short getSarSegmentSeqnum() { return sarSegmentSeqnum; }
	public void setSarSegmentSeqnum(short sarSegmentSeqnum) { this.sarSegmentSeqnum = sarSegmentSeqnum; }
	public boolean hasSarTotalSegments() { return sarTotalSegments >= 0; }
	public short getSarTotalSegments() { return sarTotalSegments; }
	public void setSarTotalSegments(short sarTotalSegments) { this.sarTotalSegments = sarTotalSegments; }
	public boolean hasChargingType() { return chargingType != -1; }
	public byte getChargingType() { return chargingType; }
	public void setChargingType(byte chargingType) { this.chargingType = chargingType; }
	public boolean hasMessageTransportType() { return messageTransportType != -1; }
	public byte getMessageTransportType() { return messageTransportType; }
	public void setMessageTransportType(byte messageTransportType) { this.messageTransportType = messageTransportType; }
	public boolean hasMessageContentType() { return messageContentType != null; }
	public String getMessageContentType() { return messageContentType; }
	public void setMessageContentType(String messageContentType) { this.messageContentType = messageContentType; }
	public boolean hasExpectedMessageTransportType() { return expectedMessageTransportType != -1; }
	public byte getExpectedMessageTransportType() { return expectedMessageTransportType; }
	public void setExpectedMessageTransportType(byte value) { this.expectedMessageTransportType = value; }
	public boolean hasExpectedMessageContentType() { return expectedMessageContentType != null; }
	public String getExpectedMessageContentType() { return expectedMessageContentType; }
	public void setExpectedMessageContentType(String value) { this.expectedMessageContentType = value; }
	public boolean hasSdpResponseType() { return sdpResponseType != -1; }
	public byte getSdpResponseType() { return sdpResponseType; }
	public void setSdpResponseType(byte sdpResponseType) { this.sdpResponseType = sdpResponseType; }
	public boolean hasDeliverRoute() { return deliverRoute != null; }
	public String getDeliverRoute() { return deliverRoute; }
	public void setDeliverRoute(String deliverRoute) { this.deliverRoute = deliverRoute; }
	public boolean hasDialogDirective() { return dialogDirective != -1; }
	public byte getDialogDirective() { return dialogDirective; }
	public void setDialogDirective(byte dialogDirective) { this.dialogDirective = dialogDirective; }
	public boolean hasLifeChargingId() { return lifeChargingId != -1; }
	public byte getLifeChargingId() { return lifeChargingId; }
	public void setLifeChargingId(byte lifeChargingId) { this.lifeChargingId = lifeChargingId; }

	/** A delivery receipt or SME acknowledgement: the message type bits of esm_class. */
	public boolean isReceipt() {
		return (esmClass & 0x3C) != 0;
	}

	public boolean hasUDH() {
		return (esmClass & 0x40) != 0;
	}

	/** The user data header with its length byte, or an empty array. */
	public byte[] getUdh() {
		if (!hasUDH() || message == null || message.length == 0)
			return new byte[0];
		final int len = Math.min((message[0] & 0xff) + 1, message.length);
		final byte[] udh = new byte[len];
		System.arraycopy(message, 0, udh, 0, len);
		return udh;
	}

	/** The user data after the header. */
	public byte[] getTextData() {
		if (message == null)
			return new byte[0];
		final int skip = getUdh().length;
		final byte[] data = new byte[message.length - skip];
		System.arraycopy(message, skip, data, 0, data.length);
		return data;
	}

	public ConcatInfo getConcatInfo() {
		if (!hasUDH() || message == null || message.length == 0)
			return null;
		try {
			return ConcatInfo.parse(message, 1, message[0] & 0xff);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The text after the header, decoded by data_coding; never null. */
	public String getMessageString() {
		final byte[] data = getTextData();
		try {
			switch (encoding) {
				case 0: return GSM7CharSet.decode(data);
				case 3: return new String(data, "ISO-8859-1");
				case 8: return new String(data, "UTF-16BE");
				case 4: {
					final StringBuilder sb = new StringBuilder("Binary:");
					for (byte b : data)
						sb.append(String.format(" %02X", b & 0xff));
					return sb.toString();
				}
				default: return new String(data, "ISO-8859-1");
			}
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/** Latin-1 (3), or UCS2 (8) when any char is above 0xFF; clears the UDH indicator. */
	public void setMessageString(String text) {
		esmClass &= ~0x40;
		if (text == null) {
			message = null;
			encoding = 0;
			return;
		}
		boolean ucs2 = false;
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) > 0xff)
				ucs2 = true;
		try {
			message = text.getBytes(ucs2 ? "UTF-16BE" : "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		encoding = ucs2 ? 8 : 3;
	}

	public String toString() {
		return "Message[type=" + type + ", src=" + sourceAddress + ", dst=" + destinationAddress + ", esm=" + esmClass
				+ ", dc=" + encoding + ", ussd=" + ussdServiceOp + ", umr=" + userMessageReference + ", cid=" + connectionId
				+ ", sn=" + sequenceNumber + ", text=" + getMessageString() + "]";
	}
}
