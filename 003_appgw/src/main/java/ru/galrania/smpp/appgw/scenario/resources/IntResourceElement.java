/*
 * Holds one int parsed once, during construction, from the element's "value" attribute.
 */
package ru.galrania.smpp.appgw.scenario.resources;

import org.w3c.dom.Element;

public class IntResourceElement extends ResourceElement
{
  private int value;
  
  public IntResourceElement(Element description) throws ResourceElementException
  {
    super(description);
  }

  protected void init(Element description) throws ResourceElementException
  {
    try {
      // parseInt takes an optional sign but no whitespace; out-of-range text such as "2147483648"
      // fails and is wrapped below.
      value = Integer.parseInt(description.getAttribute("value"));
    } catch (Exception e) {
      throw new ResourceElementException("Could not prepare int resource element "+getName()+":", e);
    }
  }

  public int getValue()
  {
    return value;
  }
  
}
