/*
 * Answers each request with text from ordered regular-expression rules, read from a class-path
 * properties file or from given Properties. init fills the parallel rule lists; process builds the
 * reply and lets answer pick its text.
 */
package ru.galrania.smpp.textservice;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Category;

import ru.galrania.smpp.InitializationException;
import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.RequestProcessingException;
import ru.galrania.smpp.RequestProcessor;
import ru.galrania.smpp.Response;
import ru.galrania.smpp.util.Utils;

/**
 * Answers a request from regular expressions on its text. The config holds rule.1.regexp with
 * rule.1.answer, rule.2.regexp with rule.2.answer and so on; the first regexp that matches the whole
 * text gives the answer, in which $1, $2... stand for its groups. A text that no rule matches gets
 * default.answer. The reply goes back to the sender.
 */
public class TextServiceProcessor implements RequestProcessor {
	private static final Category Logger = Category.getInstance(TextServiceProcessor.class);

	private String name = "TextServiceProcessor";
	/**
	 * patterns and answers stay the same length, with answer i belonging to pattern i.
	 */
	private final List patterns = new ArrayList();
	private final List answers = new ArrayList();
	private String defaultAnswer;

	public void init(String serviceId, String configFile) throws InitializationException {
		if (configFile == null || configFile.trim().length() == 0)
			throw new InitializationException("Config file of " + serviceId + " not specified.");
		final Properties config = new Properties();
		// The file is looked up on the class path. A blank name or a missing resource fails init.
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(configFile)) {
			if (in == null)
				throw new InitializationException("Config file " + configFile + " not found.");
			config.load(in);
		} catch (IOException e) {
			throw new InitializationException("Could not read " + configFile, e);
		}
		init(serviceId, config);
	}

	public void init(String serviceId, Properties config) throws InitializationException {
		name = serviceId;
		// Rules are read from 1 up to the first missing regexp, so a gap in the numbers hides
		// later rules. A rule without an answer answers an empty string, and a bad regexp fails
		// init with its number.
		for (int i = 1; config.getProperty("rule." + i + ".regexp") != null; i++) {
			try {
				patterns.add(Pattern.compile(config.getProperty("rule." + i + ".regexp")));
			} catch (RuntimeException e) {
				throw new InitializationException("Invalid rule." + i + ".regexp", e);
			}
			answers.add(config.getProperty("rule." + i + ".answer", ""));
		}
		defaultAnswer = config.getProperty("default.answer", "");
		if (Logger.isInfoEnabled())
			Logger.info(name + " initialized with " + patterns.size() + " rules.");
	}

	public String getName() {
		return name;
	}

	public Response process(MessageData request) throws RequestProcessingException {
		// The reply is a copy of the request with its addresses swapped.
		final MessageData reply = Utils.cloneMessageData(request);
		reply.setDestinationAddress(request.getSourceAddress());
		reply.setSourceAddress(request.getDestinationAddress());
		reply.setMessageString(answer(request.getMessageString()));
		// For USSD the reference is carried over and the two request ops below get the response
		// op. Any other op returns null rather than a Response.
		if (request.hasUssdServiceOp()) {
			reply.setUserMessageReference(request.getUserMessageReference());
			switch (request.getUssdServiceOp()) {
				case MessageData.USSD_OP_PROC_SS_REQ_IND:
				case MessageData.USSD_OP_SS_REQUEST_CONF:
					reply.setUssdServiceOp(MessageData.USSD_OP_PROC_SS_REQ_RESP);
					break;
				default:
					// A USSN confirm, or an operation that takes no answer.
					return null;
			}
		}
		return new Response(0, new MessageData[] {reply});
	}

	private String answer(String text) {
		for (int i = 0; i < patterns.size(); i++) {
			final Matcher matcher = ((Pattern) patterns.get(i)).matcher(text);
			// replaceFirst puts the answer in place of the match, with $1 and so on filled from
			// the groups; rule echo (.*) with answer You said: $1 turns echo hi into You said: hi.
			if (matcher.matches())
				return matcher.replaceFirst((String) answers.get(i));
		}
		return defaultAnswer;
	}
}
