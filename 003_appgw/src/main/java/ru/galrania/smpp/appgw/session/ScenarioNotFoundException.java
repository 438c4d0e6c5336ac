/*
 * Checked exception whose message is the name given to it.
 */
package ru.galrania.smpp.appgw.session;

public class ScenarioNotFoundException extends Exception
{
	public ScenarioNotFoundException( String name )
	{
		super( name );
	}
	
}
