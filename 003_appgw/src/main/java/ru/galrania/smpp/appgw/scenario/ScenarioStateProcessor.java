/*
 * Contract for a pluggable step: configured through init with properties, then given a
 * ScenarioState to process.
 */
package ru.galrania.smpp.appgw.scenario;

import java.util.Properties;

public interface ScenarioStateProcessor {
	public void init(Properties initProperties) throws ScenarioInitializationException;
	public void process(ScenarioState state) throws ProcessingException;
}
