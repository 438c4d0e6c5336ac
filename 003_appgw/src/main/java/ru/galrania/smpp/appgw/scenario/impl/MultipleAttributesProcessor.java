/*
 * A scenario state processor that edits state attributes according to one delimited configuration
 * string. init parses the "attributes" setting into add, remove and answer-mapping tables, plus an
 * optional back page and an answer-capture attribute. process applies them to the ScenarioState in
 * a fixed order: removals, additions, answer mappings, back-stack push, then answer capture. Later
 * steps can overwrite earlier ones. The tables are built once in init and only read afterwards.
 */
package ru.galrania.smpp.appgw.scenario.impl;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

import ru.galrania.smpp.appgw.scenario.ProcessingException;
import ru.galrania.smpp.appgw.scenario.ScenarioInitializationException;
import ru.galrania.smpp.appgw.scenario.ScenarioState;
import ru.galrania.smpp.appgw.scenario.ScenarioStateProcessor;

public class MultipleAttributesProcessor
    implements ScenarioStateProcessor
{

    /**
     * Maps attribute name to value for "+" tokens. Keys and values are Strings, or Integers when
     * marked with the (Integer) prefix. A repeated name keeps the last value.
     */
    private Hashtable addAttributes;
    private List removeAttributes;
    /**
     * Maps each attribute name to a table of trimmed answer text to value, with one table per "~"
     * token.
     */
    private Hashtable answerAttributes;
    private String delimeter;
    private String backPage;
    private String answerInSessionAttribute;
    /**
     * Trimmed answers that are not captured. It is filled only when an "@" token is parsed.
     */
    private Set answerIgnoreSet;
    private static final Category cat = Category.getInstance(MultipleAttributesProcessor.class);

    public MultipleAttributesProcessor()
    {
        delimeter = ";";
        backPage = null;
        answerInSessionAttribute = null;
    }

    // Token prefixes: "+" add, "-" remove, "~" answer mapping, "#" back page, "@" store answer in session
    public void init(Properties properties)
        throws ScenarioInitializationException
    {
        // The delimiter is one character once trimmed, and only that character is stored.
        String s = properties.getProperty("delimeter");
        if(s != null)
            if(s.trim().length() != 1)
                throw new ScenarioInitializationException("MultipleAttributeProcessor wrong delimeter value");
            else
                delimeter = s.trim();
        s = properties.getProperty("attributes");
        if(s == null || s.trim().length() == 0)
            throw new ScenarioInitializationException("MultipleAttributeProcessor mandatory initParam \"attributes\" not specified");
        // Only the whole string is trimmed, not each token, so every token must start directly
        // with its prefix: in "+a=1; -b" the second token begins with a space and is rejected. The
        // delimiter must also not occur inside a token; a comma delimiter, for example, would
        // split "(1,2)".
        StringTokenizer st = new StringTokenizer(s.trim(), delimeter);
        addAttributes = new Hashtable();
        removeAttributes = new ArrayList();
        answerAttributes = new Hashtable();
        do
        {
            if(!st.hasMoreTokens())
                break;
            String token = st.nextToken();
            if(token.startsWith("+"))
            {
                initAddPair(token.substring(1));
                continue;
            }
            if(token.startsWith("-"))
            {
                initRemoveAttribute(token.substring(1));
                continue;
            }
            if(token.startsWith("~"))
            {
                initAnswerAttribute(token.substring(1));
                continue;
            }
            if(token.startsWith("#"))
            {
                // A later "#" token replaces an earlier back page.
                backPage = token.substring(1);
                if(backPage.length() == 0)
                    throw new ScenarioInitializationException("MultipleAttributeProcessor wrong \"attributes\" value");
                continue;
            }
            if(token.startsWith("@"))
                initAnswerInSessionAttribute(token.substring(1));
            else
                throw new ScenarioInitializationException("MultipleAttributeProcessor wrong \"attributes\" value");
        } while(true);
    }

    private void initAnswerInSessionAttribute(String struct)
        throws ScenarioInitializationException
    {
        // Splitting on parentheses turns "ans(skip,no)" into the name "ans" and the ignore list
        // "skip,no", which gives the set {skip, no}. Without a parenthesised part the ignore set
        // is empty and every answer is captured.
        StringTokenizer st = new StringTokenizer(struct, "()");
        if(st.hasMoreTokens())
            answerInSessionAttribute = st.nextToken().trim();
        if(answerInSessionAttribute == null || answerInSessionAttribute.length() == 0)
            throw new ScenarioInitializationException("MultipleAttributeProcessor wrong \"attributes\" value");
        String ignore = null;
        if(st.hasMoreTokens())
            ignore = st.nextToken().trim();
        answerIgnoreSet = new HashSet();
        if(ignore != null)
        {
            for(StringTokenizer sti = new StringTokenizer(ignore, ","); sti.hasMoreTokens();)
                answerIgnoreSet.add(sti.nextToken().trim());
        }
    }

    private void initAnswerAttribute(String struct)
        throws ScenarioInitializationException
    {
        // For "choice(1,2)(x,y)" the three pieces are the name "choice", the answers "1,2" and the
        // values "x,y". Fewer than three pieces is a configuration error.
        StringTokenizer st = new StringTokenizer(struct, "()");
        String name = null;
        String answers = null;
        String values = null;
        try
        {
            name = st.nextToken().trim();
            answers = st.nextToken().trim();
            values = st.nextToken().trim();
        }
        catch(NoSuchElementException nsee)
        {
            throw new ScenarioInitializationException("MultipleAttributeProcessor wrong \"attributes\" value");
        }
        StringTokenizer sta = new StringTokenizer(answers, ",");
        StringTokenizer stv = new StringTokenizer(values, ",");
        Hashtable answer2value = new Hashtable();
        try
        {
            // Answers pair with values by position, so the example maps 1 to x and 2 to y. Extra
            // values are ignored. If there are more answers than values, the loop stops at the
            // first unmatched answer and keeps the pairs already made.
            while(sta.hasMoreTokens()) 
            {
                String k = sta.nextToken().trim();
                String v = stv.nextToken().trim();
                answer2value.put(k, v);
            }
        }
        catch(NoSuchElementException nsee)
        {
            nsee.printStackTrace();
        }
        // The token is accepted only if at least one pair was made and the name is non-empty.
        if(answer2value.size() == 0 || name.length() == 0)
            throw new ScenarioInitializationException("MultipleAttributeProcessor wrong \"attributes\" value");
        answerAttributes.put(name, answer2value);
        if(cat.isDebugEnabled())
        {
            StringBuffer sb = new StringBuffer(name);
            sb.append(':');
            for(Enumeration keys = answer2value.keys(); keys.hasMoreElements();)
            {
                String answer = (String)keys.nextElement();
                String value = (String)answer2value.get(answer);
                sb.append(' ');
                sb.append(answer);
                sb.append('=');
                sb.append(value);
            }
            cat.debug("MultipleAttributeProcessor store answer attribute " + sb);
        }
    }

    private void initRemoveAttribute(String name)
        throws ScenarioInitializationException
    {
        // Repeated names stay in the list and are simply removed again.
        if(name.length() == 0)
        {
            throw new ScenarioInitializationException("MultipleAttributeProcessor wrong \"attributes\" value");
        } else
        {
            removeAttributes.add(name);
            return;
        }
    }

    private void initAddPair(String pair)
        throws ScenarioInitializationException
    {
        // Only the first '=' splits the pair, so "+url=a=b" gives the name url and the value a=b.
        int equalsIndex = pair.indexOf(61);
        if(equalsIndex == -1)
            throw new ScenarioInitializationException("MultipleAttributeProcessor wrong \"attributes\" value");
        String name = pair.substring(0, equalsIndex++).trim();
        String value = pair.substring(equalsIndex, pair.length()).trim();
        if(name.length() == 0 || value.length() == 0)
        {
            throw new ScenarioInitializationException("MultipleAttributeProcessor wrong \"attributes\" value");
        } else
        {
            cat.debug("MultipleAttributeProcessor " + name + "=" + value);
            Object attributeName = name;
            Object attributeValue = value;
            // The (Integer) prefix turns either side into an Integer, e.g.
            // "+(Integer)5=(Integer)7" stores key 5 and value 7 as Integers. A non-numeric
            // remainder makes Integer.valueOf throw NumberFormatException out of init.
            if(name.startsWith("(Integer)"))
            {
                name = name.substring("(Integer)".length()).trim();
                if(name.length() == 0)
                    throw new ScenarioInitializationException("MultipleAttributeProcessor wrong \"attributes\" value");
                attributeName = Integer.valueOf(name);
            }
            if(value.startsWith("(Integer)"))
            {
                value = value.substring("(Integer)".length()).trim();
                if(value.length() == 0)
                    throw new ScenarioInitializationException("MultipleAttributeProcessor wrong \"attributes\" value");
                attributeValue = Integer.valueOf(value);
            }
            addAttributes.put(attributeName, attributeValue);
            return;
        }
    }

    public void process(ScenarioState state)
        throws ProcessingException
    {
        // Removals run before additions, so a name listed with both "-" and "+" is set afterwards.
        for(int i = 0; i < removeAttributes.size(); i++)
        {
            String name = (String)removeAttributes.get(i);
            state.removeAttribute(name);
            cat.debug("removed " + name);
        }

        // Hashtable enumeration order is unspecified, so the additions must not depend on one
        // another's order.
        Enumeration keys = addAttributes.keys();
        while(keys.hasMoreElements())
        {
            Object name = keys.nextElement();
            Object value = addAttributes.get(name);
            state.setAttribute(name, value);
            cat.debug("added " + name + "=" + value);
        }

        if(answerAttributes.size() > 0)
        {
            // Every mapping table is looked up with the same trimmed message. In the example
            // above, a message " 2 " sets choice to y. An answer that is not in a table leaves
            // that attribute unchanged.
            String answer = state.getMessageString().trim();
            Enumeration answerAttributeNames = answerAttributes.keys();
            while(answerAttributeNames.hasMoreElements()) 
            {
                String name = (String)answerAttributeNames.nextElement();
                Hashtable answer2value = (Hashtable)answerAttributes.get(name);
                String value = (String)answer2value.get(answer);
                if(value != null)
                {
                    state.setAttribute(name, value);
                    cat.debug("added " + name + "=" + value);
                }
            }
        }
        if(backPage != null)
        {
            // The back stack lives in the state under "pages.back.stack" and is created on first
            // use. Every process call pushes the page again, so repeated visits stack duplicates.
            Stack backStack = (Stack)state.getAttribute("pages.back.stack");
            if(backStack == null)
            {
                backStack = new Stack();
                state.setAttribute("pages.back.stack", backStack);
            }
            backStack.push(backPage);
            cat.debug(backPage + " pushed into back stack");
        }
        // The answer is captured last, so it overwrites any value that the earlier steps set for
        // the same name.
        if(answerInSessionAttribute != null)
        {
            String answer = state.getMessageString();
            // The ignore set and the stored value both take the trimmed answer.
            if(answer != null && !answerIgnoreSet.contains(answer.trim()))
            {
                state.setAttribute(answerInSessionAttribute, answer.trim());
                cat.debug("added " + answerInSessionAttribute + "=" + answer);
            }
        }
    }

}
