/*
 * A composite state processor that builds child processors from "processor." settings and runs
 * them in turn on the same ScenarioState. init loads each child and initialises it with its own
 * slice of the properties. process calls the children in the order init fixed, and an exception
 * from one child stops the rest.
 */
package ru.galrania.smpp.appgw.scenario.impl;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import ru.galrania.smpp.appgw.scenario.ProcessingException;
import ru.galrania.smpp.appgw.scenario.ScenarioInitializationException;
import ru.galrania.smpp.appgw.scenario.ScenarioState;
import ru.galrania.smpp.appgw.scenario.ScenarioStateProcessor;

public class MultipleProcessor
    implements ScenarioStateProcessor
{

    /**
     * Children in execution order; init sets this array and process reads it.
     */
    private ScenarioStateProcessor procesors[];

    public MultipleProcessor()
    {
    }

    public void init(Properties properties)
        throws ScenarioInitializationException
    {
        if(properties == null)
        {
            throw new ScenarioInitializationException("MultipleProcessor could not be initialized with NULL properties.");
        } else
        {
            Properties processorClasses = getProperties(properties, "processor.");
            Vector procesors = new Vector(processorClasses.size());
            // Numbered entries run first, in ascending order from 1, and stop at the first gap.
            // With processor.1, processor.2 and processor.4, entries 1 and 2 are placed here and 4
            // is left for the next loop. Each placed number is removed so that it is not added
            // twice.
            for(int pNum = 1; processorClasses.getProperty(Integer.toString(pNum)) != null; pNum++)
            {
                procesors.add(getProcessorInstance(processorClasses.getProperty(Integer.toString(pNum)), Integer.toString(pNum), properties));
                processorClasses.remove(Integer.toString(pNum));
            }

            // The remaining names, including numbers after a gap, follow in Hashtable order, which
            // is unspecified. Every key under "processor." counts, so a key like processor.1.x
            // would itself be treated as a processor named 1.x.
            Enumeration classNames = processorClasses.keys();
            while(classNames.hasMoreElements())
            {
                String name = (String)classNames.nextElement();
                procesors.add(getProcessorInstance(processorClasses.getProperty(name), name, properties));
            }

            this.procesors = new ScenarioStateProcessor[procesors.size()];
            procesors.toArray(this.procesors);
            return;
        }
    }

    public void process(ScenarioState scenarioState)
        throws ProcessingException
    {
        for(int i = 0; i < procesors.length; i++)
            procesors[i].process(scenarioState);

    }

    private Properties getProperties(Properties original, String prefix)
    {
        Properties result = new Properties();
        Enumeration names = original.propertyNames();
        while(names.hasMoreElements())
        {
            String name = (String)names.nextElement();
            if(name.startsWith(prefix))
                result.setProperty(name.substring(prefix.length()), original.getProperty(name));
        }

        return result;
    }

    private ScenarioStateProcessor getProcessorInstance(String className, String name, Properties global)
        throws ScenarioInitializationException
    {
        // The loaded object must implement ScenarioStateProcessor; otherwise the cast throws
        // ClassCastException.
        ScenarioStateProcessor processor = (ScenarioStateProcessor)getObjectInstance(className);
        if(processor == null)
            throw new ScenarioInitializationException("MultipleProcessor: no class for processor " + name);
        // Child settings come from the full properties under the child's own name, not under
        // "processor.". For processor.1, the key 1.timeout reaches the child as timeout.
        Properties properties = getProperties(global, name + ".");
        processor.init(properties);
        return processor;
    }

    private Object getObjectInstance(String objectClass)
        throws ScenarioInitializationException
    {
        Object obj = null;
        if(objectClass == null || objectClass.trim().length() == 0)
            return obj;
        try
        {
            // A static no-argument getInstance declared on the class itself is tried first. Only
            // when that method is absent is the no-argument constructor used. A blank class name
            // yields null.
            obj = getClass().getClassLoader().loadClass(objectClass).getDeclaredMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
        }
        catch(NoSuchMethodException e)
        {
            try
            {
                obj = getClass().getClassLoader().loadClass(objectClass).newInstance();
            }
            catch(Exception e1)
            {
                // The reported failure carries the message of the missing getInstance lookup, with
                // the constructor failure as its cause.
                throw new ScenarioInitializationException(e.getMessage(), e1);
            }
        }
        catch(Exception e)
        {
            throw new ScenarioInitializationException(e.getMessage(), e);
        }
        return obj;
    }
}
