/*
 * Routes one incoming message through the scenario attached to a session and builds the reply.
 * execute first chooses the page to run from one of five cases: a fresh session (with an optional
 * scenario pre-processor and a shortcut lookup), a restore, reuse of an old session, a restore
 * after an error, or a command typed on the current page. It then hands that page to
 * prepareResponse, which fills a shared message list and a ShouldEndSession flag and follows
 * executor jumps recursively. Back in execute, the collected messages are merged with any scenario
 * pre-processor response into one ScenarioResponse. Failures come back as ScenarioResponse error
 * codes rather than as exceptions, and sessionData, including its current page, is changed in
 * place along the way.
 */
package ru.galrania.smpp.appgw.scenario;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Category;

import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.appgw.session.SessionData;
import ru.galrania.smpp.util.Utils;

/**
 * Apart from sessionProcType, an instance keeps no state between calls. sessionProcType is set
 * through setSessionProcType and is read by every attribute-save check in prepareResponse.
 */
public class ScenarioExecutor {

    private static final Category Log = Category.getInstance(ScenarioExecutor.class);
    /**
     * Defaults to 0. When it is 2, attributes are saved only while the current page equals the
     * session's last static page. Any other value saves them on every page that is not a
     * feature-support page.
     */
    private int sessionProcType = 0;

    public ScenarioExecutor() {
    }

    /**
     * Returns either the outgoing messages with an end-of-session flag or an error code. It never
     * throws for scenario problems, because any other exception is caught below and reported as
     * UNEXPECTED_EXCEPTION. It can call itself once through the error-page path.
     */
    public ScenarioResponse execute(final SessionData sessionData, final MessageData data) {

        final Page targetOfExecution;
        // Stays null unless this is a fresh session whose scenario has a pre-processor. A null
        // value later selects the plain response path.
        ScenarioPreProcessorResponse preProcessingResponse = null;
        final Scenario scenario = sessionData.getScenario();

        // A null page means the session has not entered the scenario yet, so the start page still
        // has to be chosen.
        if (sessionData.getPage() == null) {
            if (scenario.hasPreProcessor()) {
                try {
                    // The pre-processor receives the result of Utils.cloneMessageData(data) rather
                    // than data itself. A checked pre-processing failure ends the call at once
                    // with the pre-processor's own error code.
                    preProcessingResponse = scenario.getPreProcessor().process(sessionData, Utils.cloneMessageData(data));
                } catch (ScenarioPreProcessingException e) {
                    Log.warn("[" + data.getSourceAddress() + "] Scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " pre-processing exception #" + e.getErrorCode() + ":", e);
                    return new ScenarioResponse(ErrorCode.SCENARIO_PRE_PROCESSOR_EXCEPTION, e.getErrorCode());
                }
            }

            // When the pre-processor asks to stop, its own object is the whole reply and the
            // session is marked to end.
            if (preProcessingResponse != null && preProcessingResponse.isContinueExecuting() == false) {
                return new ScenarioResponse(new MessageData[]{preProcessingResponse.getPreProcessingObject()}, true);
            }

            // The page was null on entry, so a non-null page here can only have been set by the
            // pre-processor.
            if (sessionData.getPage() != null) {
                Log.debug("[" + data.getSourceAddress() + "] Page #" + sessionData.getPage() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " is start after pre-processing.");
                targetOfExecution = scenario.getPageById(sessionData.getPage());
            } else {
                Log.debug("[" + data.getSourceAddress() + "] Page #" + "MAIN_PAGE" + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " is start after pre-processing (default).");
                // Blank or missing text starts at MAIN_PAGE. Otherwise the trimmed text is a
                // shortcut: for example, " 5 " looks up shortcut "5", and the session page stays
                // null.
                if (data.getMessageString() == null || data.getMessageString().trim().equals("")) {
                    sessionData.setPage("MAIN_PAGE");
                    targetOfExecution = scenario.getPageById(sessionData.getPage());
                } else {
                    Log.debug("[" + data.getSourceAddress() + "] Trying shortcut #" + data.getMessageString().trim() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + ".");
                    targetOfExecution = scenario.getPageByShortCut(data.getMessageString().trim());
                }
            }

            // Only the shortcut branch leaves the page null, so a null page here means a shortcut
            // miss. Anything else means the page id (MAIN_PAGE or one from the pre-processor) is
            // missing from the scenario.
            if (targetOfExecution == null) {
                if (sessionData.getPage() == null) {
                    Log.warn("[" + data.getSourceAddress() + "] Shortcut #" + data.getMessageString().trim() + " not found in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + ".");
                } else {
                    Log.warn("[" + data.getSourceAddress() + "] Page #" + sessionData.getPage() + " not found in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + ".");
                }

                return new ScenarioResponse(ErrorCode.PAGE_NOT_FOUND);
            }
            Log.debug("[" + data.getSourceAddress() + "] Page #" + targetOfExecution.getId() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " is target.");
        } else if (sessionData.isRestore()) {
            Log.debug("Restore session on page=" + sessionData.getLastStaticPage());
            // The flag tells restore whether the session sits on the CONTINUE_OR_FIRST_PAGE
            // marker. The page id is read again after the call, so the lookup uses whatever page
            // restore leaves in the session.
            sessionData.restore(sessionData.getPage().equals("CONTINUE_OR_FIRST_PAGE"));
            targetOfExecution = scenario.getPageById(sessionData.getPage());
            if (targetOfExecution == null) {

                Log.warn("[" + data.getSourceAddress() + "] Page #" + sessionData.getPage() + " not found in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + ".");
                return new ScenarioResponse(ErrorCode.PAGE_NOT_FOUND);
            }
            Log.debug("[" + data.getSourceAddress() + "] Page #" + targetOfExecution.getId() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " is target.");
        } else if (sessionData.isUsedOldOne()) {
            Log.debug("USE_EXISTENT session on page=" + sessionData.getPage());
            // Same pattern as restore: useOldOne gets the CONTINUE_OR_FIRST_PAGE test, and the
            // page is re-read afterwards.
            sessionData.useOldOne(sessionData.getPage().equals("CONTINUE_OR_FIRST_PAGE"));
            targetOfExecution = scenario.getPageById(sessionData.getPage());
            if (targetOfExecution == null) {

                Log.warn("[" + data.getSourceAddress() + "] Page #" + sessionData.getPage() + " not found in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + ".");
                return new ScenarioResponse(ErrorCode.PAGE_NOT_FOUND);
            }
            Log.debug("[" + data.getSourceAddress() + "] Page #" + targetOfExecution.getId() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " is target.");
        } else if (sessionData.isRestoreAfterError()) {
            Log.debug("Error command restore session on page=" + sessionData.getPage());
            // This branch is reached from the unknown-command path below, which sets the flag and
            // moves the session to the error page before calling execute again.
            sessionData.restoreAfterError();
            targetOfExecution = scenario.getPageById(sessionData.getPage());
            if (targetOfExecution == null) {

                Log.warn("[" + data.getSourceAddress() + "] Page #" + sessionData.getPage() + " not found in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + ".");
                return new ScenarioResponse(ErrorCode.PAGE_NOT_FOUND);
            }
            Log.debug("[" + data.getSourceAddress() + "] Page #" + targetOfExecution.getId() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " is target.");

        } else { // session already has a page: execute the command against the current page
            // Unlike the fresh-session branch, the incoming text here is treated as a command on
            // the page the session is already on.
            final Page currentOfExecution = scenario.getPageById(sessionData.getPage());
            if (currentOfExecution == null) {
                Log.warn("[" + data.getSourceAddress() + "] Page #" + sessionData.getPage() + " not found in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + ".");
                return new ScenarioResponse(ErrorCode.PAGE_NOT_FOUND);
            }

            Log.debug("[" + data.getSourceAddress() + "] Page #" + sessionData.getPage() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " is current.");

            // A final page accepts no further commands, so any input reaching it is rejected.
            if (currentOfExecution.isFinal() == true) {
                Log.warn("[" + data.getSourceAddress() + "] Page #" + sessionData.getPage() + " is final in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + ". Proccessing failed.");
                return new ScenarioResponse(ErrorCode.PAGE_IS_FINAL);
            }

            Log.debug("[" + data.getSourceAddress() + "] Page #" + sessionData.getPage() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " is not final.");

            // A message without text is an empty command, as it is when it opens a session.
            final String text = data.getMessageString() == null ? "" : data.getMessageString().trim();
            // The page's pattern reduces the raw text to a command key. For example, a pattern
            // that keeps only the leading token would map "1 yes" to "1", and the page then
            // resolves that key to a Command.
            final String parsedCommand = ru.galrania.smpp.appgw.util.Utils.parseCommand(text, currentOfExecution.getCommandTypePattern());
            Log.debug("Command \"" + text + "\" parsed with pattern \"" + currentOfExecution.getCommandTypePattern().pattern() + "\", result: \"" + parsedCommand + "\"");

            final Command command = currentOfExecution.getCommand(parsedCommand);

            // When no command matches, the session moves to the page's error page only if that
            // page exists and is marked as an error page. The second execute call takes the
            // restore-after-error branch unless isRestore or isUsedOldOne is also set, because
            // those branches are checked first.
            if (command == null) {
                Log.warn("[" + data.getSourceAddress() + "] Command \"" + data.getMessageString() + "\" not found for page #" + sessionData.getPage() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + ".");
                final Page possibleErrorPage = currentOfExecution.getErrorPageId() != null ? scenario.getPageById(currentOfExecution.getErrorPageId()) : null;
                if (possibleErrorPage != null && possibleErrorPage.isErrorPage()) {
                    Log.warn("[" + data.getSourceAddress() + "] Error page found " + possibleErrorPage.getId() + " for page #" + sessionData.getPage() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + ".");
                    sessionData.setRestoreAfterError(true);
                    sessionData.setPage(currentOfExecution.getErrorPageId());
                    return this.execute(sessionData, data);
                } else {
                    Log.warn("[" + data.getSourceAddress() + "] Error page not found for page on address #" + sessionData.getAddress() + ".");
                    return new ScenarioResponse(ErrorCode.UNAVAILABLE_COMMAND);
                }
            }
            Log.debug("[" + data.getSourceAddress() + "] Command \"" + data.getMessageString() + "\" found for page #" + sessionData.getPage() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + ".");

            // The current page's post-processor runs when the page is left. Its failures are only
            // logged and do not stop the transition.
            if (currentOfExecution.hasPostProcessor()) {
                try {
                    currentOfExecution.getPostProcessor().process(new ScenarioState(sessionData, data));
                } catch (ProcessingException e) {
                    Log.warn("[" + data.getSourceAddress() + "] Page #" + sessionData.getPage() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " post-processing exception #" + e.getErrorCode() + ":", e);
                }
            }

            // The raw, untrimmed text (possibly null) is stored under the page's question number,
            // so later pages and executors can read the answer by that Integer key.
            sessionData.setAttribute(new Integer(currentOfExecution.getQuestion()), data.getMessageString());

            targetOfExecution = scenario.getPageById(command.getTargetPage());
            if (targetOfExecution == null) {
                Log.warn("[" + data.getSourceAddress() + "] Page #" + command.getTargetPage() + " not found in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + ".");
                return new ScenarioResponse(ErrorCode.PAGE_NOT_FOUND);
            }

            Log.debug("[" + data.getSourceAddress() + "] Page #" + targetOfExecution.getId() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " is target.");
        }
        try {
            // prepareResponse fills this list with MessageData objects. The ShouldEndSession
            // holder lets recursive jumps report the final end state back to this method.
            final List responses = new LinkedList();
            final ShouldEndSession end = new ShouldEndSession(false);

            // A non-null result is an error from page processing and is returned as is. Depth
            // starts at 0, so the first page counts as depth 1.
            ScenarioResponse scenarioResponse = prepareResponse(responses, targetOfExecution, end, sessionData, data, 0);
            if (scenarioResponse != null) {
                return scenarioResponse;
            }

            // The scenario-level post-processor runs only when the pages reached decided that the
            // session ends. Its failures are logged and ignored.
            if (end.isEnd() && scenario.hasPostProcessor()) {
                try {
                    scenario.getPostProcessor().process(new ScenarioState(sessionData, data));
                } catch (ProcessingException e) {
                    Log.warn("[" + data.getSourceAddress() + "] Scenario #" + scenario.getId() + " on address #" + sessionData.getAddress() + " post-processing exception #" + e.getErrorCode() + ":", e);
                }
            }

            // Without a pre-processor response the page messages are the whole reply, and an empty
            // list is an error.
            if (preProcessingResponse == null) {
                if (responses.size() == 0) {
                    Log.error("[" + data.getSourceAddress() + "] Page #" + targetOfExecution.getId() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " is empty.");
                    return new ScenarioResponse(ErrorCode.PAGE_IS_EMPTY);
                } else {
                    return new ScenarioResponse(toArray(responses), end.isEnd());
                }
            }

            // From here a pre-processor response exists and asked to continue. An empty page then
            // yields either PAGE_IS_EMPTY or the pre-processing object alone, which ends the
            // session.
            if (responses.size() == 0) {
                if (preProcessingResponse.isExceptionIfEmpty() == true) {
                    Log.error("[" + data.getSourceAddress() + "] Page #" + targetOfExecution.getId() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " is empty.");
                    return new ScenarioResponse(ErrorCode.PAGE_IS_EMPTY);
                } else {
                    return new ScenarioResponse(new MessageData[]{preProcessingResponse.getPreProcessingObject()}, true);
                }
            }

            if (end.isEnd() == true) {
                // On a final page, replaceIfFinal selects the page messages; otherwise the
                // pre-processing object is sent instead of them.
                if (preProcessingResponse.isReplaceIfFinal() == true) {
                    return new ScenarioResponse(toArray(responses), end.isEnd());
                } else {
                    return new ScenarioResponse(new MessageData[]{preProcessingResponse.getPreProcessingObject()}, end.isEnd());
                }
            }

            // Destination 1 prepends the pre-processing object to the page messages. Any other
            // value returns only the pre-processing object, after the page messages are
            // readdressed back to the sender below.
            if (preProcessingResponse.getPageDestination() == 1) {
                responses.add(0, preProcessingResponse.getPreProcessingObject());
                return new ScenarioResponse(toArray(responses), end.isEnd()); // `end` can not be `true` here...
            } else {
                // A request for USSD phase 2 is honoured only if the scenario's USSD value is also
                // 2. Otherwise the readdressing loop is skipped and a warning is logged.
                if (preProcessingResponse.getPageUssd() == 2 && scenario.getUssd() != 2) {
                    Log.warn("[" + data.getSourceAddress() + "] Page #" + targetOfExecution.getId() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " should be included into pre-processing response as USSD #2 but scenarion does not support USSD phase 2.");
                } else {
                    for (int i = 0; i < responses.size(); i++) {
                        final MessageData msg = (MessageData) responses.get(i);
                        // Source and destination are swapped relative to the incoming message.
                        // Only the first message takes the pre-processor's USSD operation, and
                        // only when that value is 0 or more.
                        msg.setDestinationAddress(data.getSourceAddress());
                        msg.setSourceAddress(data.getDestinationAddress());
                        if (i == 0 && preProcessingResponse.getPageUssd() > -1) {
                            msg.setUssdServiceOp(preProcessingResponse.getPageUssd());
                        }
                    }
                }

                return new ScenarioResponse(new MessageData[]{preProcessingResponse.getPreProcessingObject()}, end.isEnd());
            }
        } catch (Exception e) {
            Log.error("[" + data.getSourceAddress() + "] Unexpected exception occured for " + sessionData.toString() + "Data: " + data.getMessageString() + ".", e);
        }

        return new ScenarioResponse(ErrorCode.UNEXPECTED_EXCEPTION);
    }

    /**
     * A mutable boolean holder, so recursive prepareResponse calls and execute share one
     * end-of-session flag instead of passing it back through return values.
     */
    class ShouldEndSession {
        public boolean end;

        public ShouldEndSession(boolean end) {
            this.end = end;
        }

        public boolean isEnd() {
            return end;
        }

        public void setEnd(boolean end) {
            this.end = end;
        }
    }

    /**
     * Moves the session onto target and appends that page's messages to outgoingObjects. Returns
     * null on success or an error ScenarioResponse on failure. An executor jump recurses into the
     * jump's page with the same list, flag and depth.
     */
    private ScenarioResponse prepareResponse(List outgoingObjects, Page target, ShouldEndSession end, SessionData sessionData, final MessageData data, int depth) throws Exception {
        sessionData.setPage(target.getId());
        // Depth counts the pages entered in one jump chain. In a 3-page scenario, the chain
        // A→B→A→B reaches depth 4, which is more than 3, so the chain is treated as a cycle and
        // stopped.
        depth++;
        if (depth > 1)
            Log.debug("[" + data.getSourceAddress() + "] Recursive call of prepareResponse(...) method. Depth = " + depth);
        if (depth > sessionData.getScenario().getPageCount()) {
            Log.error("[" + data.getSourceAddress() + "] The depth of recursive call of prepareResponse(...) method more then quantity of pages in scenario. Jump cycle detected.");
            return new ScenarioResponse(ErrorCode.DATABASE_ERROR);
        }

        // Attributes are saved on entry to each page that is not a feature-support page, subject
        // to the sessionProcType rule.
        if (sessionData.getPage() != null && !sessionData.isFeatureSupportPage()) {
            if (this.sessionProcType != 2 || sessionData.getPage().equals(sessionData.getLastStaticPage()))
                sessionData.saveAttibutes();
        }

        // A page pre-processor failure aborts the page before any messages are produced, carrying
        // the pre-processor's error code.
        if (target.hasPreProcessor()) {
            try {
                target.getPreProcessor().process(new ScenarioState(sessionData, data));
            } catch (ProcessingException e) {
                Log.warn("[" + data.getSourceAddress() + "] Page #" + target.getId() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " pre-processing exception #" + e.getErrorCode() + ":", e);
                return new ScenarioResponse(ErrorCode.PAGE_PRE_PROCESSOR_EXCEPTION, e.getErrorCode());
            }
        }
        // The finally block runs the post-processor of a final page on every exit, including error
        // returns and jumps.
        try {

            // Each page overwrites the flag with its own finality, so after a jump chain the flag
            // reflects the last page reached. A closeSession from an executor can still raise it
            // afterwards.
            end.setEnd(target.isFinal());

            // On a page with an executor, only the executor produces messages; the page's segments
            // are not read.
            if (target.hasExecutor())
            {
                final long execCall = System.currentTimeMillis();
                try {
                    final ExecutorResponse executorResponse = target.getExecutor().execute(new ScenarioState(sessionData, data));
                    // A response counts as empty when it is null or has neither data nor a jump. A
                    // jump with no data is accepted here, unlike the segment check further down.
                    if (executorResponse == null || ((executorResponse.getData() == null || executorResponse.getData().length == 0) && executorResponse.getJump() == null)) {
                        Log.warn("[" + data.getSourceAddress() + "] Executor of page #" + target.getId() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " returns an empty response.");
                        return new ScenarioResponse(ErrorCode.PAGE_EXECUTOR_EXCEPTION);
                    } else
                    {
                        if (executorResponse.getJump() != null) {
                            final Jump jump = executorResponse.getJump();
                            // Attributes are saved again before jumping, while the session still
                            // points at this page.
                            if (sessionData.getPage() != null && !sessionData.isFeatureSupportPage()) {
                                if (this.sessionProcType != 2 || sessionData.getPage().equals(sessionData.getLastStaticPage()))
                                    sessionData.saveAttibutes();
                            }
                            Log.debug("[" + data.getSourceAddress() + "] Executor of page #" + target.getId() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " return Jump object: target #" + jump.getTarget() + "; data: " + jump.getData());
                            if (jump.getTarget() == null) {
                                Log.warn("[" + data.getSourceAddress() + "] Executor of page #" + target.getId() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " returns an empty Jump object.");
                                return new ScenarioResponse(ErrorCode.PAGE_EXECUTOR_EXCEPTION);
                            }

                            final Page p = sessionData.getScenario().getPageById(jump.getTarget());
                            if (p == null) {
                                Log.warn("[" + data.getSourceAddress() + "] Page #" + jump.getTarget() + " not found in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + ".");
                                return new ScenarioResponse(ErrorCode.PAGE_NOT_FOUND);
                            } else {
                                // Jump data replaces the message text, so the target page, and
                                // execute after it, see the new text on the same data object.
                                if (jump.getData() != null) {
                                    data.setMessageString(jump.getData());
                                }
                                // The jump target's result is returned directly, and any data in
                                // this executor response is not added.
                                return prepareResponse(outgoingObjects, p, end, sessionData, data, depth);
                            }
                        }
                        // closeSession can only raise the end flag; it never clears the flag set
                        // by a final page.
                        if (executorResponse.isCloseSession() && end.isEnd() == false) {
                            end.setEnd(true);
                        }
                        // Executor data is appended in the order returned.
                        for (int i = 0; i < executorResponse.getData().length; i++) {
                            outgoingObjects.add(executorResponse.getData()[i]);
                        }
                    }
                } catch (ExecutingException e) {
                    Log.warn("[" + data.getSourceAddress() + "] Executor of page #" + target.getId() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " exception:", e);
                    // An error code of -1 means the exception message is passed on instead of a
                    // numeric code.
                    return e.getErrorCode() == -1 ? new ScenarioResponse(ErrorCode.PAGE_EXECUTOR_EXCEPTION, e.getMessage()) : new ScenarioResponse(ErrorCode.PAGE_EXECUTOR_EXCEPTION, e.getErrorCode());
                } finally {
                    // Logged in finally, so the executor's duration is reported even when it fails
                    // or jumps.
                    Log.debug("Executor \"" + target.getExecutor().getClass().getName() + "\" on page " + target.getId() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " executed at " + (System.currentTimeMillis() - execCall) + "ms.");
                }
                return null;
            } else {
                // A zero-based index of the current segment, used only in log messages.
                int segmentCounter = -1;
                for (Iterator iterator = target.getSegments(); iterator.hasNext(); ) {
                    segmentCounter++;
                    final Segment segment = (Segment) iterator.next();
                    if (segment.hasExecutor()) {
                        try {
                            final ExecutorResponse executorResponse = segment.getExecutor().execute(new ScenarioState(sessionData, data));
                            // Unlike a page executor, a segment executor must return data even
                            // when it also returns a jump.
                            if (executorResponse == null || executorResponse.getData() == null || executorResponse.getData().length == 0) {
                                Log.warn("[" + data.getSourceAddress() + "] Segment #" + segmentCounter + " executor of page #" + target.getId() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " returns an empty response.");
                                return new ScenarioResponse(ErrorCode.SEGMENT_EXECUTOR_EXCEPTION);
                            } else
                            {
                                if (executorResponse.getJump() != null) {
                                    final Jump jump = executorResponse.getJump();
                                    if (sessionData.getPage() != null && !sessionData.isFeatureSupportPage()) {
                                        if (this.sessionProcType != 2 || sessionData.getPage().equals(sessionData.getLastStaticPage()))
                                            sessionData.saveAttibutes();
                                    }
                                    Log.debug("[" + data.getSourceAddress() + "] Segment #" + segmentCounter + " executor of page #" + target.getId() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " return Jump object: target #" + jump.getTarget() + "; data: " + jump.getData());
                                    if (jump.getTarget() == null) {
                                        Log.warn("[" + data.getSourceAddress() + "] Segment #" + segmentCounter + " executor of page #" + target.getId() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " returns an empty Jump object.");
                                        return new ScenarioResponse(ErrorCode.SEGMENT_EXECUTOR_EXCEPTION);
                                    }

                                    final Page p = sessionData.getScenario().getPageById(jump.getTarget());
                                    if (p == null) {
                                        Log.warn("[" + data.getSourceAddress() + "] Page #" + jump.getTarget() + " not found in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + ".");
                                        return new ScenarioResponse(ErrorCode.PAGE_NOT_FOUND);
                                    } else {
                                        if (jump.getData() != null) {
                                            data.setMessageString(jump.getData());
                                        }
                                        // A jump from a segment abandons the remaining segments.
                                        // Content already added by earlier segments stays in the
                                        // list ahead of the target page's messages.
                                        return prepareResponse(outgoingObjects, p, end, sessionData, data, depth);
                                    }
                                }
                                if (executorResponse.isCloseSession() && end.isEnd() == false) {
                                    end.setEnd(true);
                                }
                                for (int i = 0; i < executorResponse.getData().length; i++) {
                                    outgoingObjects.add(executorResponse.getData()[i]);
                                }
                            }
                        } catch (ExecutingException e) {
                            Log.warn("[" + data.getSourceAddress() + "] Executor of page #" + target.getId() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " exception:", e);
                            return e.getErrorCode() == -1 ? new ScenarioResponse(ErrorCode.SEGMENT_EXECUTOR_EXCEPTION, e.getMessage()) : new ScenarioResponse(ErrorCode.SEGMENT_EXECUTOR_EXCEPTION, e.getErrorCode());
                        }
                    } else {
                        // A segment without an executor adds its stored content unchanged.
                        outgoingObjects.add(segment.getContent());
                    }
                }
                return null;
            }
        } finally {
            // Only final pages run their post-processor here; non-final pages run it in execute
            // when a command leaves them. Failures are logged and do not change the value being
            // returned.
            if (target.isFinal() == true && target.hasPostProcessor()) {
                try {
                    target.getPostProcessor().process(new ScenarioState(sessionData, data));
                } catch (ProcessingException e) {
                    Log.warn("[" + data.getSourceAddress() + "] Page #" + target.getId() + " in scenario #" + sessionData.getScenario().getId() + " on address #" + sessionData.getAddress() + " post-processing exception #" + e.getErrorCode() + ":", e);
                }
            }
        }
    }

    public void setSessionProcType(final int sessionProcType) {
        this.sessionProcType = sessionProcType;
    }

    /**
     * Copies the list into a MessageData array in list order, casting each element. A null list
     * gives null.
     */
    private MessageData[] toArray(final List responses) {
        if (responses == null) return null;

        final MessageData[] result = new MessageData[responses.size()];
        for (int i = 0; i < responses.size(); i++) {
            result[i] = (MessageData) responses.get(i);
        }
        return result;
    }
}
