/*
 * Runs the gateway on test scenarios copied from target/test-classes/tools into a temporary
 * repository with the sample DTD, where every "PORT" is replaced by the port of a local JDK
 * HttpServer. The first test walks one abonent through a welcome, a quiz, a size choice and two
 * weather pages. It checks the replies, the database rows, the attributes stored in the file
 * store, and the method and parameters that reach the HTTP server. The second test runs with no
 * server and checks a two-message first answer and the different answer to the next request. The
 * helpers come from GatewayTest.
 */
package ru.galrania.smpp.appgw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static ru.galrania.smpp.appgw.GatewayTest.processor;
import static ru.galrania.smpp.appgw.GatewayTest.request;
import static ru.galrania.smpp.appgw.GatewayTest.rows;
import static ru.galrania.smpp.appgw.GatewayTest.text;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import ru.galrania.smpp.Response;
import ru.galrania.smpp.appgw.session.FileStore;
import ru.galrania.smpp.appgw.session.SessionData;

/** The executors and processors that scenario XML names, on the test scenarios of tools/. */
class ScenarioToolsTest {

	/** The sample DTD and the test scenarios, with the HTTP server's port. */
	private static String repository(int port) throws Exception {
		final Path repo = Files.createTempDirectory("tools");
		Files.copy(new File("src/main/resources/scenarios/scenarios.dtd").toPath(), repo.resolve("scenarios.dtd"));
		// The files are read from the build's test output, so the tools resources must already
		// have been copied there.
		for (File f : new File("target/test-classes/tools").listFiles())
			Files.writeString(repo.resolve(f.getName()), Files.readString(f.toPath()).replace("PORT", String.valueOf(port)));
		return repo.toString();
	}

	private static SessionData stored(String path, String key) throws Exception {
		final FileStore store = new FileStore();
		store.setDirectory(path);
		// The key is source.destination, as SessionIndex uses it; when no file exists for the key,
		// load gives null and this line throws.
		return store.load(key).getSessionData();
	}

	@Test
	void preProcessorsStateProcessorsAndExecutorsWorkAsConfigured() throws Exception {
		// Capacity 1: each weather request adds one line that the test takes, and a second line
		// that was not taken would make add throw inside the handler.
		final BlockingQueue<String> posted = new ArrayBlockingQueue<String>(1);
		final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/weather", exchange -> {
			final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// A GET has an empty body, so its query string is recorded instead; one format then
			// serves both the POST and the GET checks.
			posted.add(exchange.getRequestMethod() + " " + (body.isEmpty() ? exchange.getRequestURI().getQuery() : body));
			final byte[] answer = "Sunny".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
			// The server also sends a close.session header; the test expects that reply to end the
			// dialogue, with op 3.
			exchange.getResponseHeaders().add("close.session", "yes");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		http.start();
		try {
			final String sessions = Files.createTempDirectory("sessions").toString();
			final APPGWRequestProcessor gateway = processor("scenarios.repository=" + repository(http.getAddress().getPort()),
					"session.persistence.filestore=yes", "session.persistence.path=" + sessions);
			final String a = "79005000001", key = a + ".*200#", main = "Tools: 1 Quiz 2 Weather 3 Size";
			// The first request gets the welcome and writes a visitors row; later starts, with or
			// without text, get the menu.
			assertEquals("Welcome to the tools!", text(gateway.process(request(1, a, "*200#", ""))));
			assertEquals(List.of(a), rows("select abonent from visitors where abonent = ?", a));
			assertEquals(main, text(gateway.process(request(1, a, "*200#", ""))));
			assertEquals(main, text(gateway.process(request(1, a, "*200#", "anything"))));

			assertEquals("Your favourite colour?", text(gateway.process(request(18, a, "*200#", "1"))));
			assertEquals("Thanks! 0 Main menu", text(gateway.process(request(18, a, "*200#", "red"))));
			// One results row holds the abonent, address, scenario id, question 7, the answer and
			// the connection.
			assertEquals(List.of(a + " *200# tools 7 red smsc1"), rows("select abonent, address, scenario, question, answer, connection_name from results"));
			SessionData session = stored(sessions, key);
			assertEquals("red", session.getAttribute("colour"));
			assertEquals("yes", session.getAttribute("warm"));
			assertEquals("done", session.getAttribute("quiz"));
			assertEquals("2", session.getAttribute("b"));
			// After the quiz, b holds "2" and a is not set.
			assertNull(session.getAttribute("a"));

			assertEquals(main, text(gateway.process(request(18, a, "*200#", "0"))));
			assertEquals("Size: 1 small 2 big", text(gateway.process(request(18, a, "*200#", "3"))));
			assertEquals(main, text(gateway.process(request(18, a, "*200#", "2"))));
			session = stored(sessions, key);
			assertEquals("big", session.getAttribute("size"));
			assertEquals("2", session.getAttribute("last"));
			assertEquals("yes", session.getAttribute("seen"));
			// Going back to the menu leaves size, last and seen stored and removes quiz.
			assertNull(session.getAttribute("quiz"));

			final Response weather = gateway.process(request(18, a, "*200#", "2"));
			assertEquals("Sunny", text(weather));
			assertEquals(3, weather.getMessages()[0].getUssdServiceOp());
			// The POST carries the address, abonent, scenario id and page id as form parameters.
			assertEquals("POST address=*200#&abonent=" + a + "&scenarioID=tools&pageID=WEATHER", posted.take());

			// The weather reply ended the dialogue, so a new one is started before choosing 4.
			text(gateway.process(request(1, a, "*200#", "")));
			assertEquals("Sunny", text(gateway.process(request(18, a, "*200#", "4"))));
			assertEquals("GET address=*200#&abonent=" + a + "&scenarioID=tools&pageID=WEATHER_GET", posted.take());
		} finally {
			http.stop(0);
		}
	}

	@Test
	void theClosingPreProcessorAnswersFirstAndTheWelcomeExecutorHelpsNewcomers() throws Exception {
		// No server is needed here, so any port number fills PORT.
		final APPGWRequestProcessor gateway = processor("scenarios.repository=" + repository(1));
		final Response first = gateway.process(request(1, "79006000001", "*300#", ""));
		// The first request is answered with two messages.
		assertEquals(2, first.getMessages().length);
		assertEquals("Help is on its way", first.getMessages()[0].getMessageString());
		assertEquals("Send 1 for news", first.getMessages()[1].getMessageString());
		// The same abonent's next request gets a different single answer.
		assertEquals("Please wait for our SMS", text(gateway.process(request(1, "79006000001", "*300#", ""))));
	}
}
