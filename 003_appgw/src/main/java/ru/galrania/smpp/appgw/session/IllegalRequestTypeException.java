/*
 * Checked exception whose message is the abonent given to it.
 */
package ru.galrania.smpp.appgw.session;

public class IllegalRequestTypeException extends Exception
{
	public IllegalRequestTypeException( String abonent )
	{
		super( abonent );
	}
	
}
