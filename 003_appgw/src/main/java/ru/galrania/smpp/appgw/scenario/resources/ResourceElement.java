/*
 * Base for named, typed values built from DOM elements: the constructor checks and stores the
 * trimmed name, then hands the element to the subclass's init to parse the value.
 */
package ru.galrania.smpp.appgw.scenario.resources;

import org.w3c.dom.Element;

public abstract class ResourceElement
{
  private String name;

  public ResourceElement(Element description) throws ResourceElementException
  {
    if (description==null) throw new ResourceElementException("Could not prepare scenario resource element from NULL.");
    if ((description.getAttribute("name")==null)||(description.getAttribute("name").trim().equals(""))) throw new ResourceElementException("Could not prepare scenario resource element with empty name.");
    name = description.getAttribute("name").trim();

    // init runs inside this super constructor, before subclass field initializers; a subclass
    // value field declared with an initializer would overwrite what init stored, while getName
    // already works here.
    init(description);
  }

  public String getName()
  {
    return name;
  }

  protected abstract void init(Element description) throws ResourceElementException;

}
