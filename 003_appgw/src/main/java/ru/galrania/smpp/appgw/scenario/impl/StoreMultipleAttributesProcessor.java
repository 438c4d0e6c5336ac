/*
 * Parses a fixed list of name=value pairs once in init and copies all of them into the scenario
 * state on every process call, whatever the user sent. Names and values are strings unless they
 * carry the "(Integer)" prefix, in which case they become Integer objects. The configuration
 * therefore decides the type of each session key and value.
 */
package ru.galrania.smpp.appgw.scenario.impl;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

import ru.galrania.smpp.appgw.scenario.ProcessingException;
import ru.galrania.smpp.appgw.scenario.ScenarioInitializationException;
import ru.galrania.smpp.appgw.scenario.ScenarioState;
import ru.galrania.smpp.appgw.scenario.ScenarioStateProcessor;

/**
 * StoreMultipleAttributeProcessor: sets user defined attributes independent of scenario state
 * Required init param "attributes"(String) is a list of name=value attributes,
 * optionaly use name or value prefix "(Integer)" to create Integer object
 * Optional init param "delimeter"(String) is delimeter-character (e.g. ; - by default)
 */
public class StoreMultipleAttributesProcessor implements ScenarioStateProcessor {

  private Hashtable attributes;
  /**
   * After trimming this must be a single character. StringTokenizer uses it as the pair separator
   * and skips empty pairs, so "a=1;;b=2" yields two pairs.
   */
  private String delimeter = ";";

  private static final Category cat = Category.getInstance(StoreMultipleAttributesProcessor.class);

  public StoreMultipleAttributesProcessor() {
  }

  public void init(Properties properties) throws ScenarioInitializationException {
    String s = properties.getProperty("delimeter");
    if (s != null) {
      if (s.trim().length() != 1)
        throw new ScenarioInitializationException("StoreMultipleAttributeProcessor wrong delimeter value");
      else
        delimeter = s.trim();
    }

    s = properties.getProperty("attributes");
    if (s == null || s.trim().length() == 0)
      throw new ScenarioInitializationException("StoreMultipleAttributeProcessor mandatory initParam \"attributes\" not specified");

    StringTokenizer st = new StringTokenizer(s.trim(), delimeter);

    attributes = new Hashtable();

    while (st.hasMoreTokens()) {
      String pair = st.nextToken();
      // Only the first '=' splits a pair, so "a=b=c" gives the name "a" and the value "b=c".
      int pos = pair.indexOf('=');
      if (pos == -1) {
        throw new ScenarioInitializationException("StoreMultipleAttributeProcessor wrong \"attributes\" value");
      }

      // pos is moved past the '=' here, so the next line takes the value starting from the
      // character after it.
      String name = pair.substring(0, pos++).trim();
      String value = pair.substring(pos, pair.length()).trim();
      if(name.length() == 0 || value.length() == 0)
        throw new ScenarioInitializationException("StoreMultipleAttributeProcessor wrong \"attributes\" value");

      cat.debug( "StoreMultipleAttributeProcessor " + name + "=" + value);

      Object n, v;

      n = name;
      v = value;
      if (name.startsWith("(Integer)")) {
        name = name.substring("(Integer)".length()).trim();
        if (name.length() == 0)
          throw new ScenarioInitializationException("StoreMultipleAttributeProcessor wrong \"attributes\" value");
        // Integer.valueOf throws NumberFormatException for non-numeric text such as "(Integer)x",
        // and that exception is not turned into a ScenarioInitializationException.
        n = Integer.valueOf(name);
      }
      if (value.startsWith("(Integer)")) {
        value = value.substring("(Integer)".length()).trim();
        if (value.length() == 0)
          throw new ScenarioInitializationException("StoreMultipleAttributeProcessor wrong \"attributes\" value");
        v = Integer.valueOf(value);
      }
      // A repeated name replaces the earlier value. For example, "(Integer)1=(Integer)
      // 5;mode=test" maps Integer 1 to Integer 5 and "mode" to "test".
      attributes.put(n, v);
    }
  }

  public void process(ScenarioState scenarioState) throws ProcessingException {
    // The attributes are set in the Hashtable's enumeration order, which need not match the
    // configured order.
    for (Enumeration enumeration = attributes.keys(); enumeration.hasMoreElements();) {
      Object name = enumeration.nextElement();
      Object value = attributes.get(name);

      scenarioState.setAttribute(name, value);
    }
  }
}
