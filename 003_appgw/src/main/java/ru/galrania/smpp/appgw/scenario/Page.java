/*
 * Describes one page of a scenario: a question number, an optional pre-processor, post-processor
 * and executor loaded by class name through reflection, an ordered list of segments, and a map of
 * named commands leading to other pages. Loading code fills it through the protected add and set
 * methods. The page also holds a compiled command-type regex. A page with no commands is final,
 * and one with no executor on itself or on any segment is static. validate gathers one
 * ValidationMessage for the page and one for each segment.
 */
package ru.galrania.smpp.appgw.scenario;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

public class Page
{
    /**
     * Named command types: setCommandTypePattern replaces INTEGER or STRING with the matching
     * regex, and compiles any other value as a regex itself.
     */
    public static final String IntegerCommandType = "INTEGER";
    public static final String IntegerCommandTypePattern = "[0-9]+";

    public static final String StringCommandType = "STRING";
    public static final String StringCommandTypePattern = ".+";

    public static final String defaultCommandType = IntegerCommandType;

    private String id = null;
    private int question = -1;
    private ScenarioStateProcessor preProcessor = null;
    private ScenarioStateProcessor postProcessor = null;
    private Executor executor = null;
    /**
     * Segments keep insertion order; validate numbers them from 0 in that order.
     */
    private List segments = new LinkedList();
    /**
     * Maps each command name to its Command; addCommand refuses duplicates, and an empty map makes
     * the page final.
     */
    private HashMap commands = new HashMap();
    /**
     * Class names as they were passed in, untrimmed; they are used only by toString.
     */
    private String executorName = null;
    private String preProcessorName = null;
    private String postProcessorName = null;
    /**
     * Raw value passed to setCommandType; it stays null until that call, even though the
     * constructor already compiles the default INTEGER pattern.
     */
    private String commandType = null;
    private String commandTypePatternStr = null;
    private Pattern commandTypePattern = null;

    private ShortCut shortCut;

    private String errorPageId = null;
    private boolean errorPage = false;

    /**
     * Starts with the pattern [0-9]+ compiled but commandType left null, so hasCommandType is
     * false until setCommandType is called.
     */
    public Page(String id, final int question)
    {
        this.id = id;
        this.question = question;
        setCommandTypePattern(defaultCommandType);
    }

    protected void addSegment(Segment segment)
    {
        segments.add(segment);
    }

    /**
     * Emptiness is checked on the trimmed name, but the name is stored untrimmed, so " a" and "a"
     * are different commands; targetPage is not checked.
     */
    protected void addCommand(String name, String targetPage)
            throws IllegalArgumentException
    {
        if (null == name || name.trim().equals(""))
            throw new IllegalArgumentException("Empty command name.");
        if (null != commands.get(name))
            throw new IllegalArgumentException("Command " + name + " already registered on this page.");

        commands.put(name, new Command(targetPage, name));
    }

    public String getId()
    {
        return id;
    }

    public int getQuestion()
    {
        return question;
    }

    public ScenarioStateProcessor getPreProcessor()
    {
        return preProcessor;
    }

    /**
     * A null or blank class name leaves the current pre-processor unchanged. Otherwise the class
     * is loaded by its trimmed name and an instance is taken from a public static getInstance() or
     * from the no-arg constructor, then init is called. preProcessorName is set only after init
     * returns.
     */
    protected void setPreProcessor(String preProcessor, Properties initProperties)
            throws ScenarioInitializationException
    {
        if (null != preProcessor && !preProcessor.trim().equals(""))
            try {
                Class processorClass = Class.forName(preProcessor.trim());
                // use a static getInstance() factory if present, otherwise the default constructor
                try {
                    // getMethod finds only public methods, so a non-public getInstance falls
                    // through to the no-arg constructor.
                    final Method method = processorClass.getMethod("getInstance", null);
                    // For a static method invoke ignores its target argument, so passing the Class
                    // object works.
                    this.preProcessor = (ScenarioStateProcessor) method.invoke(processorClass, null);
                } catch (NoSuchMethodException e) {
                    this.preProcessor = (ScenarioStateProcessor) processorClass.newInstance();
                }
                this.preProcessor.init(initProperties);
                preProcessorName = preProcessor;
            } catch (Exception e) {
                if (e instanceof ScenarioInitializationException)
                    throw (ScenarioInitializationException) e;
                throw new ScenarioInitializationException("Could not initialize pre-processor \"" + preProcessor.trim() + "\". Page #" + getId() + ".", e);
            }
    }

    /**
     * Same loading steps as setPreProcessor, applied to the post-processor field.
     */
    protected void setPostProcessor(String postProcessor, Properties initProperties)
            throws ScenarioInitializationException
    {
        if (null != postProcessor && !postProcessor.trim().equals(""))
            try {
                Class processorClass = Class.forName(postProcessor.trim());
                // use a static getInstance() factory if present, otherwise the default constructor
                try {
                    final Method method = processorClass.getMethod("getInstance", null);
                    this.postProcessor = (ScenarioStateProcessor) method.invoke(processorClass, null);
                } catch (NoSuchMethodException e) {
                    this.postProcessor = (ScenarioStateProcessor) processorClass.newInstance();
                }
                this.postProcessor.init(initProperties);
                postProcessorName = postProcessor;
            } catch (Exception e) {
                if (e instanceof ScenarioInitializationException)
                    throw (ScenarioInitializationException) e;
                throw new ScenarioInitializationException("Could not initialize post-processor \"" + postProcessor.trim() + "\". Page #" + getId() + ".", e);
            }
    }

    /**
     * Same loading steps again with the result cast to Executor; a class that does not implement
     * it fails with a wrapped ClassCastException.
     */
    protected void setExecutor(String executor, Properties initProperties)
            throws ScenarioInitializationException
    {
        if (null != executor && !executor.trim().equals(""))
            try {
                Class processorClass = Class.forName(executor.trim());
                // use a static getInstance() factory if present, otherwise the default constructor
                try {
                    final Method method = processorClass.getMethod("getInstance", null);
                    this.executor = (Executor) method.invoke(processorClass, null);
                } catch (NoSuchMethodException e) {
                    this.executor = (Executor) processorClass.newInstance();
                }
                this.executor.init(initProperties);
                executorName = executor;
            } catch (Exception e) {
                if (e instanceof ScenarioInitializationException)
                    throw (ScenarioInitializationException) e;
                throw new ScenarioInitializationException("Could not initialize Executor \"" + executor.trim() + "\". Page #" + getId() + ".", e);
            }
    }

    public ScenarioStateProcessor getPostProcessor()
    {
        return postProcessor;
    }

    public Executor getExecutor()
    {
        return executor;
    }

    public boolean hasPreProcessor()
    {
        return (null != getPreProcessor());
    }

    public boolean hasPostProcessor()
    {
        return (null != getPostProcessor());
    }

    public boolean hasExecutor()
    {
        return (null != getExecutor());
    }

    public Iterator getSegments()
    {
        return segments.iterator();
    }

    public boolean hasCommandType()
    {
        return getCommandType() != null;
    }

    /**
     * Records the raw value for hasCommandType and toString, then compiles its pattern.
     */
    public void setCommandType(String pattern)
    {
        commandType = pattern;
        setCommandTypePattern(pattern);
    }

    public String getCommandType()
    {
        return commandType;
    }

    public String getErrorPageId()
    {
        return errorPageId;
    }

    public void setErrorPageId(String errorPageId)
    {
        this.errorPageId = errorPageId;
    }

    public boolean isErrorPage()
    {
        return errorPage;
    }

    public void setErrorPage(boolean errorPage)
    {
        this.errorPage = errorPage;
    }

    private String setCommandTypePatternString(String s)
    {
        commandTypePatternStr = s;
        return s;
    }

    public String getCommandTypePatternString()
    {
        return commandTypePatternStr;
    }

    /**
     * Example: null or "" becomes INTEGER and compiles [0-9]+, "STRING" compiles .+, and
     * "[a-z]{2}" is compiled as given. An invalid regex throws PatternSyntaxException before
     * either pattern field is assigned, so the previous pattern stays in place; setCommandType
     * will already have stored the new commandType by then.
     */
    public void setCommandTypePattern(String pattern)
    {
        String patternString = "";

        if (pattern == null || pattern.equals(""))
            pattern = defaultCommandType;

        patternString = pattern;

        if (pattern.equals(IntegerCommandType))
            patternString = IntegerCommandTypePattern;
        else if (pattern.equals(StringCommandType))
            patternString = StringCommandTypePattern;

        commandTypePattern = Pattern.compile(patternString);
        setCommandTypePatternString(patternString);
    }

    public Pattern getCommandTypePattern()
    {
        return commandTypePattern;
    }

    /**
     * Tries the exact name first, then the COMMON_NAME entry; returns null for a null name or when
     * neither exists. With commands "1" and "(**)", input "7" yields the "(**)" command.
     */
    public Command getCommand(String name)
    {
        if (null == name)
            return null;
        Command command = (Command) commands.get(name);
        if (null == command)
            command = (Command) commands.get(Command.COMMON_NAME);
        return command;
    }

    public Iterator getCommandNames()
    {
        return commands.keySet().iterator();
    }

    public ShortCut getShortCut()
    {
        return shortCut;
    }

    public void setShortCut(ShortCut shortCut)
    {
        this.shortCut = shortCut;
    }

    public boolean hasShortCut()
    {
        return shortCut != null;
    }

    /**
     * A page with no registered commands, the COMMON_NAME entry included, is final.
     */
    public boolean isFinal()
    {
        return commands.size() == 0;
    }

    /**
     * Static means no executor runs for this page: neither the page itself nor any of its segments
     * has one.
     */
    public boolean isStatic()
    {
        if (hasExecutor())
            return false;

        for (Iterator iterator = getSegments(); iterator.hasNext();) {
            Segment segment = (Segment) iterator.next();
            if (segment.hasExecutor())
                return false;
        }

        return true;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("\r\nPAGE: ID #" + getId() + "; question #" + getQuestion() + "\r\n");

        if (hasCommandType()) {
            sb.append("COMMANDTYPE: " + commandType + "\r\n");
        }

        if (hasPreProcessor())
            sb.append("PRE-PROCESSOR: " + preProcessorName + "\r\n");

        if (hasPostProcessor())
            sb.append("POST-PROCESSOR: " + postProcessorName + "\r\n");

        // Segments are printed only when there is no page executor, in line with the validate
        // warning that an executor makes segments ignored.
        if (hasExecutor())
            sb.append("EXECUTOR: " + executorName + "\r\n");
        else
            for (Iterator it = segments.iterator(); it.hasNext();)
                sb.append(((Segment) it.next()).toString());

        for (Iterator it = commands.values().iterator(); it.hasNext();)
            sb.append(((Command) it.next()).toString());

        sb.append("END_PAGE\r\n");

        return sb.toString();
    }

    /**
     * Levels used here are 0 for a validated page, 1 when the page has both an executor and
     * segments, and 2 when it has neither. The page-level message always comes first, followed by
     * one message per segment with an index starting at 0.
     */
    public List validate(String sme, String scenario, ScenarioErrorReporter errorReporter)
    {
        List messages = new LinkedList();

        if (hasExecutor()) {
            if (segments.size() > 0)
                messages.add(new ValidationMessage(1, sme + " scenarios. Scenario #" + scenario + ". Page #" + getId() + " contains executor and segments. Segments will be ignored."));
            else
                messages.add(new ValidationMessage(0, sme + " scenarios. Scenario #" + scenario + ". Page #" + getId() + " validated"));
        } else if (segments.size() == 0)
            messages.add(new ValidationMessage(2, sme + " scenarios. Scenario #" + scenario + ". Page #" + getId() + " does not contain executor and segments."));
        else
            messages.add(new ValidationMessage(0, sme + " scenarios. Scenario #" + scenario + ". Page #" + getId() + " validated"));

        int i = 0;
        for (Iterator it = segments.iterator(); it.hasNext();) {
            messages.add(((Segment) it.next()).validate(sme, scenario, this, errorReporter, i));
            i++;
        }

        return messages;
    }
}
