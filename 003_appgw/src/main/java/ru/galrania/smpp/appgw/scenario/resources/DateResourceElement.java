/*
 * Holds one date read from a DOM element, parsed with the pattern in its "format" attribute; the
 * pattern is required and parsing happens once, during construction.
 */
package ru.galrania.smpp.appgw.scenario.resources;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

public class DateResourceElement extends ResourceElement
{
  private Date value;

  public DateResourceElement(Element description) throws ResourceElementException
  {
    super(description);
  }

  protected void init(Element description) throws ResourceElementException
  {
    // A missing attribute reads as an empty string.
    if ((description.getAttribute("format").equals(""))) throw new ResourceElementException("Could not prepare date resource element. Date format not specified.");
    try {
      // An invalid pattern makes the SimpleDateFormat constructor throw, and the catch below wraps
      // that.
      SimpleDateFormat sdf = new SimpleDateFormat(description.getAttribute("format"));
      // Parsing with a ParsePosition does not throw on bad text but returns null, so an
      // unparseable value leaves value null; parsing stops at the first unmatched character, so
      // trailing text is ignored.
      value = sdf.parse((description.getAttribute("value")), new ParsePosition(0));
    } catch (Exception e) {
      throw new ResourceElementException("Could not prepare date resource element "+getName()+":", e);
    }
  }

  public Date getValue()
  {
    return value;
  }

}
