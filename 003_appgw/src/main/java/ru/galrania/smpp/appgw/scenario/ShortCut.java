package ru.galrania.smpp.appgw.scenario;

/**
 * A name that opens a page directly when a dialogue starts with it.
 */
public class ShortCut {
	private final String name;
	private final Page page;

	public ShortCut(String name, Page page) {
		this.name = name;
		this.page = page;
	}

	public String getName() {
		return name;
	}

	public Page getPage() {
		return page;
	}
}
