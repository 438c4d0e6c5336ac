/*
 * Replacement of the SMPP client library (ru.aurorisoft.smpp), which no registry serves; written
 * from the project's callers.
 */
package ru.aurorisoft.smpp;

/**
 * Address masks to route ids. A mask is a prefix of digits where "?" stands for any one character
 * and a trailing "*" for the rest; the most specific mask that matches wins.
 */
public class RouteMasks {
	private final java.util.List<String> masks = new java.util.ArrayList<String>();
	private final java.util.List<Integer> routes = new java.util.ArrayList<Integer>();
	public synchronized void add(String mask, int route) {
		masks.add(mask.trim());
		routes.add(route);
	}
	/** The route of the best mask for the address, or -1. */
	public synchronized int lookup(String address) {
		int best = -1, bestScore = -1;
		for (int i = 0; address != null && i < masks.size(); i++) {
			final int score = score(masks.get(i), address);
			if (score > bestScore) {
				bestScore = score;
				best = routes.get(i);
			}
		}
		return best;
	}
	private static int score(String mask, String address) {
		final boolean open = mask.endsWith("*");
		final String body = open ? mask.substring(0, mask.length() - 1) : mask;
		if (open ? address.length() < body.length() : address.length() != body.length())
			return -1;
		int fixed = 0;
		for (int i = 0; i < body.length(); i++) {
			if (body.charAt(i) == '?')
				continue;
			if (body.charAt(i) != address.charAt(i))
				return -1;
			fixed++;
		}
		return fixed * 2 + (open ? 0 : 1);
	}
}
