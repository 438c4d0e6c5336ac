/*
 * Checked exception that carries only a message text, with no extra state.
 */
package ru.galrania.smpp.network;

public class ThrottlingException extends Exception
{
  public ThrottlingException(String s)
  {
    super(s);
  }
}
