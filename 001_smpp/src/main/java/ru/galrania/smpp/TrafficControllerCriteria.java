/*
 * Parses one semicolon-separated configuration line into a traffic-control rule: service, barrier
 * count, interval D or H, a comma list of codes to count, an error code and optional text. The
 * codes are kept as flags in a fixed array indexed by code plus one. addCountedValue and
 * removeCountedValue toggle those flags, and isControlMessage reads them for an incoming message's
 * USSD service operation. The fields keep their defaults until init runs, and toString writes them
 * back in the same order init reads them.
 */
package ru.galrania.smpp;

import java.util.StringTokenizer;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;

/**
 * Класс представляет правила, исходно которых будут определятся контролируемые
 * сообщения. Данные правила определяются свойствами: имя сервиса, к которому
 * будет применятся данное правило, количество сообщений, после которых будет
 * генерится тестовое сообщение, интервал времени для проверки контролируемых
 * сообщений: в день или в час, коды ошибок, после которых генерится извещение,
 * код ошибки и содержимое оповещающего сообщения.
 */
public class TrafficControllerCriteria {
  private final static Category Logger = Category.getInstance(TrafficControllerCriteria.class);


  private String service = null;
  private int barrier = -1;
  private char interval = 'D';
  /**
   * The index is the code plus one, so entries cover codes -1 through 19. A -1 marks a code that
   * can never be counted (codes 4 through 15), 0 an allowed but unselected code, and 1 a selected
   * code.
   */
  private int[] countedValues =
    new int[] {0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -
                      1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0};
  private int errorCode = 101;
  private String text = null;

  protected TrafficControllerCriteria() {
  }

  /**
   * Tokens are read strictly in order, and a missing required token throws. A bad entry inside the
   * code list is only logged and skipped. StringTokenizer skips empty fields, so later values
   * shift left. Example: "svc;100;h;1,2;5" gives interval 'H', codes 1 and 2, error code 5 and
   * null text.
   */
  protected void init(String configLine) throws IllegalArgumentException {
    StringTokenizer st = new StringTokenizer(configLine, ";");
    if (!st.hasMoreTokens())
      throw new IllegalArgumentException("Service not specified.");
    service = st.nextToken();
    if (!st.hasMoreTokens())
      throw new IllegalArgumentException("Barrier not specified.");
    try {
      this.barrier = Integer.parseInt(st.nextToken());
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Barrier value is invalid. " + e.getMessage());
    }
    if (!st.hasMoreTokens())
      throw new IllegalArgumentException("Interval not specified.");
    String i = st.nextToken().toUpperCase();
    if ((i.length() != 1) || ((i.charAt(0) != 'D') && (i.charAt(0) != 'H')))
      throw new IllegalArgumentException("Interval value is invalid: " + i + ". " +
                                         "Valid values: D or H.");
    this.interval = i.charAt(0);

    if (!st.hasMoreTokens())
      throw new IllegalArgumentException("Codes not specified.");
    StringTokenizer st1 = new StringTokenizer(st.nextToken(), ",");
    while (st1.hasMoreTokens()) {
      try {
        addCountedValue(Integer.parseInt(st1.nextToken()));
      } catch (NumberFormatException e) {
        Logger.warn("Invalid code value. " + e.getMessage());
      }
    }

    if (!st.hasMoreTokens())
      throw new IllegalArgumentException("Barrier not specified.");
    try {
      this.errorCode = Integer.parseInt(st.nextToken());
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Error value is invalid. " + e.getMessage());
    }
    if (st.hasMoreTokens())
      this.text = st.nextToken();
  }

  public String getText() {
    return text;
  }

  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Shifting by one maps code -1 to index 0. Codes outside -1..19 or in the blocked range are
   * ignored silently, and adding the same code twice leaves the flag at 1.
   */
  public void addCountedValue(int code) {
    code++;
    if (code <= -1 || code >= countedValues.length || countedValues[code] == -
                      1)
      return;
    countedValues[code] = 1;
  }


  public void removeCountedValue(int code) {
    code++;
    if (code <= -1 || code >= countedValues.length || countedValues[code] == -
                      1)
      return;
    countedValues[code] = 0;
  }

  /**
   * The service operation plus one is used as the index without a range check, so a value outside
   * -1..19 throws ArrayIndexOutOfBoundsException.
   */
  public boolean isControlMessage(Message message) {
    return countedValues[message.getUssdServiceOp() + 1] == 1;
  }

  public String getService() {
    return service;
  }

  public int getBarrier() {
    return barrier;
  }

  public char getInterval() {
    return interval;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getService());
    sb.append(";");
    sb.append(getBarrier());
    sb.append(";");
    sb.append(getInterval());
    sb.append(";");
    boolean added = false;
    // Each set flag is turned back into its code by subtracting one, so the list matches the
    // format init reads.
    for (int i = 0; i < countedValues.length; i++) {
      if (countedValues[i] == 1) {
        if (added) {
          sb.append(",");
        }
        sb.append(Integer.toString(i - 1));
        added = true;
      }
    }
    sb.append(";");
    sb.append(Integer.toString(errorCode));
    sb.append(";");
    // A null text is appended as the word null; trim removes only surrounding whitespace.
    sb.append(getText());
    return sb.toString().trim();
  }
}
