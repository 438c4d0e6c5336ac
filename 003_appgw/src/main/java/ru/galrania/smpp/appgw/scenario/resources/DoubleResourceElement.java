/*
 * Holds one double parsed once, during construction, from the element's "value" attribute.
 */
package ru.galrania.smpp.appgw.scenario.resources;

import org.w3c.dom.Element;

public class DoubleResourceElement extends ResourceElement
{
  private double value;

  public DoubleResourceElement(Element description) throws ResourceElementException
  {
    super(description);
  }

  protected void init(Element description) throws ResourceElementException
  {
    try {
      // parseDouble ignores surrounding whitespace and accepts forms such as "1e3"; an empty or
      // missing attribute fails and is wrapped below.
      value = Double.parseDouble(description.getAttribute("value"));
    } catch (Exception e) {
      throw new ResourceElementException("Could not prepare double resource element "+getName()+":", e);
    }
  }

  public double getValue()
  {
    return value;
  }

}
