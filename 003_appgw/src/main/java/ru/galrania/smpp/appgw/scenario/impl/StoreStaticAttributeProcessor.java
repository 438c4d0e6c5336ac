/*
 * Puts one fixed name and value, both taken from the init properties, into the scenario state on
 * every process call.
 */
package ru.galrania.smpp.appgw.scenario.impl;

import java.util.Properties;

import ru.galrania.smpp.appgw.scenario.ProcessingException;
import ru.galrania.smpp.appgw.scenario.ScenarioInitializationException;
import ru.galrania.smpp.appgw.scenario.ScenarioState;
import ru.galrania.smpp.appgw.scenario.ScenarioStateProcessor;

/**
 * Stores a static attribute in session
 * Required init param "attribute.name"(String) - specify name of attribute
 * Required init param "attribute.value"(String) - specify value of attribute
 */
public class StoreStaticAttributeProcessor implements ScenarioStateProcessor{

  /**
   * Kept whole and read again on each process call. Once init returns, both required keys are
   * known to be present and non-blank.
   */
  private Properties properties = null;

  public void init(Properties properties) throws ScenarioInitializationException {
    if (null == properties)
      throw new ScenarioInitializationException("StoreAttributeProcessor could not be initialized with NULL properties.");
    if (null == properties.getProperty("attribute.name") || properties.getProperty("attribute.name").trim().length() == 0)
      throw new ScenarioInitializationException("StoreAttributeProcessor mandatory initParam \"attribute.name\" not specified.");
    if (null == properties.getProperty("attribute.value") || properties.getProperty("attribute.value").trim().length() == 0)
      throw new ScenarioInitializationException("StoreAttributeProcessor mandatory initParam \"attribute.value\" not specified.");


    this.properties = properties;
  }

  public void process(ScenarioState scenarioState) throws ProcessingException {
      // Both strings are trimmed on every call, so the stored value never has surrounding spaces.
      // Calling process before init fails with a NullPointerException because properties is still
      // null.
      scenarioState.setAttribute( properties.getProperty("attribute.name").trim(), properties.getProperty("attribute.value").trim());
  }


}
