/*
 * Builds a named, typed lookup table from a DOM element: the constructor walks the child nodes,
 * picks a ResourceElement subclass by tag name (str, int, long, double, date) and stores each
 * result in a HashMap under the element's name. Typed getters then fetch an entry by name and cast
 * it, turning a missing name or a wrong type into ScenarioResourceBundleException. Failures in
 * single elements are logged and skipped, so the constructor throws
 * ScenarioResourceBundleException only for a missing bundle name.
 */
package ru.galrania.smpp.appgw.scenario.resources;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Category;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ScenarioResourceBundle
{
  private static final Category Log = Category.getInstance(ScenarioResourceBundle.class);

  /**
   * Maps each trimmed element name to its ResourceElement; the map is untyped, so each getter
   * casts on read.
   */
  private HashMap elements;
  private String name;

  public ScenarioResourceBundle(Element description) throws ScenarioResourceBundleException
  {
    // Blank and whitespace-only names are rejected, but the name stored below keeps its
    // surrounding spaces, so " main " is kept and printed with its spaces.
    if ((description.getAttribute("name")==null)||(description.getAttribute("name").trim().equals(""))) throw new ScenarioResourceBundleException("Bundle name not specified.");
    name = description.getAttribute("name");
    elements = new HashMap();

    // The children include text nodes such as whitespace between tags; the cast below fails for
    // them, and each is logged and skipped.
    NodeList nl = description.getChildNodes();
    if ((nl!=null)&&(nl.getLength()>0)) {
      Element element = null;
      ResourceElement res = null;
      for (int i=0; i<nl.getLength(); i++) {
        // A ResourceElementException from one element only skips that entry with a warning; the
        // loop goes on with the next child.
        try {
          try{
            element = (Element)nl.item(i);
          } catch (ClassCastException e) {
            Log.warn("Nodelist item should be Element but its class: "+nl.item(i).getClass().getName(), e);
            continue;
          }
          // The tag name picks the type, compared case-sensitively, so <Int> is not recognised.
          if (element.getNodeName().equals("str")) {
            res = new StringResourceElement(element);
          } else if (element.getNodeName().equals("int")) {
            res = new IntResourceElement(element);
          } else if (element.getNodeName().equals("long")) {
            res = new LongResourceElement(element);
          } else if (element.getNodeName().equals("double")) {
            res = new DoubleResourceElement(element);
          } else if (element.getNodeName().equals("date")) {
            res = new DateResourceElement(element);
          } else {
            Log.warn("Unsupported resource element "+element.getNodeName());
          }
          if (res != null) {
            // put replaces an earlier entry with the same name, so with two elements named "a" the
            // later one in the document is the one returned.
            elements.put(res.getName(), res);
            Log.debug("Resource element "+res.getName()+" parsed");
          }
        } catch (ResourceElementException e) {
          Log.warn("Exception occured during parsing scenario resources bundle:", e);
        }
      }
    }
  }

  public String getName()
  {
    return name;
  }

  /**
   * A name with no entry makes get return null and getValue throw NullPointerException, reported
   * as an invalid name; an entry of another type fails the cast, so getString("n") on an int entry
   * "n" throws the type-mismatch error.
   */
  public String getString(String name) throws ScenarioResourceBundleException
  {
      try {
          StringResourceElement res = (StringResourceElement)elements.get(name);
          return res.getValue();
      } catch (NullPointerException e) {
          throw new ScenarioResourceBundleException("Invalid name: "+this.name+"/"+name);
      } catch (ClassCastException e) {
          throw new ScenarioResourceBundleException("Type mismatching string for: "+this.name+"/"+name);
      }
  }

  /**
   * Same lookup and error mapping as getString; only int entries match, so a long entry holding a
   * small number is still a type mismatch.
   */
  public int getInt(String name) throws ScenarioResourceBundleException
  {
      try {
          IntResourceElement res = (IntResourceElement)elements.get(name);
          return res.getValue();
      } catch (NullPointerException e) {
          throw new ScenarioResourceBundleException("Invalid name: "+this.name+"/"+name);
      } catch (ClassCastException e) {
          throw new ScenarioResourceBundleException("Type mismatching int for: "+this.name+"/"+name);
      }
  }

  /**
   * Same lookup and error mapping as getString, for long entries.
   */
  public long getLong(String name) throws ScenarioResourceBundleException
  {
      try {
          LongResourceElement res = (LongResourceElement)elements.get(name);
          return res.getValue();
      } catch (NullPointerException e) {
          throw new ScenarioResourceBundleException("Invalid name: "+this.name+"/"+name);
      } catch (ClassCastException e) {
          throw new ScenarioResourceBundleException("Type mismatching long for "+this.name+"/"+name);
      }
  }

  /**
   * Same lookup and error mapping as getString, for double entries.
   */
  public double getDouble(String name) throws ScenarioResourceBundleException
  {
      try {
          DoubleResourceElement res = (DoubleResourceElement)elements.get(name);
          return res.getValue();
      } catch (NullPointerException e) {
          throw new ScenarioResourceBundleException("Invalid name: "+this.name+"/"+name);
      } catch (ClassCastException e) {
          throw new ScenarioResourceBundleException("Type mismatching double for "+this.name+"/"+name);
      }
  }

  /**
   * Returns what the DateResourceElement holds, which is null when its value did not parse,
   * without throwing.
   */
  public Date getDate(String name) throws ScenarioResourceBundleException
  {
      try {
          DateResourceElement res = (DateResourceElement)elements.get(name);
          return res.getValue();
      } catch (NullPointerException e) {
          throw new ScenarioResourceBundleException("Invalid name: "+this.name+"/"+name);
      } catch (ClassCastException e) {
          throw new ScenarioResourceBundleException("Type mismatching date for "+this.name+"/"+name);
      }
  }

  /**
   * Lists elements in HashMap iteration order, which need not match document order; each line ends
   * with CRLF.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer("");
    sb.append("\r\nBUNDLE: name="+getName()+"\r\n");
    sb.append("\tELEMENTS:\r\n");
    ResourceElement res;
    for (Iterator iterator = elements.values().iterator(); iterator.hasNext();) {
      res = (ResourceElement)iterator.next();
      if (res instanceof StringResourceElement) sb.append("\t\tELEMENT: type=str; name="+res.getName()+"; value="+((StringResourceElement)res).getValue()+"\r\n");
      else if (res instanceof IntResourceElement) sb.append("\t\tELEMENT: type=int; name="+res.getName()+"; value="+((IntResourceElement)res).getValue()+"\r\n");
      else if (res instanceof LongResourceElement) sb.append("\t\tELEMENT: type=long; name="+res.getName()+"; value="+((LongResourceElement)res).getValue()+"\r\n");
      else if (res instanceof DoubleResourceElement) sb.append("\t\tELEMENT: type=double; name="+res.getName()+"; value="+((DoubleResourceElement)res).getValue()+"\r\n");
      else if (res instanceof DateResourceElement) sb.append("\t\tELEMENT: type=date; name="+res.getName()+"; value="+((DateResourceElement)res).getValue()+"\r\n");
    }
    sb.append("\tEND_ELEMENTS\r\n");
    sb.append("END_BUNDLE\r\n");
    return sb.toString();
  }
}
