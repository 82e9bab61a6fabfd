/*
 * Turns flat source-control preferences into repository descriptions, per-vendor client settings
 * and a set of enabled vendor IDs, and supplies a filter that sorts preference keys by the same
 * naming scheme. read() first clears all four collections, then groups the "scontrol.repN" keys by
 * repository and builds a description for each group through ScmUtil, recording groups that throw
 * as invalid. After that it looks up every registered vendor's settings keys in the input. The
 * collections are instance state that each read() call replaces, so the getters reflect only the
 * latest call.
 */
package com.ellelia.xtest.scontrol.preferences;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.collections.DefaultMap;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsFilter;
import com.ellelia.xtest.scontrol.api.IllegalKeysException;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;
import com.ellelia.xtest.scontrol.internal.api.ScmServiceRegistry;
import com.ellelia.xtest.scontrol.util.ScmUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class RepositoryDescriptionReader
{
  private final List<RepositoryDescription> _repositories       = new ArrayList<RepositoryDescription>();
  /**
   * Filled both from repository groups and from client settings found in readClientSettings.
   */
  private final Set<String>                 _enabledVendors     = new HashSet<String>();
  private final Map<String, Properties>     _clientSettings     = new HashMap<String, Properties>();
  /**
   * Holds the stripped key/value groups whose parsing threw IllegalKeysException or
   * IllegalArgumentException.
   */
  private final List<Properties>            _invalidRepositories = new ArrayList<Properties>();

  /**
   * Returns the number of valid repositories handled by this reader.
   * 
   * @return The number of valid repository descriptions.
   */

  public int getRepositoriesCount()
  {
    return _repositories.size();
  }

  public boolean isEmpty()
  {
    // Invalid repositories are not counted, so a reader whose only groups failed before a vendor
    // ID was read still reports empty.
    if( getRepositoriesCount() == 0 && getClientSettingsMap().size() == 0 &&
        getEnabledVendors().length == 0 )
    {
      return true;
    }
    return false;
  }

  /**
   * @return All valid repositories handled by this reader.
   */

  public RepositoryDescription[] getRepositoryDescriptions()
  {
    // Builds a new array on each call, unlike the two getters that return the live list and map.
    return _repositories.toArray( new RepositoryDescription[_repositories.size()] );
  }

  /**
   * @return Repositories which configuration is invalid.
   */

  public List<Properties> getInvalidRepositories()
  {
    return _invalidRepositories;
  }

  /**
   * @return All vendor IDs for which repositories or client settings were found while reading.
   */

  public String[] getEnabledVendors()
  {
    return _enabledVendors.toArray( new String[_enabledVendors.size()] );
  }

  /**
   * @return Descriptions of the client-side settings of the source control systems.
   */

  public Map<String, Properties> getClientSettingsMap()
  {
    return _clientSettings;
  }

  /**
   * Reads repository descriptions from string properties.
   * 
   * @param properties property data to read repository descriptions from. 
   *        
   * @return A list of messages for the repositories that are present in the input, 
   *         but can not be read.
   */

  public String[] read( Properties properties )
  {
    // A TreeSet keeps the messages sorted and drops identical ones.
    SortedSet<String> problemsList = new TreeSet<String>();

    // Without this, results from an earlier read would accumulate with the new ones.
    clear();

    Map<String, Properties> descProperties = groupByPrefix( properties );
    for( Entry<String, Properties> entry : descProperties.entrySet() ) {
      Properties singleRepositoryProperties = entry.getValue();
      try {
        // The vendor is recorded before the description is built, so it stays enabled even when
        // getDescription throws afterwards.
        String sVendorId = RepositoryDescription.getVendorId( singleRepositoryProperties );
        if( sVendorId != null ) {
          _enabledVendors.add( sVendorId );
        }
        RepositoryDescription desc = ScmUtil.getDescription( singleRepositoryProperties );
        // A null description gets a message only when the vendor ID is absent or unknown to the
        // registry; a null description for a registered vendor adds nothing.
        if( desc != null ) {
          _repositories.add( desc );
        } else if( sVendorId == null ) {
          problemsList.add( NLS.getFormatted( Messages.MISSING_VENDOR_KEY, entry.getKey() ) );
        } else if( ScmServiceRegistry.getDescriptor( sVendorId ) == null ) {
          problemsList.add( NLS.getFormatted( Messages.UNSUPPORTED_VENDOR_KEY, sVendorId, entry.getKey() ) );
        }
      } catch( IllegalKeysException e ) {
        _invalidRepositories.add( singleRepositoryProperties );
        problemsList.add( buildMessage( entry, e ) );
        Logger.getLogger().warn( e );
      } catch( IllegalArgumentException e ) {
        _invalidRepositories.add( singleRepositoryProperties );
        problemsList.add( e.getLocalizedMessage() );
        Logger.getLogger().warn( e );
      }
    }

    // Runs on the original, ungrouped properties after all repositories, and may add further
    // vendors.
    readClientSettings( properties );

    return problemsList.toArray( new String[problemsList.size()] );
  }

  private void clear()
  {
    _repositories.clear();
    _clientSettings.clear();
    _enabledVendors.clear();
    _invalidRepositories.clear();
  }

  private static String buildMessage( Entry<String, Properties> entry, IllegalKeysException exception )
  {
    String sVendor = buildVendorString( entry );
    String sMissingKeys = buildMissingKeys( exception, entry );
    // For prefix "scontrol.rep1" and vendor "v1" this gives "scontrol.rep1 (v1)"; without a vendor
    // it is just the prefix.
    String sRepositoryInfo = entry.getKey() + sVendor;
    return NLS.getFormatted( Messages.MISSING_REQUIRED_PROPERTIES_KEY, sRepositoryInfo, sMissingKeys );
  }

  private static String buildMissingKeys( IllegalKeysException exception, Entry<String, Properties> entry )
  {
    String[] missingKeys = exception.getMissingKeys();
    String[] missingOptKeys = exception.getMissingOptKeys();
    String sKeyPrefix = entry.getKey();
    String sVendorId = RepositoryDescription.getVendorId( entry.getValue() );
    if( sVendorId == null ) {
      // A literal placeholder keeps the printed key paths readable when the group has no vendor
      // ID.
      sVendorId = "vendor";
    }
    StringBuffer sb = new StringBuffer();
    // The leading separator puts the first key on its own line below the message text.
    sb.append( IStringConstants.LINE_SEPARATOR );
    for( String sKey : missingKeys ) {
      // With prefix "scontrol.rep1", vendor "v1" and key "url" this yields "scontrol.rep1.v1.url".
      String sFullKey = NLS.getFormatted( "{0}.{1}.{2}", sKeyPrefix, sVendorId, sKey );
      sb.append( sFullKey ).append( IStringConstants.LINE_SEPARATOR );
    }
    for( String sOptKey : missingOptKeys ) {
      String sFullKey = NLS.getFormatted( "{0}.{1}.{2} (optional)", sKeyPrefix, sVendorId, sOptKey );
      sb.append( sFullKey ).append( IStringConstants.LINE_SEPARATOR );
    }
    return sb.toString();
  }

  private static String buildVendorString( Entry<String, Properties> entry )
  {
    String sVendorResultString = "";
    String sVendorId = RepositoryDescription.getVendorId( entry.getValue() );
    if( sVendorId != null ) {
      sVendorResultString = " (" + sVendorId + ")";
    }
    return sVendorResultString;
  }

  /**
   * Returns a local settings filter for source control client settings.
   * 
   * @return A local settings filter for source control client settings.
   */

  public static ILocalSettingsFilter getKeysFilter()
  {
    return new KeysFilter();
  }

  // Groups "scontrol.repN.<vendor>.<key>" properties by their "scontrol.repN" prefix, keeping only <key>.
  private static Map<String, Properties> groupByPrefix( Properties properties )
  {
    // The default-value map hands out a fresh Properties the first time a prefix is looked up, so
    // get() below never returns null.
    DefaultMap<String, Properties> result = new DefaultMap<String, Properties>( new DefaultMap.IDefaultValue<Properties>() {
      public Properties getDefault()
      {
        return new Properties();
      }
    } );

    for( Object key : properties.keySet() ) {
      // The cast assumes every key is a String; any other key type throws ClassCastException.
      String sKey = (String)key;
      String sValue = properties.getProperty( sKey );
      // Non-String values make getProperty return null; they are stored as empty strings, and all
      // values are trimmed.
      sValue = sValue == null ? "" : sValue;
      if( !sKey.startsWith( KeysFilter.PREFIX_REP ) ) {
        continue;
      }
      // The dot is searched for after "scontrol.rep"; for "scontrol.rep1.v1.url" it is found at
      // index 13, giving prefix "scontrol.rep1" and remainder "v1.url".
      int index = sKey.indexOf( '.', KeysFilter.PREFIX_REP.length() );
      if( index < 0 ) {
        continue;
      }
      String sPrefix = sKey.substring( 0, index );
      String sRealKey = sKey.substring( index + 1 );
      index = sRealKey.indexOf( '.' );
      // The vendor segment is stripped, so "v1.url" becomes "url"; a remainder without a dot is
      // kept whole.
      if( index > 0 ) {
        sRealKey = sRealKey.substring( index + 1 );
      }
      result.get( sPrefix ).setProperty( sRealKey, sValue.trim() );
    }

    return result;
  }

  private void readClientSettings( Properties properties )
  {
    Collection<SourceControlDescriptor> descList = ScmServiceRegistry.getAllDescriptors();
    for( SourceControlDescriptor desc : descList ) {
      String sVendorId = desc.getVendorId();
      Collection<String> keys = desc.getAllSettingsKeys();
      Properties settings = null;
      for( String sRawKey : keys ) {
        // Only keys the descriptor declares are read, as "scontrol.<vendorId>.<key>"; a vendor's
        // Properties is created lazily, so vendors with no matching key get no map entry.
        String sFullKey = KeysFilter.PREFIX + '.' + sVendorId + '.' + sRawKey;
        if( properties.containsKey( sFullKey ) ) {
          _enabledVendors.add( sVendorId );
          if( settings == null ) {
            settings = new Properties();
            _clientSettings.put( sVendorId, settings );
          }
          settings.setProperty( sRawKey, properties.getProperty( sFullKey ) );
        }
      }
    }
  }

  /**
   * Keys outside "scontrol" are NOTACCEPTED, keys under a registered vendor or under
   * "scontrol.repN." are ACCEPTED, and any other "scontrol" key is INVALID.
   */
  protected static class KeysFilter implements ILocalSettingsFilter
  {
    static final String PREFIX     = "scontrol";                // $NON-NLS-1$
    static final String PREFIX_REP = PREFIX + ".rep";           // $NON-NLS-1$

    public FilterResult accepts( String sKey )
    {
      if( sKey.startsWith( PREFIX ) ) {
        Collection<SourceControlDescriptor> descList = ScmServiceRegistry.getAllDescriptors();
        for( SourceControlDescriptor desc : descList ) {
          String sClientSettingsPrefix = PREFIX + '.' + desc.getVendorId();
          // The prefix has no trailing dot, so any key that merely starts with
          // "scontrol.<vendorId>" matches.
          if( sKey.startsWith( sClientSettingsPrefix ) ) {
            return ACCEPTED;
          }
        }
        if( sKey.startsWith( PREFIX_REP ) ) {
          int dotIdx = sKey.indexOf( '.', PREFIX_REP.length() );
          // A repository key without a further dot, such as "scontrol.rep1", has dotIdx -1 and is
          // rejected.
          if( dotIdx <= 0 ) {
            return INVALID;
          }
          // the part between "scontrol.rep" and the next dot must be a repository index
          if( dotIdx > PREFIX_REP.length() ) {
            String sIndex = sKey.substring( PREFIX_REP.length(), dotIdx );
            try {
              Integer.parseInt( sIndex );
            } catch( NumberFormatException e ) {
              return INVALID;
            }
          }
          return ACCEPTED;
        }
        // Reached for "scontrol" keys that match neither a vendor nor the repository prefix.
        return INVALID;
      }
      return NOTACCEPTED;
    }
  }
}
