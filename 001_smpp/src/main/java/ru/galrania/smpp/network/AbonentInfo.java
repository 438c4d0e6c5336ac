package ru.galrania.smpp.network;

/**
 * A phone that an Informer message goes to, and its language (1 Russian, otherwise English).
 */
public class AbonentInfo {
	private final String phone;
	private int language = 0;

	public AbonentInfo(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

	public int getLanguage() {
		return language;
	}

	public void setLanguage(int language) {
		this.language = language;
	}
}
