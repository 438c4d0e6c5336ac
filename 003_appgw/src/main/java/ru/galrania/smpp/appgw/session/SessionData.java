/*
 * Holds the dialog state of one subscriber session: who the subscriber is, which scenario page it
 * is on, a stack of pages and a table of named attributes. saveAttibutes takes a snapshot of the
 * attributes, and useAttributesFromPreviousStep, called from restore and useOldOne, rolls back to
 * that snapshot; without an earlier save or setAttributePrevStep it changes nothing. setPage
 * copies the new page into lastStaticPage when the scenario marks that page static, so the
 * scenario must be set before setPage for this to happen. The restore, usedOldOne and
 * restoreAfterError flags are cleared by the methods that handle them.
 */
package ru.galrania.smpp.appgw.session;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import ru.galrania.smpp.appgw.scenario.Scenario;

public class SessionData {

  // Subscriber id
  private String abonent = null;
  // Subscriber address
  private String address = null;

  private Scenario scenario = null;
  // Current page
  private String page = null;
  // Хранилище параметров для сессии
  private Hashtable attributes = new Hashtable();
                                       // Хранилище параметров для сессии для рестора
  private Hashtable attributesPreviousStep = null;
  // Продолжение диалога с позиции из БД
  private boolean restore = false;
  // Продолжение диалога с предыдущей позиции из памяти
  private boolean usedOldOne = false;
  /**
   * Признак восстановления после ошибки
   */
  private boolean restoreAfterError = false;
  /**
   * last static page.
   */

  private String lastStaticPage = null;
  // Session ID
  private String sessionId = "";
  // flag
  private String flag = "";


  /**
   * Pages pushed by addPageToStack; setPagesStack may replace the whole stack object.
   */
  private Stack pagesStack = new Stack();
  //name operator
  private String operator = "";
  //connection name
  private String connection_name = "";
  //transaction_id
  private String transactionId = "";
  // Session object address prefix
  private String addressPrefix = "";


  // Конструктор
  public SessionData(String abonent, String address) {
    this.abonent = abonent;
    this.address = address;
  }

  // Конструктор
  public SessionData(String abonent, String address, String sessionID) {
    this.abonent = abonent;
    this.address = address;
    this.sessionId = sessionID;
  }

  public SessionData(String abonent, String address,
                     String sessionID, String operator, String connection_name) {
    this.abonent = abonent;
    this.address = address;
    this.sessionId = sessionID;
    this.operator = operator;
    this.connection_name = connection_name;
  }


  // Возвращает id сессии
  public String getSessionId() {
    return sessionId;
  }

  // Возвращает id абонента
  public String getAbonent() {
    return abonent;
  }

  protected void setAbonent(String abonent) {
    this.abonent = abonent;
  }

  public String getFlag() {
    return flag;
  }

  public void setFlag(String Flag) {
    flag = Flag;
  }

  // Returns subscriber address
  public String getAddress() {
    return address;
  }

  protected void setAddress(String address) {
    this.address = address;
  }

  // Возвращает объект сценария
  public Scenario getScenario() {
    return scenario;
  }

  // Устанавливает объект сценария
  protected void setScenario(Scenario scenario) {
    this.scenario = scenario;
  }

  // Возвращает текущую позицию сценария
  public String getPage() {
    return page;
  }

  // Возвращает стек страниц
  public Stack getPagesStack() {
    return pagesStack;
  }

  // Сохранение стека страниц в сессии
  void setPagesStack(Stack pagesStack) {
    this.pagesStack = pagesStack;
  }

  /**
   * Saves a copy of the current attributes for a later restore.
   *
   * @return String String collection.toString()
   */
  public String saveAttibutes() {
    if (attributesPreviousStep == null) {
      attributesPreviousStep = new Hashtable();
    } else {
      attributesPreviousStep.clear();
    }

    try {
      // Hashtable.clone is shallow, so keys and values are shared with the live table; changing a
      // stored mutable value after the save also changes the snapshot. Returns the snapshot's
      // text, or the exception message if cloning fails.
      attributesPreviousStep = (Hashtable) attributes.clone();
    } catch (Exception ex) {
      return ex.getMessage();
    }
    return attributesPreviousStep.toString();
  }

  public String attrToString() {
    return attributes.toString();
  }

  /**
   * Returns null and leaves the attributes untouched when no snapshot exists; otherwise returns
   * the restored table's text.
   */
  public String useAttributesFromPreviousStep() {
    if (attributesPreviousStep == null) {
      return null;
    }

    // The current lastPage is read before clearing so it can outlive the rollback. Example: the
    // current value is "P5" and the snapshot has no lastPage, so the result is the snapshot plus
    // lastPage=P5; if the snapshot has lastPage="P3", then P3 is kept.
    Object lastPage = getAttribute("lastPage");
    attributes.clear();

    Object lastPageOld = getAttributePrevStep("lastPage");
    try {
      attributes = (Hashtable) attributesPreviousStep.clone();
      if (lastPage != null && lastPageOld == null) {
        setAttribute("lastPage", lastPage);
      }
    } catch (Exception ex) {
      return ex.getMessage();
    }
    return attributes.toString();
  }

  public Enumeration getAttributePrevStepKeys() {
    if (attributesPreviousStep == null) {
      return null;
    }
    return attributesPreviousStep.keys();
  }

  public Object getAttributePrevStep(Object key) {
    if (key == null || attributesPreviousStep == null) {
      return null;
    }
    return attributesPreviousStep.get(key);
  }

  /**
   * Creates the snapshot table on first use; Hashtable.put throws NullPointerException if value is
   * null.
   */
  public Object setAttributePrevStep(Object key, Object value) {
    if (key == null) {
      return null;
    }
    if (attributesPreviousStep == null) {
      attributesPreviousStep = new Hashtable();
    }
    return attributesPreviousStep.put(key, value);
  }

  public boolean isUsedOldOne() {
    return usedOldOne;
  }

  /**
   * Восстановился с предыдущей страницы !!!
   *
   * @param usedOldOne boolean
   */
  public void setUsedOldOne(boolean usedOldOne) {
    this.usedOldOne = usedOldOne;
  }

  /**
   * Always clears usedOldOne. If showDialogFeature is true the page is left as it is; otherwise
   * the attributes roll back one step and the page moves to the stored lastPage, or to MAIN_PAGE
   * when none is stored.
   */
  public void useOldOne(boolean showDialogFeature) {
    setUsedOldOne(false);
    if (!showDialogFeature) {
      Object lastPage = getAttribute("lastPage");
      if (lastPage != null) {
        useAttributesFromPreviousStep();
        setPage(lastPage.toString());
      } else {
        setPage("MAIN_PAGE");
      }
    }
  }


  /**
   * Needs page to be non-null. For any page other than the two ids named here, the scenario must
   * be set and must resolve the page id, or a NullPointerException is thrown.
   */
  public boolean isFeatureSupportPage() {
    return getPage().equals("CONTINUE_OR_FIRST_PAGE") ||
        getPage().equals("MEDIA_CONTINUE_OR_FIRST_JUMP_PAGE") ||
        getScenario().getPageById(getPage()).isErrorPage();
  }

  public boolean isRestoreAfterError() {
    return restoreAfterError;
  }

  public void setRestoreAfterError(boolean restoreAfterError) {
    this.restoreAfterError = restoreAfterError;
  }

  /**
   * Only clears the flag; the page and attributes stay as they are.
   */
  public void restoreAfterError() {

    setRestoreAfterError(false);
  }

  public void addPageToStack(String page) {
    pagesStack.push(page);
  }

  public int getPagesStackSize() {
    return pagesStack.size();
  }

  // Устанавливает объект страницы
  public void setPage(String page) {
    this.page = page;

    // Each link of the chain is checked so that a missing scenario or an unknown page id skips the
    // update. A non-static page leaves the earlier lastStaticPage in place.
    if ( getScenario() != null && getPage() != null && getScenario().getPageById(getPage()) != null
       && getScenario().getPageById(getPage()).isStatic() ) {
        setLastStaticPage();
    }
  }

  // Возвращает значение параметра по имени его идентификатора
  public Object getAttribute(Object key) {
    if (key == null) {
      return null;
    }
    return attributes.get(key);
  }

  // Устанавливает значение параметра
  public Object setAttribute(Object key, Object value) {
    // Null keys or values return null and store nothing, so an attribute cannot be cleared by
    // setting it to null; use removeAttribute for that.
    if ((key == null) || (value == null)) {
      return null;
    }
    return attributes.put(key, value);
  }

  // Удаляет параметр сессии
  public Object removeAttribute(Object key) {
    if (key == null) {
      return null;
    }
    return attributes.remove(key);
  }

  // Возвращает ключи параметров сессии
  public Enumeration getAttributeKeys() {
    return attributes.keys();
  }

  // Возвращает состояние данных сессии в виде строки
  public String toString() {
    return toString(false);
  }

  public boolean isRestore() {
    return restore;
  }

  /**
   * Same steps as useOldOne, except that it clears the restore flag instead of usedOldOne.
   */
  public void restore(boolean showDialogFeature) {
    setRestore(false);
    if (!showDialogFeature) {
      Object lastPage = getAttribute("lastPage");
      if (lastPage != null) {
        useAttributesFromPreviousStep();
        setPage(lastPage.toString());
      } else {
        setPage("MAIN_PAGE");
      }
    }
  }

  /**
   * Clears both continuation flags at once without changing the page or the attributes.
   */
  public void clearRestoreAndUsedOldOne() {
    setUsedOldOne(false);
    setRestore(false);
  }

  protected void setRestore(boolean restore) {
    this.restore = restore;
  }

  public String getLastStaticPage() {
    return lastStaticPage;
  }

  private void setLastStaticPage() {
    lastStaticPage = getPage();
  }

  public String getConnectionName() {
    return connection_name;
  }

  public void setConnectionName(String connection_name) {
    this.connection_name = connection_name;
  }

  public String getOperatorName() {
    return operator;
  }

  public void setOperatorName(String operator) {
    this.operator = operator;
  }

  /**
   * Sets lastStaticPage directly, without the static-page check that setPage applies.
   */
  public void setLastStaticPageSerialized(String stPage) {
    lastStaticPage = stPage;
  }

  public String getTransactionId() {

    return transactionId;
  }

  public void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }

  public String getAddressPrefix() {
    return addressPrefix;
  }

  public void setAddressPrefix(String addressPrefix) {
    this.addressPrefix = addressPrefix;
  }

  /**
   * Each field goes on its own CRLF-terminated, tab-indented line, and the scenario is shown by
   * its id. The transaction id, flag and address prefix are not included.
   */
  public String toString(boolean withAttributes) {
    StringBuffer sb = new StringBuffer("\r\nSessionData:\r\n");
    sb.append("\tabonent = " + (abonent == null ? "null" : abonent) + "\r\n");
    sb.append("\taddress = " + (address == null ? "null" : address) + "\r\n");
    sb.append("\tscenario = " + (scenario == null ? "null" : scenario.getId()) + "\r\n");
    sb.append("\tpage = " + page + "\r\n");
    sb.append("\tlast static page = " + lastStaticPage + "\r\n");
    sb.append("\tconnection name = " + connection_name + "\r\n");
    sb.append("\toperator name = " + operator + "\r\n");
    sb.append("\trestore = " + (isRestore() ? "yes" : "no") + "\r\n");
    sb.append("\tstackPages = " + pagesStack.toString() + "\r\n");
    if (withAttributes) {
      sb.append("\tAttributes:\r\n");
      Object key;
      for (Enumeration enumeration = attributes.keys(); enumeration.hasMoreElements(); ) {
        key = enumeration.nextElement();
        // Entries are appended with no separator between them. getAttribute cannot return null
        // here because the Hashtable holds no null values.
        sb.append("\t\t" + key.toString() + "=" + getAttribute(key).toString());
      }

    }
    return sb.toString();
  }


}
