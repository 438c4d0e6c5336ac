/*
 * Resets a session to MAIN_PAGE before the scenario runs and, for an incoming USSD process
 * request, answers straight away with a closing response. Non-USSD messages leave the reply to the
 * scenario by returning null, and any other USSD operation fails pre-processing.
 */
package ru.galrania.smpp.appgw.scenario.impl;

import java.util.Properties;

import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.appgw.scenario.ErrorCode;
import ru.galrania.smpp.appgw.scenario.ScenarioInitializationException;
import ru.galrania.smpp.appgw.scenario.ScenarioPreProcessingException;
import ru.galrania.smpp.appgw.scenario.ScenarioPreProcessor;
import ru.galrania.smpp.appgw.scenario.ScenarioPreProcessorResponse;
import ru.galrania.smpp.appgw.session.SessionData;

public class ClosePhoneSessionScenarioPreProcessor implements ScenarioPreProcessor
{
  private Properties config = null;

  public void init(final Properties properties) throws ScenarioInitializationException
  {
    // Null properties become an empty set, so the message lookup falls back to its default text.
    this.config = properties == null ? new Properties() : properties;
  }

  public ScenarioPreProcessorResponse process( final SessionData sessionData, final MessageData request )
    throws ScenarioPreProcessingException
  {
    // The page is reset on every call, including the null and exception paths.
    sessionData.setPage("MAIN_PAGE");

    if(request.hasUssdServiceOp())
    {
      if(request.getUssdServiceOp()==MessageData.USSD_OP_PROC_SS_REQ_IND)
      {
        MessageData response = new MessageData();
        response.setMessageString(config.getProperty("close.phone.session.message","Processing ..."));
        response.setUssdServiceOp(MessageData.USSD_OP_PROC_SS_REQ_RESP);
        // The reply reuses the user message reference and swaps source and destination so that it
        // goes back to the sender.
        response.setUserMessageReference(request.getUserMessageReference());
        response.setDestinationAddress(request.getSourceAddress());
        response.setSourceAddress(request.getDestinationAddress());

        return new ScenarioPreProcessorResponse(response,true,true,true,2,2);
      }
      else throw new ScenarioPreProcessingException("Unexpected USSD request #"+request.getUssdServiceOp(),ErrorCode.SCENARIO_PRE_PROCESSOR_EXCEPTION);
    }
    return null;
  }
}
