/*
 * Holds one long parsed once, during construction, from the element's "value" attribute.
 */
package ru.galrania.smpp.appgw.scenario.resources;

import org.w3c.dom.Element;

public class LongResourceElement extends ResourceElement
{
  private long value;

  public LongResourceElement(Element description) throws ResourceElementException
  {
    super(description);
  }

  protected void init(Element description) throws ResourceElementException
  {
    try {
      // parseLong takes an optional sign but no whitespace; text beyond the long range fails and
      // is wrapped below.
      value = Long.parseLong(description.getAttribute("value"));
    } catch (Exception e) {
      throw new ResourceElementException("Could not prepare long resource element "+getName()+":", e);
    }
  }

  public long getValue()
  {
    return value;
  }
  
}
