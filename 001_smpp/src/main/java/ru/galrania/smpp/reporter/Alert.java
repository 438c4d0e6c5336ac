/*
 * Records when one alert was last sent and how many times. Construction counts the first send at
 * the current time, and each repeat stamps the time again.
 */
package ru.galrania.smpp.reporter;

class Alert  {
  private long lastSent = -1;
  private int repeatCounter = -1;

  public Alert()
  {
    lastSent = System.currentTimeMillis();
    repeatCounter = 1;
  }

  public long getLastSent() {
    return lastSent;
  }

  public int getRepeatCounter() {
    return repeatCounter;
  }

  public void increaseRepeatCounter() {
    lastSent = System.currentTimeMillis();
    repeatCounter++;
  }
}
