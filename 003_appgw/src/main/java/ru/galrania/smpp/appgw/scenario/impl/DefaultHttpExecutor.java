/*
 * Hands a scenario step to an external HTTP service and turns its plain-text reply into one
 * outgoing message. init checks and keeps an http URL and a GET or POST method. execute sends the
 * state's address and abonent, plus optional scenario, page and question fields, as form
 * parameters. It then requires status 200, a text/plain type and a positive length, reads the body
 * in the declared charset, and sets the session-close flag from the close.session header.
 */
package ru.galrania.smpp.appgw.scenario.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Category;

import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.appgw.scenario.ErrorCode;
import ru.galrania.smpp.appgw.scenario.ExecutingException;
import ru.galrania.smpp.appgw.scenario.ExecutorResponse;
import ru.galrania.smpp.appgw.scenario.ScenarioInitializationException;
import ru.galrania.smpp.appgw.scenario.ScenarioState;

public class DefaultHttpExecutor extends AbstractSQLExecutor
{

	private static final Category Log = Category.getInstance( DefaultHttpExecutor.class );
	
	public static final String CLOSE_SESSION_HEADER = "close.session";

	private URL url;
	private String requestMethod;

	public void init( Properties properties ) throws ScenarioInitializationException
	{
		if( properties.getProperty("url") == null )
		{
			throw new ScenarioInitializationException( "Could not init DefaultHttpExecutor. Invalid URL - " + "null" );
		}
		try
		{
			url = new URL( properties.getProperty("url") );
		}
		catch( MalformedURLException e )
		{
			throw new ScenarioInitializationException( "Could not init DefaultHttpExecutor. Invalid URL: " + properties.getProperty("url"), e);
		}
		// Only plain http is accepted, so an https URL fails here.
		if( !url.getProtocol().trim().equalsIgnoreCase( "http" ) )
			throw new ScenarioInitializationException( "Could not init DefaultHttpExecutor. Invalid URL protocol - " + url.getProtocol() );
		

		if (properties.getProperty("method")==null)
			throw new ScenarioInitializationException( "Could not init DefaultHttpExecutor. Invalid method - null" );

		// The method is matched ignoring case, so get or Post both work, and it is stored in upper
		// case for setRequestMethod and the later POST check.
		if (properties.getProperty("method").equalsIgnoreCase("get"))
			requestMethod = "GET";
		else if (properties.getProperty("method").equalsIgnoreCase("post"))
			requestMethod = "POST";
		else
		 throw new ScenarioInitializationException( "Could not init DefaultHttpExecutor. Invalid requestMethod - " +
		 														properties.getProperty("method") );

  }

	public ExecutorResponse execute( ScenarioState state ) throws ExecutingException
	{
   	Log.debug("Executing DefaultHttpExecutor: "+url.toString());
   	Log.debug("Address #"+state.getAddress()+"; Abonent #"+state.getAbonent()+
  							"; ScenarioId #"+state.getScenarioId()+"; PageId #"+state.getPageId()+
   							"; Question #"+state.getQuestion());

		HttpURLConnection connection = null;
		InputStream is = null;

		String content = null;
		boolean closeSession = false;

		try
		{
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod( requestMethod );
			connection.setDoOutput( true );
			connection.setRequestProperty( "Content-type", "application/x-www-form-urlencoded");

			// For example, address 1234, abonent 79001234567 and question 3, with no scenario or
			// page, give address=1234&abonent=79001234567&question=3.
			StringBuffer params = new StringBuffer("");
			params.append("address=");
			params.append(state.getAddress());
			params.append("&");
			params.append("abonent=");
			params.append(state.getAbonent());
			if (state.getScenarioId()!=null)
			{
				params.append("&");
				params.append("scenarioID=");
				params.append(state.getScenarioId());
			}
			if (state.getPageId()!=null)
			{
				params.append("&");
				params.append("pageID=");
				params.append(state.getPageId());
			}
			// Question values below zero are left out, so 0 is still sent.
			if (state.getQuestion()>-1)
			{
				params.append("&");
				params.append("question=");
				params.append(Integer.toString(state.getQuestion()));
			}

			if (requestMethod.equals("POST")) {
				// Content-Length is the character count of the parameters, which equals the bytes
				// written when every character is single-byte.
				connection.setRequestProperty("Content-Length", Integer.toString(params.length()));

				OutputStream o = connection.getOutputStream();
				o.write(params.toString().getBytes());
				o.flush();
				o.close();
			} else
				// A GET sends them as the query of its URL, since a body would turn it into a POST.
				connection = (HttpURLConnection)new URI(url.getProtocol(), url.getAuthority(), url.getPath(),
						(url.getQuery() == null ? "" : url.getQuery() + "&") + params, null).toURL().openConnection();
		}
		catch( Exception e )
		{
			// Any failure while building the request, including URI syntax errors from the GET
			// branch, is reported as HTTP_REQUEST_EXCEPTION.
			Log.error( "Could not prepare HTTP request.", e );
			throw new ExecutingException( "Could not prepare HTTP request.", e, ErrorCode.HTTP_REQUEST_EXCEPTION );
		}
    try
    {
    	// getResponseCode sends the request and waits for the reply, so connection errors surface
    	// here as HTTP_RESPONSE_EXCEPTION. A non-200 status throws an ExecutingException, which
    	// the IOException handler does not catch.
    	if( connection.getResponseCode()!=HttpURLConnection.HTTP_OK)
    		throw new ExecutingException( "Bad HTTP response code #"+connection.getResponseCode()+".", ErrorCode.HTTP_BAD_RESPONSE_CODE );
    }catch (IOException e){
  		Log.error( "Could not get HTTP response.", e );
			throw new ExecutingException( "Could not get HTTP response.", e, ErrorCode.HTTP_RESPONSE_EXCEPTION );
    }
		try
		{
			// The status check has already made the request, so connect has no further effect
			// here.
			connection.connect();
			String contentType = connection.getContentType();
			 if (contentType==null || (contentType.toLowerCase().indexOf("text/plain")==-1))
              throw new ExecutingException( "Invalid HTTP response content type" + ( contentType==null?".":": "+contentType+".") , ErrorCode.HTTP_BAD_RESPONSE_TYPE );
			Log.debug("Content type: "+contentType);

      int contentLength = connection.getContentLength();
      // An unknown length (-1, as with a chunked reply) or an empty body is refused, because the
      // buffer is sized from this value.
      if( contentLength == -1 || contentLength == 0 )
        throw new ExecutingException( "Invalid HTTP response content length: " + contentLength + ".", ErrorCode.HTTP_BAD_RESPONSE_LENG );
      Log.debug("Content length: "+contentLength);
			is = (InputStream) connection.getContent();

      byte[] c = new byte[contentLength];
      // a single read may return only part of the body
      int off = 0;
      while (off < c.length) {
        int n = is.read(c, off, c.length - off);
        // A short body ends the loop at end of stream, leaving the remaining bytes zero.
        if (n == -1) break;
        off += n;
      }
      is.close();

      String charset = null;
      try{
        if (contentType.indexOf("charset=")>-1)
        {
        	 // The charset runs from after charset= to the next semicolon or the end; for example,
        	 // text/plain; charset=UTF-8 gives UTF-8. The empty getBytes call only checks that the
        	 // name is supported, and any failure falls back to the platform default.
        	 int end = contentType.indexOf(";",contentType.indexOf("charset="));
        	 charset = contentType.substring(contentType.indexOf("charset=")+8, end == -1 ? contentType.length() : end);
           new String("").getBytes(charset);
           Log.debug("Content encoding: "+charset);
        }else if (connection.getContentEncoding()!=null){
        	 charset = connection.getContentEncoding();
        	 new String("").getBytes(charset);
           Log.debug("Content encoding: "+charset);
        }else{
        	Log.warn( "Content encoding not specified." );
        }
      }catch (Exception e){
      	Log.warn( "Could not get content encoding.", e );
      	charset = null;
      }
			if (charset==null)
				content = new String(c);
			else
				content = new String(c,charset);
		}
		catch( IOException e )
		{
			Log.error( "Could not get HTTP response.", e );
			// On a read failure the stream and connection are released before the error is
			// rethrown.
			if( is != null ) try { is.close(); } catch( IOException f ) { }
			connection.disconnect();
			throw new ExecutingException( "Could not get HTTP response.", e, ErrorCode.HTTP_RESPONSE_EXCEPTION );
		}

		// Header values are compared after trimming, so 1, yes or TRUE close the session, while 0
		// or a missing header keep it open.
		closeSession =    ( connection.getHeaderField(CLOSE_SESSION_HEADER) != null &&
											( connection.getHeaderField(CLOSE_SESSION_HEADER).trim().equals("1") ||
											 connection.getHeaderField(CLOSE_SESSION_HEADER).trim().equalsIgnoreCase("yes") ||
											 connection.getHeaderField(CLOSE_SESSION_HEADER).trim().equalsIgnoreCase("true") )
										    );

		MessageData m = new MessageData();
		m.setMessageString(content);
		return new ExecutorResponse(new MessageData[] {m}, closeSession);
	}
}
