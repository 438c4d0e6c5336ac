/*
 * An executor that always answers with the same jump. The jump is built once from the init
 * properties and returned on every execute call, whatever the scenario state.
 */
package ru.galrania.smpp.appgw.scenario.impl;

import java.util.Properties;

import ru.galrania.smpp.appgw.scenario.ExecutingException;
import ru.galrania.smpp.appgw.scenario.Executor;
import ru.galrania.smpp.appgw.scenario.ExecutorResponse;
import ru.galrania.smpp.appgw.scenario.Jump;
import ru.galrania.smpp.appgw.scenario.ScenarioInitializationException;
import ru.galrania.smpp.appgw.scenario.ScenarioState;

public class JumpExecutor
    implements Executor
{

    private Jump jump;

    public JumpExecutor()
    {
        jump = null;
    }

    public void init(Properties properties)
        throws ScenarioInitializationException
    {
        if(properties == null)
            throw new ScenarioInitializationException("JumpExecutor could not be initialized with NULL properties.");
        // jump.page must be present and non-blank after trimming. jump.data is optional: it stays
        // null when absent and is trimmed otherwise.
        if(properties.getProperty("jump.page") == null || properties.getProperty("jump.page").trim().length() == 0)
        {
            throw new ScenarioInitializationException("JumpExecutor mandatory initParam \"jump.page\" not specified.");
        } else
        {
            jump = new Jump(properties.getProperty("jump.page").trim(), properties.getProperty("jump.data") != null ? properties.getProperty("jump.data").trim() : null);
            return;
        }
    }

    public ExecutorResponse execute(ScenarioState scenarioState)
        throws ExecutingException
    {
        // Each call creates a new response, but all responses share the single Jump built in init.
        return new ExecutorResponse(jump);
    }
}
