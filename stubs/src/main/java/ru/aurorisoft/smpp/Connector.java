/*
 * Replacement of the SMPP client library (ru.aurorisoft.smpp), which no registry serves; written
 * from the project's callers.
 */
package ru.aurorisoft.smpp;

/** One configured SMSC connection. */
public class Connector {
	private final String name;
	private final int id;
	public Connector(String name, int id) {
		this.name = name;
		this.id = id;
	}
	public String getName() { return name; }
	public int getId() { return id; }
	public String toString() { return name; }
}
