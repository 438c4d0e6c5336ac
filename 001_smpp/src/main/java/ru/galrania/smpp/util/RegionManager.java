/*
 * Maps a subscriber number to a region id by finding the longest region mask that is a prefix of
 * the number. Settings come from the Properties passed to getInstance(Properties), which must run
 * before the no-argument getInstance. getRegion first searches an in-memory list of masks kept
 * longest first, which is filled from the whole region_masks table at init or on the first lookup.
 * If the list has no match, getRegion queries the database through the configured
 * DBConnectionManager pool and caches the hit. The list is rebuilt once reinitInterval
 * milliseconds have passed, and a result of 0 means disabled or not found.
 */
package ru.galrania.smpp.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Category;

import ru.galrania.smpp.InitializationException;

/**
 * Manage regions using mask and preloaded regions tables
 * region_masks;
 * mask - vachar 12
 * region_id - int
 */
public class RegionManager
{
  private static Category Logger = Category.getInstance(RegionManager.class);

  /**
   * Cached RegionMask entries, kept longest mask first by sortMasks; replaced wholesale by init
   * and reinit.
   */
  private List masks;
  /**
   * Milliseconds between cache rebuilds; the default 1000*60*60*24 = 86,400,000 is one day.
   */
  private long reinitInterval = 1000L * 60L * 60L * 24L;
  private long initTime;
  /**
   * Database fallback: locate(mask, number)=1 keeps masks found at the number's start, that is
   * prefixes, and the ordering puts the longest first so the first row is the most specific.
   */
  private String statement = "select region_id,mask from region_masks where locate(mask, cast(? as varchar(12)))=1 order by length(mask) desc";
  private String poolName = "default";
  private boolean cacheEnabled = true;
  private boolean initMasks = false;
  private boolean enabled = false;

  private static RegionManager instance = null;


  /**
   * Creates and configures the singleton on the first call. Later calls log a warning with a stack
   * trace and return the existing instance, ignoring config.
   */
  public static RegionManager getInstance(Properties config) throws InitializationException {
    if (instance == null) {
      instance = new RegionManager();
      instance.init(config);
      return instance;
    }
    Logger.warn("attempt to initialize RegionManger singletone twice", new Exception("attempt to initialize RegionManger singletone twice"));
    return instance;
  }

  /**
   * Throws IllegalStateException until getInstance(Properties) has created the instance.
   */
  public static RegionManager getInstance() {
    if (instance == null) {
      RuntimeException re = new IllegalStateException("singletone was not initialized RegionManager.getInstance(Properties config) should be used above");
      Logger.error("singletone was not initialized RegionManager.getInstance(Properties config) should be used above", re);
      throw re;
    }
    return instance;
  }

  private RegionManager() {}

  /**
   * Reads the region.manager.* properties. Unless region.manager.enabled is "true", the rest is
   * skipped and getRegion always answers 0. A bad reinit interval is logged and the previous value
   * is kept.
   */
  public void init(Properties config) throws InitializationException
  {
    if (Logger.isInfoEnabled())
      Logger.info( "Init RegionManager");
    enabled = Boolean.valueOf(config.getProperty("region.manager.enabled",""+enabled)).booleanValue();
    if (!enabled) {
      if (Logger.isInfoEnabled())
        Logger.info( "RegionManager is disabled (not configured).");
      return;
    }
    initTime = System.currentTimeMillis();
    masks = new LinkedList();
    try {
      reinitInterval = Long.parseLong( config.getProperty("region.manager.reinit.interval",""+reinitInterval));
    } catch( NumberFormatException e) {
      Logger.warn( "Bad value of \"region.manager.reinit.interval\" propertie: "
                   + config.getProperty("region.manager.reinit.interval"), e);
    }
    statement = config.getProperty("region.manager.statement", statement);
    poolName = config.getProperty("region.manager.pool", poolName);
    initMasks = Boolean.valueOf(config.getProperty("region.manager.init.masks",""+initMasks)).booleanValue();
    cacheEnabled = Boolean.valueOf(config.getProperty("region.manager.cache.enabled",""+cacheEnabled)).booleanValue();

    // Without preloading, the cache is filled at the first lookup in getRegion.
    if (initMasks)
      initMasks();
    if (Logger.isInfoEnabled())
      Logger.info( "RegionManager initialized.");
  }

  private void reinit()
  {
    // Returns early until reinitInterval has passed since initTime; with the default one day, a
    // call 23 hours after init returns here.
    if( System.currentTimeMillis() - initTime < reinitInterval)
      return;
    if (Logger.isInfoEnabled())
      Logger.info( "Reinit RegionManager");
    if (!enabled)
      return;

    initTime = System.currentTimeMillis();
    // An empty list makes getRegion reload the whole table on its next cached lookup, even without
    // preloading.
    masks = new LinkedList();
    if (initMasks)
      initMasks();
    System.gc();
  }

  /**
   * Loads every mask with ".*" appended, so that Pattern.matches in RegexpKey accepts any number
   * starting with the mask, and then sorts the list longest first.
   */
  private void initMasks()
  {
    if (Logger.isInfoEnabled())
      Logger.info( "Precache RegionManager region masks");
    PreparedStatement stmt = null;
    ResultSet res = null;
    Connection con = null;
    try {
      con = getConnection();
      stmt = con.prepareStatement("select region_id, mask from region_masks");
      res = stmt.executeQuery();
      while(res.next()) {
        masks.add(new RegionMask(res.getInt(1), res.getString(2)+".*"));
      }
      sortMasks();
    }catch(SQLException e) {
      Logger.error("Error at init RegionManager: " + e, e);
      // InitializationException is thrown here without a throws clause, so it is unchecked and
      // reaches the caller of init or getRegion.
      throw new InitializationException("Error at init RegionManager: " + e, e);
    } finally {
      if (res != null) {
        try {
          res.close();
        } catch (SQLException e) {
          Logger.error("Error at close ResultSet: "+e, e);
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException e) {
          Logger.error("Error at close Statement: "+e, e);
        }
      }
      if (con != null) {
        try {
          con.close();
        } catch (SQLException e) {
          Logger.error("Error at close Connection: "+e, e);
        }
      }
    }
  }

  /**
   * Returns the region id for abonent, or 0 when the manager is disabled or no mask matches. It is
   * synchronized because it may rebuild, search and extend the shared list. A leading "+" is
   * dropped, so "+79161234567" and "79161234567" find the same region. Example: with "79161.*" and
   * "7916.*" cached, the longer mask is tested first and its id wins. A null abonent throws
   * NullPointerException.
   */
  public synchronized int getRegion(String abonent)
  {
    if (!enabled)
      return 0;
    reinit();
    if (abonent.startsWith("+")) {
      abonent = abonent.substring(1);
    }
    if (cacheEnabled) {
      // A cache holding only some masks could answer with a shorter mask than the database, so
      // it is filled with the whole table at the first lookup.
      if (masks.isEmpty())
        initMasks();
      RegexpKey key = new RegexpKey(abonent);
      long time = System.currentTimeMillis();
      // List.indexOf calls key.equals(element), so RegexpKey.equals tests each cached RegionMask
      // in list order. The list is kept longest mask first, so the first match is the longest.
      int index = masks.indexOf(key);
      if (index != -1) {
        if (Logger.isDebugEnabled())
          Logger.debug("Cache region search time: "+(System.currentTimeMillis()-time));
        RegionMask mask = (RegionMask)masks.get(index);
        return mask.id;
      }
      if (Logger.isDebugEnabled())
        Logger.debug("Region mask for "+abonent+" not found in cache");
    }
    PreparedStatement stmt = null;
    ResultSet res = null;
    Connection con = null;
    try {
      con = getConnection();
      stmt = con.prepareStatement(statement);
      stmt.setString(1, abonent);
      long time = System.currentTimeMillis();
      res = stmt.executeQuery();
      if (Logger.isDebugEnabled())
        Logger.debug("Database region search time: "+(System.currentTimeMillis()-time));
      if(res.next()) {
        // A database hit gets the same ".*" suffix and the list is re-sorted, so later lookups
        // keep longest-first order.
        RegionMask mask = new RegionMask(res.getInt(1), res.getString(2)+".*");
        if (cacheEnabled) {
          masks.add(mask);
          sortMasks();
        }
        return mask.id;
      }
    }catch(SQLException e) {
      Logger.error("Error at init RegionManager: " + e, e);
      throw new InitializationException("Error at init RegionManager: " + e, e);
    } finally {
      if (res != null) {
        try {
          res.close();
        } catch (SQLException e) {
          Logger.error("Error at close ResultSet: "+e, e);
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException e) {
          Logger.error("Error at close Statement: "+e, e);
        }
      }
      if (con != null) {
        try {
          con.close();
        } catch (SQLException e) {
          Logger.error("Error at close Connection: "+e, e);
        }
      }
    }
    // Misses are not cached, so an unknown number queries the database again on every call.
    Logger.warn("Region for abonent "+abonent+" not found!");
    return 0;
  }

  /**
   * Longest mask first, as the database lookup orders them.
   */
  private void sortMasks() {
    // Every entry carries the ".*" suffix, so comparing suffixed lengths gives the same order as
    // raw mask lengths. Collections.sort is stable, so equal lengths keep their earlier order.
    Collections.sort(masks, new Comparator() {
      public int compare(Object a, Object b) {
        return ((RegionMask) b).mask.length() - ((RegionMask) a).mask.length();
      }
    });
  }

  private Connection getConnection() throws SQLException
  {
    return DBConnectionManager.getInstance().getConnectionFromPool(poolName);
  }


  /**
   * Pairs a region id with its mask, stored as a regex ending in ".*".
   */
  class RegionMask {
    int id;
    String mask;
    public RegionMask(int id, String mask) {
      this.id = id;
      this.mask = mask;
    }
  }

  /**
   * Lookup key that lets List.indexOf do regex matching: it equals a RegionMask whose pattern the
   * number matches, and it equals nothing else. Its hashCode ignores the masks, so it serves
   * equality-scanning searches such as indexOf, not hash lookups.
   */
  class RegexpKey {
    private String key=null;
    public RegexpKey(String key) {
      this.key = key;
    }
    public boolean equals(Object o) {
      if (!(o instanceof RegionMask))
        return false;
      String regexpKey = ((RegionMask)o).mask;
      // Pattern.matches requires the whole number to match, and the trailing ".*" absorbs the
      // digits after the mask.
      return Pattern.matches(regexpKey, key);
    }
    public int hashCode() {
      return (key != null)?key.hashCode():0;
    }
  }
}
