/*
 * Turns the user's answer into a configured value kept in a session attribute. The trimmed answer
 * is looked up as a property key, and the trimmed value found there is stored under
 * attribute.name.
 */
package ru.galrania.smpp.appgw.scenario.impl;

import java.util.Properties;

import ru.galrania.smpp.appgw.scenario.ProcessingException;
import ru.galrania.smpp.appgw.scenario.ScenarioInitializationException;
import ru.galrania.smpp.appgw.scenario.ScenarioState;
import ru.galrania.smpp.appgw.scenario.ScenarioStateProcessor;

/**
 * Stores in session the value that init params map to users answer
 * Required init param "attribute.name"(String) - specify name of attribute to store the value
 */
public class StoreAttributeProcessor implements ScenarioStateProcessor{

  private Properties properties = null;

  public void init(Properties properties) throws ScenarioInitializationException {
    if (null == properties)
      throw new ScenarioInitializationException("StoreAttributeProcessor could not be initialized with NULL properties.");
    if (null == properties.getProperty("attribute.name") || properties.getProperty("attribute.name").trim().length() == 0)
      throw new ScenarioInitializationException("StoreAttributeProcessor mandatory initParam \"attribute.name\" not specified.");

    this.properties = properties;
  }

  public void process(ScenarioState scenarioState) throws ProcessingException {
    // The attribute is removed first, so an answer with no mapping leaves it absent. With the
    // property yes=1, the answer " yes " stores "1", while "maybe" stores nothing.
    scenarioState.removeAttribute( properties.getProperty("attribute.name").trim());
    if (null != properties.getProperty(
                    scenarioState.getMessageString().trim())
           )
      scenarioState.setAttribute( properties.getProperty("attribute.name").trim(),
        properties.getProperty( scenarioState.getMessageString().trim()).trim());
  }


}
