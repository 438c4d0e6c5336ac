/*
 * Holds one tracking record: it is filled through the constructors and setters and read field by
 * field by `SessionTracker.track`. Every string field starts as the empty string and `errorCode`
 * starts as 0, so a field that the chosen constructor and the setters never touch is stored as an
 * empty value. The three constructors cover growing sets of fields: the basics, then a session id,
 * then operator and connection name.
 */
package ru.galrania.smpp.appgw.session;

public class SessionTrackingData {

  /**
   * These empty defaults are what gets stored for any field left unset.
   */
  private String abonent = "";
  private String smeAddress = "";
  private String scenario = "";
  private String currentPage = "";
  private String userData = "";
  private String targetPage = "";
  private String sessionId = "";
  private String flag = "";
  private String operator = "";
  private String connection_name = "";
  private int errorCode = 0;

  public SessionTrackingData(String abonent, String smeAddress, String userData) {
    this.abonent = abonent;
    this.smeAddress = smeAddress;
    this.userData = userData;
  }

  public SessionTrackingData(String abonent, String smeAddress, String userData,String sessionID) {
    this.abonent = abonent;
    this.smeAddress = smeAddress;
    this.userData = userData;
    this.sessionId = sessionID;
  }
  
  /**
   * Argument order puts `operator` before `connection_name`, while the insert puts them the other
   * way round, at positions 13 and 12.
   */
  public SessionTrackingData(String abonent, String smeAddress, String userData,String sessionID,String operator,String connection_name) {
    this.abonent = abonent;
    this.smeAddress = smeAddress;
    this.userData = userData;
    this.sessionId = sessionID;
    this.operator=operator;
    this.connection_name=connection_name;
  }

  public String getAbonent() {
    return abonent;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionID) {
    this.sessionId = sessionID;
  }

  public String getSmeAddress() {
    return smeAddress;
  }

  public String getFlag() {
    return flag;
  }

  /**
   * `track` trims the flag and keeps at most 5 characters, and stores it only for tracking types 1
   * and 2.
   */
  public void setFlag(String Flag) {
    this.flag =  Flag;
  }

  public String getScenario() {
    return this.scenario;
  }

  public void setScenario(final String scenario) {
    this.scenario = scenario;
  }

  public String getCurrentPage() {
    return currentPage;
  }

  public void setCurrentPage(String currentPage) {
    this.currentPage = currentPage;
  }

  public String getUserData() {
    return userData;
  }

  public String getTargetPage() {
    return targetPage;
  }

  public void setTargetPage(String targetPage) {
    this.targetPage = targetPage;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

/**
 * Of the code here, only `track` reads this, and only for tracking type 2.
 */
public String getConnectionName() {
    return this.connection_name;
  }
  
  public void setConnectionName(final String connection_name) {
    this.connection_name=connection_name;
  }    

public String getOperatorName() {
    return this.operator;
  }
  
  public void setOperatorName(final String operator) {
    this.operator=operator;
  }    


}
