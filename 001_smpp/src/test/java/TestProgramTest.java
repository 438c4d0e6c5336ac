/*
 * Swaps System.out for a buffer while test.main runs with no arguments, restores the real stream
 * in the finally even if main throws, and then checks the line count and three of the printed
 * lines.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class TestProgramTest {
	@Test
	void printsTheForwardModeBitOfEachEsmClass() {
		final PrintStream out = System.out;
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			test.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		final String[] lines = buffer.toString().split("\\R");
		assertEquals(15, lines.length);
		assertEquals("true", lines[3]);
		assertEquals("false", lines[8]);
		assertEquals("true", lines[13]);
	}
}
