/*
 * Starts a StandInInManServer on port 5678, fed from the inman-abonents.txt resource, and runs
 * TestClient.main against it. Standard output goes to a buffer while it runs, and the tests check
 * only the lines that start with "Contract". The run helper restores System.out and closes the
 * server even when main throws.
 */
package ru.galrania.smpp.ub_sme.inman.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import stubs.inman.StandInInManServer;

class TestClientTest {

	private static List<String> run(String... args) throws Exception {
		final StandInInManServer server = new StandInInManServer(5678,
				TestClientTest.class.getClassLoader().getResourceAsStream("inman-abonents.txt"));
		new Thread(server::serve).start();
		final PrintStream out = System.out;
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			TestClient.main(args);
			// Waits up to ten seconds for each thread named InManClient-reader. That thread ends a
			// second after no request is waiting, so every answer has been printed before the
			// buffer is read.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().equals("InManClient-reader"))
					t.join(10000);
		} finally {
			System.setOut(out);
			server.close();
		}
		return Arrays.stream(buffer.toString().split("\\R")).filter(l -> l.startsWith("Contract")).collect(Collectors.toList());
	}

	@Test
	void printsTheResultOfEachRequestAndTheErrorOfTheUnknownAbonent() throws Exception {
		final List<String> lines = run();
		assertEquals(List.of(
				"Contract type for request sn=0 is 1, nmPolicy: 0, gsmSCFAddress: +79160000100, serviceKey: 10, error: 0",
				"Contract type for request sn=1 is 0, nmPolicy: 1, gsmSCFAddress: +79160000200, serviceKey: 20, error: 0",
				"Contract type for request sn=2 is -1, nmPolicy: -1, gsmSCFAddress: -, serviceKey: -1, error: 1"), lines);
	}

	@Test
	void sendsWholeRoundsOfThreeForACount() throws Exception {
		// A count of 4 still gives 6 lines, because requests go out in whole rounds of three. sn=5
		// is the third request of the second round, the same place as sn=2, so it meets the
		// unknown abonent again and gets -1.
		final List<String> lines = run("4");
		assertEquals(6, lines.size());
		assertTrue(lines.get(5).startsWith("Contract type for request sn=5 is -1"));
	}
}
