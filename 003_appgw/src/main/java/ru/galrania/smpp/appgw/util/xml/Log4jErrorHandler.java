/*
 * Reports SAX parse problems to a log4j Category, with line and column. Warnings are only logged.
 * Errors and fatal errors are logged and then rethrown as SAXException, which stops the parse. A
 * null category skips logging, but the rethrows still happen.
 */
package ru.galrania.smpp.appgw.util.xml;

import org.apache.log4j.Category;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Log4jErrorHandler implements ErrorHandler {

  private Category category = null;

  public Log4jErrorHandler(Category cat) {
    category = cat;
  }

  /**
   * Does not throw, so the parser carries on after a warning.
   */
  public void warning(SAXParseException e) throws SAXException {
    if (category != null)
      category.warn("[Warning] Line #" + e.getLineNumber() +
              ", column #" + e.getColumnNumber() + ": " + e.getMessage(), e);
  }

  public void error(SAXParseException e) throws SAXException {
    if (category != null)
      category.error("[Error] Line #" + e.getLineNumber() +
              ", column #" + e.getColumnNumber() + ": " + e.getMessage(), e);
    // Throwing here stops parsing even for recoverable errors; the SAXParseException is wrapped
    // inside the new exception.
    throw new SAXException("[Error] Line #" + e.getLineNumber() +
            ", column #" + e.getColumnNumber() + ": " + e.getMessage(), e);
  }

  public void fatalError(SAXParseException e) throws SAXException {
    if (category != null)
      category.fatal("[Fatal error] Line #" + e.getLineNumber() +
              ", column #" + e.getColumnNumber() + ": " + e.getMessage(), e);
    throw new SAXException("[Fatal error] Line #" + e.getLineNumber() +
            ", column #" + e.getColumnNumber() + ": " + e.getMessage(), e);
  }
}
