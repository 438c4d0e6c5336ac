/*
 * Stand-in for the operator's SMSC, which can't be had here: a small SMPP 3.4 server on 127.0.0.1
 * (jsmpp's server side) for trying and testing the project's SMPP clients. It is no SMSC: it
 * delivers nothing onward.
 *
 * Use: StandInSmsc <port> [<destination prefix>=<status>|delay:<ms> ...]
 * It accepts any bind, prints each submit_sm and data_sm and answers it; a destination that starts
 * with a configured prefix is answered with that error status, or after that delay. Each line on
 * standard input is one MO message to the bound ESMEs:
 *   [data] [receipt] [ussd=<op>] [umr=<ref>] [dc=<coding>] [sar=<ref>/<total>/<seq>] [udh=<ref>/<total>/<seq>]
 *   <source> <destination> <text>
 * and the status of the ESME's response is printed.
 */
package stubs.smsc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.jsmpp.bean.AbstractSmCommand;
import org.jsmpp.bean.BroadcastSm;
import org.jsmpp.bean.CancelBroadcastSm;
import org.jsmpp.bean.CancelSm;
import org.jsmpp.bean.DataSm;
import org.jsmpp.bean.ESMClass;
import org.jsmpp.bean.MessageRequest;
import org.jsmpp.bean.NumberingPlanIndicator;
import org.jsmpp.bean.OptionalParameter;
import org.jsmpp.bean.QueryBroadcastSm;
import org.jsmpp.bean.QuerySm;
import org.jsmpp.bean.RawDataCoding;
import org.jsmpp.bean.RegisteredDelivery;
import org.jsmpp.bean.ReplaceSm;
import org.jsmpp.bean.SubmitMulti;
import org.jsmpp.bean.SubmitSm;
import org.jsmpp.bean.TypeOfNumber;
import org.jsmpp.extra.NegativeResponseException;
import org.jsmpp.extra.ProcessRequestException;
import org.jsmpp.session.BindRequest;
import org.jsmpp.session.BroadcastSmResult;
import org.jsmpp.session.DataSmResult;
import org.jsmpp.session.QueryBroadcastSmResult;
import org.jsmpp.session.QuerySmResult;
import org.jsmpp.session.SMPPServerSession;
import org.jsmpp.session.SMPPServerSessionListener;
import org.jsmpp.session.ServerMessageReceiverListener;
import org.jsmpp.session.Session;
import org.jsmpp.session.SubmitMultiResult;
import org.jsmpp.session.SubmitSmResult;
import org.jsmpp.session.connection.ServerConnection;
import org.jsmpp.session.connection.socket.ServerSocketConnection;
import org.jsmpp.session.connection.socket.ServerSocketConnectionFactory;
import org.jsmpp.util.RandomMessageIDGenerator;

public class StandInSmsc implements ServerMessageReceiverListener {
	private final int port;
	private final Map<String, String> rules = new LinkedHashMap<String, String>();
	private final List<SMPPServerSession> sessions = new CopyOnWriteArrayList<SMPPServerSession>();
	/** Every submit_sm and data_sm received, in order. */
	public final BlockingQueue<AbstractSmCommand> received = new LinkedBlockingQueue<AbstractSmCommand>();
	private volatile SMPPServerSessionListener listener;

	public StandInSmsc(int port, String... rules) {
		this.port = port;
		for (String rule : rules) {
			final int eq = rule.indexOf('=');
			this.rules.put(rule.substring(0, eq), rule.substring(eq + 1));
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Use: StandInSmsc <port> [<destination prefix>=<status>|delay:<ms> ...]");
			return;
		}
		final String[] rules = new String[args.length - 1];
		System.arraycopy(args, 1, rules, 0, rules.length);
		final StandInSmsc smsc = new StandInSmsc(Integer.parseInt(args[0]), rules);
		smsc.start();
		System.out.println("SMSC listening on 127.0.0.1:" + args[0]);
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;)
			if (!line.trim().isEmpty())
				try {
					System.out.println("response status: " + smsc.deliver(line));
				} catch (Exception e) {
					System.out.println(e);
				}
	}

	/** Listens and accepts binds on a thread of its own. */
	public void start() throws IOException {
		listener = new SMPPServerSessionListener(port, 0, new Loopback());
		listener.setMessageReceiverListener(this);
		final Thread t = new Thread(() -> {
			while (listener != null)
				try {
					final SMPPServerSession session = listener.accept();
					final BindRequest bind = session.waitForBind(5000);
					bind.accept("smsc");
					sessions.add(session);
					System.out.println("bound: " + bind.getSystemId() + " " + bind.getBindType());
				} catch (Exception e) {
					if (listener == null)
						return;
				}
		}, "SMSC-accept");
		t.setDaemon(true);
		t.start();
	}

	/** Listens on 127.0.0.1 only. */
	private static class Loopback extends ServerSocketConnectionFactory {
		public ServerConnection listen(int port) throws IOException {
			return listen(port, 0, 50);
		}

		public ServerConnection listen(int port, int timeout) throws IOException {
			return listen(port, timeout, 50);
		}

		public ServerConnection listen(int port, int timeout, int backlog) throws IOException {
			final ServerSocket socket = new ServerSocket();
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress("127.0.0.1", port), backlog);
			socket.setSoTimeout(timeout);
			return new ServerSocketConnection(socket);
		}
	}

	/** Closes the port and every session. */
	public void stop() throws IOException {
		final SMPPServerSessionListener l = listener;
		listener = null;
		if (l != null)
			l.close();
		for (SMPPServerSession s : sessions)
			s.close();
		sessions.clear();
	}

	/** Delivers one MO line (see the top of the file) to the first bound ESME; returns its response status. */
	public int deliver(String line) throws Exception {
		final String[] tokens = line.trim().split("\\s+", -1);
		final List<OptionalParameter> tlvs = new ArrayList<OptionalParameter>();
		boolean data = false;
		byte esm = 0, dc = 0;
		byte[] udh = new byte[0];
		int i = 0;
		for (; i < tokens.length; i++) {
			final String t = tokens[i];
			if (t.equals("data")) data = true;
			else if (t.equals("receipt")) esm |= 0x04;
			else if (t.startsWith("ussd=")) tlvs.add(new OptionalParameter.Byte((short) 0x0501, Byte.parseByte(t.substring(5))));
			else if (t.startsWith("umr=")) tlvs.add(new OptionalParameter.Short((short) 0x0204, (short) Integer.parseInt(t.substring(4))));
			else if (t.startsWith("dc=")) dc = Byte.parseByte(t.substring(3));
			else if (t.startsWith("sar=")) {
				final String[] s = t.substring(4).split("/");
				tlvs.add(new OptionalParameter.Short((short) 0x020C, (short) Integer.parseInt(s[0])));
				tlvs.add(new OptionalParameter.Byte((short) 0x020E, (byte) Integer.parseInt(s[1])));
				tlvs.add(new OptionalParameter.Byte((short) 0x020F, (byte) Integer.parseInt(s[2])));
			} else if (t.startsWith("udh=")) {
				final String[] s = t.substring(4).split("/");
				udh = new byte[] {5, 0, 3, (byte) Integer.parseInt(s[0]), (byte) Integer.parseInt(s[1]), (byte) Integer.parseInt(s[2])};
				esm |= 0x40;
			} else
				break;
		}
		final String source = tokens[i], destination = tokens[i + 1];
		final String[] rest = line.trim().split("\\s+", i + 3);
		final String text = rest.length > i + 2 ? rest[i + 2] : "";
		final byte[] body = text.getBytes(dc == 8 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
		final byte[] sm = new byte[udh.length + body.length];
		System.arraycopy(udh, 0, sm, 0, udh.length);
		System.arraycopy(body, 0, sm, udh.length, body.length);
		sessions.removeIf(s -> !s.getSessionState().isBound());
		if (sessions.isEmpty())
			throw new IllegalStateException("No ESME is bound");
		// Takes the oldest bound session whatever its bind type, so an MO can go to a
		// transmitter-only bind, unlike an SMPP SMSC, which sends deliver_sm and data_sm only to
		// receiver or transceiver binds.
		final SMPPServerSession session = sessions.get(0);
		try {
			if (data) {
				tlvs.add(new OptionalParameter.OctetString((short) 0x0424, sm));
				session.dataShortMessage("", TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, source, TypeOfNumber.UNKNOWN,
						NumberingPlanIndicator.UNKNOWN, destination, new ESMClass(esm), new RegisteredDelivery(0), new RawDataCoding(dc),
						tlvs.toArray(new OptionalParameter[0]));
			} else
				session.deliverShortMessage("", TypeOfNumber.UNKNOWN, NumberingPlanIndicator.UNKNOWN, source, TypeOfNumber.UNKNOWN,
						NumberingPlanIndicator.UNKNOWN, destination, new ESMClass(esm), (byte) 0, (byte) 0, new RegisteredDelivery(0),
						new RawDataCoding(dc), sm, tlvs.toArray(new OptionalParameter[0]));
			return 0;
		} catch (NegativeResponseException e) {
			return e.getCommandStatus();
		}
	}

	/** One line: source, destination, esm_class, data_coding, text and TLVs. */
	public static String describe(AbstractSmCommand c) {
		final StringBuilder sb = new StringBuilder(c instanceof DataSm ? "data_sm" : "submit_sm");
		sb.append(" from=").append(c.getSourceAddr()).append(" to=").append(c.getDestAddress())
				.append(" esm_class=0x").append(Integer.toHexString(c.getEsmClass() & 0xff))
				.append(" data_coding=").append(c.getDataCoding() & 0xff);
		byte[] sm = c instanceof MessageRequest ? ((MessageRequest) c).getShortMessage() : null;
		if (c.getOptionalParameters() != null)
			for (OptionalParameter p : c.getOptionalParameters()) {
				final byte[] raw = p.serialize();
				final byte[] v = java.util.Arrays.copyOfRange(raw, 4, raw.length);
				if (p.tag == 0x0424)
					sm = v;
				sb.append(String.format(" tlv_0x%04X=", p.tag & 0xffff)).append(hex(v));
			}
		if (sm != null) {
			int skip = (c.getEsmClass() & 0x40) != 0 && sm.length > 0 ? (sm[0] & 0xff) + 1 : 0;
			skip = Math.min(skip, sm.length);
			if (skip > 0)
				sb.append(" udh=").append(hex(java.util.Arrays.copyOf(sm, skip)));
			final byte[] body = java.util.Arrays.copyOfRange(sm, skip, sm.length);
			sb.append(" text=").append(text(body, c.getDataCoding() & 0xff));
		}
		return sb.toString();
	}

	/** The text of user data by its data_coding (0 GSM 7-bit, one septet a byte; 8 UCS2; else Latin-1). */
	public static String text(byte[] body, int dc) {
		try {
			return dc == 8 ? new String(body, StandardCharsets.UTF_16BE)
					: dc == 0 ? com.logica.smpp.GSM7CharSet.decode(body) : new String(body, StandardCharsets.ISO_8859_1);
		} catch (java.io.UnsupportedEncodingException e) {
			return hex(body);
		}
	}

	private static String hex(byte[] v) {
		final StringBuilder sb = new StringBuilder();
		for (byte b : v)
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}

	/** Answers by the rules: the first prefix that the destination starts with. */
	private void answer(AbstractSmCommand c) throws ProcessRequestException {
		System.out.println(describe(c));
		received.add(c);
		for (Map.Entry<String, String> rule : rules.entrySet())
			if (c.getDestAddress() != null && c.getDestAddress().startsWith(rule.getKey())) {
				if (rule.getValue().startsWith("delay:")) {
					try {
						Thread.sleep(Long.parseLong(rule.getValue().substring(6)));
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					return;
				}
				throw new ProcessRequestException("Rejected by rule", Integer.decode(rule.getValue()));
			}
	}

	public SubmitSmResult onAcceptSubmitSm(SubmitSm submitSm, SMPPServerSession source) throws ProcessRequestException {
		answer(submitSm);
		// The registered_delivery of the submit_sm is ignored and no receipt deliver_sm ever
		// follows, unlike an SMSC, which sends one when that field asks for it. The random message
		// id is also stored nowhere.
		return new SubmitSmResult(new RandomMessageIDGenerator().newMessageId(), new OptionalParameter[0]);
	}

	public DataSmResult onAcceptDataSm(DataSm dataSm, Session source) throws ProcessRequestException {
		answer(dataSm);
		return new DataSmResult(new RandomMessageIDGenerator().newMessageId(), new OptionalParameter[0]);
	}

	public SubmitMultiResult onAcceptSubmitMulti(SubmitMulti submitMulti, SMPPServerSession source) throws ProcessRequestException {
		throw new ProcessRequestException("Not supported", 3);
	}

	public QuerySmResult onAcceptQuerySm(QuerySm querySm, SMPPServerSession source) throws ProcessRequestException {
		throw new ProcessRequestException("Not supported", 3);
	}

	public void onAcceptReplaceSm(ReplaceSm replaceSm, SMPPServerSession source) throws ProcessRequestException {
		throw new ProcessRequestException("Not supported", 3);
	}

	public void onAcceptCancelSm(CancelSm cancelSm, SMPPServerSession source) throws ProcessRequestException {
		throw new ProcessRequestException("Not supported", 3);
	}

	public BroadcastSmResult onAcceptBroadcastSm(BroadcastSm broadcastSm, SMPPServerSession source) throws ProcessRequestException {
		throw new ProcessRequestException("Not supported", 3);
	}

	public void onAcceptCancelBroadcastSm(CancelBroadcastSm cancelBroadcastSm, SMPPServerSession source) throws ProcessRequestException {
		throw new ProcessRequestException("Not supported", 3);
	}

	public QueryBroadcastSmResult onAcceptQueryBroadcastSm(QueryBroadcastSm queryBroadcastSm, SMPPServerSession source) throws ProcessRequestException {
		throw new ProcessRequestException("Not supported", 3);
	}
}
