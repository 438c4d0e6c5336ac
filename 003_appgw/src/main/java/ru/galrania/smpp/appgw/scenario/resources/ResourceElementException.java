/*
 * Checked exception raised when a single resource element cannot be built from its DOM
 * description.
 */
package ru.galrania.smpp.appgw.scenario.resources;

public class ResourceElementException extends Exception
{

  public ResourceElementException(String description)
  {
    super(description);
  }

  public ResourceElementException(String description, Throwable cause)
  {
    super(description, cause);
  }

  public ResourceElementException(Throwable cause)
  {
    super(cause);
  }

}
