/*
 * Handles incoming SMPP and USSD messages for a scenario-driven gateway. The Properties overload
 * of init builds the session tracker, the scenario manager and its controller, the session manager
 * and its controller, the global error handler and the scenario executor. The file-name overload
 * only loads properties and delegates to it. process answers a fixed service probe itself and
 * returns nothing for USSD notify confirmations; otherwise it looks up the caller's session,
 * adjusts its page for continue requests, runs the scenario and hands the result to
 * processResponse. processResponse addresses replies back to the sender, picks the USSD operation
 * that keeps or closes the dialogue, builds error replies and removes finished or failed sessions.
 * init must complete before process, which relies on the session manager and executor it creates.
 */
package ru.galrania.smpp.appgw;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Category;

import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.RequestProcessingException;
import ru.galrania.smpp.RequestProcessor;
import ru.galrania.smpp.Response;
import ru.galrania.smpp.appgw.scenario.ErrorCode;
import ru.galrania.smpp.appgw.scenario.ErrorHandler;
import ru.galrania.smpp.appgw.scenario.Scenario;
import ru.galrania.smpp.appgw.scenario.ScenarioErrorReporter;
import ru.galrania.smpp.appgw.scenario.ScenarioExecutor;
import ru.galrania.smpp.appgw.scenario.ScenarioInitializationException;
import ru.galrania.smpp.appgw.scenario.ScenarioResponse;
import ru.galrania.smpp.appgw.scenario.ScenariosManager;
import ru.galrania.smpp.appgw.scenario.SchemesController;
import ru.galrania.smpp.appgw.scenario.impl.GlobalErrorHandler;
import ru.galrania.smpp.appgw.session.AddBannerSmsManager;
import ru.galrania.smpp.appgw.session.ISessionManager;
import ru.galrania.smpp.appgw.session.IllegalRequestTypeException;
import ru.galrania.smpp.appgw.session.ScenarioNotFoundException;
import ru.galrania.smpp.appgw.session.SessionController;
import ru.galrania.smpp.appgw.session.SessionData;
import ru.galrania.smpp.appgw.session.SessionManager;
import ru.galrania.smpp.appgw.session.SessionPersistentManager;
import ru.galrania.smpp.appgw.session.SessionTracker;
import ru.galrania.smpp.appgw.session.SessionTrackingData;
import ru.galrania.smpp.appgw.session.SessionsOverflowException;
import ru.galrania.smpp.appgw.util.Utils;

public class APPGWRequestProcessor implements RequestProcessor {

  private static final Category Log = Category.getInstance( APPGWRequestProcessor.class );
  /**
   * Text sent back, trimmed, in answer to the service probe in process; being public, static and
   * non-final, it is shared by every instance.
   */
  public static String version = " SibInfoConsulting USSDAppGW ";
  /**
   * Set by init, prefixed to log lines and passed to the session manager constructors.
   */
  protected String name = "";
  /**
   * Built in init as either the file-persisting or the in-memory variant; it stays null until
   * then.
   */
  private ISessionManager sessionManager = null;
  private ScenarioExecutor scenarioExecutor = null;
  private ErrorHandler errorHandler;
  /**
   * Becomes true only through session.persistence.showDialogFeature; when on, an empty continue
   * request moves the session to the CONTINUE_OR_FIRST_PAGE page.
   */
  private boolean showDialogContinue;

  public APPGWRequestProcessor() {
  }

  /**
   * Builds collaborators in dependency order: the scenario manager is needed by its controller and
   * by the session manager, and the session manager by its controller and by the executor's
   * processing type.
   */
  public void init( String name, Properties config ) throws ru.galrania.smpp.InitializationException {
    Log.info("Loading " + getClass().getClassLoader().getResourceAsStream(getClass().getName().
        substring(getClass().getName().lastIndexOf(".")+1))+" configuration ...");
    this.name = name;
    // Tracking defaults to on, and the tracker then receives whatever jdbc.* values are present,
    // null for each one absent.
    boolean useSessionTracker = Utils.getBooleanProperty(config, "use.session.tracker", "yes");
    SessionTracker sessionTracker = null;
    if (useSessionTracker) {
      // Create session statistics tracker
      sessionTracker = new SessionTracker(config.getProperty("jdbc.driver"),
                             config.getProperty("jdbc.source"),
                             config.getProperty("jdbc.user"),
                             config.getProperty("jdbc.password"),
                             config.getProperty("session.tracking.type"));
    }
    // Banner support defaults to off, in which case null is handed to the session manager.
    boolean useBannerFeature = Utils.getBooleanProperty(config, "use.banner.sms.feature", "no");
    AddBannerSmsManager addBannerSmsManager = null;
    if (useBannerFeature) {
      addBannerSmsManager = new AddBannerSmsManager(
              config.getProperty("jdbc.driver"),
              config.getProperty("jdbc.source"),
              config.getProperty("jdbc.user"),
              config.getProperty("jdbc.password"));
    }
    // scenario manager
    ScenarioErrorReporter reporter = new ScenarioErrorReporter();
    reporter.init(config);
    // create ScenarioManager
    ScenariosManager scenariosManager = new ScenariosManager(
        config.getProperty("scenarios.repository"),
        config.getProperty("scenarios.properties.file"),
        reporter);
    // shemesController
    long longVal = 0;
    // Each numeric property follows this pattern: a null or parse failure is only logged, the
    // value stays 0, and that 0 is passed on as the interval or limit.
    try {
      longVal = Utils.getLongProperty(config, "schemes.controller.pollinginterval", "60000");
    }catch (NullPointerException e) {
      Log.warn("\"schemes.controller.pollinginterval\" property not specified.");
    } catch (NumberFormatException e) {
      Log.warn("\"schemes.controller.pollinginterval\" property is invalid: "+config.getProperty("schemes.controller.pollinginterval"));
    }

    // Started before the session manager exists, so it has already been started even if a later
    // step of init throws.
    new SchemesController( scenariosManager, "SchemesController", longVal ).startService();
    // create session manager

    longVal = 0;
    try {
      longVal = Utils.getLongProperty(config, "session.timeout", "120000");
    } catch (NullPointerException e) {
      Log.warn("\"session.timeout\" property not specified.");
    } catch (NumberFormatException e) {
      Log.warn("\"session.timeout\" property is invalid: "+config.getProperty("session.timeout"));
    }

    // Session limit given to whichever session manager is built; 500 when the property is absent.
    int intVal = 0;
    try {
      intVal = Utils.getIntProperty(config, "max.sessions.quantity", "500");
    } catch (NullPointerException e) {
      Log.warn("\"max.sessions.quantity\" property not specified.");
    } catch (NumberFormatException e) {
      Log.warn("\"max.sessions.quantity\" property is invalid: "+config.getProperty("max.sessions.quantity"));
    }

    sessionManager = null;
    if (Utils.getBooleanProperty(config, "session.persistence.showDialogFeature", "no")) {
       showDialogContinue = true;
    }
    // Only the file-store variant receives the path and the swap and active-session limits below;
    // a missing path is just warned about and passed as null.
    if (Utils.getBooleanProperty(config, "session.persistence.filestore", "no")) {
      String pathSession = null;
      pathSession = config.getProperty("session.persistence.path", null);
      if (pathSession == null) Log.warn("\"session.persistence.path\" property not specified.");
      int maxActiveSessions=0;
      try {
        maxActiveSessions = Utils.getIntProperty(config, "max.active.sessions.quantity", "500");
      } catch (NullPointerException e) {
        Log.warn("\"max.active.sessions.quantity\" property not specified.");
      } catch (NumberFormatException e) {
        Log.warn("\"max.active.sessions.quantity\" property is invalid: "+config.getProperty("max.active.sessions.quantity"));
      }

      int minIdleSwap=0;
      try {
        // minIdleSwap and maxIdleSwap default to -1 when absent, but stay 0 when the value cannot
        // be parsed.
        minIdleSwap = Utils.getIntProperty(config, "session.persistence.minIdleSwap", "-1");
      } catch (NullPointerException e) {
        Log.warn("\"session.persistence.minIdleSwap\" property not specified.");
      } catch (NumberFormatException e) {
        Log.warn("\"session.persistence.minIdleSwap\" property is invalid: "+config.getProperty("session.persistence.minIdleSwap"));
      }
      int maxIdleSwap=0;
      try {
        maxIdleSwap = Utils.getIntProperty(config, "session.persistence.maxIdleSwap", "-1");
      } catch (NullPointerException e) {
        Log.warn("\"session.persistence.maxIdleSwap\" property not specified.");
      } catch (NumberFormatException e) {
        Log.warn("\"session.persistence.maxIdleSwap\" property is invalid: "+config.getProperty("session.persistence.maxIdleSwap"));
      }

      // existent.session.processing.type is parsed with no catch, so a non-numeric value makes
      // init throw NumberFormatException; the value 2 changes which page process stores as
      // lastPage.
      sessionManager = new SessionPersistentManager(intVal, longVal, Integer.parseInt(config.getProperty("existent.session.processing.type", "1")),
                                scenariosManager, sessionTracker, addBannerSmsManager,pathSession,minIdleSwap, maxIdleSwap, maxActiveSessions, getName());
    } else {
      // session manager
      sessionManager = new SessionManager(intVal, longVal, Integer.parseInt(config.getProperty("existent.session.processing.type", "1")),
                                          scenariosManager, sessionTracker, getName());
      // The in-memory manager gets the banner manager through a setter, while the persistent one
      // takes it in its constructor.
      sessionManager.setAddBannerSmsManager(addBannerSmsManager);
    }

    // sessionController
    longVal = 0;
    try {
      longVal = Utils.getLongProperty(config, "session.controller.pollinginterval", "10000");
    } catch (NullPointerException e) {
      Log.warn("\"session.controller.pollinginterval\" property not specified.");
    } catch (NumberFormatException e) {
      Log.warn("\"session.controller.pollinginterval\" property is invalid: "+config.getProperty("session.controller.pollinginterval"));
    }
    // Started only after the session manager is chosen, since it is constructed around that
    // instance.
    new SessionController( sessionManager, "SessionController", longVal ).startService();
    errorHandler = new GlobalErrorHandler();
    try {
      // A failure to load the global error texts aborts init, because processResponse falls back
      // to this handler whenever it builds an error reply.
      errorHandler.init(config);
    }
    catch (ScenarioInitializationException e) {
      Log.error("Can't load errors", e);
      throw new InitializationException("Can't init GlobalErrorHandler");
    }
    // create scenario executor
    scenarioExecutor = new ScenarioExecutor();
    // The executor receives the same existent-session processing type that the session manager was
    // built with.
    scenarioExecutor.setSessionProcType(sessionManager.getExistentSessionProcessingType());
    Log.info(this.getClass().getClassLoader().getResourceAsStream(getClass().getName().
        substring(getClass().getName().lastIndexOf(".")+1))+" configuration loaded");
  }

  /**
   * Loads properties from a classpath resource of that name and delegates to the Properties
   * overload; a null or blank name is rejected before any lookup.
   */
  public void init( String name, String configFileName ) throws ru.galrania.smpp.InitializationException {
    if( configFileName == null || configFileName.trim().length()== 0 )
      throw new ru.galrania.smpp.InitializationException("Could not load config from NULL.");
      Properties config;
    // try-with-resources closes the stream once the properties are read.
    try (InputStream in = this.getClass().getClassLoader().getResourceAsStream( configFileName )) {
      config = new Properties();
      config.load( in );
    } catch (IOException e) {
      throw new ru.galrania.smpp.InitializationException("Could not load config.", e);
    }
    init( name, config);
  }

  public String getName() {
    return name;
  }

  /**
   * The returned Response always has status 0; scenario and session errors travel as reply text
   * and reach the tracking record only as an error code.
   */
  public Response process( final MessageData request ) throws RequestProcessingException {

    // A fixed probe string is answered directly with the version text, skipping sessions and
    // tracking; source and destination are swapped so the reply returns to the sender.
    if( request.getMessageString().equals("514151617181902") ) { // Service request
        final MessageData message = new MessageData();
        message.setDestinationAddress(request.getSourceAddress());
        message.setSourceAddress(request.getDestinationAddress());
        message.setTransactionId(request.getTransactionId());
        message.setAddressPrefix(request.getAddressPrefix());
        message.setConnectionName(request.getConnectionName());
        // Only when the probe came as a USSD request indication is the reply marked to release the
        // dialogue, echoing the user message reference.
        if( request.hasUssdServiceOp() && request.getUssdServiceOp()==MessageData.USSD_OP_PROC_SS_REQ_IND ) {
          message.setUssdServiceOp( MessageData.USSD_OP_PROC_SS_REQ_RESP ); // Release dialogue network messege
          message.setUserMessageReference( request.getUserMessageReference() );
        }
        message.setMessageString( version.trim() );
        return new Response( 0, new MessageData[] {message});
    }
    // Notify confirmations end here with null, so nothing is sent, tracked or saved for them.
    if( request.hasUssdServiceOp() && request.getUssdServiceOp()==MessageData.USSD_OP_SS_NOTIFY_CONF ) {
         return null; // USSD notification
      }

    // Built before the session lookup so the exception paths below can still record an error code
    // for this source and destination.
    final SessionTrackingData trackingData =
        new SessionTrackingData(request.getSourceAddress(), request.getDestinationAddress(), request.getMessageString());
    ProcessingResponse response;
    try {
      final SessionData sessionData = sessionManager.getSessionData( request );
   // Only an existing session that has a current page and is reached by a USSD request indication
   // is adjusted before execution.
   if( sessionData != null && sessionData.getPage()!=null && request.hasUssdServiceOp() && request.getUssdServiceOp()==MessageData.USSD_OP_PROC_SS_REQ_IND ) {
     // Empty or whitespace-only text counts as continue: unless the session already sits on
     // CONTINUE_OR_FIRST_PAGE, lastPage is set from the last static page for processing type 2, or
     // from the current page otherwise.
     if( request.getMessageString().trim().equals("") ) { // Continue
       if (!sessionData.getPage().equals("CONTINUE_OR_FIRST_PAGE")) {
         if (sessionManager.getExistentSessionProcessingType() == 2) {
           sessionData.setAttribute("lastPage", sessionData.getLastStaticPage());
           Log.debug(getName() + ":" + " showDialogFeature is "+(showDialogContinue ? "On" : "Off" )+". Last page = "+sessionData.getLastStaticPage());
         } else {
           sessionData.setAttribute("lastPage", sessionData.getPage());
           Log.debug( getName() + ":" + " showDialogFeature is "+(showDialogContinue ? "On" : "Off" )+". Last page = "+sessionData.getPage());
         }
       }
       // When the session stopped on an error page, the last non-error page recorded by the block
       // below is stored again through setAttributePrevStep.
       if (sessionData.getScenario().getPageById(sessionData.getPage()) != null && sessionData.getScenario().getPageById(sessionData.getPage()).isErrorPage()) {
         Object lastPageForErrorSupport = sessionData.getAttribute("lastPageForErrorSupport");
         if (lastPageForErrorSupport!=null)
           sessionData.setAttributePrevStep("lastPageForErrorSupport", lastPageForErrorSupport);
       }
       if (showDialogContinue) {
         // showDialog feature support
         sessionData.setPage("CONTINUE_OR_FIRST_PAGE");
       }
     } else { // No continue
       // Any other text clears the restore and reuse flags and drops the current page before the
       // scenario runs.
       Log.debug("!!! Before clearRestoreAndUsedOldOne "+sessionData.isRestore()+sessionData.isUsedOldOne());
       sessionData.clearRestoreAndUsedOldOne();
       sessionData.setPage( null );
     }
    }
    // Records the current page as lastPageForErrorSupport whenever it is a known non-error page;
    // the error-page branch above reads it on a later continue.
    if (sessionData!=null && sessionData.getPage() != null && sessionData.getScenario() != null && sessionData.getScenario().getPageById(sessionData.getPage()) != null && !sessionData.getScenario().getPageById(sessionData.getPage()).isErrorPage())
      sessionData.setAttribute( "lastPageForErrorSupport", sessionData.getPage());
      // Scenario and page are captured before execution and the target page after it, so the
      // tracking record shows the transition.
      trackingData.setScenario(sessionData.getScenario() == null ? "" : sessionData.getScenario().getId());
      trackingData.setCurrentPage(sessionData.getPage() == null ? "" : sessionData.getPage());
      // The executor advances the session, then processResponse addresses the messages and may
      // remove the session.
      response = processResponse(request, sessionData.getScenario(), scenarioExecutor.execute(sessionData, request));
      trackingData.setErrorCode(response.getErrorCode());
      trackingData.setTargetPage(sessionData != null && sessionData.getPage() != null ? sessionData.getPage() : "");
      trackingData.setSessionId(sessionData != null && sessionData.getSessionId() != null ? sessionData.getSessionId() : "unknown");
      trackingData.setFlag(sessionData != null && sessionData.getFlag() != null ? sessionData.getFlag() : "");
      trackingData.setConnectionName(sessionData != null && sessionData.getConnectionName() != null ? sessionData.getConnectionName() : "-");

      trackingData.setOperatorName(sessionData != null && sessionData.getOperatorName() != null ? sessionData.getOperatorName() : "-");
      if (sessionData != null) {
        // Pushes the page reached, or "-" when there is none, onto the session's page stack after
        // each processed request.
        sessionData.addPageToStack(sessionData.getPage() == null ? "-" : sessionData.getPage());
      }
    } catch (SessionsOverflowException e) {
      Log.warn(getName() + ": " + e.getMessage(),e);
      response = processResponse(request, null, new ScenarioResponse(ErrorCode.MAX_SESSIONS_QUANTITY_REACHED));
      trackingData.setErrorCode(response.getErrorCode());
    } catch (ScenarioNotFoundException e) {
      Log.warn(getName() + ": " + e.getMessage(),e);
      response =  processResponse(request, null, new ScenarioResponse(ErrorCode.SCENARIO_NOT_FOUND));
      trackingData.setErrorCode(response.getErrorCode());
    } catch (IllegalRequestTypeException e) {
      Log.warn(getName() + ": " + e.getMessage(),e);
      response =  processResponse(request, null, new ScenarioResponse(ErrorCode.INVALID_REQUEST_TYPE));
      trackingData.setErrorCode(response.getErrorCode());
    }
    // Tracking and saving run on every path that gets this far; the save key joins source and
    // destination with a dot, e.g. 111 and 222 give 111.222.
    sessionManager.trackSession(trackingData);
    sessionManager.saveSession(request.getSourceAddress() + '.' + request.getDestinationAddress());
    return new Response( 0, response.getMessages());
  }

  /**
   * Success returns early with code 0, removing the session only when the scenario ended; every
   * failure removes the session and carries the global error code.
   */
  private ProcessingResponse processResponse(final MessageData request, Scenario scenario, ScenarioResponse response) {
    ProcessingResponse processResponse = new ProcessingResponse();
    if (response.isSuccess()) {
      MessageData[] results = response.getResponse();
      if (results != null) {
        // Each message is addressed back to the sender and keeps the request's connection, prefix
        // and transaction id; only the first gets the USSD operation and user message reference.
        for (int i=0; i<results.length; i++) {
          MessageData msg = results[i];
          msg.setDestinationAddress( request.getSourceAddress() );
          msg.setSourceAddress( request.getDestinationAddress() );
          msg.setConnectionName(request.getConnectionName());
          if (request.hasAddressPrefix())
            msg.setAddressPrefix(request.getAddressPrefix());
          if (request.hasTransactionId())
	    msg.setTransactionId( request.getTransactionId() );
          if (i==0) {
            if (request.hasUssdServiceOp())
              msg.setUserMessageReference( request.getUserMessageReference() );
            switch( request.getUssdServiceOp() ) {
              // For operation value -1, SMS mode 2 marks the session initiator as 2 and opens a
              // network USSD dialogue; mode 1 only logs, and other modes keep the operation the
              // scenario set.
              case -1:
              if (scenario.getSms() == 2) {
                sessionManager.setSessionInitiator( request, 2);
                msg.setUssdServiceOp( MessageData.USSD_OP_SS_REQUEST_REQ ); //Initialize network USSD dialogue
                Log.debug("Proc SMS: isEnd: " + response.isEnd() + " op: " + msg.getUssdServiceOp() + " initiator: " + sessionManager.getSessionInitiator( request ) + " Initialize network USSD session.");
              } else {
                if ( scenario.getSms() == 1) {
                  Log.debug("Proc SMS: isEnd: " + response.isEnd() + " op: " + msg.getUssdServiceOp() + " initiator: " + sessionManager.getSessionInitiator( request ) + " Initialize SMS dialog.");
                }
              }
              break;

              // USSD mode 2 marks the initiator; the dialogue stays open with SS_REQUEST_REQ only
              // when the scenario has not ended and the mode is 2, so mode 1 with isEnd false
              // still releases it.
              case MessageData.USSD_OP_PROC_SS_REQ_IND:
              // The initiator is set on the session of the request (source.destination).
              if (scenario.getUssd() == 2) {
                sessionManager.setSessionInitiator( request, 2);
              }
              if (response.isEnd() || scenario.getUssd() != 2) {
                msg.setUssdServiceOp( MessageData.USSD_OP_PROC_SS_REQ_RESP ); // Release dialogue network messege
              }	else {
                msg.setUssdServiceOp( MessageData.USSD_OP_SS_REQUEST_REQ ); //Initialize network USSD dialogue
              }
              Log.debug("Proc proc_req_ind: isEnd: " + response.isEnd() + " op: " + msg.getUssdServiceOp() + " initiator: " + sessionManager.getSessionInitiator( request ));
              break;

              // On a confirmation of a network request, an ended scenario closes with a notify
              // request when the initiator is 2 and with a release otherwise; an unfinished one
              // sends the next request.
              case MessageData.USSD_OP_SS_REQUEST_CONF:
              if (response.isEnd()) {
                if (sessionManager.getSessionInitiator( request ) == 2) {
                  msg.setUssdServiceOp( MessageData.USSD_OP_SS_NOTIFY_REQ );
                } else {
                  msg.setUssdServiceOp( MessageData.USSD_OP_PROC_SS_REQ_RESP ); // Release dialogue network messege
                }
              }	else {
                msg.setUssdServiceOp( MessageData.USSD_OP_SS_REQUEST_REQ ); //Send USSD dialogue message
              }
              Log.debug("Proc req_conf: isEnd: " + response.isEnd() + " op: " + msg.getUssdServiceOp() + " initiator: " + sessionManager.getSessionInitiator( request ));
              break;

              // Other operations keep the operation the scenario set on the first message and are
              // only logged.
              default:
                Log.warn( "USSD operation" + request.getUssdServiceOp() + " not supported in scenario response processing." );
                break;
            } // switch
          }
        // Runs once per message with the same array; an empty array never reaches it, which leaves
        // messages null.
        processResponse.setMessages(results);
        }
      } else {
        // A success without messages still yields code 0, with null messages passed on by process.
        Log.warn("ScenarionResponse contains NULL response.");
      }
      // On success only an ended scenario drops the session, so an unfinished dialogue keeps its
      // state for the next request.
      if( response.isEnd() ) {
        sessionManager.removeSession( request );
      }
      processResponse.setErrorCode(0);
      return processResponse;
    } else {
      // Error text is chosen in order: the exception message when the scenario error code is -1,
      // then the scenario's own error handler, then the global handler keyed by the global error
      // code.
      MessageData error = null;
      if (response.getScenarioErrorCode() == -1) { // Error message from exception
        String message = response.getErrorMessage();
        // A null exception message leaves error null, so the global handler is tried next.
        if( message == null )
          Log.warn("Error message from ExecutingException is NULL.");
          else {
          error = new MessageData();
          error.setMessageString(message);
        }
      } else if (scenario != null && scenario.hasErrorHandler()) {
        // A throwing handler is logged and treated as having no text for this code.
        try {
          error = scenario.getErrorHandler().getError(response.getScenarioErrorCode());
        } catch( Exception e ) {
          Log.warn("Scenario "+( scenario == null ? "" : "#"+scenario.getId()+" " )+"ErrorHandler exception: ", e);
          error = null;
        }
      }
      if (error == null) {
        try {
          error = errorHandler.getError(response.getGlobalErrorCode());
        } catch (Exception e) {
          Log.warn("ErrorHandler exception: ", e);
        }
      }
      // Addressed like a success message; a request indication always gets a release, and a
      // confirmation gets a notify request when the initiator is 2, otherwise a release.
      if (error!=null) {
        error.setDestinationAddress(request.getSourceAddress());
        error.setSourceAddress(request.getDestinationAddress());
        error.setConnectionName(request.getConnectionName());
        if (request.hasAddressPrefix())
          error.setAddressPrefix(request.getAddressPrefix());
        if (request.hasTransactionId())
          error.setTransactionId( request.getTransactionId() );
        if (request.hasUssdServiceOp()) {
	  error.setUserMessageReference(request.getUserMessageReference());
          switch(request.getUssdServiceOp()) {
            case MessageData.USSD_OP_PROC_SS_REQ_IND:
              error.setUssdServiceOp( MessageData.USSD_OP_PROC_SS_REQ_RESP ); // Release dialogue network messege
              break;
            case MessageData.USSD_OP_SS_REQUEST_CONF:
              if (sessionManager.getSessionInitiator( request ) == 2) {
                error.setUssdServiceOp( MessageData.USSD_OP_SS_NOTIFY_REQ );
              } else {
                  error.setUssdServiceOp( MessageData.USSD_OP_PROC_SS_REQ_RESP ); // Release dialogue network messege
              }
              break;
            default:
              Log.warn( "USSD operation" + request.getUssdServiceOp() + " not supported in scenario response processing." );
              break;
          } // switch
        }
        // When no handler produced text, messages stay null and no error reply goes out.
        processResponse.setMessages(new MessageData[]{error});
      }
    }
    // Every failed result ends the session, whatever state the scenario was in.
    sessionManager.removeSession( request );
    processResponse.setErrorCode(response.getGlobalErrorCode());
    return processResponse;
  }


  /**
   * Holder pairing the error code used for tracking with the messages returned to the sender, 0
   * and null by default; as a non-static inner class, each instance keeps a reference to its
   * processor.
   */
  class ProcessingResponse {

    private int errorCode;
    private MessageData[] messages;

    public ProcessingResponse() {
    }

    public ProcessingResponse(int errorCode, MessageData[] messages) {
      this.errorCode = errorCode;
      this.messages = messages;
    }

    public int getErrorCode() {
      return errorCode;
    }

    public void setErrorCode(int errorCode) {
      this.errorCode = errorCode;
    }

    public MessageData[] getMessages() {
      return messages;
    }

    public void setMessages(MessageData[] messages) {
      this.messages = messages;
    }
  }
}
