/*
 * Checks the text service in two ways: the TestRegexp program run in its own JVM, and an SME that
 * routes delivered requests to processors by destination address or by connector name.
 */
package ru.galrania.smpp.textservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.galrania.smpp.SmeHarness;

class TextServiceProcessorTest {

	@Test
	void testRegexpPrintsTheConfiguredAnswerOfEachLine() throws Exception {
		// Only lines with " | ", a request and its answer, are kept from TestRegexp's output, and
		// it must exit 0.
		final Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "TestRegexp").redirectErrorStream(false).start();
		final List<String> lines = new ArrayList<String>();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			for (String line; (line = out.readLine()) != null;)
				if (line.contains(" | "))
					lines.add(line);
		}
		assertEquals(0, process.waitFor());
		assertEquals(List.of("help | Send BALANCE or ECHO <text>",
				"BALANCE | Your balance is shown in your personal account.",
				"echo good morning | You said: good morning",
				"555-1234 | Number 555 1234 noted",
				"something else | Unknown request. Send HELP"), lines);
	}

	@Test
	void smeRoutesByDestinationToTheMostSpecificProcessorElseToTheDefault() throws Exception {
		final SmeHarness h = new SmeHarness();
		// 44401 matches both masks and is expected at the exact one. 44402 matches only 444.*, and
		// 55501 matches neither, so it gets the default message.
		h.start("request.processor.selector.type=dest.address",
				"request.processor.text=ru.galrania.smpp.textservice.TextServiceProcessor",
				"request.processor.text.masks=44401", "request.processor.text.config.file=processor.properties",
				"request.processor.other=ru.galrania.smpp.textservice.TextServiceProcessor",
				"request.processor.other.masks=444.*", "request.processor.other.config.file=other.properties",
				"default.request.processor.message=Nobody here");
		h.deliver("79001234567 44401 echo hi");
		assertEquals("You said: hi", SmeHarness.text(h.next(5000)));
		h.deliver("79001234567 44402 echo hi");
		assertEquals("Other service", SmeHarness.text(h.next(5000)));
		h.deliver("79001234567 55501 echo hi");
		assertEquals("Nobody here", SmeHarness.text(h.next(5000)));
		h.smsc.stop();
	}

	@Test
	void smeRoutesByConnectorName() throws Exception {
		final SmeHarness h = new SmeHarness();
		// Here the masks are matched against the connector the request came in on, so smsc\d
		// catches the USSD request whatever its destination.
		h.start("request.processor.selector.type=connector",
				"request.processor.text=ru.galrania.smpp.textservice.TextServiceProcessor",
				"request.processor.text.masks=smsc\\d", "request.processor.text.config.file=processor.properties");
		h.deliver("ussd=1 umr=3 79001234567 *123# balance");
		assertEquals("Your balance is shown in your personal account.", SmeHarness.text(h.next(5000)));
		h.smsc.stop();
	}
}
