/*
 * Checked exception that carries only a message text, with no extra state.
 */
package ru.galrania.smpp.network;

public class UserQueueOverflowException extends Exception
{
  public UserQueueOverflowException(String s)
  {
    super(s);
  }
}
