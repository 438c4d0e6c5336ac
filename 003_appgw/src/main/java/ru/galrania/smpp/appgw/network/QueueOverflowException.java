/*
 * Checked exception that carries only a message string.
 */
package ru.galrania.smpp.appgw.network;

public class QueueOverflowException extends Exception
{
  public QueueOverflowException(String msg)
  {
    super(msg);
  }
}
