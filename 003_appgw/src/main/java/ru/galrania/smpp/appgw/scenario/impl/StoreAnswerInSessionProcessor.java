/*
 * Keeps the user's latest answer as a session attribute unless the answer is blank or appears in
 * the ignore list, in which case the attribute is removed so the previous answer does not remain.
 * init checks the properties and keeps them, and process reads them again on each call, so init
 * must run first.
 */
package ru.galrania.smpp.appgw.scenario.impl;

import java.util.Properties;

import ru.galrania.smpp.appgw.scenario.ProcessingException;
import ru.galrania.smpp.appgw.scenario.ScenarioInitializationException;
import ru.galrania.smpp.appgw.scenario.ScenarioState;
import ru.galrania.smpp.appgw.scenario.ScenarioStateProcessor;

/**
 * Stores users answer in session
 * Required init param "attribute.name"(String) - specify name of attribute to store answer
 * Required init param "ignore.list"(String) - list of ignore answer texts
 */
public class StoreAnswerInSessionProcessor implements ScenarioStateProcessor{

  private Properties properties = null;

  public void init(Properties properties) throws ScenarioInitializationException {
    if (null == properties)
      throw new ScenarioInitializationException("StoreAnswerInSessionProcessor could not be initialized with NULL properties.");
    if (null == properties.getProperty("attribute.name") || properties.getProperty("attribute.name").trim().length() == 0)
      throw new ScenarioInitializationException("StoreAnswerInSessionProcessor mandatory initParam \"attribute.name\" not specified.");
    if (null == properties.getProperty("ignore.list") || properties.getProperty("ignore.list").trim().length() == 0)
      throw new ScenarioInitializationException("StoreAnswerInSessionProcessor mandatory initParam \"ignore.list\" not specified.");

    this.properties = properties;
  }

  public void process(ScenarioState scenarioState) throws ProcessingException {
    // The ignore check searches for the answer anywhere inside the whole trimmed ignore.list text
    // rather than matching separate entries. With ignore.list "skip,no", the answer "no" is found
    // at index 5 and the attribute is removed, while "yes" gives -1 and is stored.
    if( 0<  scenarioState.getMessageString().trim().length() && properties.getProperty("ignore.list").trim().indexOf(scenarioState.getMessageString().trim()) == -1)
      scenarioState.setAttribute( properties.getProperty("attribute.name").trim(), scenarioState.getMessageString().trim());
    else
      scenarioState.removeAttribute(properties.getProperty("attribute.name").trim());
  }


}
