/*
 * Goes back one page by reading a Stack of page names kept in scenario state under
 * pages.back.stack and jumping to the entry just below the top. The stack is shared with whatever
 * pushes pages onto it, and each call removes two entries from it.
 */
package ru.galrania.smpp.appgw.scenario.impl;

import java.util.Properties;
import java.util.Stack;

import org.apache.log4j.Category;

import ru.galrania.smpp.appgw.scenario.ExecutingException;
import ru.galrania.smpp.appgw.scenario.Executor;
import ru.galrania.smpp.appgw.scenario.ExecutorResponse;
import ru.galrania.smpp.appgw.scenario.Jump;
import ru.galrania.smpp.appgw.scenario.ScenarioInitializationException;
import ru.galrania.smpp.appgw.scenario.ScenarioState;

public class BackStackExecutor implements Executor
{
	public static final String BACK_STACK_ATTRIBUTE = "pages.back.stack";

	private static final Category cat = Category.getInstance(BackStackExecutor.class);

	public void init(Properties properties) throws ScenarioInitializationException
	{

	}

	public ExecutorResponse execute(ScenarioState state) throws ExecutingException
	{
		Stack back_stack = (Stack) state.getAttribute(BACK_STACK_ATTRIBUTE);
		if (back_stack == null) throw new ExecutingException("back stack is not found in scenario state attributes under name "+
																												 	BACK_STACK_ATTRIBUTE);

		// At least two entries are needed. For example, [A, B] with B on top pops B, then A, and
		// jumps to A, leaving the stack empty.
		if (back_stack.size() < 2) throw new ExecutingException("back stack holds no page to go back to");

		// the top entry is the current page, the one below it is the page to go back to
		back_stack.pop();
		String back_page = (String) back_stack.pop();

		cat.debug("got "+back_page+" from back stack, jumping...");

		return new ExecutorResponse(new Jump(back_page, null));
	}
}
