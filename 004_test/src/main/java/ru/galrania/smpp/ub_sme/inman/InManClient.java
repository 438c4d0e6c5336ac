package ru.galrania.smpp.ub_sme.inman;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * A client of the InMan server over TCP, one line a PDU. It connects on the first request; a
 * reader thread hands each answer to the handler, and ends once no request has been waiting for
 * its answer for a second.
 */
public class InManClient {
	private static final int IDLE_MILLIS = 1000;

	private final String host;
	private final String port;
	private final InManPDUHandler handler;
	private Socket socket;
	private Writer out;
	private int waiting = 0;

	public InManClient(String host, String port, InManPDUHandler handler) {
		this.host = host;
		this.port = port;
		this.handler = handler;
	}

	/** "CONTRACT <dialogId> <abonent> <flag>". */
	public synchronized void sendContractRequest(String abonent, int dialogId, boolean flag) throws InManClientException {
		try {
			if (socket == null)
				connect();
			out.write("CONTRACT " + dialogId + " " + abonent + " " + flag + "\n");
			out.flush();
			waiting++;
		} catch (IOException | RuntimeException e) {
			throw new InManClientException("Could not send contract request for " + abonent + " to " + host + ":" + port, e);
		}
	}

	private void connect() throws IOException {
		socket = new Socket(host, Integer.parseInt(port));
		socket.setSoTimeout(IDLE_MILLIS);
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
		final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
		new Thread(() -> read(in), "InManClient-reader").start();
	}

	private void read(BufferedReader in) {
		try {
			while (true) {
				final String line;
				try {
					line = in.readLine();
				} catch (SocketTimeoutException e) {
					synchronized (this) {
						if (waiting == 0)
							break;
					}
					continue;
				}
				if (line == null)
					break;
				final InManPDU pdu = InManPDU.parse(line);
				if (pdu == null)
					continue;
				synchronized (this) {
					waiting--;
				}
				handler.handleInManPDU(pdu);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
