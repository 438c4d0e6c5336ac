/*
 * Checked exception that carries only a message string.
 */
package ru.galrania.smpp.appgw.util.xml;

public class ParseException extends Exception {

  public ParseException(String msg) {
    super(msg);
  }

}
