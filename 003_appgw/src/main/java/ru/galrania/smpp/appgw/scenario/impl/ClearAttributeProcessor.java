/*
 * Removes one named attribute from the scenario state each time it runs; the name comes from the
 * attribute.name init parameter.
 */
package ru.galrania.smpp.appgw.scenario.impl;

import java.util.Properties;

import ru.galrania.smpp.appgw.scenario.ProcessingException;
import ru.galrania.smpp.appgw.scenario.ScenarioInitializationException;
import ru.galrania.smpp.appgw.scenario.ScenarioState;
import ru.galrania.smpp.appgw.scenario.ScenarioStateProcessor;

public class ClearAttributeProcessor implements ScenarioStateProcessor
{
  /**
   * Stays null until init succeeds, so process needs init to have been called first.
   */
  private Properties properties = null;

  public void init( Properties properties ) throws ScenarioInitializationException
  {
    if(properties==null) throw new ScenarioInitializationException("ClearAttributeProcessor could not be initialized with NULL properties.");
    // A missing, empty or blank-only name fails initialisation, so process can trim the kept value
    // without a null check.
    if(properties.getProperty("attribute.name")==null||properties.getProperty("attribute.name").trim().length()==0) throw new ScenarioInitializationException("ClearAttributeProcessor mandatory initParam \"attribute.name\" not specified.");
    this.properties = properties;
  }

  public void process( ScenarioState scenarioState ) throws ProcessingException
  {
    // The name is read, trimmed as init checked it, from the kept Properties on every call.
    scenarioState.removeAttribute(properties.getProperty("attribute.name").trim());
  }

}
