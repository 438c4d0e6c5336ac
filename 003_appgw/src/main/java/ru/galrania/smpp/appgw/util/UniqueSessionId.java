/*
 * Builds session identifiers from three base-36 parts: six random digits, three digits from the
 * current time in 2-second tics, and a counter that restarts at each new tic. The static method is
 * synchronized on the class, so the counter and `lastTimeVal` change together across all callers.
 * The instance method adds an optional dot-separated suffix.
 */
package ru.galrania.smpp.appgw.util;

import java.security.SecureRandom;
import java.util.Random;

public class UniqueSessionId
{
  private static int session_count =0;
  private static long lastTimeVal = 0;
  private static Random randomSource = new SecureRandom();


  // 6 base-36 digits of random part
  public static final long maxRandomLen = 2176782336L;
  public static final long maxSessionLifespanTics=36 * 36 * 36;
  public static final long ticDifference=2000; //milliseconds

  public synchronized static String getIdentifier() {
    StringBuffer sessionId = new StringBuffer();

    long n;

    n = randomSource.nextLong();
    if (n < 0) n = -n; // keep the random part non-negative
    // Adding `maxRandomLen` gives a seven-digit base-36 string that starts with "1", and
    // `substring(1)` leaves exactly six digits with their leading zeros. For example, a remainder
    // of 35 becomes "100000z" and then "00000z".
    n %= maxRandomLen;
    n += maxRandomLen;
    sessionId.append( Long.toString(n, 36).substring(1) );

    long timeVal = System.currentTimeMillis()/ticDifference;
    // The same trick yields three digits, so the time part repeats every 36^3 = 46656 tics, that
    // is, 93312 seconds.
    timeVal %= maxSessionLifespanTics;
    timeVal += maxSessionLifespanTics;
    sessionId.append(Long.toString(timeVal, 36).substring(1));

    if (lastTimeVal != timeVal) {
      lastTimeVal = timeVal;
      UniqueSessionId.session_count = 0;
    }

    // The counter is not padded, so the first identifier in a tic ends in "1" and later
    // identifiers grow longer.
    sessionId.append(Long.toString(++session_count, 36));

    return sessionId.toString();
  }

  /**
   * This method locks the instance, while the static call inside it locks the class.
   */
  public synchronized String getIdentifier(String jsIdent) {
    if (jsIdent !=null && jsIdent.length() > 0) {
      return getIdentifier() + '.' + jsIdent;
    }
    else
      return getIdentifier();
  }

  public static void main(String[] args) {
    System.out.println(UniqueSessionId.getIdentifier());
    System.out.println(UniqueSessionId.getIdentifier());
    System.out.println(UniqueSessionId.getIdentifier());
    System.out.println(UniqueSessionId.getIdentifier());
  }



}
