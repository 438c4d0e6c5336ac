package ru.galrania.smpp.appgw.scenario;

/**
 * An executor's answer that continues on another page of the scenario. Data, when not null,
 * replaces the request text before the target page renders.
 */
public class Jump {
	private final String target;
	private final String data;

	public Jump(String target, String data) {
		this.target = target;
		this.data = data;
	}

	public String getTarget() {
		return target;
	}

	public String getData() {
		return data;
	}
}
