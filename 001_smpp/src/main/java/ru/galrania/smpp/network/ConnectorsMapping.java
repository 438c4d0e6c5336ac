/*
 * Decides which connector and source address an outgoing message should use, based on rules read
 * once from a classpath file when the object is built. init reads the file line by line and
 * parseConfigLine turns each rule into a pair of ConnectorItem keys and values in a Hashtable.
 * getConnector then builds a ConnectorItem from the caller's connector name and the message's
 * source address and type, and looks it up. On a match it rewrites the message's prefix, source
 * address and transaction id in place, and returns the mapped connector name; otherwise the
 * original name comes back unchanged.
 */
package ru.galrania.smpp.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

import ru.aurorisoft.smpp.Message;

public class ConnectorsMapping {

  public static final int TYPE_SMS = 0;
  public static final int TYPE_USSD = 1;

  private static final Category Logger = Category.getInstance(ConnectorsMapping.class);

  private Hashtable mapping = null;

  public ConnectorsMapping() {
    init();
  }
    private void init(){
        // The file name is the simple class name plus ".config", so this class reads
        // "ConnectorsMapping.config" from the classpath.
        String configFileName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1) + ".config";
        if ( Logger.isInfoEnabled() )
            Logger.info("Loading ConnectorsMapping configuration from \"" + configFileName + "\" file ...");
        mapping = new Hashtable();
        String line = null;
        BufferedReader br = null;
        try{
            InputStream is = getClass().getClassLoader().getResourceAsStream(configFileName);
            if(is != null){
                br = new BufferedReader(new InputStreamReader(is));
                while((line = br.readLine()) != null){
                  // Blank lines and lines starting with "#" are comments; they are only logged at
                  // debug level.
                  if(line.trim().equals("") || line.trim().startsWith("#")){
                    if(Logger.isDebugEnabled())
                      Logger.debug(line);
                    continue;
                  } 
                  parseConfigLine(line.trim());
                }
                if(Logger.isInfoEnabled())
                    Logger.info("ConnectorsMapping configuration loaded.");
            }else{
                Logger.warn("Could not load ConnectorsMapping configuration: \""+configFileName+"\" file not found");
            }
        }catch(Exception e){
            Logger.error("Could not load configuration.", e);
        }finally{
            if(br != null)try{
                br.close();
            }catch(IOException e){
                Logger.warn("Could not close configuration reader.", e);
            }
            // An empty table becomes null so getConnector can return the original name without a
            // lookup. Rules parsed before an exception are still kept.
            if(mapping.size() == 0) mapping = null;
        }
    }

  /**
   * A rule has the form "(name,address,type[,suppress]) -> (name,address,type[,suppress])". A
   * malformed rule is logged and skipped, and the other lines still load.
   */
  private void parseConfigLine(String line){
    int index = -1;
    if((index = line.indexOf("->")) == -1){
      Logger.warn("Wrong rule: " + line);
      return;
    }
    try{
      ConnectorItem original = parseConnectorConfiguration(line.substring(0, index).trim());
      // The lookup key of a message carries no suppress flag, so neither does the rule's left side.
      original = new ConnectorItem(original.getName(), original.getAddress(), original.getType());
      ConnectorItem mapped = parseConnectorConfiguration(line.substring(index + 2).trim());
      if(mapped.getType() != original.getType()){
        Logger.warn("Wrong rule: " + line + " the TYPE of mapped connector not equals to the TYPE of original connector.");
        return;
      }
      // A later rule with the same left side replaces the earlier one.
      mapping.put(original, mapped);
      if ( Logger.isInfoEnabled() )
          Logger.info("Rule parsed: original connector: " + original.toString() + "; mapped connector: " + mapped.toString());      
    }catch(IllegalArgumentException e){
      Logger.warn("Wrong rule: " + line, e);
    }
  }

  private ConnectorItem parseConnectorConfiguration(String configuration)throws IllegalArgumentException{
    // The shortest accepted text, "(a,b,sms)", has 9 characters; anything shorter or without the
    // parentheses is rejected.
    if(!configuration.startsWith("(") || !configuration.endsWith(")") || configuration.length() < 9)
      throw new IllegalArgumentException("Wrong connector configuration: " + configuration);
    StringTokenizer st = new StringTokenizer(configuration.substring(1, configuration.length() - 1), ",");
    // The optional fourth token is the suppress flag. StringTokenizer skips empty fields, so
    // "(a,,b,sms)" counts only 3 tokens.
    if(st.countTokens() != 3 && st.countTokens() != 4)
      throw new IllegalArgumentException("Wrong connector configuration: " + configuration);
    try{
      return new ConnectorItem(st.nextToken().trim(), st.nextToken().trim(), st.nextToken().trim(),
                               st.hasMoreTokens() ? st.nextToken().trim() : null);
    }catch(NoSuchElementException e){
      throw new IllegalArgumentException("Wrong connector configuration: " + configuration + " Reason: " + e.getMessage());
    }
  }

    public String getConnector(String originalConnectorName, Message msg){
        if(mapping == null){ 
            return originalConnectorName;
        }
        ConnectorItem original = null;
        try{
          // The type comes from the message: USSD when it carries a USSD service op, SMS
          // otherwise. The key has a false suppress flag, which matches the keys stored by
          // parseConfigLine.
          original = new ConnectorItem(originalConnectorName, msg.getSourceAddress(), msg.hasUssdServiceOp() ? TYPE_USSD : TYPE_SMS);
        }catch(IllegalArgumentException e){
          Logger.warn("Could not construct ConnectorItem object.", e);
          return originalConnectorName;
        }
        ConnectorItem result = (ConnectorItem)mapping.get(original);
        if ( Logger.isDebugEnabled() )
            Logger.debug("For " + original.toString() + (result == null ? " mapping not found" : " selected " + result.toString()));
        if(result != null){
          // The transaction id is cleared only when the matched rule's right side asked for it.
          if(result.isSuppressTransactionId() && msg.hasTransactionId()){          
            msg.setTransactionId(null);
          }
          // An address starting with "." carries its own 5-character prefix. For example
          // ".1.1.123" gives prefix ".1.1." and source "123". A "+" address gets the fixed prefix
          // ".1.1." with the plus dropped. Any other address clears the prefix.
          if(result.getAddress().startsWith(".")){
            msg.setAddressPrefix(result.getAddress().substring(0, 5));
            msg.setSourceAddress(result.getAddress().substring(5));
          }else if(result.getAddress().startsWith("+")){
            msg.setAddressPrefix(".1.1.");  
            msg.setSourceAddress(result.getAddress().substring(1));
          }else{
            msg.setAddressPrefix(null);
            msg.setSourceAddress(result.getAddress());
          }
          return result.getName();        
        }
        return originalConnectorName;
    }

  class ConnectorItem{

    private int type = TYPE_SMS;
    private String name = null;
    private String address = null;

    private boolean suppressTransactionId = false;

    /**
     * Builds an item from rule text. The type must be "sms" or "ussd", in any case. The suppress
     * flag is true only for "yes" or "true" (any case) or "1"; null or any other text leaves it
     * false.
     */
    public ConnectorItem(String name, String address, String type, String suppressTransactionId)throws IllegalArgumentException{
      if(name == null){
        throw new IllegalArgumentException("Illegal name value: NULL");
      }
      this.name = name;
      if(address == null){
        throw new IllegalArgumentException("Illegal address value: NULL");
      }
      this.address = address;
      if(type == null || (!type.equalsIgnoreCase("ussd") && !type.equalsIgnoreCase("sms"))){
        throw new IllegalArgumentException("Illegal type value: " + ((type == null) ? "NULL" : type));
      }
      this.type = type.equalsIgnoreCase("ussd") ? TYPE_USSD : TYPE_SMS;
      if(suppressTransactionId != null && (suppressTransactionId.equalsIgnoreCase("yes") ||
                                   suppressTransactionId.equalsIgnoreCase("true") ||
                                   suppressTransactionId.equals("1")))
        this.suppressTransactionId = true;
    }

    /**
     * Used for lookup keys, so the suppress flag keeps its default of false.
     */
    public ConnectorItem(String name, String address, int type)throws IllegalArgumentException{
      if(type != TYPE_USSD && type != TYPE_SMS){
        throw new IllegalArgumentException("Illegal type value: " + type);
      }
      this.type = type;
      if(name == null){
        throw new IllegalArgumentException("Illegal name value: NULL");
      }
      this.name = name;
      if(address == null){
        throw new IllegalArgumentException("Illegal address value: NULL");
      }
      this.address = address;
    }

    public int getType(){
      return type;
    }

    public String getName(){
      return name;
    }

    public String getAddress(){
      return address;
    }

    public boolean isSuppressTransactionId(){
      return suppressTransactionId;
    }

    /**
     * Compares type, address, name and the suppress flag. Stored keys and lookup keys both have
     * the flag false, so in practice the match depends on the other three fields.
     */
    public boolean equals(Object o){
      if(!(o instanceof ConnectorItem)){
        return false;
      }
      ConnectorItem connectorItem = (ConnectorItem)o;
      if(Logger.isDebugEnabled()){
        Logger.debug("Compare " + toString() + " with " + connectorItem.toString() + "...");
      }
      if(type != connectorItem.getType()){                         
        return false;
      }
      if(!address.equals(connectorItem.getAddress())){
        return false;
      }
      if(!name.equals(connectorItem.getName())){
        return false;
      }
      if(!(new Boolean(isSuppressTransactionId())).equals(new Boolean(connectorItem.suppressTransactionId)))
        return false;
      return true;
    }

    public int hashCode(){
      // The suppress flag is left out of the hash. Equal items still hash alike because they share
      // type, address and name.
      return getType() + 29 * getAddress().hashCode() + 29 * getName().hashCode();
    }

    public String toString(){
      return '(' + getName() + ',' + getAddress() + ',' + (getType() == TYPE_USSD ? "USSD" : "SMS") + ',' +
             Boolean.toString(isSuppressTransactionId()) + ')';
    }

  }

}
