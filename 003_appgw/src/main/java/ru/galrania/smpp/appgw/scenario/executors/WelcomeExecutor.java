/*
 * Greets a subscriber on first contact and shows a plain page afterwards, using a visitors table
 * as the record of who has been seen. init reads the message texts and the passthru flag once.
 * execute looks up the abonent and inserts a timestamped row when none exists, then builds either
 * a single page message or a two-part reply. Database failures are rolled back and rethrown as
 * ExecutingException with DATABASE_ERROR.
 */
package ru.galrania.smpp.appgw.scenario.executors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

import org.apache.log4j.Category;

import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.appgw.scenario.ErrorCode;
import ru.galrania.smpp.appgw.scenario.ExecutingException;
import ru.galrania.smpp.appgw.scenario.Executor;
import ru.galrania.smpp.appgw.scenario.ExecutorResponse;
import ru.galrania.smpp.appgw.scenario.ScenarioInitializationException;
import ru.galrania.smpp.appgw.scenario.ScenarioState;
import ru.galrania.smpp.util.DBConnectionManager;

public class WelcomeExecutor implements Executor
{

    private static Category logger = Category.getInstance(WelcomeExecutor.class);
    /**
     * Texts set by init from the message, helpsent and help properties. helpSentMessage stays null
     * when passThru is on, because it is only read in the other case.
     */
    String pageMessage;
    String helpSentMessage;
    String helpMessage;
    boolean passThru = false;

    public void init(Properties properties) throws ScenarioInitializationException
    {
        pageMessage = properties.getProperty("message");
        if (pageMessage == null)
            throw new ScenarioInitializationException("message parameter not specified");
        helpMessage = properties.getProperty("help");
        if (helpMessage == null)
            throw new ScenarioInitializationException("help parameter not specified");
        String s = properties.getProperty("passthru");
        // Only the exact strings yes or true enable pass-through. For example, TRUE or 1 leave it
        // false and make helpsent mandatory.
        if (s != null && (s.equals("yes") || s.equals("true")))
            passThru = true;
        else
        {
            helpSentMessage = properties.getProperty("helpsent");
            if (helpSentMessage == null)
                throw new ScenarioInitializationException("helpsent parameter not specified");
        }
    }

    public ExecutorResponse execute(ScenarioState state) throws ExecutingException
    {
        Connection con = null;
        PreparedStatement selectStmt = null;
        PreparedStatement insertStmt = null;
        ResultSet rs = null;
        boolean visited = false;
        try {
        	con = DBConnectionManager.getInstance().getConnectionFromPool("default");
            selectStmt = con.prepareStatement("select abonent from visitors where abonent=?");
            selectStmt.setString(1, state.getAbonent());
            rs = selectStmt.executeQuery();
            // Any matching row counts as a previous visit; the row's content is not read.
            if(rs.next()) visited = true;
            else
            {
            	insertStmt = con.prepareStatement("insert into visitors (abonent,tm) values (?,?)");
                insertStmt.setString(1, state.getAbonent());
                insertStmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                insertStmt.executeUpdate();
                // The commit follows the insert so the new visitor is recorded before the
                // connection is closed in finally.
                con.commit();
            }
        } catch (SQLException e) {
            if (con!=null)
              try {  con.rollback(); }catch (SQLException ex){ logger.warn("Couldn't rollback connection"); }

        		throw new ExecutingException("SQLException occured", e, ErrorCode.DATABASE_ERROR);
        }finally{
        	// Each resource is closed on its own, so a failure closing one only logs a warning and
        	// the rest are still closed.
        	if (rs!=null)
        		try{ rs.close(); } catch (SQLException e) { logger.warn("Couldn't close result set"); }
        	if (selectStmt!=null)
        		try{ selectStmt.close(); } catch (SQLException e) { logger.warn("Couldn't close statement"); }
        	if (insertStmt!=null)
        		try{ insertStmt.close(); } catch (SQLException e) { logger.warn("Couldn't close statement"); }
        	if (con!=null)
        		try{ con.close(); } catch (SQLException e) { logger.warn("Couldn't close connection"); }
        }
        // A returning visitor gets just the page text, with the flag false. This is the same flag
        // that DefaultHttpExecutor fills from its close-session header.
        if (visited)
            return new ExecutorResponse(pageMessage, false);
        // A first visit yields two messages. With passThru they are the page text then the help
        // text, and the flag is false; otherwise they are the helpsent text then the help text,
        // and the flag is true.
        MessageData[] data = new MessageData[]{new MessageData(), new MessageData()};
        data[0].setMessageString(passThru ? pageMessage : helpSentMessage);
        data[1].setMessageString(helpMessage);
        return new ExecutorResponse(data, !passThru);
    }
}
