package ru.galrania.smpp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.jsmpp.bean.AbstractSmCommand;

import stubs.smsc.StandInSmsc;

/** Starts the stand-in SMSC on a free loopback port and Sme on the sample config bound to it. */
public class SmeHarness {
	private static final AtomicInteger count = new AtomicInteger();
	private static final Set<Integer> ports = ConcurrentHashMap.newKeySet();

	public final int port;
	public final StandInSmsc smsc;

	/** A port that no earlier SMSC of this JVM had, since the Smes bound to those keep reconnecting. */
	public SmeHarness(String... rules) throws Exception {
		int free;
		do
			try (ServerSocket socket = new ServerSocket(0)) {
				free = socket.getLocalPort();
			}
		while (!ports.add(free));
		port = free;
		smsc = new StandInSmsc(port, rules);
		smsc.start();
	}

	/** A new SMSC on the port of the stopped one; retried while another socket holds the port. */
	public StandInSmsc restart() throws Exception {
		final long end = System.currentTimeMillis() + 10000;
		while (true)
			try {
				final StandInSmsc again = new StandInSmsc(port);
				again.start();
				return again;
			} catch (java.io.IOException e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(200);
			}
	}

	/** A sample config from the classpath with key=value overrides, applied in order. */
	public static Properties load(String resource, String... overrides) throws Exception {
		final Properties config = new Properties();
		try (InputStream in = SmeHarness.class.getClassLoader().getResourceAsStream(resource)) {
			config.load(in);
		}
		for (String o : overrides) {
			final int eq = o.indexOf('=');
			config.setProperty(o.substring(0, eq), o.substring(eq + 1));
		}
		return config;
	}

	/** The first overrides, then the others. */
	public static String[] first(String[] overrides, String... first) {
		return Stream.concat(Stream.of(first), Stream.of(overrides)).toArray(String[]::new);
	}

	/** The sample config with the SMSC's port and the given key=value overrides. */
	public Properties config(String... overrides) throws Exception {
		return load("sme.properties", first(overrides, "connector.smsc1.port=" + port, "connector.smsc1.reconnect.interval=300",
				"message.sender.pollinginterval=100", "outqueue.controller.pollinginterval=100"));
	}

	/** Writes the config as a classpath resource and starts Sme on it, bound to the SMSC. */
	public Sme start(String... overrides) throws Exception {
		return new Sme(resource(config(overrides)));
	}

	public static String resource(Properties config) throws Exception {
		final String name = "harness-" + count.incrementAndGet() + ".properties";
		try (OutputStream out = new FileOutputStream(new File("target/test-classes", name))) {
			config.store(out, null);
		}
		return name;
	}

	/** Delivers an MO line once an ESME is bound; returns the response status. */
	public int deliver(String line) throws Exception {
		final long end = System.currentTimeMillis() + 10000;
		while (true)
			try {
				return smsc.deliver(line);
			} catch (IllegalStateException e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(100);
			}
	}

	/** The next submit that reaches the SMSC, or null after the wait. */
	public AbstractSmCommand next(long millis) throws InterruptedException {
		return smsc.received.poll(millis, TimeUnit.MILLISECONDS);
	}

	/** Every submit that reaches the SMSC within the wait. */
	public List<AbstractSmCommand> collect(long millis) throws InterruptedException {
		final List<AbstractSmCommand> list = new ArrayList<AbstractSmCommand>();
		final long end = System.currentTimeMillis() + millis;
		for (AbstractSmCommand c; (c = next(Math.max(1, end - System.currentTimeMillis()))) != null;)
			list.add(c);
		return list;
	}

	/** Wakes the program's polling threads of the given class at once, instead of after their minute. */
	public static void wake(String threadClass) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().equals(threadClass))
				t.interrupt();
		Thread.sleep(500);
	}

	public static String text(AbstractSmCommand c) {
		final String d = StandInSmsc.describe(c);
		return d.substring(d.indexOf(" text=") + 6);
	}
}
