/*
 * Checked exception for a bundle that cannot be built, or for a lookup by missing name or wrong
 * type.
 */
package ru.galrania.smpp.appgw.scenario.resources;

public class ScenarioResourceBundleException extends Exception
{

  public ScenarioResourceBundleException(String description)
  {
    super(description);
  }

  public ScenarioResourceBundleException(String description, Throwable cause)
  {
    super(description, cause);
  }

  public ScenarioResourceBundleException(Throwable cause)
  {
    super(cause);
  }

}
