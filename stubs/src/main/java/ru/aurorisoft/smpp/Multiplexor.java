/*
 * Replacement of the SMPP client library's Multiplexor (ru.aurorisoft.smpp), which no registry
 * serves, written from the project's callers. It speaks SMPP 3.4 to the SMSCs through jsmpp.
 *
 * Keys, under the prefix given to init: connectors=<name>[,<name>...]; for each connector
 * connector.<name>.host, .port, .system.id, .password, and optionally .system.type, .operator and
 * .reconnect.interval (ms, default 10000). Messages without a connector go to the first one.
 */
package ru.aurorisoft.smpp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.jsmpp.bean.AlertNotification;
import org.jsmpp.bean.BindType;
import org.jsmpp.bean.RawDataCoding;
import org.jsmpp.bean.DataSm;
import org.jsmpp.bean.DeliverSm;
import org.jsmpp.bean.ESMClass;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.OptionalParameter;
import org.jsmpp.bean.RegisteredDelivery;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.extra.NegativeResponseException;
import org.jsmpp.extra.ProcessRequestException;
import org.jsmpp.extra.SessionState;
import org.jsmpp.session.BindParameter;
import org.jsmpp.session.DataSmResult;
import org.jsmpp.session.MessageReceiverListener;
import org.jsmpp.session.SMPPSession;
import org.jsmpp.session.Session;
import org.jsmpp.util.AbsoluteTimeFormatter;

public class Multiplexor {
	/** Statuses answered as temporary errors (status class 1): SYSERR, MSGQFUL, THROTTLED, RX_T_APPN. */
	private static final List<Integer> TEMPORARY = Arrays.asList(0x08, 0x14, 0x58, 0x64);

	private final Map<String, Link> links = new LinkedHashMap<String, Link>();
	private StatisticsCollector collector;
	private MessageListener messageListener;
	private ResponseListener responseListener;
	private DisconnectedListener disconnectedListener;
	private ConnectedListener connectedListener;
	private volatile boolean started;

	public void init(Properties config, String prefix) throws SMPPException {
		init(config, prefix, null);
	}

	public void init(Properties config, String prefix, StatisticsCollector collector) throws SMPPException {
		this.collector = collector;
		final String names = config.getProperty(prefix + "connectors");
		if (names == null)
			throw new SMPPException(prefix + "connectors not specified");
		for (String name : names.split(",")) {
			name = name.trim();
			final String p = prefix + "connector." + name + ".";
			final Link link = new Link(new Connector(name, links.size()));
			link.host = config.getProperty(p + "host");
			link.systemId = config.getProperty(p + "system.id");
			link.password = config.getProperty(p + "password", "");
			link.systemType = config.getProperty(p + "system.type", "");
			link.operator = config.getProperty(p + "operator");
			try {
				link.port = Integer.parseInt(config.getProperty(p + "port"));
				link.reconnectInterval = Long.parseLong(config.getProperty(p + "reconnect.interval", "10000"));
			} catch (NumberFormatException e) {
				throw new SMPPException("Invalid port or reconnect interval of connector " + name, e);
			}
			if (link.host == null || link.systemId == null)
				throw new SMPPException("host or system.id of connector " + name + " not specified");
			links.put(name, link);
		}
	}

	public void setMessageListener(MessageListener listener) { this.messageListener = listener; }
	public void setResponseListener(ResponseListener listener) { this.responseListener = listener; }
	public void setDisconnectedListener(DisconnectedListener listener) { this.disconnectedListener = listener; }
	public void setConnectedListener(ConnectedListener listener) { this.connectedListener = listener; }

	/**
	 * Binds every connector as a transceiver before it returns; a connector that is lost or could
	 * not bind is bound again in the background.
	 */
	public void connect() throws SMPPException {
		if (links.isEmpty())
			throw new SMPPException("Multiplexor is not initialized");
		started = true;
		for (final Link link : links.values()) {
			link.bind();
			final Thread t = new Thread(link::keepBound, "SMPP-" + link.connector.getName());
			t.setDaemon(true);
			t.start();
		}
	}

	/** Stamps connection id and sequence number and submits asynchronously; the response goes to the ResponseListener. */
	public void sendMessage(final Message msg, String connectorName) throws SMPPException {
		Link link = connectorName == null ? null : links.get(connectorName);
		if (link == null && msg.getConnectionName() != null)
			link = links.get(msg.getConnectionName());
		if (link == null)
			link = links.values().iterator().next();
		final SMPPSession session = link.session;
		final ExecutorService sender = link.sender;
		if (session == null || !session.getSessionState().isBound())
			throw new SMPPNotConnectedException("Connector " + link.connector.getName() + " is not bound");
		msg.setConnectionId(link.connector.getId());
		msg.setConnectionName(link.connector.getName());
		msg.setSequenceNumber(link.sequence.incrementAndGet());
		if (collector != null)
			try {
				collector.registerOutMessage(msg);
			} catch (SMPPException e) {
				e.printStackTrace();
			}
		sender.execute(() -> submit(session, msg));
	}

	/** The status set on an incoming message answers its deliver_sm or data_sm. */
	public void sendResponse(Message msg) throws SMPPException {
		if (msg.getConnectionId() < 0)
			throw new SMPPException("Message was not received by this multiplexor");
	}

	private void submit(SMPPSession session, Message msg) {
		final boolean data = msg.getType() == 259;
		int status = 0;
		try {
			final String source = strip(msg.getSourceAddress());
			final TypeOfNumber ton = TypeOfNumber.valueOf(prefixPart(msg.getAddressPrefix(), 1));
			final NumberingPlanIndicator npi = NumberingPlanIndicator.valueOf(prefixPart(msg.getAddressPrefix(), 2));
			final ESMClass esm = new ESMClass(msg.getEsmClass());
			final OptionalParameter[] tlvs = tlvs(msg, data);
			final byte[] payload = msg.getMessage() == null ? new byte[0] : msg.getMessage();
			if (data)
				session.dataShortMessage(msg.getServiceType(), ton, npi, source, TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN,
						msg.getDestinationAddress(), esm, new RegisteredDelivery(msg.getReceiptRequested()),
						new RawDataCoding((byte) msg.getEncoding()), tlvs);
			else {
				final AbsoluteTimeFormatter time = new AbsoluteTimeFormatter();
				session.submitShortMessage(msg.getServiceType(), ton, npi, source, TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN,
						msg.getDestinationAddress(), esm, (byte) 0, (byte) 0,
						msg.getScheduleDeliveryTime() == null ? null : time.format(msg.getScheduleDeliveryTime()),
						msg.getValidityPeriod() == null ? null : time.format(msg.getValidityPeriod()),
						new RegisteredDelivery(msg.getReceiptRequested()), (byte) (msg.isReplaceIfPresent() ? 1 : 0),
						new RawDataCoding((byte) msg.getEncoding()), (byte) 0,
						usePayload(msg) ? new byte[0] : payload, tlvs);
			}
		} catch (NegativeResponseException e) {
			status = e.getCommandStatus();
		} catch (Exception e) {
			// No response (timeout or a lost link): the sender's delivery timeout takes over.
			if (collector != null)
				try {
					collector.registerErrMessage("Submit failed: " + msg, e);
				} catch (SMPPException ignored) {
				}
			return;
		}
		final PDU pdu = new PDU(data ? 0x80000103 : 0x80000004, status, status == 0 ? 0 : TEMPORARY.contains(status) ? 1 : 2,
				msg.getConnectionId(), msg.getSequenceNumber());
		if (responseListener != null)
			try {
				responseListener.handleResponse(pdu);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	private static boolean usePayload(Message msg) {
		return msg.isForceMessagePayload() || msg.getMessage() != null && msg.getMessage().length > 254;
	}

	/** "1234:smsc1" is the address 1234 routed to connector smsc1. */
	private static String strip(String address) {
		if (address == null)
			return "";
		final int i = address.lastIndexOf(':');
		return i < 0 ? address : address.substring(0, i);
	}

	/** ".1.1." gives TON 1 (part 1) and NPI 1 (part 2); no prefix gives 0. */
	private static byte prefixPart(String prefix, int part) {
		if (prefix == null)
			return 0;
		final String[] parts = prefix.split("\\.");
		return parts.length > part ? Byte.parseByte(parts[part]) : 0;
	}

	private static OptionalParameter[] tlvs(Message m, boolean data) {
		final List<OptionalParameter> l = new ArrayList<OptionalParameter>();
		if (m.hasUssdServiceOp()) l.add(new OptionalParameter.Byte((short) 0x0501, (byte) m.getUssdServiceOp()));
		if (m.hasUserMessageReference()) l.add(new OptionalParameter.Short((short) 0x0204, (short) m.getUserMessageReference()));
		if (m.hasSourcePort()) l.add(new OptionalParameter.Short((short) 0x020A, m.getSourcePort()));
		if (m.hasDestinationPort()) l.add(new OptionalParameter.Short((short) 0x020B, m.getDestinationPort()));
		if (m.hasSarMsgRefNum()) l.add(new OptionalParameter.Short((short) 0x020C, m.getSarMsgRefNum()));
		if (m.hasSarTotalSegments()) l.add(new OptionalParameter.Byte((short) 0x020E, (byte) m.getSarTotalSegments()));
		if (m.hasSarSegmentSeqnum()) l.add(new OptionalParameter.Byte((short) 0x020F, (byte) m.getSarSegmentSeqnum()));
		if (m.getMsValidity() != -1) l.add(new OptionalParameter.Byte((short) 0x1204, (byte) m.getMsValidity()));
		if (m.getMsMsgWaitFacilities() != -1) l.add(new OptionalParameter.Byte((short) 0x0030, (byte) m.getMsMsgWaitFacilities()));
		if (m.hasItsSessionInfo()) l.add(new OptionalParameter.Short((short) 0x1383, (short) m.getItsSessionInfo()));
		if (m.hasChargingType()) l.add(new OptionalParameter.Byte((short) 0x4901, m.getChargingType()));
		if (m.hasMessageTransportType()) l.add(new OptionalParameter.Byte((short) 0x4902, m.getMessageTransportType()));
		if (m.hasMessageContentType()) l.add(new OptionalParameter.OctetString((short) 0x4903, m.getMessageContentType()));
		if (m.hasExpectedMessageTransportType()) l.add(new OptionalParameter.Byte((short) 0x4904, m.getExpectedMessageTransportType()));
		if (m.hasExpectedMessageContentType()) l.add(new OptionalParameter.OctetString((short) 0x4905, m.getExpectedMessageContentType()));
		if ((data || usePayload(m)) && m.getMessage() != null) l.add(new OptionalParameter.OctetString((short) 0x0424, m.getMessage()));
		return l.toArray(new OptionalParameter[0]);
	}

	/** Builds the Message of an incoming deliver_sm or data_sm. */
	private Message toMessage(Link link, int type, org.jsmpp.bean.AbstractSmCommand pdu, byte[] shortMessage) {
		final Message m = new Message();
		m.setType(type);
		m.setConnectionId(link.connector.getId());
		m.setConnectionName(link.connector.getName());
		m.setOperatorName(link.operator);
		m.setSequenceNumber(pdu.getSequenceNumber());
		m.setSourceAddress(pdu.getSourceAddr());
		m.setDestinationAddress(pdu.getDestAddress());
		m.setAddressPrefix("." + pdu.getDestAddrTon() + "." + pdu.getDestAddrNpi() + ".");
		m.setServiceType(pdu.getServiceType() == null ? "" : pdu.getServiceType());
		m.setEsmClass(pdu.getEsmClass());
		byte[] text = shortMessage;
		if (pdu.getOptionalParameters() != null)
			for (OptionalParameter p : pdu.getOptionalParameters()) {
				final byte[] raw = p.serialize();
				final byte[] v = Arrays.copyOfRange(raw, 4, raw.length);
				final int n = unsigned(v);
				switch (p.tag) {
					case 0x0501: if (n <= 19) m.setUssdServiceOp(n); break;
					case 0x0204: m.setUserMessageReference(n); break;
					case 0x020A: m.setSourcePort((short) n); break;
					case 0x020B: m.setDestinationPort((short) n); break;
					case 0x020C: m.setSarMsgRefNum((short) n); break;
					case 0x020E: m.setSarTotalSegments((short) n); break;
					case 0x020F: m.setSarSegmentSeqnum((short) n); break;
					case 0x1383: m.setItsSessionInfo(n); break;
					case 0x0424: text = v; break;
					case 0x4901: if (n <= 1) m.setChargingType((byte) n); break;
					case 0x4902: if (n >= 1 && n <= 5) m.setMessageTransportType((byte) n); break;
					case 0x4903: if (v.length > 0) m.setMessageContentType(new String(v).trim()); break;
					case 0x4904: if (n >= 1 && n <= 5) m.setExpectedMessageTransportType((byte) n); break;
					case 0x4905: if (v.length > 0) m.setExpectedMessageContentType(new String(v).trim()); break;
					default: break;
				}
			}
		m.setMessage(text == null ? new byte[0] : text, pdu.getDataCoding() & 0xff);
		return m;
	}

	private static int unsigned(byte[] v) {
		int n = 0;
		for (int i = 0; i < v.length && i < 4; i++)
			n = (n << 8) | (v[i] & 0xff);
		return n;
	}

	/** Hands an incoming message to the listener; a non-zero status it set becomes the response status. */
	private void receive(Message msg) throws ProcessRequestException {
		if (collector != null)
			try {
				collector.registerInMessage(msg);
			} catch (SMPPException e) {
				e.printStackTrace();
			}
		if (messageListener == null)
			throw new ProcessRequestException("No listener", 8);
		try {
			messageListener.handleMessage(msg);
		} catch (SMPPUserException e) {
			throw new ProcessRequestException(e.getMessage(), e.getErrorCode());
		} catch (RuntimeException e) {
			throw new ProcessRequestException(String.valueOf(e), 8);
		}
		if (msg.getStatus() != 0)
			throw new ProcessRequestException("Rejected", msg.getStatus());
	}

	/** One connector: its session and the single thread that keeps the order of its submits. */
	private class Link implements MessageReceiverListener {
		final Connector connector;
		final AtomicInteger sequence = new AtomicInteger();
		/** A new one for each session, so that a submit stuck on a lost session holds up no other. */
		volatile ExecutorService sender;
		String host, systemId, password, systemType, operator;
		int port;
		long reconnectInterval;
		volatile SMPPSession session;
		private boolean reported;

		Link(Connector connector) {
			this.connector = connector;
		}

		/** Binds, and binds again whenever the session is lost, while the multiplexor runs. */
		void keepBound() {
			while (started) {
				try {
					Thread.sleep(session == null ? reconnectInterval : Math.min(reconnectInterval, 500));
				} catch (InterruptedException e) {
					return;
				}
				final SMPPSession s = session;
				if (s == null || !s.getSessionState().isBound()) {
					if (s != null) {
						s.close();
						sender.shutdown();
						session = null;
						lost(1, "Connection to " + host + ":" + port + " lost");
					}
					bind();
				}
			}
		}

		/** One attempt to bind a new session. */
		void bind() {
			try {
				final SMPPSession fresh = new SMPPSession();
				fresh.setMessageReceiverListener(this);
				fresh.setTransactionTimer(10000);
				session = fresh;
				sender = Executors.newSingleThreadExecutor(r -> {
					final Thread t = new Thread(r, "SMPP-send-" + connector.getName());
					t.setDaemon(true);
					return t;
				});
				fresh.connectAndBind(host, port, new BindParameter(BindType.BIND_TRX, systemId, password, systemType,
						TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, null));
				reported = false;
				if (connectedListener != null)
					connectedListener.connectorConnected(connector);
			} catch (IOException e) {
				session = null;
				sender.shutdown();
				lost(2, "Could not bind to " + host + ":" + port + ": " + e.getMessage());
			}
		}

		/** Reports the first loss of an outage. */
		private void lost(int reason, String text) {
			if (!reported && disconnectedListener != null)
				disconnectedListener.connectorDisconnected(connector, reason, text);
			reported = true;
		}

		public void onAcceptDeliverSm(DeliverSm deliverSm) throws ProcessRequestException {
			receive(toMessage(this, 5, deliverSm, deliverSm.getShortMessage()));
		}

		public DataSmResult onAcceptDataSm(DataSm dataSm, Session source) throws ProcessRequestException {
			receive(toMessage(this, 259, dataSm, null));
			return new DataSmResult(new org.jsmpp.util.RandomMessageIDGenerator().newMessageId(), new OptionalParameter[0]);
		}

		public void onAcceptAlertNotification(AlertNotification alertNotification) {
		}
	}
}
