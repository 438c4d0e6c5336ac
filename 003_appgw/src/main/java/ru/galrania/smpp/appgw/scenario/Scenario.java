package ru.galrania.smpp.appgw.scenario;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import ru.galrania.smpp.appgw.scenario.resources.ScenarioResourceBundle;

/**
 * The <code>Scenario</code> class represents the application scenario.
 * It has unique identifier, pages collection, USSD and SMS phases identifies
 * and preprocessor and state change processor. This class also registers
 * additional named pages ("shortcuts"),
 * initializes preprocessor and state change processor.
 */
public class Scenario
{
  /**
   * USSD phase values for the ussd field. 0 means the scenario is not reachable over USSD, and
   * validate() accepts SMS over USSD only together with phase 2.
   */
  public static final int SCENARIO_USSD_NO = 0;
  public static final int SCENARIO_USSD_PHASE_1 = 1;
  public static final int SCENARIO_USSD_PHASE_2 = 2;
  /**
   * SMS values for the sms field. They reuse the numbers 0..2, so SCENARIO_SMS_USSD has the same
   * value as SCENARIO_USSD_PHASE_2.
   */
  public static final int SCENARIO_SMS_NO = 0;
  public static final int SCENARIO_SMS_YES = 1;
  public static final int SCENARIO_SMS_USSD = 2;
  public static final String DEFAULT_STARTPAGE_ID = "MAIN_PAGE";

  /** Scenario identifier */
  private String id = null;
  /** Page identifier of page (snippet) to use as common error (global page) */
  private String globalErrorPage = null;
  /** Page identifier of page (snippet) to reply with when a requested
      shortcut is not registered */
  private String wrongShortcutPage = null;
  /** A flag indicates that the scenario is active */
  private boolean active = false;
  /** A scenario preprocessor instance */
  private ScenarioPreProcessor preProcessor = null;
  /** A scenario postprocessor instance */
  private ScenarioStateProcessor postProcessor = null;
  /**
   * Null until setErrorHander is given a non-blank class name.
   */
  private ErrorHandler errorHandler = null;
  /** Pages collection */
  private HashMap pages = new HashMap();
  /** Shortcut collection represented as a HashMap of shortcut name to page
      pairs */
  private HashMap shortCuts = new HashMap();
  /** Scenario resources bundles collection */
  private HashMap resources = new HashMap();
  /**
   * These names are kept exactly as passed, without trimming, and are used only by toString().
   * Each is set only after init() on the loaded instance returned normally.
   */
  private String preProcessorName=null;
  private String postProcessorName=null;
  private String errorHandlerName=null;
  /** USSD phase this scenario is active in */
  private int ussd = SCENARIO_USSD_NO;
  /** Is SMS phase in this scenario at all */
  private int sms = SCENARIO_SMS_NO;
  /**
   * Set only from outside. Nothing in this class reads it except the getter.
   */
  private boolean loadError = false;

  /**
   * Values are stored as given. validate() later checks the ussd/sms combination and may reset
   * sms.
   */
  public Scenario(String id, int ussd, int sms) throws ScenarioInitializationException
  {
    setId(id);
    setUssd(ussd);
    setSms(sms);
  }

  /**
   * Loads the trimmed class name. A public static no-arg getInstance() is preferred. The public
   * no-arg constructor is used only when that method does not exist. init() runs on every call, so
   * an instance shared through getInstance() is re-initialised with these properties. A null or
   * blank name leaves the current processor unchanged. Any other failure, including a
   * ClassCastException, is wrapped in ScenarioInitializationException. One thrown by init() is
   * rethrown as is.
   */
  protected void setPreProcessor(String preProcessor, Properties initProperties)
    throws ScenarioInitializationException
  {
    if (preProcessor != null && !preProcessor.trim().equals("")) {
      try {
        Class c = Class.forName(preProcessor.trim());
        try { // first try singleton constructor method
          Method getInstance = c.getMethod("getInstance", null);
          this.preProcessor =
            (ScenarioPreProcessor) getInstance.invoke(c, null);
        }
        catch (NoSuchMethodException e) { // assume public constructor
          this.preProcessor = (ScenarioPreProcessor) c.newInstance();
        }
        this.preProcessor.init(initProperties);
        preProcessorName = preProcessor;
      }
      catch (Exception e) {
        if (e instanceof ScenarioInitializationException)
          throw (ScenarioInitializationException) e;
        throw new ScenarioInitializationException("Could not initialize "+
            "ScenarioPreProcessor \"" + preProcessor.trim() + "\".", e);
      }
    }
  }

  /**
   * Same loading rules as setPreProcessor, producing the ScenarioStateProcessor.
   */
  protected void setPostProcessor(String postProcessor, Properties initProperties)
    throws ScenarioInitializationException
  {
    if (postProcessor != null && !postProcessor.trim().equals("")) {
      try {
        Class c = Class.forName(postProcessor.trim());
        try { // first try singleton constructor method
          Method getInstance = c.getMethod("getInstance", null);
          this.postProcessor =
            (ScenarioStateProcessor) getInstance.invoke(c, null);
        }
        catch (NoSuchMethodException e) { // assume public constructor
          this.postProcessor = (ScenarioStateProcessor) c.newInstance();
        }
        this.postProcessor.init(initProperties);
        postProcessorName=postProcessor;
      }
      catch (Exception e) {
        if (e instanceof ScenarioInitializationException)
          throw (ScenarioInitializationException) e;
        throw new ScenarioInitializationException
          ("Could not initialize ScenarioPostProcessor \"" + postProcessor.trim() + "\".", e);
      }
    }
  }

  /**
   * Same loading rules as setPreProcessor, producing the ErrorHandler.
   */
  protected void setErrorHander(String errorHandler, Properties initProperties)
    throws ScenarioInitializationException
  {
    if (errorHandler != null && !errorHandler.trim().equals("")) {
      try {
        Class c = Class.forName(errorHandler.trim());
        try { // first try singleton constructor method
          Method getInstance = c.getMethod("getInstance", null);
          this.errorHandler =
            (ErrorHandler) getInstance.invoke(c, null);
        }
        catch (NoSuchMethodException e) { // assume public constructor
          this.errorHandler = (ErrorHandler) c.newInstance();
        }
        this.errorHandler.init(initProperties);
        errorHandlerName=errorHandler;
      }
      catch (Exception e) {
        if (e instanceof ScenarioInitializationException)
          throw (ScenarioInitializationException) e;
        throw new ScenarioInitializationException("Could not initialize "+
            "ErrorHandler \"" + errorHandler.trim() + "\".", e);
      }
    }
  }

  /**
   * The map is stored by reference. A null map is allowed, and getResourcesBundle then returns
   * null for every name.
   */
  protected void setResources(HashMap resources)
  {
    this.resources = resources;
  }

  public ScenarioResourceBundle getResourcesBundle(String name)
  {
    if (resources == null)
      return null;
    return (ScenarioResourceBundle) resources.get(name);
  }

  public String getId()
  {
    return id;
  }

  private void setId(String id)
  {
    this.id = id;
  }

  public int getUssd()
  {
    return ussd;
  }

  private void setUssd(int ussd)
  {
    this.ussd = ussd;
  }

  public int getSms()
  {
    return sms;
  }

  private void setSms(int sms)
  {
    this.sms = sms;
  }

  /**
   * Pages without an id are ignored. A page whose id is already present replaces the earlier page.
   */
  protected void addPage(Page page)
  {
    if (page != null && page.getId() != null)
      pages.put(page.getId(), page);
  }

  /**
   * Maps the name to the Page object itself, not to its id. Shortcuts without a name or page are
   * dropped, and a repeated name overwrites the earlier one.
   */
  protected void addShortCut(ShortCut shortCut)
  {
    if (shortCut != null && shortCut.getName() != null &&
      shortCut.getPage() != null)
    {
      shortCuts.put(shortCut.getName(), shortCut.getPage());
    }
  }

  protected int getPageCount()
  {
    return (pages == null) ? 0 : pages.size();
  }

  public Page getPageById(String id)
  {
    return (Page) pages.get(id);
  }


  /**
   * An unknown name falls back to the wrong-shortcut page. The result is null if no such page is
   * set, or if its id has no registered page.
   */
  public Page getPageByShortCut(String shortcut)
  {
    Page result = null;
    result = (Page) shortCuts.get(shortcut);
    if (result == null) {
      if (hasWrongShortcutPage())
        result = getPageById(getWrongShortcutPage());
    }
    return result;
  }


  public boolean isActive()
  {
    return active;
  }

  /**
   * A scenario with no pages stays inactive. The method returns the resulting state.
   */
  protected boolean activate()
  {
    if (!active && pages.size() > 0) {
      active = true;
    }
    return active;
  }

  protected void deactivate()
  {
    active = false;
  }

  public boolean containsShortCut(String shortCut)
  {
    return shortCuts.containsKey(shortCut);
  }

  public ScenarioPreProcessor getPreProcessor()
  {
    return preProcessor;
  }

  public ScenarioStateProcessor getPostProcessor()
  {
    return postProcessor;
  }

  public ErrorHandler getErrorHandler()
  {
    return errorHandler;
  }

  public boolean hasPreProcessor()
  {
    return getPreProcessor() != null;
  }

  public boolean hasPostProcessor()
  {
    return getPostProcessor() != null;
  }

  public boolean hasErrorHandler()
  {
    return getErrorHandler() != null;
  }

  public String getGlobalErrorPage()
  {
    return globalErrorPage;
  }

  public void setGlobalErrorPage(String globalErrorPage)
  {
    this.globalErrorPage = globalErrorPage;
  }

  public boolean hasWrongShortcutPage()
  {
    return wrongShortcutPage != null;
  }

  public String getWrongShortcutPage()
  {
    return wrongShortcutPage;
  }

  protected void setWrongShortcutPage(String wrongShortcutPage)
  {
    this.wrongShortcutPage = wrongShortcutPage;
  }

  /**
   * Multi-line dump with CRLF line ends. Pages and shortcuts come out in HashMap iteration order.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("SCENARIO: ID=" + getId() + "; active=" + (isActive()?"YES":"NO") +
        "; USSD=" + getUssd() + "; SMS=" + getSms() + "\r\n");
    if (hasPreProcessor())
      sb.append("PRE-PROCESSOR: " + preProcessorName + "\r\n");
    if (hasPostProcessor())
      sb.append("POST-PROCESSOR: " + postProcessorName + "\r\n");
    if (hasErrorHandler())
      sb.append("ERROR HANDLER: " + errorHandlerName + "\r\n");

    Iterator it = pages.values().iterator();
    while (it.hasNext()) {
      Page p = (Page) it.next();
      sb.append(p.toString());
    }
    if (shortCuts.size() > 0)
      sb.append("\r\n");
    it = shortCuts.keySet().iterator();
    while (it.hasNext()) {
      Object key = it.next();
      Page sc = (Page) shortCuts.get(key);
      sb.append("SHORT CUT: key #" + key + "; value #"+ sc.getId() + "\r\n");
    }
    sb.append("\r\nEND_SCENARIO\r\n");
    return sb.toString();
  }

  /**
   * Validates scenario for restricted conditions. This method returns
   * a list of ValidationMessage objects notifying of following abnormal situations:
   *  - scenario is reachable via SMS over USSD but has no USSD phase 2;
   *  - scenario has no USSD phase and SMS phases;
   *  - scenario has no pages;
   *  - pages of the scenario are not valid.
   * @param smeAddress SME (application) address to whose this scenario belongs
   * @param reporter a reporter passed to page validation
   * @return list of validation messages
   */
  public List validate(String smeAddress, ScenarioErrorReporter reporter)
  {
    List result = new ArrayList();
    // SMS over USSD needs USSD phase 2. Otherwise a level-1 message is added and sms is downgraded
    // to SCENARIO_SMS_NO, so validate() changes the scenario. Example: ussd=1, sms=2 gives sms=0
    // and no "unreachable" message. ussd=0, sms=2 gives both messages.
    if (getSms() == SCENARIO_SMS_USSD &&
        getUssd() != SCENARIO_USSD_PHASE_2)
    {
      result.add(new ValidationMessage(1,
          smeAddress + " scenarios. Scenario #" + getId() +
          " is unreachable via SMS."));
      setSms(SCENARIO_SMS_NO);
    }
    if (getUssd() == SCENARIO_USSD_NO && getSms() == SCENARIO_SMS_NO)
    {
      result.add(new ValidationMessage(2,
        smeAddress + " scenarios. Scenario #" + getId() +
          " is unreachable."));
    }
    // An empty scenario skips page validation, and activate() will refuse it.
    if (pages.size() == 0) {
      result.add(new ValidationMessage(2,
          smeAddress + " scenarios. Scenario #" + getId() + " is empty."));
    }
    else {
      Iterator it = pages.values().iterator();
      while (it.hasNext()) {
        result.addAll(((Page)it.next()).validate(smeAddress, getId(), reporter));
      }
    }
    // A level-0 "validated" message is always appended, so the list is never empty.
    result.add(new ValidationMessage(0,
        smeAddress + " scenarios. Scenario #" + getId() + " validated."));
    return result;
  }


  public boolean isLoadError() {
    return loadError;
  }

  public void setLoadError(boolean loadError) {
    this.loadError = loadError;
  }

}
