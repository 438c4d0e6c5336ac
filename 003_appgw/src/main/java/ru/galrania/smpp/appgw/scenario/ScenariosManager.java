/*
 * Builds and keeps the scenario sets for each address from a repository directory: a properties
 * file maps each address to a scenario XML file, and each scenario in that file pulls in execSet,
 * pageSet and resource XML files parsed with one validating DocumentBuilder. The constructor runs
 * load(), which creates the parser, fills addressToScenarios and records one Loading per address
 * that loaded, and it must finish before reload() can run. reload() walks those Loadings,
 * re-parses those that report a change, and swaps in a new set only when it validates, sending
 * collected events through the reporter. getScenario() reads the shared map, falling back to the
 * "default" address.
 */
package ru.galrania.smpp.appgw.scenario;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Category;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.galrania.smpp.appgw.InitializationException;
import ru.galrania.smpp.appgw.scenario.resources.ScenarioResourceBundle;
import ru.galrania.smpp.appgw.scenario.resources.ScenarioResourceBundleException;
import ru.galrania.smpp.appgw.util.Utils;
import ru.galrania.smpp.appgw.util.xml.DtdsEntityResolver;
import ru.galrania.smpp.appgw.util.xml.Log4jErrorHandler;
import ru.galrania.smpp.appgw.util.xml.ParseException;

public class ScenariosManager implements XMLElements {

    /**
     * Also handed to Log4jErrorHandler in load(), so parser warnings and errors land in this
     * class's category.
     */
    private static final Category Log = Category.getInstance(ScenariosManager.class);

    /**
     * One executor definition read from an execSet file, keyed by name in the per-scenario
     * Hashtable that pages and segments look up; its class name is passed on and its init params
     * serve as the base that page or segment params override.
     */
    class ExecutorInfo {
        private String name;
        private String className;
        /**
         * May be null, since parseInitParams returns null when it finds no parameters.
         */
        private Properties initParams;

        public ExecutorInfo(final String name, final String className, final Properties initParams) {
            this.name = name;
            this.className = className;
            this.initParams = initParams;
        }

        public String getName() {
            return name;
        }

        public String getClassName() {
            return className;
        }

        public Properties getInitParams() {
            return initParams;
        }
    }

    /**
     * Address string to Scenarios; filled by load() and replaced per address by a successful
     * reload(). Nothing removes entries, and the key "default" is the fallback used by
     * getScenario().
     */
    private Map addressToScenarios = new HashMap();
    /**
     * Holds a Loading only for addresses that loaded at startup, so an address that failed then is
     * never retried by reload(); reload() replaces entries in place by index.
     */
    private ArrayList loadings = new ArrayList();

    /**
     * Directory joined with the platform file separator to every file name read, including the
     * properties file and every XML file.
     */
    private String scenariosRepository = null;
    private String scenariosProperties = null;
    /**
     * Created in load() and reused for every later parse, including all reloads; it is null until
     * load() has run.
     */
    private DocumentBuilder documentBuilder = null;

    /**
     * Collects events at levels 1 and 2; reload() resets it first and sends once at the end.
     * load() adds events through the parse methods but never calls sendReport.
     */
    private ScenarioErrorReporter reporter;

    /**
     * Loads eagerly; fails with InitializationException if the properties file cannot be read, the
     * parser cannot be built, or no address yields a scenario set.
     */
    public ScenariosManager(final String scenariosRepository, final String scenariosProperties, final ScenarioErrorReporter reporter) throws InitializationException {
        this.scenariosRepository = scenariosRepository;
        this.scenariosProperties = scenariosProperties;
        this.reporter = reporter;
        this.load();
    }

    /**
     * For each recorded Loading: a missing file is only reported and the old scenarios remain; a
     * changed file is parsed into a new Loading and Scenarios, which replace the old ones only if
     * no load error and no fatal validation message occurred. Parse and IO failures keep both the
     * old Loading and the old scenarios.
     */
    protected void reload() {
        Log.debug("checking for change of files...");
        reporter.reset();
        for (int i = 0; i < loadings.size(); i++) {
            Loading loading = (Loading)loadings.get(i);
            // The Loading stays in the list, so the file is checked again on the next pass and
            // picked up if it reappears.
            if (!loading.isExists()) {
                Log.info("File "+loading.getScenariosFile()+" not found.");
                reporter.addEvent(1, loading.getAddress(), "File "+loading.getScenariosFile()+" not found.");
            }
            else if (loading.needReload()) {
                try {
                    // A fresh Loading is used so the execSet, pageSet and resource files found
                    // during this parse are recorded on it rather than added to the old file list.
                    Loading newLoading = new Loading(loading.getAddress(), loading.getScenariosFile());
                    Document doc = documentBuilder.parse(new FileInputStream(loading.getScenariosFile()));
                    // Null here means parsing produced no usable scenario at all.
                    Scenarios scenarios = parseDocument(newLoading, doc);
                    if (scenarios != null) {
                        Log.info("Loaded new scenarios for address "+loading.getAddress()+" from "+loading.getScenariosFile()+".");
                        reporter.addEvent(2, loading.getAddress(), "Loaded new scenarios for address "+loading.getAddress()+" from "+loading.getScenariosFile()+".");

                        Log.debug(scenarios.toString());

                        // isLoadError covers failures creating a scenario or reading its execSet
                        // or pageSet files; when set, validation is skipped and the old set is
                        // kept.
                        boolean ok = !scenarios.isLoadError();
                        if (ok) {
                            List problems = scenarios.validate(reporter);
                            if (problems != null && problems.size()>0) {
                                for (final Iterator iterator = problems.iterator(); iterator.hasNext();) {
                                    ValidationMessage validationMessage = (ValidationMessage)iterator.next();
                                    // Type 0 is logged at debug, 1 at warn, 2 is logged and
                                    // reported but the set is still accepted, and 3 rejects the
                                    // whole set; any other type is silently ignored.
                                    switch (validationMessage.getType()) {
                                        case 0: Log.debug(validationMessage.getMessage()); break;
                                        case 1: Log.warn(validationMessage.getMessage()); break;
                                        case 2: Log.error(validationMessage.getMessage());
                                            reporter.addEvent(1, loading.getAddress(), "Scenario vaildation error: "+validationMessage.getMessage());
                                            break;
                                        case 3: Log.fatal(validationMessage.getMessage());
                                            reporter.addEvent(1, loading.getAddress(), "Scenario vaildation fatal error: "+validationMessage.getMessage());
                                            ok = false;
                                            break;
                                    }
                                }
                            }
                        }
                        if (ok) {
                            // Replaces the address's entire Scenarios object; readers calling
                            // getScenario() afterwards see only the new set.
                            addressToScenarios.put(newLoading.getAddress(), scenarios);
                        }
                        else {
                            Log.info("Loading new scenarios for address "+loading.getAddress()+" from "+loading.getScenariosFile()+" failed, will be used old scenarios.");
                            reporter.addEvent(1, loading.getAddress(), "Loading new scenarios for address "+loading.getAddress()+" from "+loading.getScenariosFile()+" failed, will be used old scenarios.");
                        }
                        // The old Loading is swapped for the new one whenever the document parsed,
                        // even when the scenarios were rejected and the old ones stay in use. When
                        // parsing yields nothing, the old Loading stays in the list. It is replaced
                        // in place, so the pass goes on with the next address.
                        loadings.set(i, newLoading);
                    }
                    else {
                        // The old Loading is kept, so this file is checked again on the next pass.
                        Log.info("Loading new scenarios for address "+loading.getAddress()+" from "+loading.getScenariosFile()+" failed, will be used old scenarios.");
                        reporter.addEvent(1, loading.getAddress(), "Loading new scenarios for address "+loading.getAddress()+" from "+loading.getScenariosFile()+" failed, will be used old scenarios.");
                    }
                }
                catch (SAXException e) {
                    // Neither the Loading nor the scenarios change on a parse failure, so the
                    // broken file is retried on later passes.
                    Log.error("Exception occured during parsing "+loading.getScenariosFile()+":", e);
                    reporter.addEvent(1, loading.getAddress(), "Exception occured during parsing "+loading.getScenariosFile()+": "+e);
                } catch (java.io.IOException e) {
                    Log.error("Exception occured during loading "+loading.getScenariosFile()+":", e);
                    reporter.addEvent(1, loading.getAddress(), "Exception occured during parsing "+loading.getScenariosFile()+": "+e);
                }
            }
        }
        // Sent once per pass, even when no file changed.
        reporter.sendReport();
    }


    /**
     * Reads the address map, prepares the shared parser, then loads each address; partial failure
     * is tolerated, but a run where no address loads is fatal.
     */
    private void load() throws InitializationException {
        Log.info("Loading scenarios ...");

        Properties main = new Properties();
        // Example: repository "conf" and properties "scenarios.properties" give
        // "conf/scenarios.properties" on Unix. Any failure is logged with its cause, but the
        // thrown InitializationException carries only the message.
        try (FileInputStream in = new FileInputStream(scenariosRepository + System.getProperty("file.separator") + scenariosProperties)) {
            main.load(in);
            Log.info(scenariosProperties + " file loaded.");
        } catch (Exception e) {
            Log.error("Exception occured during loading \"" + scenariosProperties + "\" file.", e);
            throw new InitializationException("Exception occured during loading \"" + scenariosProperties + "\" file.");
        }

        //initializing document builder
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Comments and ignorable whitespace are dropped so the DOM holds only elements and data
        // text; ignoring element-content whitespace takes effect only because validation is on.
        dbf.setIgnoringComments(true);
        dbf.setIgnoringElementContentWhitespace(true);
        dbf.setNamespaceAware(true);
        // Validation needs the DTDs, which the entity resolver locates using the repository path.
        dbf.setValidating(true);
        try {
            documentBuilder = dbf.newDocumentBuilder();
            documentBuilder.setEntityResolver(new DtdsEntityResolver(scenariosRepository));
            documentBuilder.setErrorHandler(new Log4jErrorHandler(Log));
        }
        catch (Exception e) {
            Log.fatal("Unexpected exception occured during preparing of XMLs parsing:", e);
            throw new InitializationException("Unexpected exception occured during preparing of XMLs parsing: "+e.getMessage());
        }

        // Each key is an address and its value a scenario file name relative to the repository.
        // Properties enumerate in hash order, not file order, and a key repeated in the file keeps
        // only its last value.
        for (final Enumeration enumeration = main.keys(); enumeration.hasMoreElements();) {
            final String address = (String) enumeration.nextElement();
            final String file = main.getProperty(address);
            Log.info("Loading scenarios for address "+address+" from "+file+".");
            final Scenarios scenarios = loadScenarios(address, file);
            if (scenarios != null) {
                Log.info("Loaded scenarios for address "+address+" from "+file+".");
                Log.debug(scenarios.toString());
                addressToScenarios.put(address, scenarios);
            }
            else {
                Log.info("Loading scenarios for address "+address+" from "+file+" failed, address will be ignored.");
            }
        }
        // Raised only when every address failed; addresses that failed are just skipped.
        if (addressToScenarios.size() == 0)
            throw new InitializationException("No one scenario is loaded, nothing to do.");

        Log.info("Scenarios loaded.");
    }

    /**
     * Returns null when the file is missing or cannot be parsed, when parsing yields no scenario,
     * or when validation reports a fatal message. Only on success is the Loading added to
     * loadings, which is what makes the address eligible for reload().
     */
    private Scenarios loadScenarios(final String address, final String file) {
        Scenarios result = null;
        Loading loading = null;

        try {
            File f = new File(scenariosRepository + System.getProperty("file.separator") + file);
            // Created before the existence check so the parse steps can record the resource files
            // they open on it.
            loading = new Loading(address, f);
            if (!f.exists()) {
                Log.error("File " + scenariosRepository + System.getProperty("file.separator") + file + " not found.");
            }
            else {
                Document doc = documentBuilder.parse(new FileInputStream(f));
                result = parseDocument(loading, doc);
            }
        }
        catch (SAXException e) {
            Log.error("Exception occured during parsing " + scenariosRepository + System.getProperty("file.separator") + file + ":", e);
        }
        catch (IOException e) {
            Log.error("Exception occured during loading " + scenariosRepository + System.getProperty("file.separator") + file + ":", e);
        }
        // Validation needs a parsed set, so any failure above ends here.
        if (result == null) return null;

        List problems = result.validate(reporter);
        boolean ok = true;
        if (problems != null && problems.size()>0) {
            for (final Iterator iterator = problems.iterator(); iterator.hasNext();) {
                ValidationMessage validationMessage = (ValidationMessage) iterator.next();
                // At startup a type 2 message is only logged, while reload() also reports it; only
                // type 3 rejects the set.
                switch (validationMessage.getType()) {
                    case 0: Log.debug(validationMessage.getMessage()); break;
                    case 1: Log.warn(validationMessage.getMessage()); break;
                    case 2: Log.error(validationMessage.getMessage()); break;
                    case 3: Log.fatal(validationMessage.getMessage());
                        ok = false;
                        break;
                }
            }
        }
        if (ok) {
            loadings.add(loading);
            return result;
        }
        else return null;
    }


    /**
     * Builds a Scenarios for the Loading's address from every scenario element. Returns null when
     * the result reports itself empty, which both callers treat as a failed load.
     */
    private Scenarios parseDocument(final Loading loading, final Document document) {
        Log.debug("Parse document: " + Utils.getDocumentAsString(document));

        Scenarios result = new Scenarios(loading.getAddress());
        parseScenarios(loading, result, document);

        return (result.isEmpty()) ? null : result;
    }

    /**
     * Takes scenario elements in document order. A failure creating a scenario marks the whole set
     * as a load error and skips it; otherwise exec sets are read before page sets because pages
     * and segments resolve executors by name from the table the exec sets build.
     */
    private void parseScenarios(final Loading loading, final Scenarios scenarios, final Document document) {
        final NodeList nl = document.getElementsByTagName("scenario");
        if (nl != null && nl.getLength() > 0) {
            for (int i = 0; i < nl.getLength(); i++) {
                final Element s = (Element) nl.item(i);
                Scenario scenario = null;
                try {
                    // The ussd and sms attributes are read as integers; a value Utils cannot parse
                    // throws ParseException, caught below.
                    scenario = new Scenario(
                            s.getAttribute("id"),
                            Utils.getIntegerAttributeValue(s, "ussd"), Utils.getIntegerAttributeValue(s, "sms"));
                    // Resources are loaded before any processor or executor params because
                    // parseInitParams resolves bundle elements through
                    // scenario.getResourcesBundle. A missing attribute reads as "", which the
                    // empty check catches.
                    if (s.getAttribute("resources") != null && !s.getAttribute("resources").trim().equals(""))
                        scenario.setResources(loadScenarioResources(loading, s.getAttribute("resources").trim()));
                    if (s.getAttribute("wrongShortcutPage") != null && !s.getAttribute("wrongShortcutPage").trim().equals(""))
                        scenario.setWrongShortcutPage(s.getAttribute("wrongShortcutPage").trim());
                    // DOM getElementsByTagName never returns null; the absence case is item(0)
                    // returning null. The search covers all descendants, so the first matching
                    // element anywhere inside the scenario is used.
                    Element d = (s.getElementsByTagName("scenarioPreProcessor") == null)
                            ? null
                            : (Element) s.getElementsByTagName("scenarioPreProcessor").item(0);
                    if (d != null)
                        scenario.setPreProcessor(d.getAttribute("class"), parseInitParams(new Properties(), d, scenario));

                    d = (s.getElementsByTagName("scenarioPostProcessor") == null)
                            ? null
                            : (Element) s.getElementsByTagName("scenarioPostProcessor").item(0);
                    if (d != null)
                        scenario.setPostProcessor(d.getAttribute("class"), parseInitParams(new Properties(), d, scenario));

                    d = (s.getElementsByTagName("errorHandler") == null)
                            ? null
                            : (Element) s.getElementsByTagName("errorHandler").item(0);
                    if (d != null)
                        scenario.setErrorHander(d.getAttribute("class"), parseInitParams(new Properties(), d, scenario));


                } catch (ScenarioInitializationException e) {
                    // When the constructor itself failed, scenario is still null and the element
                    // index i labels the message.
                    Log.warn("Could not create scenario #"+((scenario==null)?Integer.toString(i):scenario.getId())+", address #"+loading.getAddress()+".", e);
                    reporter.addEvent(1, loading.getAddress(), "Could not create scenario #"+((scenario==null)?Integer.toString(i):scenario.getId())+", address #"+loading.getAddress()+": "+e);
                    scenarios.setLoadError(true);
                    // Clearing scenario skips all further processing of this element.
                    scenario=null;
                } catch (ParseException e) {
                    Log.warn("Could not create scenario #"+((scenario==null)?Integer.toString(i):scenario.getId())+", address #"+loading.getAddress()+".", e);
                    reporter.addEvent(1, loading.getAddress(), "Could not create scenario #"+((scenario==null)?Integer.toString(i):scenario.getId())+", address #"+loading.getAddress()+": "+e);
                    scenarios.setLoadError(true);
                    scenario=null;
                }
                if (scenario != null) {
                    //Loading executors
                    Hashtable executors = parseExecSets(loading, scenario, s);

                    //Loading scenario pages
                    parsePageSets(loading, scenario, executors, s);

                    // Failures while reading this scenario's execSet or pageSet files propagate so
                    // reload() rejects the whole new set.
                    if (scenario.isLoadError())
                        scenarios.setLoadError(true);

                    try {
                        // A missing or unparsable active attribute leaves activate() uncalled; the
                        // parse failure is reported only at level 2.
                        if (Utils.getBooleanAttributeValue(s, "active"))
                            scenario.activate();
                    } catch (ParseException e) {
                        Log.warn("Could not get active attribute in scenario #"+scenario.getId()+", address #"+loading.getAddress()+".", e);
                        reporter.addEvent(2, loading.getAddress(), "Could not get active attribute in scenario #"+scenario.getId()+", address #"+loading.getAddress()+": "+e);
                    }

                    // A scenario without pages is left out of the set, but its load error has
                    // already been passed to the set above.
                    if (scenario.getPageCount() == 0) {
                        Log.warn("Scenario #"+((scenario==null)?Integer.toString(i):scenario.getId())+", address #"+loading.getAddress()+" ignored. No one page not loaded.");
                        reporter.addEvent(2, loading.getAddress(), "Scenario #"+((scenario==null)?Integer.toString(i):scenario.getId())+", address #"+loading.getAddress()+" ignored. No one page not loaded.");
                    }
                    else
                        scenarios.addScenario(scenario);
                    // Checked only after all page sets are parsed, since the target page must
                    // already be registered; an unknown id is cleared instead of failing the
                    // scenario.
                    if (scenario.hasWrongShortcutPage()) {
                        if (scenario.getPageById(scenario.getWrongShortcutPage()) == null) {
                            Log.warn("Scenario #"+((scenario==null)?Integer.toString(i):scenario.getId())+", address #"+loading.getAddress()+" wrong shortcut target page not found, attribute will be ignored");
                            scenario.setWrongShortcutPage(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects executors from every execSet file of one scenario into one table, so when two files
     * define the same name the first one read wins. Any exception for a file marks the scenario as
     * a load error but the remaining files are still read.
     */
    private Hashtable parseExecSets(final Loading loading, final Scenario scenario, final Element scenarioElement) {
        final Hashtable result = new Hashtable();
        NodeList nl = scenarioElement.getElementsByTagName("execSet");
        if (nl != null && nl.getLength() > 0) {
            for (int i = 0; i < nl.getLength(); i++) {
                // Initialised so the error message has a value even if reading the attribute
                // throws.
                String execSetFile = "";
                try {
                    execSetFile = ((Element) nl.item(i)).getAttribute("file");
                    File file = new File(scenariosRepository + System.getProperty("file.separator") + execSetFile);
                    // Registered before parsing, so a file that fails to parse is still watched by
                    // reload().
                    loading.addResourceFile(file);
                    Document doc = documentBuilder.parse(new FileInputStream(file));
                    parseExecSet(scenario, result, doc);
                } catch (Exception e) {
                    scenario.setLoadError(true);
                    Log.error("Exception occured during parsing " + scenariosRepository + System.getProperty("file.separator") + execSetFile + ":", e);
                    reporter.addEvent(1, loading.getAddress(), "Exception occured during parsing "+scenariosRepository + System.getProperty("file.separator") + execSetFile + ": "+e);
                }
            }
        }
        return result;
    }

    /**
     * Adds each executor element of one execSet document; a name already in the table is only
     * warned about and the earlier definition stays.
     */
    private void parseExecSet(final Scenario scenario, final Hashtable collection, final Document execSet) {
        final NodeList nl = execSet.getElementsByTagName("executor");
        if (nl != null && nl.getLength() > 0) {
            for (int i = 0; i < nl.getLength(); i++) {
                Element executor = (Element) nl.item(i);
                final ExecutorInfo executorInfo = new ExecutorInfo(
                        executor.getAttribute("name"),
                        executor.getAttribute("class"),
                        parseInitParams(new Properties(), executor, scenario));

                if (collection.get(executorInfo.getName()) != null)
                    Log.warn("Second occurence of " + executorInfo.getName() + " executor found. It will be ignored.");
                else {
                    Log.debug(executorInfo.getName() + " executor parsed. Class: " + executorInfo.getClassName());
                    collection.put(executorInfo.getName(), executorInfo);
                }
            }
        }
    }

    /**
     * Reads each pageSet file named by the scenario; only file-level failures mark the scenario as
     * a load error, because errors in single pages are caught inside parsePages and only drop that
     * page.
     */
    private void parsePageSets(final Loading loading, final Scenario scenario, final Hashtable executors, final Element scenarioElement) {
        final NodeList nl = scenarioElement.getElementsByTagName("pageSet");
        if (nl != null && nl.getLength() > 0) {
            for (int i = 0; i < nl.getLength(); i++) {
                String pageSetFile = "";
                try {
                    pageSetFile = ((Element) nl.item(i)).getAttribute("file");
                    File file = new File(scenariosRepository + System.getProperty("file.separator") + pageSetFile);
                    // As with exec sets, the file is watched even if this parse fails.
                    loading.addResourceFile(file);
                    Document doc = documentBuilder.parse(new FileInputStream(file));
                    parsePages(loading.getAddress(), scenario, executors, doc);
                } catch (Exception e) {
                    scenario.setLoadError(true);
                    Log.error("Exception occured during parsing " + scenariosRepository + System.getProperty("file.separator") + pageSetFile + ":", e);
                    reporter.addEvent(1, loading.getAddress(), "Exception occured during parsing "+scenariosRepository + System.getProperty("file.separator") + pageSetFile + ": "+e);
                }
            }
        }
    }

    /**
     * Builds each page element in turn; any exception drops only that page. The later steps still
     * run with a null page and do nothing for it, and a page reaches the scenario only with an
     * executor or at least one segment.
     */
    private void parsePages(final String address, final Scenario scenario, final Hashtable executors, final Document pageSet) {
        NodeList pages = pageSet.getElementsByTagName("page");
        if (pages != null && pages.getLength() > 0) {
            for (int j = 0; j < pages.getLength(); j++) {
                Element p = (Element) pages.item(j);
                Page page = null;
                try {
                    page = new Page(
                            p.getAttribute("id"),
                            Utils.getIntegerAttributeValue(p, "question"));

                    // DOM getAttribute returns "" for an absent attribute, so the empty-string
                    // test is what decides here.
                    final String cp = p.getAttribute("commandType");
                    if (cp != null && !cp.trim().equals("")) {
                        page.setCommandType(cp);
                    }
                    final String errorPageId = p.getAttribute("errorPageId");
                    if (errorPageId != null && !errorPageId.trim().equals("")) {
                        page.setErrorPageId(errorPageId);
                    }
                    else
                        page.setErrorPageId(scenario.getGlobalErrorPage());

                    final String errorPage = p.getAttribute("errorPage");
                    if (errorPage != null && !errorPage.trim().equals("")) {
                        // Parsed as a boolean only when present; an unparsable value throws
                        // ParseException and drops the page.
                        page.setErrorPage( Utils.getBooleanAttributeValue(p, "errorPage"));
                    }
                    Element d = (p.getElementsByTagName("pagePreProcessor") == null)
                            ? null
                            : (Element) p.getElementsByTagName("pagePreProcessor").item(0);
                    if (d != null)
                        page.setPreProcessor(d.getAttribute("class"), parseInitParams(new Properties(), d, scenario));

                    d = (p.getElementsByTagName("pagePostProcessor") == null)
                            ? null
                            : (Element) p.getElementsByTagName("pagePostProcessor").item(0);
                    if (d != null)
                        page.setPostProcessor(d.getAttribute("class"), parseInitParams(new Properties(), d, scenario));

                    d = (p.getElementsByTagName("pageExecutor") == null)
                            ? null
                            : (Element) p.getElementsByTagName("pageExecutor").item(0);
                    if (d != null) {
                        // The executor's own init params are the base and the pageExecutor's
                        // initParam elements override them. Example: executor timeout=10 and
                        // pageExecutor timeout=5 give timeout=5 with a "replaced" warning.
                        ExecutorInfo executorInfo = (ExecutorInfo)executors.get(d.getAttribute("name"));
                        if (executorInfo != null)
                            page.setExecutor(
                                    executorInfo.getClassName(),
                                    parseInitParams(executorInfo.getInitParams(), d, scenario));
                        else
                            throw new Exception("Executor "+d.getAttribute("name")+" not found in execSet's.");
                    }
                } catch (Exception e) {
                    Log.warn("Could not create page #"+((page==null)?Integer.toString(j):page.getId())+", scenario #"+scenario.getId()+", address #"+address+".", e);
                    reporter.addEvent(1, address, "Could not create page #"+((page==null)?Integer.toString(j):page.getId())+", scenario #"+scenario.getId()+", address #"+address+": "+e);
                    page = null;
                }
                // Segments are read only for a kept page without an executor; parseSegments
                // returns at once otherwise.
                parseSegments(address, scenario, executors, page, p);
                // getSegments returns an iterator, so hasNext() tests for at least one segment.
                if (page != null && (page.hasExecutor() || page.getSegments().hasNext())) {
                    //page added as is
                }
                else if (page != null) {
                    Log.warn("Could not create page #" + page.getId() + ", scenario #" + scenario.getId() + ", address #"+address+". No executor, no segments.");
                    reporter.addEvent(1, address, "Could not create page #"+page.getId()+", scenario #"+scenario.getId()+", address #"+address+". No executor, no segments.");
                    page = null;
                }
                if (page != null) {
                    // A non-empty shortcut attribute gets a ShortCut registered on both the page
                    // and the scenario.
                    final boolean shortCutSupported = page != null && (p.getAttribute("shortcut") != null && !p.getAttribute("shortcut").equals(""));
                    if (shortCutSupported) {
                        ShortCut shortCut = new ShortCut(p.getAttribute("shortcut"), page);
                        page.setShortCut(shortCut);
                        scenario.addShortCut(shortCut);
                    }
                }

                // Commands are attached before the page is added; for a dropped page this call
                // does nothing.
                parseCommands(address, scenario, page, p);
                if (page != null) {
                    scenario.addPage(page);
                }
            }
        }
    }

    /**
     * Each segment carries four type attributes and is either executor-driven or holds static data
     * text. A segment whose executor cannot be resolved, or that has neither executor nor data, is
     * dropped with a warning but not reported; the page itself survives.
     */
    private void parseSegments(final String address, final Scenario scenario, final Hashtable executors, final Page page, final Element p) {
        if (page != null && !page.hasExecutor() && p != null) {
            NodeList segments = p.getElementsByTagName("segment");
            if (segments != null && segments.getLength() > 0) {
                for (int k = 0; k < segments.getLength(); k++) {
                    try {
                        Element s = (Element) segments.item(k);
                        Segment segment = new Segment(
                                s.getAttribute("trType"),
                                s.getAttribute("ctType"),
                                s.getAttribute("nextTrType"),
                                s.getAttribute("nextCtType"));

                        // Searches descendants of the segment, so the first segmentExecutor
                        // anywhere inside it is used.
                        Element d = (s.getElementsByTagName("segmentExecutor") == null)
                                ? null
                                : (Element) s.getElementsByTagName("segmentExecutor").item(0);
                        if (d != null) {
                            try {
                                // Same override rule as pages: segment initParams replace
                                // same-named executor params in a copy.
                                ExecutorInfo executorInfo = (ExecutorInfo)executors.get(d.getAttribute("name"));
                                if (executorInfo != null)
                                    segment.setExecutor(
                                            executorInfo.getClassName(),
                                            parseInitParams(executorInfo.getInitParams(), d, scenario));
                                else
                                    throw new Exception("Executor "+d.getAttribute("name")+" not found in execSet's.");
                            } catch (Exception e) {
                                Log.warn("Could not create segment #"+k+", page #"+page.getId()+", scenario #"+scenario.getId()+", address #"+address+".", e);
                                segment = null;
                            }
                        }
                        // Only reached without an executor, so the content must come from a data
                        // element.
                        if (segment != null && !segment.hasExecutor()) {
                            Element data = (s.getElementsByTagName("data") == null)
                                    ? null
                                    : (Element) s.getElementsByTagName("data").item(0);
                            if (data == null) {
                                Log.warn("Could not create segment #"+k+", page #"+page.getId()+", scenario #"+scenario.getId()+", address #"+address+". Data does not specified.");
                                segment = null;
                            }
                            else
                                segment.setContent(Utils.trim(data.getFirstChild().getNodeValue()));
                        }
                        if (segment != null) {
                            page.addSegment(segment);
                        }
                    } catch (DOMException e) {
                        Log.warn("Could not create segment #" + k + ", page #" + page.getId() + ", scenario #" + scenario.getId() + ", address #" + address + ".", e);
                    }
                }
            }
        }
    }

    /**
     * Registers every command element found anywhere under the page element as a name-to-target
     * pair; a command rejected with IllegalArgumentException is logged and skipped while the page
     * stays.
     */
    private void parseCommands(final String address, final Scenario scenario, final Page page, final Element p) {
        if (page != null && p != null) {
            NodeList commands = p.getElementsByTagName("command");
            if (commands != null && commands.getLength() > 0) {
                for (int k = 0; k < commands.getLength(); k++) {
                    Element c = (Element) commands.item(k);
                    try {
                        page.addCommand(c.getAttribute("name"), c.getAttribute("target"));
                    } catch (IllegalArgumentException e) {
                        Log.warn("Could not register command #" + k + ", page #" + page.getId() + ", scenario #" + scenario.getId() + ", address #" + address + ".", e);
                    }
                }
            }
        }
    }

    /**
     * Merges a base parameter set with the element's initParam and bundle children into a new
     * Properties, so the base is never modified and pages sharing one ExecutorInfo do not see each
     * other's overrides. Returns null instead of an empty set.
     */
    private Properties parseInitParams(final Properties initParams, final Element e, final Scenario scenario) {
        if (e == null)
            return initParams;
        final Properties ip = new Properties();
        if (initParams != null && initParams.size() > 0) {
            for (final Enumeration enumerationParam = initParams.keys(); enumerationParam.hasMoreElements();) {
                final Object key = enumerationParam.nextElement();
                ip.put(key, initParams.get(key));
            }
        }
        String name;
        String value;
        NodeList nl = e.getElementsByTagName("initParam");
        if (nl != null) {
            for (int i = 0; i < nl.getLength(); i++) {
                final Element p = (Element) nl.item(i);
                // Element text wins over the value attribute: initParam name="a" with text " x "
                // gives "x"; with no text, value="y" gives "y".
                name = p.getAttribute("name").trim();
                if (p.getFirstChild() != null && p.getFirstChild().getNodeValue() != null)
                    value = Utils.trim(p.getFirstChild().getNodeValue()).trim();
                else
                    value = p.getAttribute("value").trim();
                if (value != null) {
                    Log.debug(e.getNodeName() + " init parameter: name=" + name + "; value=" + value);
                    // A later initParam, or one overriding the base, replaces the earlier value
                    // with a warning.
                    final Object oldValue = ip.setProperty(name, value);
                    if (oldValue != null)
                        Log.warn("Parameter \"" + name + "\" value replaced from \"" + oldValue + "\" to \"" + value + "\".");
                }
                else {
                    Log.warn(e.getNodeName() + " init parameter: name=" + name + ". Value not specified.");
                }
            }
        }
        // Each bundle element is resolved by name in the scenario's resources and stored via put
        // as the bundle object itself, not a string; it replaces any same-named entry, including
        // an initParam.
        nl = e.getElementsByTagName("bundle");
        if (nl != null) {
            for (int i = 0; i < nl.getLength(); i++) {
                final Element b = (Element) nl.item(i);
                final String bundleName = b.getAttribute("name");
                ScenarioResourceBundle bundle = scenario.getResourcesBundle(bundleName);
                if (bundle != null) {
                    Object oldValue = ip.put(bundleName, bundle);
                    if (oldValue != null)
                        Log.warn("Bundle \"" + bundleName + "\" replaced.");
                }
                else {
                    Log.warn(e.getNodeName()+" bundle name="+bundleName+" not found.");
                }
            }
        }
        // Callers get null when neither base, initParam nor bundle supplied anything.
        return ip.size() == 0 ? null : ip;
    }

    /**
     * Parses one resource file into a bundle-name map and returns null when it is missing or fails
     * to parse. Unlike execSet and pageSet files, the file is recorded on the Loading only after a
     * successful parse.
     */
    private HashMap loadScenarioResources(final Loading loading, final String xml) {
        HashMap result = null;
        Log.debug("Loading " + scenariosRepository + System.getProperty("file.separator") + xml + " scenario resources.");
        try {
            File f = new File(scenariosRepository + System.getProperty("file.separator") + xml);
            if (!f.exists()) {
                Log.error("File " + scenariosRepository + System.getProperty("file.separator") + xml + " not found.");
            }
            else {
                Document doc = documentBuilder.parse(new FileInputStream(f));
                result = parseScenarioResources(doc);
                Log.debug("Scenario resources " + scenariosRepository + System.getProperty("file.separator") + xml + " loaded.");
                loading.addResourceFile(f);
            }
        }
        catch (SAXException e) {
            Log.error("Exception occured during parsing " + scenariosRepository + System.getProperty("file.separator") + xml + ":", e);
        }
        catch (IOException e) {
            Log.error("Exception occured during loading " + scenariosRepository + System.getProperty("file.separator") + xml + ":", e);
        }
        return result;
    }

    /**
     * Builds a ScenarioResourceBundle from each bundle element, keyed by its name; a later bundle
     * with the same name replaces the earlier one, and one that fails to build is skipped with a
     * warning. Returns null when no bundle results.
     */
    private HashMap parseScenarioResources(final Document doc) {
        Log.debug("Parse document: " + Utils.getDocumentAsString(doc));
        final HashMap result = new HashMap();

        final NodeList nl = doc.getElementsByTagName("bundle");
        if (nl == null || nl.getLength() == 0)  return null;
        for (int i = 0; i < nl.getLength(); i++) {
            try {
                final ScenarioResourceBundle bundle = new ScenarioResourceBundle((Element)nl.item(i));
                result.put(bundle.getName(), bundle);
                Log.debug("Scenario bundle loaded: " + bundle.toString());
            }
            catch (ScenarioResourceBundleException e) {
                Log.warn("Exception occured during parsing scenario resources bundle:", e);
            }
        }
        return (result.size()==0)?null:result;
    }

    /**
     * An address with no entry falls back to the "default" key: if "1234" is unmapped but
     * "default" is mapped, the default set's active scenario is returned. A null address, or no
     * default, returns null.
     */
    public Scenario getScenario(final String address) throws IllegalArgumentException {
        if (address == null) return null;
        Scenarios scenarios = (Scenarios) addressToScenarios.get(address);
        if (scenarios == null)
            scenarios = (Scenarios) addressToScenarios.get("default");
        if (scenarios == null) return null;
        return scenarios.getActiveScenario();
    }
}
