/*
 * Holds every scenario configured for one SME address, keyed by scenario id, and records the id of
 * at most one active scenario. addScenario rejects a second active scenario or a repeated id.
 * activate moves the active mark from one scenario to another. validate collects the per-scenario
 * messages into one list. The loadError flag is only stored here: it is set and read through its
 * accessors.
 */
package ru.galrania.smpp.appgw.scenario;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class Scenarios {
	private String smeAddress = null;
	/**
	 * Maps scenario id to Scenario. Ids are unique because addScenario refuses a duplicate.
	 */
	private Hashtable scenarios = new Hashtable();
	/**
	 * Id of the active scenario, or null when none is active.
	 */
	private String active = null;
	private boolean loadError = false;

	public Scenarios(String smeAddress) throws IllegalArgumentException {
		if (smeAddress == null || smeAddress.trim().equals(""))
			throw new IllegalArgumentException("Invalid SME address '" + smeAddress + "'.");
		this.smeAddress = smeAddress.trim();
	}

	public void addScenario(Scenario scenario) throws IllegalArgumentException {
		if (scenario == null) return;
		// The active check runs before the duplicate check, and both throw before anything is
		// stored, so a rejected scenario never changes the map or the active id.
		if (active != null && scenario.isActive())
			throw new IllegalArgumentException("Active scenario already exists " + active + ".");
		if (scenarios.get(scenario.getId()) != null)
			throw new IllegalArgumentException("Scenario with ID="+scenario.getId()+" already exists.");
		if (scenario.isActive()) active = scenario.getId();
		scenarios.put(scenario.getId(), scenario);
	}

	public String getSmeAddress() {
		return smeAddress;
	}

	public Scenario getActiveScenario() {
		return getScenario(getActiveScenarioId());
	}

	public String getActiveScenarioId() {
		return active;
	}

	public Scenario getScenario(String scenarioId) {
		return (Scenario)scenarios.get(scenarioId);
	}

	/**
	 * The current scenario is deactivated and the mark cleared before the new one is tried. If the
	 * new scenario's activate returns false, nothing is left active. Example: "a" is active and
	 * activate("b") fails, so active becomes null. An unknown id returns false and leaves the
	 * current scenario untouched.
	 */
	public boolean activate(String scenarioId) {
		Scenario scenario = getScenario(scenarioId);
		if (scenario == null) return false;
		if (active != null) {
			getScenario(getActiveScenarioId()).deactivate();
			active = null;
		}
		boolean result = scenario.activate();
		if (result) active = scenarioId;
		return result;
	}

	public boolean isEmpty() {
		return scenarios.size() == 0;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\r\n------------------------------------------------------------------------------------------------------------------------------------\r\n");
		sb.append("SCENARIOS of "+"address="+getSmeAddress()+"\r\n");
		for (Enumeration enumeration = scenarios.elements(); enumeration.hasMoreElements();)
			sb.append(enumeration.nextElement().toString());
		sb.append("END_SCENARIOS\r\n");
		sb.append("------------------------------------------------------------------------------------------------------------------------------------\r\n");
		return sb.toString();
	}

	/**
	 * An empty set yields a single level-2 message. Otherwise each scenario adds its own messages.
	 * In both cases a level-0 "validated" message is appended last.
	 */
	public List validate(ScenarioErrorReporter reporter) {
		List result = new ArrayList();
		if (scenarios.size() == 0) result.add(new ValidationMessage(2, getSmeAddress() + " scenarios is empty."));
		else {
			for (Enumeration enumeration = scenarios.elements(); enumeration.hasMoreElements();)
				result.addAll(((Scenario)enumeration.nextElement()).validate(getSmeAddress(), reporter));
		}
		result.add(new ValidationMessage(0, getSmeAddress() + " scenarios validated."));
		return result;
	}

	public boolean isLoadError() {
		return loadError;
	}

	public void setLoadError(boolean loadError) {
		this.loadError = loadError;
	}
}
