/*
 * Checked exception for a failed scenario preprocessing step, carrying an integer error code
 * beside the optional message and cause; every constructor requires the code.
 */
package ru.galrania.smpp.appgw.scenario;

public class ScenarioPreProcessingException extends Exception {

  /**
   * Set only by the constructors and read back through getErrorCode.
   */
  private int errorCode;

  public ScenarioPreProcessingException(int errorCode) {
    this.errorCode = errorCode;
  }

  public ScenarioPreProcessingException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public ScenarioPreProcessingException(String message, Throwable th,
                                        int errorCode) {
    super(message, th);
    this.errorCode = errorCode;
  }

  public ScenarioPreProcessingException(Throwable th,
                                        int errorCode) {
    super(th);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
