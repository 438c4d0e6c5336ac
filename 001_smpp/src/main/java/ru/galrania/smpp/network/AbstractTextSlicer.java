package ru.galrania.smpp.network;

/**
 * Base of the slicers: the name and id that TextSlicersManager gives each, and the message
 * reference counter that all of them share.
 */
public abstract class AbstractTextSlicer implements ITextSlicer {
	private static int currentMR = 0;

	private String name = getClass().getName();
	private int id = -1;

	/** The next message reference; callers keep the low 16 bits. */
	protected int getMR() {
		synchronized (AbstractTextSlicer.class) {
			return ++currentMR;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
