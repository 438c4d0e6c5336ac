/*
 * Result of running a request through a scenario: either reply messages with an end flag, or error
 * codes and an optional message. Success is decided by globalErrorCode alone, which is 0 only
 * through the reply constructor or an explicit 0 code.
 */
package ru.galrania.smpp.appgw.scenario;

import ru.galrania.smpp.MessageData;

public class ScenarioResponse {

  /**
   * Error codes grouped in tens (1, 10 to 12, 20 to 24, 30, 40, 50, 60); they fill globalErrorCode
   * and scenarioErrorCode.
   */
  public final static int UNEXPECTED_EXCEPTION = 1;
  public final static int INVALID_REQUEST_TYPE = 10;
  public final static int SCENARIO_NOT_FOUND = 11;
  public final static int MAX_SESSIONS_QUANTITY_REACHED = 12;
  public final static int PAGE_NOT_FOUND = 20;
  public final static int PAGE_IS_FINAL = 21;
  public final static int UNAVAILABLE_COMMAND = 22;
  public final static int PAGE_IS_EMPTY = 23;
  public final static int JUMP_CYCLE_DETECTED = 24;
  public final static int SCENARIO_PRE_PROCESSOR_EXCEPTION = 30;
  public final static int PAGE_PRE_PROCESSOR_EXCEPTION = 40;
  public final static int PAGE_EXECUTOR_EXCEPTION = 50;
  public final static int SEGMENT_EXECUTOR_EXCEPTION = 60;

  /**
   * -1 means not set; for example, new ScenarioResponse(SCENARIO_NOT_FOUND, "text") gives a global
   * code of 11 and a scenario code of -1.
   */
  private int globalErrorCode = -1;
  private int scenarioErrorCode = -1;
  private String errorMessage = null;
  private MessageData[] response = null;
  private boolean end = false;

  public ScenarioResponse(int errorCode) {
    this.globalErrorCode = errorCode;
    this.scenarioErrorCode = errorCode;
  }

  public ScenarioResponse(int globalErrorCode, int scenarioErrorCode) {
    this.globalErrorCode = globalErrorCode;
    this.scenarioErrorCode = scenarioErrorCode;
  }

  public ScenarioResponse(int globalErrorCode, String errorMessage) {
    this.globalErrorCode = globalErrorCode;
    this.errorMessage = errorMessage;
  }

  /**
   * Sets both codes to 0, so isSuccess is true even when the passed array is null or empty.
   */
  public ScenarioResponse(MessageData[] response, boolean end) {
    this.globalErrorCode = 0;
    this.scenarioErrorCode = 0;
    this.response = response;
    this.end = end;
  }

  public MessageData[] getResponse() {
    return response;
  }

  public int getGlobalErrorCode() {
    return globalErrorCode;
  }

  public int getScenarioErrorCode() {
    return scenarioErrorCode;
  }

  public boolean isEnd() {
    return end;
  }

  public boolean isSuccess() {
    return globalErrorCode == 0;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
