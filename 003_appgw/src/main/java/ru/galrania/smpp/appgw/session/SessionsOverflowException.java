/*
 * A checked exception that carries only a message, with no cause.
 */
package ru.galrania.smpp.appgw.session;

public class SessionsOverflowException extends Exception {

  public SessionsOverflowException(String message) {
    super(message);
  }

}
