/*
 * Holds one string, taken from the element's text content when present, or else from its "value"
 * attribute passed through Utils.unescape.
 */
package ru.galrania.smpp.appgw.scenario.resources;

import org.w3c.dom.Element;

import ru.galrania.smpp.appgw.util.Utils;

public class StringResourceElement extends ResourceElement
{

  private String value;

  public StringResourceElement(Element description) throws ResourceElementException
  {
    super(description);
  }

  protected void init(Element description) throws ResourceElementException
  {
    // Only the first child node is checked: if it is an element or has no node value, the
    // attribute is used instead, and any exception from the Utils calls is wrapped below.
    try {
      // text content takes precedence over the "value" attribute
      if ((description.getFirstChild()!=null)&&(description.getFirstChild().getNodeValue()!=null)) value = Utils.trim(description.getFirstChild().getNodeValue());
      else value = Utils.unescape(description.getAttribute("value"));
    } catch (Exception e) {
      throw new ResourceElementException("Could not prepare string resource element "+getName()+":", e);
    }
  }

  public String getValue()
  {
    return value;
  }

}
