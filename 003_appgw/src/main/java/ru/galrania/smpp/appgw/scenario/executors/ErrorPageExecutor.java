/*
 * Picks where a scenario goes after an error. If the state holds a "lastPageForErrorSupport"
 * attribute, it jumps back to that page, using the value's string form; otherwise it jumps to
 * MAIN_PAGE. No configuration is read, so init does nothing.
 */
package ru.galrania.smpp.appgw.scenario.executors;

import java.util.Properties;

import org.apache.log4j.Category;

import ru.galrania.smpp.appgw.scenario.ExecutingException;
import ru.galrania.smpp.appgw.scenario.Executor;
import ru.galrania.smpp.appgw.scenario.ExecutorResponse;
import ru.galrania.smpp.appgw.scenario.Jump;
import ru.galrania.smpp.appgw.scenario.ScenarioInitializationException;
import ru.galrania.smpp.appgw.scenario.ScenarioState;

public class ErrorPageExecutor implements Executor {

  public static final Category Logger = Category.getInstance( ErrorPageExecutor.class );

  public void init(Properties properties) throws ScenarioInitializationException {
    // do nothing
  }

  /**
   * Only the non-null branch calls useAttributesFromPreviousStep, and its returned string is just
   * logged. The MAIN_PAGE jump passes an empty string where the other jump passes null.
   */
  public ExecutorResponse execute(ScenarioState state) throws ExecutingException {
      Object last_page = state.getAttribute("lastPageForErrorSupport");

      if (last_page!=null){

        String last_use_attr = state.useAttributesFromPreviousStep();

        Logger.debug( "ErrorPageExecutor : use attributes "+last_use_attr);
        Logger.debug( "ErrorPageExecutor : Last page from session data attr: "+last_page);

        return new ExecutorResponse( new Jump( last_page.toString() , null ) );

      }else{
        return new ExecutorResponse( new Jump( "MAIN_PAGE" , "" ) );
      }

  }
}
