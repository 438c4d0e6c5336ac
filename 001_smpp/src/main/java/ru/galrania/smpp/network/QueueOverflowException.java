/*
 * Checked exception that carries only a message text, with no extra state.
 */
package ru.galrania.smpp.network;

public class QueueOverflowException extends Exception
{
  public QueueOverflowException(String s)
  {
    super(s);
  }
}
