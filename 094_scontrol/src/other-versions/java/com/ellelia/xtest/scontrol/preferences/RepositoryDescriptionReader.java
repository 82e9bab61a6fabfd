/*
 * Turns a flat set of scontrol.* properties into repository descriptions, enabled vendor ids and
 * per-vendor client settings. read clears earlier results and groups the repository keys by their
 * scontrol.rep… prefix. It builds one RepositoryDescription per group through ScmUtil and collects
 * sorted, de-duplicated problem messages for groups that fail or name an unusable vendor. It then
 * copies the scontrol.<vendor>.<key> settings declared by each registered descriptor. KeysFilter
 * separately classifies single keys for local settings as accepted, invalid or not accepted.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Reads repository descriptions.
 *
 */
public class RepositoryDescriptionReader {

  final private List<RepositoryDescription> _repositories;
  final private Set<String>                 _enabledVendors;
  /**
   * Vendor id mapped to its settings, stored under raw keys without the scontrol.<vendor>. prefix.
   */
  final private Map<String,Properties>      _clientSettings;
  /**
   * Raw grouped properties of each repository whose description threw an exception.
   */
  final private List<Properties>            _invalidRepositories;

  /**
   * Constructor.
   */
  public RepositoryDescriptionReader() {
    _repositories = new ArrayList<RepositoryDescription>();
    _enabledVendors = new HashSet<String>();
    _clientSettings = new HashMap<String,Properties>();
    _invalidRepositories = new ArrayList<Properties>();
  }

  public int getRepositoriesCount() {
    return _repositories.size();
  }

  /**
   * True only when the last read produced no repository, no client settings and no enabled vendor;
   * invalid repositories are not counted.
   */
  public boolean isEmpty() {
    if(    getRepositoriesCount() == 0 
        && getClientSettingsMap().size() == 0
        && getEnabledVendors().length == 0 ) {

      return true;
    }
    return false;
  }

  public RepositoryDescription[] getRepositoryDescriptions() {
    return _repositories.toArray( new RepositoryDescription[_repositories.size()] );
  }

  public List<Properties> getInvalidRepositories() {
    // Live list, so the next read changes its contents.
    return _invalidRepositories;
  }

  public String[] getEnabledVendors() {
    return _enabledVendors.toArray( new String[_enabledVendors.size()] );
  }

  public Map<String,Properties> getClientSettingsMap() {
    return _clientSettings;
  }

  public String[] read( Properties properties ) {
    // TreeSet keeps the messages sorted and drops identical ones.
    SortedSet<String> problemsList = new TreeSet<String>();

    // Resets all four collections, so results from an earlier read never mix in.
    clear();

    Map<String,Properties> descProperties = groupByPrefix( properties );

    for( Map.Entry<String,Properties> entry : descProperties.entrySet() ) {
      Properties singleRepositoryProperties = entry.getValue();
      try {
        // The vendor is recorded before the description is built, so it stays enabled even if
        // building throws below.
        String sVendorId = RepositoryDescription.getVendorId( singleRepositoryProperties );
        if( sVendorId != null ) {
          _enabledVendors.add( sVendorId );
        }

        RepositoryDescription desc = ScmUtil.getDescription( singleRepositoryProperties );
        if( desc != null ) {
          _repositories.add( desc );
        } else if( sVendorId == null ) {
          problemsList.add( NLS.getFormatted( Messages.MISSING_VENDOR_KEY, new Object[]{entry.getKey()} ) );
        } else if( ScmServiceRegistry.getDescriptor( sVendorId ) == null ) {
          problemsList.add( NLS.getFormatted( Messages.UNSUPPORTED_VENDOR_KEY, new Object[]{sVendorId, entry.getKey()} ) );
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

    // Runs after the repository loop and adds to the same vendor set, so vendors that only have
    // client settings are also enabled.
    readClientSettings( properties );

    return problemsList.toArray( new String[problemsList.size()] );
  }

  private void clear() {
    _repositories.clear();
    _clientSettings.clear();
    _enabledVendors.clear();
    _invalidRepositories.clear();
  }

  private static String buildMessage( Map.Entry<String,Properties> entry, IllegalKeysException exception ) {
    String sVendor = buildVendorString( entry );
    String sMissingKeys = buildMissingKeys( exception, entry );
    String sRepositoryInfo = entry.getKey() + sVendor;
    return NLS.getFormatted( Messages.MISSING_REQUIRED_PROPERTIES_KEY,
      new Object[] { sRepositoryInfo, sMissingKeys } );
  }

  private static String buildMissingKeys( IllegalKeysException exception, Map.Entry<String,Properties> entry ) {
    String[] missingKeys = exception.getMissingKeys();
    String[] missingOptKeys = exception.getMissingOptKeys();

    String sKeyPrefix = entry.getKey();
    String sVendorId = RepositoryDescription.getVendorId( entry.getValue() );

    if( sVendorId == null ) {
      // Placeholder segment so the listed keys keep their three-part shape when the group has no
      // vendor id.
      sVendorId = "vendor";
    }

    StringBuffer sb = new StringBuffer();
    // Starts with a separator so the list of keys begins on its own line in the message.
    sb.append( IStringConstants.LINE_SEPARATOR ); // line separator

    for( String sKey : missingKeys ) {
      // For example, entry key scontrol.rep1, vendor vnd and key user give scontrol.rep1.vnd.user.
      String sFullKey = NLS.getFormatted( "{0}.{1}.{2}", new Object[] { sKeyPrefix, sVendorId, sKey } );
      sb.append( sFullKey ).append( IStringConstants.LINE_SEPARATOR );
    }

    for( String sOptKey : missingOptKeys ) {
      String sFullKey = NLS.getFormatted( "{0}.{1}.{2} (optional)", new Object[] { sKeyPrefix, sVendorId, sOptKey } );
      sb.append( sFullKey ).append( IStringConstants.LINE_SEPARATOR );
    }

    return sb.toString();
  }

  private static String buildVendorString( Map.Entry<String,Properties> entry ) {
    // Stays empty without a vendor id, so the repository info is just the bare prefix.
    String sVendorResultString = "";
    String sVendorId = RepositoryDescription.getVendorId( entry.getValue() );
    if( sVendorId != null ) {
      sVendorResultString = " (" + sVendorId + ")";
    }

    return sVendorResultString;
  }

  public static ILocalSettingsFilter getKeysFilter() {
    return new KeysFilter();
  }

  // Private helper methods

  private static Map<String,Properties> groupByPrefix( Properties properties ) {
    // get on a missing prefix supplies a fresh Properties, so the first key of a group creates
    // that group.
    DefaultMap<String,Properties> result = new DefaultMap<String,Properties>(
      new DefaultMap.IDefaultValue<Properties>() {
        public Properties getDefault() {
          return new Properties();
        }
      } );

    for( Object key : properties.keySet() ) {
      String sKey = (String)key;
      String sValue = properties.getProperty( sKey );
      // getProperty returns null for a non-String value, which is treated here as empty.
      if( sValue == null ) {
        sValue = "";
      }

      // Keys outside scontrol.rep are client settings and are handled by readClientSettings.
      if( ! sKey.startsWith( "scontrol.rep" ) ) {
        continue;
      }

      // For scontrol.rep1.vnd.user, the first dot after scontrol.rep ends rep1, which gives prefix
      // scontrol.rep1 and the remainder vnd.user.
      int index = sKey.indexOf( '.', "scontrol.rep".length() );
      if( index < 0 ) {
        continue;
      }

      String sPrefix = sKey.substring( 0, index );
      String sRealKey = sKey.substring( index + 1 );

      index = sRealKey.indexOf( '.' );
      // The vendor segment is dropped, leaving user. A remainder with no dot, or one starting with
      // a dot, is kept whole.
      if( index > 0 ) {
        sRealKey = sRealKey.substring( index + 1 );
      }
      // Values are trimmed. Keys that differ only in the vendor segment map to the same real key,
      // and the last one in iteration order wins.
      result.get( sPrefix ).setProperty( sRealKey, sValue.trim() );
    }
    return result;
  }

  private void readClientSettings( Properties properties ) {
    // Only keys declared by a registered descriptor are copied, and their values are not trimmed.
    Collection<SourceControlDescriptor> descList = ScmServiceRegistry.getAllDescriptors();
    for( SourceControlDescriptor desc : descList ) {
      final String sVendorId = desc.getVendorId();

      Collection<String> keys = desc.getAllSettingsKeys();
      Properties settings = null;
      for( String sRawKey : keys ) {
        final String sFullKey = "scontrol." + sVendorId + '.' + sRawKey;
        if( properties.containsKey( sFullKey ) ) {
          _enabledVendors.add( sVendorId );
          // Created lazily, so a vendor gets a map entry only when at least one of its keys is
          // present.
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
   * Vendor prefixes are checked before the repository rules, so any key under a registered vendor
   * id is accepted without further checks.
   */
  protected static class KeysFilter implements ILocalSettingsFilter {
    public ILocalSettingsFilter.FilterResult accepts( String sKey ) {
      if( ! sKey.startsWith( "scontrol" ) ) {
        // Keys outside scontrol are not accepted but are not marked invalid.
        return NOTACCEPTED;
      }
      Iterator iterator = ScmServiceRegistry.getAllDescriptors().iterator();
      while( iterator.hasNext() ) {
        SourceControlDescriptor desc = (SourceControlDescriptor)iterator.next();
        String sClientSettingsPrefix = "scontrol." + desc.getVendorId();

        if( sKey.startsWith( sClientSettingsPrefix ) ) {
          return ACCEPTED;
        }
      }

      if( ! sKey.startsWith( "scontrol.rep" ) ) {
        return INVALID;
      }

      final int dotIdx = sKey.indexOf( '.', "scontrol.rep".length() );
      // indexOf returns -1 when no dot follows scontrol.rep, as in scontrol.repX.
      if( dotIdx <= 0 ) {
        return INVALID;
      }

      // Text between rep and the dot must parse as an int: scontrol.rep2.x is accepted and
      // scontrol.repA.x is invalid, while scontrol.rep.x, with nothing in between, skips the check
      // and is accepted.
      if( dotIdx > "scontrol.rep".length() ) {
        String sIndex = sKey.substring( "scontrol.rep".length(), dotIdx );

        try {
          Integer.parseInt( sIndex );
        } catch( NumberFormatException e ) {
          return INVALID;
        }
      }

      return ACCEPTED;
    }
  }

}
