/*
 * Replacement of the SMPP client library (ru.aurorisoft.smpp), which no registry serves; written
 * from the project's callers.
 */
package ru.aurorisoft.smpp;

/** The concatenation element of a user data header (IEI 0x00, 8-bit reference, or 0x08, 16-bit). */
public class ConcatInfo {
	private final int reference, total, sequence;
	public ConcatInfo(int reference, int total, int sequence) {
		this.reference = reference;
		this.total = total;
		this.sequence = sequence;
	}
	/** Scans the elements in data[offset .. offset+length); null when none is a concatenation. */
	public static ConcatInfo parse(byte[] data, int offset, int length) {
		int pos = offset;
		final int end = Math.min(offset + length, data.length);
		while (pos + 1 < end) {
			final int iei = data[pos] & 0xff, len = data[pos + 1] & 0xff;
			if (iei == 0x00 && len == 3 && pos + 4 < end + 1)
				return new ConcatInfo(data[pos + 2] & 0xff, data[pos + 3] & 0xff, data[pos + 4] & 0xff);
			if (iei == 0x08 && len == 4 && pos + 5 < end + 1)
				return new ConcatInfo(((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff), data[pos + 4] & 0xff, data[pos + 5] & 0xff);
			pos += 2 + len;
		}
		return null;
	}
	public int getReference() { return reference; }
	public int getTotal() { return total; }
	public int getSequence() { return sequence; }
}
