/*
 * Seeds the serialization table with two serialized Message requests, runs FakeSme.main on
 * fakesme.properties and waits for MessageSender's log to name both abonents. The log capture is
 * attached before the rows are written and before FakeSme starts, so no sending line can be
 * missed. The closing query checks that the table is left empty.
 */
package ru.galrania.smpp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

import ru.aurorisoft.smpp.Message;
import ru.galrania.smpp.network.MessageSender;
import ru.galrania.smpp.util.DBConnectionManager;

class FakeSmeTest {

	@Test
	void processesTheRequestsOfItsTableAndHandsTheRepliesToTheSender() throws Exception {
		final StringWriter log = new StringWriter();
		final Category sender = Category.getInstance(MessageSender.class);
		sender.setLevel(Level.DEBUG);
		// The message-plus-newline pattern keeps each entry bare, so contains() can match the
		// exact log sentence.
		sender.addAppender(new WriterAppender(new PatternLayout("%m%n"), log));
		try (Connection c = DBConnectionManager.getInstance().getConnectionFromPool("serialization");
				PreparedStatement insert = c.prepareStatement("insert into java_objects values (java_obj_seq.nextval, ?, ?)")) {
			for (String abonent : new String[] {"79003330001", "79003330002"}) {
				final Message request = new Message();
				request.setType(5);
				request.setSourceAddress(abonent);
				request.setDestinationAddress("1234");
				request.setMessageString("414151617181901");
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
					out.writeObject(request);
				}
				insert.setString(1, Message.class.getName());
				// The row holds the class name and the object's serialized bytes, and its id comes
				// from java_obj_seq.
				insert.setBytes(2, bytes.toByteArray());
				insert.executeUpdate();
			}
		}
		FakeSme.main(new String[] {"fakesme.properties"});
		// Polls every 200 ms for at most ten seconds and stops early once both abonents show up;
		// the asserts then print the whole log if they fail.
		final long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end && !(log.toString().contains("abonent #79003330001") && log.toString().contains("abonent #79003330002")))
			Thread.sleep(200);
		assertTrue(log.toString().contains("Sending message in async mode, address #1234; abonent #79003330001"), log.toString());
		assertTrue(log.toString().contains("Sending message in async mode, address #1234; abonent #79003330002"), log.toString());
		try (Connection c = DBConnectionManager.getInstance().getConnectionFromPool("serialization");
				Statement s = c.createStatement()) {
			assertFalse(s.executeQuery("select * from java_objects").next());
		}
	}
}
