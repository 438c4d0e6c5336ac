/*
 * Sends the subscriber back to the page stored under the "lastPage" state attribute, or to
 * MAIN_PAGE when that attribute is absent. Any non-null value is accepted and turned into a page
 * name with toString.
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

public class VisitMainOrLastPageExecutor implements Executor {

  public static final Category Logger = Category.getInstance( VisitMainOrLastPageExecutor.class );

  public void init(Properties properties) throws ScenarioInitializationException {
    // do nothing
  }

  /**
   * Before jumping to the stored page, the previous step's attributes are pulled in through
   * useAttributesFromPreviousStep, and the result is logged together with the page found.
   */
  public ExecutorResponse execute(ScenarioState state) throws ExecutingException {
      Object last_page = state.getAttribute("lastPage");

      if (last_page!=null){

        String last_use_attr = state.useAttributesFromPreviousStep();

        Logger.debug( "VisitMainOrLastPageExecutor : use attributes "+last_use_attr);
        Logger.debug( "VisitMainOrLastPageExecutor : Last page from session data attr: "+last_page);

        return new ExecutorResponse( new Jump( last_page.toString() , null ) );

      }else{
        return new ExecutorResponse( new Jump( "MAIN_PAGE" , "" ) );
      }

  }
}
