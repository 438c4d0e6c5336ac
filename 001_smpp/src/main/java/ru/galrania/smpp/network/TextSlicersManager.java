/*
 * Builds the text slicers from configuration properties and answers which slicer handles a given
 * connector or subscriber address. init creates one slicer for each first-level key
 * text.slicer.<name>, whose value is a class name. It gives the slicer its list index as ID, then
 * registers the comma-separated <name>.masks in a RouteMasks table and <name>.connectors in a map.
 * lookupSlicerId returns such an ID and getTextSlicerByRouteId turns it back into the instance, so
 * init must run first.
 */
package ru.galrania.smpp.network;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.RouteMasks;
import ru.galrania.smpp.InitializationException;

public class TextSlicersManager
{

  private static final Category Logger = Category.getInstance(ru.galrania.smpp.network.TextSlicersManager.class);

  private static final String SLICE_PREFIX = "text.slicer.";
  private static final String SLICE_MASKS_SUFFIX = ".masks";
  private static final String SLICE_CONNECTORS_SUFFIX = ".connectors";

  /**
   * Address masks mapped to slicer IDs.
   */
  private RouteMasks sliceMasks = new RouteMasks();

  private List/*<ITextSlicer>*/ slicers = new ArrayList();
  /**
   * Connector name mapped to slicer ID. Checked before the masks.
   */
  private Map/*<String, Integer>*/ connector2slicer = new HashMap();

  public void init(Properties config) throws InitializationException
  {
    if (null == config)
      throw new InitializationException("Invalid configuration properties.");

    for (Enumeration enumeration = config.keys(); enumeration.hasMoreElements();) {
      String key = (String)enumeration.nextElement();
      // Accepts only keys with no further dot after the prefix. text.slicer.sar is a slicer;
      // text.slicer.sar.masks is not.
      if (key.startsWith(SLICE_PREFIX) &&
          key.substring(SLICE_PREFIX.length()).indexOf('.') == -1)
      { // only first level
        String slicerName = key.substring(SLICE_PREFIX.length());
        try {
          String slicerClass = config.getProperty(key);
          // The configured class needs a public no-argument constructor and must implement
          // ITextSlicer. Any failure is logged, and init moves on to the next key.
          ITextSlicer slicer = (ITextSlicer)Class.forName(slicerClass).newInstance();
          slicer.setName(slicerName);
          slicers.add(slicer);
          // The ID equals the list index, which lets getTextSlicerByRouteId index directly.
          int routeId = slicers.size() - 1;
          slicer.setId(routeId);
          String masks = config.getProperty(key + SLICE_MASKS_SUFFIX, "");
          if (null != masks) {
            StringTokenizer stk = new StringTokenizer(masks, ",");
            while (stk.hasMoreTokens()) {
              sliceMasks.add(stk.nextToken().trim(), routeId);
            }
          }
          String connectors = config.getProperty(key + SLICE_CONNECTORS_SUFFIX, "");
          if (null != connectors) {
            StringTokenizer stk = new StringTokenizer(connectors, ",");
            while (stk.hasMoreTokens()) {
              String connector;
              // A connector named by two slicers keeps the one processed later. Properties
              // enumerates keys in hash order, so that is not necessarily the order in the file.
              Object oldValue = connector2slicer.put(connector = stk.nextToken().trim(), new Integer(routeId));
              if (oldValue != null)
                Logger.warn("WARNING! Connector " + connector + " was reassigned from slicer " +
                            ((ITextSlicer)slicers.get(((Integer)oldValue).intValue())).getName() + " to " + slicerName);
            }
          }
          if (Logger.isInfoEnabled())
            Logger.info("Initialized TextSlicer:" + slicerName + ", class: " + slicerClass + ", routeMasks: " + masks +
                        ", connectors: " + connectors + ", ID: " + routeId);
        }
        catch (Exception e) {
          Logger.error("Could not initialize TextSlicer: " + slicerName, e);
        }
      }
    }
  }

  /**
   * A connector mapping wins over the address masks. The result is -1 only when the connector is
   * unmapped or null and the address is null.
   */
  public int lookupSlicerId(String connector, String abonentAddr)
  {
    if (null != connector && connector2slicer.containsKey(connector))
      return ((Integer)connector2slicer.get(connector)).intValue();
    if (null != abonentAddr)
      return sliceMasks.lookup(abonentAddr);
    return -1;
  }

  public ITextSlicer getTextSlicerByRouteId(int routeId)
  {
    // Callers must check for -1 first, because ArrayList.get throws on an index outside the list.
    return (ITextSlicer)slicers.get(routeId);
  }

}
