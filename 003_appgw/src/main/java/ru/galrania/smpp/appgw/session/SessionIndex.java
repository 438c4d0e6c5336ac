package ru.galrania.smpp.appgw.session;

/**
 * Finds a session by its key ("source.destination") in a list: equals is true for the Session
 * with that key.
 */
public class SessionIndex {
	private final String key;

	public SessionIndex(String key) {
		this.key = key;
	}

	public boolean equals(Object o) {
		return o instanceof Session && key.equals(((Session) o).getKey());
	}

	public int hashCode() {
		return key.hashCode();
	}
}
