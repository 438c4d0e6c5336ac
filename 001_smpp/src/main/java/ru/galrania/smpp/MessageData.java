/*
 * Holds one short message with its SMPP addressing, data coding, esm_class flags and optional
 * parameters as a serializable value. It can be built from a Message, from another MessageData or
 * field by field, and getMsg turns it back into a Message. Optional values use -1 or null as an
 * absent marker tested by the matching has method, and every conversion copies an optional value
 * only when its has method is true. When bit 0x40 of esmClass is set, the message bytes begin with
 * a user data header whose length is the first byte; getTextData, getMessageString, the UDH
 * helpers and hasConcatInfo all rely on that layout. setMessageString clears that bit, so calling
 * it after setEsmClass undoes a header flag that was set earlier.
 */
package ru.galrania.smpp;

import com.logica.smpp.GSM7CharSet;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.ConcatInfo;
import ru.aurorisoft.smpp.Message;
import ru.aurorisoft.smpp.SDP_TLVs;

/**
 * Every instance field is a primitive, String, byte array or Date, and the logger is static, so
 * default Java serialization covers the whole instance state.
 */
public class MessageData implements Serializable {
	private static final Category Logger = Category.getInstance(MessageData.class);

	/**
	 * Values of the SMPP data_coding field; getMessageString picks its decoder by these, and any
	 * other value is shown as a hex dump tagged with its number.
	 */
	public static final int ENCODING_7BIT   = 0;
	public static final int ENCODING_LATIN1 = 3;
	public static final int ENCODING_BINARY = 4;
	public static final int ENCODING_UCS2   = 8;

	/**
	 * SMPP ussd_service_op values; indications and requests use 0 to 3, and each response or
	 * confirmation adds 0x10 to its counterpart, so 1 pairs with 0x11.
	 */
	public static final int USSD_OP_PROC_SS_DATA_IND = 0;
	public static final int USSD_OP_PROC_SS_DATA_RESP = 0x10;
	public static final int USSD_OP_PROC_SS_REQ_IND = 1;
	public static final int USSD_OP_PROC_SS_REQ_RESP = 0x11;
	public static final int USSD_OP_SS_REQUEST_REQ = 2;
	public static final int USSD_OP_SS_REQUEST_CONF = 0x12;
	public static final int USSD_OP_SS_NOTIFY_REQ = 3;
	public static final int USSD_OP_SS_NOTIFY_CONF = 0x13;

	public static final short CHARGING_TAG = 0x4901;
	public static final short MESSAGE_TRANSPORT_TYPE_TAG = 0x4902;
	public static final short MESSAGE_CONTENT_TYPE_TAG = 0x4903;
	public static final short EXPECTED_MESSAGE_TRANSPORT_TYPE_TAG = 0x4904;
	public static final short EXPECTED_MESSAGE_CONTENT_TYPE_TAG = 0x4905;

	public static final byte CHARGE_NO = 0;
	public static final byte CHARGE_YES = 1;
	/**
	 * Only the values in this array are accepted by setChargingType.
	 */
	public static final byte[] CHARGE = {CHARGE_NO, CHARGE_YES};

	public static final byte TT_USSD = 1;
	public static final byte TT_SMS  = 2;
	public static final byte TT_MMS  = 3;
	public static final byte TT_WAP  = 4;
	public static final byte TT_HTTP = 5;
	/**
	 * TT lists every transport type the two transport type setters accept; TT_NAMES is aligned by
	 * index, so index 1 holds 2 and "SMS".
	 */
	public static final byte[] TT = {TT_USSD, TT_SMS, TT_MMS, TT_WAP, TT_HTTP};
	public static final String[] TT_NAMES = {"USSD", "SMS", "MMS", "WAP", "HTTP"};

	/**
	 * Digit table indexed by a nibble (0..15) in toHexString.
	 */
	private static final String hex = "0123456789ABCDEF";

	/**
	 * In the fields below, -1 or null marks an absent optional value, so a real value equal to
	 * that marker reads as absent.
	 */
	private String messageStatusListenerName = null;
	private int id = -1;
	private int type = -1;
	/**
	 * Describes how the bytes in message are encoded; setMessage and setMessageString always
	 * update it together with message.
	 */
	private int encoding = ENCODING_7BIT;
	private String destinationAddress = null;
	private String sourceAddress = null;
	private String serviceType = "";
	private byte[] message = null;
	private int ussdServiceOp = -1;
	/**
	 * Bit 0x40 (UDHI) of this byte tells every UDH helper that message starts with a
	 * length-prefixed user data header.
	 */
	private byte esmClass = 0;
	private short sourcePort = -1;
	private short destinationPort = -1;
	private int userMessageReference = -1;
	private String connectionName = null;
	private String operatorName = null;
	private int region = -1;
	private Date scheduleDeliveryTime = null;
	private Date validityPeriod = null;
	private byte receiptRequested = 0; // none
	private boolean replaceIfPresent = false;
	private int msValidity = -1;
	private int msMsgWaitFacilities = -1;

	private int itsSessionInfo = -1;

	private String transactionId = null;
	/**
	 * Meaningful only with transactionId; both constructors and getMsg move it only when a
	 * transaction id is present.
	 */
	private int transactionIdPlace = -1;
	private String addressPrefix = null;
	private boolean forceMessagePayload = false;

	/**
	 * Segmentation values; the segment count and sequence number setters limit them to 0..255,
	 * which leaves -1 as the absent marker.
	 */
	private short sarMsgRefNum = -1;
	private short sarTotalSegments = -1;
	private short sarSegmentSeqnum = -1;

	private byte chargingType = -1;
	private byte messageTransportType = -1;
	private String messageContentType = null;
	private byte expectedMessageTransportType = -1;
	private String expectedMessageContentType = null;
	private byte dialogDirective = -1;
	private byte lifeChargingId = -1;
	private byte sdpResponseType = -1;
	private String deliverRoute = null;

	/**
	 * Leaves every field at its default, so every optional has check returns false until a setter
	 * is called.
	 */
	public MessageData() {
	}
	/**
	 * Copies the core fields unconditionally and each optional one only when the source reports it
	 * present; the guards matter because the validating setters throw on the -1 or null defaults.
	 * A null argument yields a default object. The listener name, region, schedule, validity,
	 * receipt, replace flag, MS fields and forceMessagePayload are not read from a Message and
	 * keep their defaults.
	 */
	public MessageData(final Message message) {
		if (message != null) {
			setType(message.getType());
			setDestinationAddress(message.getDestinationAddress());
			setEsmClass(message.getEsmClass());
			// setMessage stores its own copy of the bytes, so later changes to the source array do
			// not reach this object.
			setMessage(message.getMessage(), message.getEncoding());
			setSourceAddress(message.getSourceAddress());
			setConnectionName(message.getConnectionName());
			setOperatorName(message.getOperatorName());
			setServiceType(message.getServiceType());

			if (message.hasItsSessionInfo())
				setItsSessionInfo(message.getItsSessionInfo());
			if (message.hasTransactionId()) {
				setTransactionId(message.getTransactionId());
				// The place is assigned directly, without its setter, and only when an id is
				// present.
				transactionIdPlace = message.getTransactionIdPlace();
			}
			if (message.hasAddressPrefix())
				setAddressPrefix(message.getAddressPrefix());
			if (message.hasDestinationPort())
				setDestinationPort(message.getDestinationPort());
			if (message.hasSourcePort())
				setSourcePort(message.getSourcePort());
			if (message.hasUssdServiceOp())
				setUssdServiceOp(message.getUssdServiceOp());
			if (message.hasUserMessageReference())
				setUserMessageReference(message.getUserMessageReference());
			if (message.hasSarMsgRefNum())
				setSarMsgRefNum(message.getSarMsgRefNum());
			if (message.hasSarSegmentSeqnum())
				setSarSegmentSeqnum(message.getSarSegmentSeqnum());
			if (message.hasSarTotalSegments())
				setSarTotalSegments(message.getSarTotalSegments());
			if (message.hasMessageTransportType())
				setMessageTransportType(message.getMessageTransportType());
			if (message.hasMessageContentType())
				setMessageContentType(message.getMessageContentType());
			if (message.hasExpectedMessageTransportType())
				setExpectedMessageTransportType(message.getExpectedMessageTransportType());
			if (message.hasExpectedMessageContentType())
				setExpectedMessageContentType(message.getExpectedMessageContentType());
			if (message.hasChargingType())
				setChargingType(message.getChargingType());
			if (message.hasSdpResponseType())
				setSdpResponseType(message.getSdpResponseType());
		  if (message.hasDeliverRoute())
	      setDeliverRoute(message.getDeliverRoute());
			if (message.hasDialogDirective())
				setDialogDirective(message.getDialogDirective());
			if (message.hasLifeChargingId())
				setLifeChargingId(message.getLifeChargingId());
		}
	}
	/**
	 * Copies the same fields as the Message constructor plus the listener name, region, schedule,
	 * validity, receipt, replace flag, MS fields and forceMessagePayload. The id is not copied and
	 * stays -1. The byte array is duplicated, but the Date objects are shared with the source.
	 */
	public MessageData(final MessageData message) {
		if (message != null) {
			setMessageStatusListenerName(message.getMessageStatusListenerName());
			setType(message.getType());
			// The null-ignoring setters mean that a null address in the source leaves this copy at
			// its null default.
			setDestinationAddress(message.getDestinationAddress());
			setEsmClass(message.getEsmClass());
			setMessage(message.getMessage(), message.getEncoding());
			setSourceAddress(message.getSourceAddress());
			setConnectionName(message.getConnectionName());
			setOperatorName(message.getOperatorName());
			setServiceType(message.getServiceType());
			setRegion(message.getRegion());
			if (message.hasScheduleDeliveryTime())
				setScheduleDeliveryTime(message.getScheduleDeliveryTime());
			if (message.hasValidityPeriod())
				setValidityPeriod(message.getValidityPeriod());
			setReceiptRequested(message.getReceiptRequested());
			setReplaceIfPresent(message.isReplaceIfPresent());
			if (message.hasMsValidity())
				setMsValidity(message.getMsValidity());
			if (message.hasMsMsgWaitFacilities())
				setMsMsgWaitFacilities(message.getMsMsgWaitFacilities());

			if (message.hasItsSessionInfo())
				setItsSessionInfo(message.getItsSessionInfo());
			if (message.hasTransactionId()) {
				setTransactionId(message.getTransactionId());
				transactionIdPlace = message.getTransactionIdPlace();
			}
			if (message.hasAddressPrefix())
				setAddressPrefix(message.getAddressPrefix());
			setForceMessagePayload(message.isForceMessagePayload());
			if (message.hasDestinationPort())
				setDestinationPort(message.getDestinationPort());
			if (message.hasSourcePort())
				setSourcePort(message.getSourcePort());
			if (message.hasUssdServiceOp())
				setUssdServiceOp(message.getUssdServiceOp());
			if (message.hasUserMessageReference())
				setUserMessageReference(message.getUserMessageReference());
			if (message.hasSarMsgRefNum())
				setSarMsgRefNum(message.getSarMsgRefNum());
			if (message.hasSarSegmentSeqnum())
				setSarSegmentSeqnum(message.getSarSegmentSeqnum());
			if (message.hasSarTotalSegments())
				setSarTotalSegments(message.getSarTotalSegments());
			if (message.hasMessageTransportType())
				setMessageTransportType(message.getMessageTransportType());
			if (message.hasMessageContentType())
				setMessageContentType(message.getMessageContentType());
			if (message.hasExpectedMessageTransportType())
				setExpectedMessageTransportType(message.getExpectedMessageTransportType());
			if (message.hasExpectedMessageContentType())
				setExpectedMessageContentType(message.getExpectedMessageContentType());
			if (message.hasChargingType())
				setChargingType(message.getChargingType());
			if (message.hasSdpResponseType())
				setSdpResponseType(message.getSdpResponseType());
		  if (message.hasDeliverRoute())
	      setDeliverRoute(message.getDeliverRoute());
			if (message.hasDialogDirective())
				setDialogDirective(message.getDialogDirective());
			if (message.hasLifeChargingId())
				setLifeChargingId(message.getLifeChargingId());
		}
	}

	public String getMessageStatusListenerName() {
		return messageStatusListenerName;
	}
	public void setMessageStatusListenerName(final String messageStatusListenerName) {
		this.messageStatusListenerName = messageStatusListenerName;
	}

	public int getType() {
		return type;
	}
	public void setType(final int type) {
		this.type = type;
	}

	public String getSourceAddress() {
		return sourceAddress;
	}
	/**
	 * A null argument is ignored and the previous value kept, so once set the address cannot be
	 * cleared here; the destination, connection name, transaction id and address prefix setters
	 * behave the same way.
	 */
	public void setSourceAddress(final String sourceAddress) {
		if (sourceAddress == null)
			return;
		this.sourceAddress = sourceAddress;
	}

	public String getDestinationAddress() {
		return destinationAddress;
	}
	public void setDestinationAddress(final String destinationAddress) {
		if (destinationAddress == null)
			return;
		this.destinationAddress = destinationAddress;
	}

	/**
	 * Returns the internal array itself, header included, so changes made by the caller alter this
	 * message.
	 */
	public byte[] getMessage() {
		return message;
	}
	/**
	 * Decodes only the text after any UDH, choosing the decoder by encoding. For example, UCS-2
	 * bytes 00 48 00 69 give "Hi", while encoding 4 with the same bytes gives "Binary: 00 48 00
	 * 69".
	 */
	public String getMessageString() {
		if (message == null)
			return "";
		try {
			final byte data[] = getTextData();
			// A message made only of a header gives empty text and therefore an empty string.
			if (data.length <= 0)
				return "";
			switch (encoding) {
				case ENCODING_7BIT:
					return GSM7CharSet.decode(data);
				case ENCODING_LATIN1:
					return new String(data, "ISO8859-1");
				case ENCODING_BINARY:
					return "Binary:" + dumpBuffer(data);
				case ENCODING_UCS2:
					return new String(data, "UTF-16BE");
				default:
					return "Custom encoding (0x" + Integer.toHexString(encoding) + "):" + dumpBuffer(data);
			}
		} catch (UnsupportedEncodingException e) {
			// Reached when a named charset is unavailable or the GSM decoder rejects the data; the
			// text is retried as GSM 7-bit, and an empty string is returned if that also fails.
			Logger.error("Unsupported encoding: " + e + " using 7Bit");

			try {
				return GSM7CharSet.decode(getTextData());
			} catch (UnsupportedEncodingException e1) {
				Logger.error("", e1);
				return "";
			}
		}
	}
	/**
	 * Skips the length byte plus udhlen header bytes. For a 12-byte message starting with 05, the
	 * result is 12 - 5 - 1 = 6 bytes copied from index 6. Without the UDHI bit, the internal array
	 * itself is returned.
	 */
	public byte[] getTextData() {
		try {
			if (hasUDH()) {
				final int udhlen = getUdhLength();
				// A length byte larger than the array cannot describe a header inside it, so the
				// whole message is returned as text.
				if (udhlen > message.length) {
					Logger.warn("UDH len " + udhlen + " > message len " + message.length);
					return message;
				}
				final byte[] data = new byte[message.length - udhlen - 1];
				System.arraycopy(message, udhlen + 1, data, 0, message.length - udhlen - 1);
				return data;
			} else
				return message;
		} catch (Throwable e) {
			// Any other failure while slicing, such as a null message or a header that reaches the
			// last byte, also falls back to returning the whole message.
			Logger.warn("Invalid udh in: " + dumpBuffer(message),e);
		}
		return message;
	}

	public boolean hasUDH() {
		// True when bit 0x40 (UDHI) of esm_class is set, whatever the other bits are, so 0x43 and
		// 0x40 both count.
		return ( (esmClass & 0x40) & 0xff ) != 0;
	}

	/**
	 * The first byte is read unsigned, so 0x8C gives 140; the length excludes that byte itself,
	 * which is why callers skip udhlen + 1 bytes.
	 */
	public int getUdhLength() {
		if (message == null)
			return 0;
		if (hasUDH())
			return (((int) message[0]) & 0xff);
		else
			return 0;
	}

	/**
	 * Copies the udhlen bytes that follow the length byte. Without a header the result is empty,
	 * and a length past the end of the array is logged and also gives an empty array.
	 */
	public byte[] getUdh() {
		try {
			final int udhlen = getUdhLength();
			final byte[] udh = new byte[udhlen];
			if (udhlen > 0)
				System.arraycopy(message, 1, udh, 0, udhlen);
			return udh;
		} catch (Throwable e) {
			Logger.error("Invalid UDH in:" + dumpBuffer(message), e);
		}
		return new byte[0];
	}

	/**
	 * Hex form of the header without the leading space, e.g. "00 03 2a 02 01".
	 */
	public String getUdhString() {
		return dumpBuffer(getUdh()).trim();
	}

	/**
	 * The new body is plain text, so any UDH indicator is cleared first; this happens before the
	 * null check, so a null string also leaves the flag off.
	 */
	public void setMessageString(final String msgString) {
		if (hasUDH()) {
			if (Logger.isInfoEnabled())
				Logger.info("Reset UDH indicator.");
			// XOR clears the bit here because hasUDH has just shown it to be set.
			esmClass ^= 0x40;
		}
		if (msgString == null) {
			Logger.warn("Message: set null msg string ");
			message = null;
			encoding = ENCODING_7BIT;
			return;
		}

		if (Logger.isDebugEnabled()) {
			Logger.debug("Message: set msg: " + msgString);
			final StringBuffer sb = new StringBuffer();

			for (int i = 0; i < msgString.length(); i++)
				sb.append(' ').append(Integer.toHexString(msgString.charAt(i)));

			Logger.debug("Message: hex msg: " + sb.toString());
		}
		// Latin-1 holds only code points up to 0xff, so one higher character switches the whole
		// text to UCS-2. "café" becomes 4 Latin-1 bytes, while "Привет" (first char 0x41F) becomes
		// 12 UTF-16BE bytes.
		boolean should_UCS2 = false;

		for (int i = 0; i < msgString.length(); i++) {
			if (msgString.charAt(i) > 0xff) {
				should_UCS2 = true;
				if (Logger.isDebugEnabled())
					Logger.debug("Message: force UCS2");
				break;
			}
		}
		if (should_UCS2) {
			try {
				message = msgString.getBytes("UTF-16BE");
				encoding = ENCODING_UCS2;
			} catch (UnsupportedEncodingException e) {
				// should never get here
				Logger.fatal("System doesn't support unicode :-)", e);
				System.exit(0);
			}
		} else {
			try {
				message = msgString.getBytes("ISO8859-1");
				encoding = ENCODING_LATIN1;
			} catch (UnsupportedEncodingException e) {
				// should never get here
				Logger.fatal("System doesn't support ISO8859-1 :-)", e);
				System.exit(0);
			}
		}
	}

	/**
	 * Stores a private copy of msg. The encoding is set even when msg is null; a null msg keeps
	 * the previous bytes under the new encoding. esmClass is untouched, so an existing header flag
	 * still applies to the new bytes.
	 */
	public void setMessage(final byte[] msg, final int enc) {
		encoding = enc;

		if (msg != null) {
			message = new byte[msg.length];
			System.arraycopy(msg, 0, message, 0, msg.length);
		}
	}
	public int getEncoding() {
		return encoding;
	}

	public int getUssdServiceOp() {
		return ussdServiceOp;
	}
	public void setUssdServiceOp(final int ussdServiceOp) {
		this.ussdServiceOp = ussdServiceOp;
	}
	public boolean hasUssdServiceOp() {
		return (ussdServiceOp != -1);
	}

	public byte getEsmClass() {
		return esmClass;
	}
	public void setEsmClass(final byte esmClass) {
		this.esmClass = esmClass;
	}

	public short getSourcePort() {
		return sourcePort;
	}
	public void setSourcePort(final short sourcePort) {
		this.sourcePort = sourcePort;
	}
	public short getDestinationPort() {
		return destinationPort;
	}
	public void setDestinationPort(final short destinationPort) {
		this.destinationPort = destinationPort;
	}
	/**
	 * A port is stored as a signed short, so 65535 is held as -1 and reads as absent.
	 */
	public boolean hasSourcePort() {
		return (getSourcePort() != -1);
	}
	public boolean hasDestinationPort() {
		return (getDestinationPort() != -1);
	}

	public boolean hasUserMessageReference() {
		return (userMessageReference != -1);
	}
	public int getUserMessageReference() {
		return userMessageReference;
	}
	public void setUserMessageReference(final int userMessageReference) {
		this.userMessageReference = userMessageReference;
	}

	public String getConnectionName() {
		return connectionName;
	}
	/**
	 * Alias of the connection name; setConnector goes through the same null-ignoring setter.
	 */
	public String getConnector() {
		return getConnectionName();
	}
	public void setConnector(final String connectionName) {
		setConnectionName(connectionName);
	}
	public void setConnectionName(final String connectionName) {
		if (connectionName == null)
			return;
		this.connectionName = connectionName;
	}

	public String getOperatorName() {
		return operatorName;
	}
	/**
	 * Unlike the address setters, this setter stores null.
	 */
	public void setOperatorName(final String operatorName) {
		this.operatorName = operatorName;
	}

	public int getRegion() {
		return region;
	}
	public void setRegion(final int region) {
		this.region = region;
	}

	public boolean hasScheduleDeliveryTime() {
		return (scheduleDeliveryTime != null);
	}
	public Date getScheduleDeliveryTime() {
		return scheduleDeliveryTime;
	}
	public void setScheduleDeliveryTime(final Date scheduleDeliveryTime) {
		this.scheduleDeliveryTime = scheduleDeliveryTime;
	}

	public boolean hasValidityPeriod() {
		return (validityPeriod != null);
	}
	public Date getValidityPeriod() {
		return validityPeriod;
	}
	public void setValidityPeriod(final Date validityPeriod) {
		this.validityPeriod = validityPeriod;
	}

	public byte getReceiptRequested() {
		return receiptRequested;
	}
	public void setReceiptRequested(final byte receiptRequested) {
		this.receiptRequested = receiptRequested;
	}

	public boolean isReplaceIfPresent() {
		return replaceIfPresent;
	}
	public void setReplaceIfPresent(final boolean replaceIfPresent) {
		this.replaceIfPresent = replaceIfPresent;
	}

	public int getMsValidity() {
		return msValidity;
	}
	public void setMsValidity(final int msValidity) {
		this.msValidity = msValidity;
	}
	public boolean hasMsValidity() {
		return (msValidity != -1);
	}

	public int getMsMsgWaitFacilities() {
		return msMsgWaitFacilities;
	}
	public void setMsMsgWaitFacilities(final int msMsgWaitFacilities) {
		this.msMsgWaitFacilities = msMsgWaitFacilities;
	}
	public boolean hasMsMsgWaitFacilities() {
		return (msMsgWaitFacilities != -1);
	}

	public int getItsSessionInfo() {
		return itsSessionInfo;
	}
	public void setItsSessionInfo(final int itsSessionInfo) {
		this.itsSessionInfo = itsSessionInfo;
	}
	public boolean hasItsSessionInfo() {
		return (itsSessionInfo != -1);
	}

	public String getTransactionId() {
		return transactionId;
	}
	public void setTransactionId(final String transactionId) {
		if (transactionId == null)
			return;
		this.transactionId = transactionId;
	}
	public boolean hasTransactionId() {
		return (transactionId != null);
	}

	public int getTransactionIdPlace() {
		return transactionIdPlace;
	}
	public void setTransactionIdPlace(final int transactionIdPlace) {
		this.transactionIdPlace = transactionIdPlace;
	}

	public String getAddressPrefix() {
		return addressPrefix;
	}
	public void setAddressPrefix(final String addressPrefix) {
		if (addressPrefix == null)
			return;
		this.addressPrefix = addressPrefix;
	}
	public boolean hasAddressPrefix() {
		return (addressPrefix != null);
	}

	public boolean isForceMessagePayload() {
		return forceMessagePayload;
	}
	public void setForceMessagePayload(final boolean forceMessagePayload) {
		this.forceMessagePayload = forceMessagePayload;
	}

	/**
	 * Two upper-case hex digits per byte, no separators, header included; bytes 0x0A, 0xFF give
	 * "0AFF". The mask after the shift keeps a negative byte to a single nibble.
	 */
	public String toHexString() {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < message.length; i++) {
			sb.append(hex.charAt((message[i] >> 4) & 0x0f));
			sb.append(hex.charAt(message[i] & 0x0f));
		}
		return sb.toString();
	}

	/**
	 * One-line summary for logs. Absent ports and USSD op print as -1, and the body is decoded
	 * through getMessageString, so a binary body appears as a hex dump.
	 */
	public String toString() {
		final StringBuffer sb = new StringBuffer("");
		sb.append("USSD op #").append(getUssdServiceOp()).append("; ");
		if (hasTransactionId())
			sb.append("TrID #").append(getTransactionId()).append("; ");
		sb.append("source #").append(getSourceAddress()).append("; ");
		if (hasAddressPrefix())
			sb.append("Addr prexif #").append(getAddressPrefix()).append("; ");
		sb.append("dest #").append(getDestinationAddress()).append("; ");
		sb.append("ESM #").append(getEsmClass()).append("; ");
		sb.append("source port #").append(getSourcePort()).append("; ");
		sb.append("dest port #").append(getDestinationPort()).append("; ");
		sb.append("message: ").append(getMessageString());

		return sb.toString();
	}

	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	/**
	 * Walks the UDH information elements, each laid out as id, length, data, looking for id 0x00
	 * or 0x08 (concatenation with an 8-bit or a 16-bit reference). For 05 00 03 2A 02 01, the id
	 * at index 1 is 0x00, so the method returns true.
	 */
	public boolean hasConcatInfo() {
		if (!hasUDH()) {
			return false;
		}
		try {
			final int udhlen = getUdhLength();
			int tagpos = 1;
			while (tagpos < udhlen) {
				if (message[tagpos] == 0x00 || message[tagpos] == 0x08) {
					return true;
				}
				// skip tag, length byte and tag data
				tagpos += ((int) message[tagpos + 1]) & 0xff;
				// For a port element 06 05 04 0B 84 23 F0, the position moves from 1 to 1 + 4 + 2
				// = 7, which is past udhlen 6, so the loop ends and false is returned.
				tagpos += 2;
			}
		} catch (Throwable e) {
			// A length byte that points past the array throws here; the error is logged and the
			// result is no concatenation.
			Logger.error("Invalid udh in:" + dumpBuffer(message), e);
		}
		return false;
	}

	/**
	 * Parsing of the udhlen header bytes from index 1 is left to ConcatInfo.parse; null comes back
	 * when there is no UDH or the parse throws.
	 */
	public ConcatInfo getConcatInfo() {
		if(!hasUDH()) {
			return null;
		}
		try {
			final int udhlen = getUdhLength();
			return ConcatInfo.parse(message, 1, udhlen);
		} catch (Throwable e) {
			Logger.error("Invalid udh in:" + dumpBuffer(message), e);
		}

		return null;
	}

	/**
	 * A reference number of -1 cannot be stored as present, since it equals the absent marker.
	 */
	public boolean hasSarMsgRefNum() {
		return sarMsgRefNum != -1;
	}
	public short getSarMsgRefNum() {
		return sarMsgRefNum;
	}
	public void setSarMsgRefNum(final short sarMsgRefNum) {
		this.sarMsgRefNum = sarMsgRefNum;
	}

	public boolean hasSarTotalSegments() {
		return sarTotalSegments>-1;
	}
	public short getSarTotalSegments() {
		return sarTotalSegments;
	}
	/**
	 * Accepts 0..255, the range of the one-octet SMPP sar_total_segments field. Values outside it
	 * throw before the field changes, so -1 can only be the default.
	 */
	public void setSarTotalSegments(final short sarTotalSegments) throws IllegalArgumentException {
		if (sarTotalSegments < 0 || sarTotalSegments > 255)
			throw new IllegalArgumentException("sar_total_segments value is lower or greater than required: min=0; max=255; actual=" + sarTotalSegments + ".");

		this.sarTotalSegments = sarTotalSegments;
	}

	public boolean hasSarSegmentSeqnum() {
		return sarSegmentSeqnum>-1;
	}
	public short getSarSegmentSeqnum() {
		return sarSegmentSeqnum;
	}
	public void setSarSegmentSeqnum(final short sarSegmentSeqnum) throws IllegalArgumentException {
		if (sarSegmentSeqnum < 0 || sarSegmentSeqnum > 255)
			throw new IllegalArgumentException("sar_segment_seqnum value is lower or greater than required: min=0; max=255; actual=" + sarSegmentSeqnum + ".");

		this.sarSegmentSeqnum = sarSegmentSeqnum;
	}

	/**
	 * Dump binary buffer into printable string bytes separated by spaces.
	 */
	protected String dumpBuffer(final byte[] data) {
		// Dumps the whole array, so data must not be null.
		return dumpBuffer(data, 0, data.length);
	}

	/**
	 * Dump binary buffer into printable string bytes separated by spaces.
	 */
	protected String dumpBuffer(final byte[] data, final int start, final int len) {
		// Each byte adds three characters, hence the len * 3 capacity; the output begins with a
		// space, e.g. {0x0A, 0xFF} gives " 0a ff".
		final StringBuffer sb = new StringBuffer(len * 3);
		for (int i = start; i < len; i++) {
			dumpByte(sb, data[i]);
		}
		return sb.toString();
	}

	/**
	 * Dump binary byte into printable representation and apend it
	 * to the end of string buffer, prepending space symbol.
	 */
	protected void dumpByte(final StringBuffer sb, final byte b) {
		// Masking with 0xff makes the byte unsigned, so -1 prints as "ff", and a single hex digit
		// gets a leading zero, so 10 prints as "0a".
		final String ss = Integer.toHexString(b & 0xff);
		if (ss.length() == 1)
			sb.append(' ').append('0').append(ss);
		else
			sb.append(' ').append(ss);
	}

	public String getServiceType() {
		return serviceType;
	}
	/**
	 * Stored as given, null included; the field starts as an empty string.
	 */
	public void setServiceType(final String serviceType) {
		this.serviceType = serviceType;
	}

	public boolean hasChargingType() {
		return (chargingType != -1);
	}
	public byte getChargingType() {
		return chargingType;
	}
	/**
	 * Only members of CHARGE are stored; any other value, including -1, throws and leaves the old
	 * value.
	 */
	public void setChargingType(final byte chargingType) throws IllegalArgumentException {
		for (int i = 0; i < CHARGE.length; i++) {
			if (chargingType == CHARGE[i]) {
				this.chargingType = chargingType;
				return;
			}
		}
		throw new IllegalArgumentException("Unexpected chargingType value: " + chargingType);
	}

	public boolean hasMessageTransportType() {
		return (this.messageTransportType != -1);
	}
	public byte getMessageTransportType() {
		return this.messageTransportType;
	}
	/**
	 * Accepts only the TT values 1..5; the expected transport type setter checks the same list.
	 */
	public void setMessageTransportType(final byte transportType) throws IllegalArgumentException {
		for (int i = 0; i < TT.length; i++) {
			if (transportType == TT[i]) {
				messageTransportType = transportType;
				return;
			}
		}
		throw new IllegalArgumentException("Unexpected transport type value: " + transportType);
	}

	public boolean hasMessageContentType() {
		return (this.messageContentType != null);
	}
	public String getMessageContentType() {
		return messageContentType;
	}
	/**
	 * Rejects null and blank strings and stores the trimmed text, so " text/plain " is kept as
	 * "text/plain".
	 */
	public void setMessageContentType(final String contentType) throws IllegalArgumentException {
		if (contentType == null || contentType.trim().equals(""))
			throw new IllegalArgumentException("Unexpected content type value: " + (contentType == null ? "NULL" : "EMPTY"));

		messageContentType = contentType.trim();
	}

	public boolean hasExpectedMessageContentType() {
		return expectedMessageContentType != null;
	}
	public String  getExpectedMessageContentType() {
		return expectedMessageContentType;
	}
	public void setExpectedMessageContentType(final String contentType) throws IllegalArgumentException {
		if (contentType == null || contentType.trim().equals(""))
			throw new IllegalArgumentException("Unexpected expected content type value: " + (contentType == null ? "NULL" : "EMPTY"));

		expectedMessageContentType = contentType.trim();
	}

	public boolean hasExpectedMessageTransportType() {
		return expectedMessageTransportType != -1;
	}
	public byte getExpectedMessageTransportType() {
		return expectedMessageTransportType;
	}
	public void setExpectedMessageTransportType(final byte transportType) throws IllegalArgumentException {
		for (int i = 0; i < TT.length; i++) {
			if (transportType == TT[i]) {
				this.expectedMessageTransportType = transportType;
				return;
			}
		}
		throw new IllegalArgumentException("Unexpected expected transport type value: " + transportType);
	}

	public boolean hasSdpResponseType() {
		return (this.sdpResponseType != -1);
	}
	public byte getSdpResponseType() {
		return this.sdpResponseType;
	}
	/**
	 * Accepted values come from SDP_TLVs.RESPONSES; any other value throws and the field keeps its
	 * previous value.
	 */
	public void setSdpResponseType(final byte sdpResponseType) throws IllegalArgumentException {
		for (int i = 0; i < SDP_TLVs.RESPONSES.length; i++) {
			if (sdpResponseType == SDP_TLVs.RESPONSES[i]) {
				this.sdpResponseType = sdpResponseType;
				return;
			}
		}
		throw new IllegalArgumentException("Unexpected expected SDP response type value: " + sdpResponseType);
	}

	public boolean hasDeliverRoute() {
		return (this.deliverRoute != null);
	}
	public String getDeliverRoute() {
		return this.deliverRoute;
	}
	/**
	 * Null is stored as given and makes hasDeliverRoute false.
	 */
	public void setDeliverRoute(final String deliverRoute) {
		this.deliverRoute = deliverRoute;
	}

	public boolean hasDialogDirective() {
		return dialogDirective != -1;
	}
	public byte getDialogDirective() {
		return dialogDirective;
	}
	/**
	 * Stored unchecked; a value of -1 reads as absent.
	 */
	public void setDialogDirective(final byte value) {
		this.dialogDirective = value;
	}

	public boolean hasLifeChargingId() {
		return lifeChargingId != -1;
	}
	public byte getLifeChargingId() {
		return this.lifeChargingId;
	}
	public void setLifeChargingId(final byte lifeChargingId) {
		this.lifeChargingId = lifeChargingId;
	}

	/**
	 * Builds a new Message field by field and copies each optional value only when its has method
	 * is true, so no absent marker reaches the Message setters. The listener name, region and id
	 * are not carried over.
	 */
	public Message getMsg() {
		final Message ret = new Message();
		ret.setType(getType());
		ret.setDestinationAddress(getDestinationAddress());
		ret.setEsmClass(getEsmClass());
		// Passes the internal array, so any copying is left to Message.setMessage.
		ret.setMessage(getMessage(), getEncoding());
		ret.setSourceAddress(getSourceAddress());
		ret.setConnectionName(getConnectionName());
		ret.setOperatorName(getOperatorName());
		ret.setServiceType(getServiceType());

		if (hasScheduleDeliveryTime())
			ret.setScheduleDeliveryTime(getScheduleDeliveryTime());
		if (hasValidityPeriod())
			ret.setValidityPeriod(getValidityPeriod());
		ret.setReceiptRequested(getReceiptRequested());
		ret.setReplaceIfPresent(isReplaceIfPresent());
		if (hasMsValidity())
			ret.setMsValidity(getMsValidity());
		if (hasMsMsgWaitFacilities())
			ret.setMsMsgWaitFacilities(getMsMsgWaitFacilities());

		if (hasItsSessionInfo())
			ret.setItsSessionInfo(getItsSessionInfo());
		if (hasTransactionId()) {
			ret.setTransactionId(getTransactionId());
			// The place travels only together with a transaction id, as in the constructors.
			ret.setTransactionIdPlace(getTransactionIdPlace());
		}
		if (hasAddressPrefix())
			ret.setAddressPrefix(getAddressPrefix());
		ret.setForceMessagePayload(isForceMessagePayload());
		if (hasDestinationPort())
			ret.setDestinationPort(getDestinationPort());
		if (hasSourcePort())
			ret.setSourcePort(getSourcePort());
		if (hasUssdServiceOp())
			ret.setUssdServiceOp(getUssdServiceOp());
		if (hasUserMessageReference())
			ret.setUserMessageReference(getUserMessageReference());
		if (hasSarMsgRefNum())
			ret.setSarMsgRefNum(getSarMsgRefNum());
		if (hasSarSegmentSeqnum())
			ret.setSarSegmentSeqnum(getSarSegmentSeqnum());
		if (hasSarTotalSegments())
			ret.setSarTotalSegments(getSarTotalSegments());
		if (hasMessageTransportType())
			ret.setMessageTransportType(getMessageTransportType());
		if (hasMessageContentType())
			ret.setMessageContentType(getMessageContentType());
		if (hasExpectedMessageTransportType())
			ret.setExpectedMessageTransportType(getExpectedMessageTransportType());
		if (hasExpectedMessageContentType())
			ret.setExpectedMessageContentType(getExpectedMessageContentType());
		if (hasChargingType())
			ret.setChargingType(getChargingType());
		if (hasSdpResponseType())
			ret.setSdpResponseType(getSdpResponseType());
    if (hasDeliverRoute())
      ret.setDeliverRoute(getDeliverRoute());
		if (hasDialogDirective())
			ret.setDialogDirective(getDialogDirective());
		if (hasLifeChargingId())
			ret.setLifeChargingId(getLifeChargingId());

		return ret;
	}
}
