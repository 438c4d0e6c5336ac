/*
 * Pluggable action that Page creates by reflection and sets up through init; execute then turns
 * the scenario state into a response.
 */
package ru.galrania.smpp.appgw.scenario;

import java.util.Properties;

public interface Executor
{
    void init(Properties config)
            throws ScenarioInitializationException;

    ExecutorResponse execute(ScenarioState state)
            throws ExecutingException;
}
