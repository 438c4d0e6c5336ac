/*
 * Replacement of the SMPP client library (ru.aurorisoft.smpp), which no registry serves; written
 * from the project's callers.
 */
package ru.aurorisoft.smpp;

/** Values of the SDP response type TLV. */
public class SDP_TLVs {
	public static final byte[] RESPONSES = {0, 1, 2};
}
