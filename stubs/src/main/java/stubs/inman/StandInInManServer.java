/*
 * Stand-in for the InMan server, which can't be had here. It listens on a port from its command
 * line and answers each "CONTRACT <dialogId> <abonent> <flag>" line with "RESULT <dialogId>
 * <contractType> <nmPolicy> <gsmSCFAddress> <serviceKey> <error>", from a data file whose lines are
 * "<abonent or prefix*>;<contractType>;<nmPolicy>;<gsmSCFAddress>;<serviceKey>" (the classpath
 * resource inman-abonents.txt by default). An unknown abonent gets error 1.
 *
 * Use: StandInInManServer <port> [<data file>]
 */
package stubs.inman;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInInManServer {
	private final Map<String, String[]> abonents = new LinkedHashMap<String, String[]>();
	private final ServerSocket server;

	public StandInInManServer(int port, InputStream data) throws IOException {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;)
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					final String[] f = line.trim().split(";");
					abonents.put(f[0], f);
				}
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("Use: StandInInManServer <port> [<data file>]");
			return;
		}
		final InputStream data = args.length > 1 ? new FileInputStream(args[1])
				: StandInInManServer.class.getClassLoader().getResourceAsStream("inman-abonents.txt");
		final StandInInManServer server = new StandInInManServer(Integer.parseInt(args[0]), data);
		System.out.println("InMan stand-in listening on 127.0.0.1:" + args[0]);
		server.serve();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Accepts clients until closed, each on a thread of its own. */
	public void serve() {
		while (!server.isClosed())
			try {
				final Socket client = server.accept();
				new Thread(() -> answer(client), "InMan-client").start();
			} catch (IOException e) {
				if (!server.isClosed())
					e.printStackTrace();
			}
	}

	public void close() throws IOException {
		server.close();
	}

	private void answer(Socket client) {
		try (Socket c = client;
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII));
				PrintWriter out = new PrintWriter(c.getOutputStream(), true)) {
			for (String line; (line = in.readLine()) != null;) {
				final String[] f = line.trim().split(" ");
				if (f.length < 3 || !f[0].equals("CONTRACT"))
					continue;
				final String[] a = lookup(f[2]);
				out.println(a == null ? "RESULT " + f[1] + " -1 -1 - -1 1"
						: "RESULT " + f[1] + " " + a[1] + " " + a[2] + " " + a[3] + " " + a[4] + " 0");
				System.out.println(line + " -> " + (a == null ? "unknown" : String.join(";", a)));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The exact abonent, else the longest prefix entry ("+7000*"). */
	private String[] lookup(String abonent) {
		if (abonents.containsKey(abonent))
			return abonents.get(abonent);
		String[] best = null;
		int length = 0;
		for (Map.Entry<String, String[]> e : abonents.entrySet()) {
			final String key = e.getKey();
			if (key.endsWith("*") && abonent.startsWith(key.substring(0, key.length() - 1)) && key.length() > length) {
				best = e.getValue();
				length = key.length();
			}
		}
		return best;
	}
}
