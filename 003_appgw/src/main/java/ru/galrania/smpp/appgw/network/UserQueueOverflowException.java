/*
 * Checked exception that carries only a message string.
 */
package ru.galrania.smpp.appgw.network;

public class UserQueueOverflowException extends Exception
{
  public UserQueueOverflowException(String msg)
  {
    super(msg);
  }
}
