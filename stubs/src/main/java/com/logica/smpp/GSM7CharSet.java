/*
 * Replacement of com.logica.smpp.GSM7CharSet, which no registry serves: the GSM 03.38 default
 * alphabet, one byte per septet, extension characters as 0x1B and their code. It hands the work on
 * to the X-Gsm7Bit charset of opensmpp-charset.
 */
package com.logica.smpp;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.smpp.charset.Gsm7BitCharsetProvider;

public class GSM7CharSet {
	private static final Charset GSM = new Gsm7BitCharsetProvider().charsetForName("X-Gsm7Bit");

	public static byte[] encode(String text) throws UnsupportedEncodingException {
		return text.getBytes(GSM);
	}

	public static String decode(byte[] data) throws UnsupportedEncodingException {
		return new String(data, GSM);
	}
}
