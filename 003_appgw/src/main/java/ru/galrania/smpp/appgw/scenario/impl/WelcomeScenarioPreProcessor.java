/*
 * Before a scenario handles a request, looks the abonent up in a visitors table. When no row is
 * found, it inserts one and moves the session to the configured welcome page. The check runs only
 * for blank messages unless check.message.string is false, and each check borrows a connection
 * from the "default" pool and releases it afterwards. Once the abonent is inserted, later checks
 * find the row, so the welcome page is shown only on the first request that qualifies. Database
 * errors are logged and rolled back but never propagated, and process always returns null.
 */
package ru.galrania.smpp.appgw.scenario.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

import org.apache.log4j.Category;

import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.appgw.scenario.ScenarioInitializationException;
import ru.galrania.smpp.appgw.scenario.ScenarioPreProcessingException;
import ru.galrania.smpp.appgw.scenario.ScenarioPreProcessor;
import ru.galrania.smpp.appgw.scenario.ScenarioPreProcessorResponse;
import ru.galrania.smpp.appgw.session.SessionData;
import ru.galrania.smpp.util.DBConnectionManager;

/**
 * Sends abonents not yet registered as visitors to the welcome page and registers them.
 */
public class WelcomeScenarioPreProcessor implements ScenarioPreProcessor {

    private static Category Logger  = Category.getInstance(WelcomeScenarioPreProcessor.class);

    private String  welcomePage;
    private String  checkAbonent = null;
    private String  insertAbonent = null;

    /**
     * Parsed with Boolean.valueOf, so only a case-insensitive "true" turns the flag on and any
     * other text turns it off.
     */
    private boolean checkMessageString   = true;
    /**
     * When true, the service address is bound as an extra parameter: second in the check SQL and
     * third in the insert SQL. Both configured statements must have placeholders to match.
     */
    private boolean storeServiceAddress  = false;


    public void init(Properties initProperties) throws ScenarioInitializationException {

        welcomePage = initProperties.getProperty("welcome.page");
        if (welcomePage == null) {
            throw new ScenarioInitializationException("Mandatory init parameter \"welcome.page\" not specified.");
        }
        checkAbonent  = initProperties.getProperty("sql.check.abonent");
        if (checkAbonent == null) {
            throw new ScenarioInitializationException("Mandatory init parameter \"sql.check.abonent\" not specified.");
        }
        insertAbonent = initProperties.getProperty("sql.insert.abonent");
        if (insertAbonent == null) {
            throw new ScenarioInitializationException("Mandatory init parameter \"sql.insert.abonent\" not specified.");
        }
        checkMessageString   = Boolean.valueOf(initProperties.getProperty("check.message.string", "true"));
        storeServiceAddress  = Boolean.valueOf(initProperties.getProperty("store.service.address", "false"));
    }

    public ScenarioPreProcessorResponse process(SessionData state, MessageData request) throws ScenarioPreProcessingException {
        // With checkMessageString on, a message such as "hello" skips the whole check, while null
        // or whitespace-only text runs it.
        if (!checkMessageString || request.getMessageString() == null || request.getMessageString().trim().length() <= 0) {
            boolean visited = false;
            Connection  con = null;
            PreparedStatement   selectStmt = null;
            PreparedStatement   insertStmt = null;
            ResultSet           rs = null;
            try {
                con = DBConnectionManager.getInstance().getConnectionFromPool("default");
                selectStmt = con.prepareStatement(checkAbonent);
                // The check SQL gets the abonent as parameter 1, and any row returned counts as a
                // visit.
                selectStmt.setString(1, state.getAbonent());
                if (storeServiceAddress) {
                    selectStmt.setString(2, state.getAddress());
                }
                rs = selectStmt.executeQuery();
                if (rs.next()) {
                    visited = true;
                    Logger.debug("Abonent "+state.getAbonent()+" was found in visitors of "+state.getAddress()+".");
                } else {
                    insertStmt = con.prepareStatement(insertAbonent);
                    insertStmt.setString(1, state.getAbonent());
                    // The insert binds the abonent first and the current time second.
                    insertStmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                    if (storeServiceAddress) {
                        insertStmt.setString(3, state.getAddress());
                    }
                    insertStmt.executeUpdate();
                    // The commit runs only when auto-commit is off, because with auto-commit on
                    // the insert is already durable.
                    if (con.getAutoCommit() == false) con.commit();
                    Logger.debug("Abonent "+state.getAbonent()+" added to visitors of "+state.getAddress()+".");
                }
                // first request
                if (visited == false && state.getScenario().getPageById(welcomePage) != null) {
                    // Reached only for an abonent just inserted, since visited stays false after
                    // the insert, and only when the scenario defines a page with that id.
                    state.setPage(welcomePage);
                }
            } catch (SQLException ex) {
                // On any database failure the session page is left unchanged, and the request
                // continues as if the abonent were already known.
                Logger.error("Could not check visitor.", ex);
                try {
                    if (con != null && con.getAutoCommit() == false) {
                        con.rollback();
                    }
                } catch (SQLException exx) {
                    Logger.warn("Could not rollback transaction.",  exx);
                }
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException ex) {
                        Logger.warn("Could not close result set.",  ex);
                    }
                }
                if (selectStmt != null) {
                    try {
                        selectStmt.close();
                    } catch (SQLException ex) {
                        Logger.warn("Could not close statement.",  ex);
                    }
                }
                if (insertStmt != null) {
                    try {
                        insertStmt.close();
                    } catch (SQLException ex) {
                        Logger.warn("Could not close statement.",  ex);
                    }
                }
                if (con != null) {
                    try {
                        con.close();
                    } catch (SQLException ex) {
                        Logger.warn("Could not close connection.",  ex);
                    }
                }
            }
        }
        return null;
    }
}
