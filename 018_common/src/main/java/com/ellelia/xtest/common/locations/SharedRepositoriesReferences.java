/*
 * Hands out numeric reference ids for repository property sets and resolves them back. Keys in
 * _repositoriesDescMap are compared by Properties content, so equal sets share one id. The first
 * time a set is seen, a copy is stored in both maps under the next id, starting at 1. Lookups and
 * listings return fresh copies, while unknown or non-numeric ids give null from
 * getRepositoryProperties and 0 from getRepositoryHashCode.
 */
package com.ellelia.xtest.common.locations;

import com.ellelia.xtest.common.collections.IObjectComparator;
import com.ellelia.xtest.common.collections.MapWithComparator;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.preferences.PropertiesUtil;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SharedRepositoriesReferences implements IRepositoriesReferences {

  /**
   * Registers on first sight, so this never returns null, and the given object is copied before it
   * is stored.
   */
  public synchronized String getReferenceId( Properties repositoryProperties ) {
    return String.valueOf( getRef( repositoryProperties ) );
  }

  public synchronized Properties getRepositoryProperties( String sReferenceId ) {
    // Text that does not parse becomes -1, which is never an assigned id.
    int refId = UInteger.parseInt( sReferenceId, -1 );
    Properties properties = _repositoriesByRefId.get( Integer.valueOf( refId ) );
    if( properties == null ) {
      return null;
    }
    return copyProperties( properties );
  }

  public synchronized Set<Properties> getRepositoriesProperties() {
    Set<Properties> keySet = _repositoriesDescMap.keySet();
    Set<Properties> resultSet = new HashSet<Properties>();
    for( Properties repProps : keySet ) {
      resultSet.add( copyProperties( repProps ) );
    }
    return resultSet;
  }

  public synchronized int getRepositoryHashCode( String sReferenceId ) {
    int refId = UInteger.parseInt( sReferenceId, -1 );
    Properties properties = _repositoriesByRefId.get( Integer.valueOf( refId ) );
    if( properties == null ) {
      // An unknown id yields 0, the same value the comparator gives a null key.
      return 0;
    }
    // This is the content-based hash of the stored set, which SharedLocationsReferences uses to
    // hash locations by repository content rather than by id.
    return properties.hashCode();
  }

  /**
   * Exports without local data and strips every key found in the credential export, producing a
   * credential-free property set.
   */
  public static Properties getRepositoryProperties( RepositoryDescription repositoryDescription ) {
    Properties repositoryProperties = repositoryDescription
      .toProperties( IRepositoryProperties.ExportOptions.IgnoreLocalData );
    Properties credentialProperties = repositoryDescription.getRepositoryCredentials().toProperties();
    // remove credentials
    for( Object key : credentialProperties.keySet() ) {
      repositoryProperties.remove( key );
    }
    return repositoryProperties;
  }

  private int getRef( Properties repositoryProperties ) {
    Integer id = _repositoriesDescMap.get( repositoryProperties );
    if( id == null ) {
      id = Integer.valueOf( _index );
      _index++;
      // Copying before storing keeps the key unchanged by later edits to the caller's object,
      // since changing a key after it is hashed would leave its entry unreachable.
      repositoryProperties = copyProperties( repositoryProperties );
      _repositoriesDescMap.put( repositoryProperties, id );
      _repositoriesByRefId.put( id, repositoryProperties );
    }
    return id.intValue();
  }

  private static Properties copyProperties( Properties properties ) {
    Properties copiedProperties = new Properties();
    PropertiesUtil.safeCopyProperties( properties, copiedProperties );
    return copiedProperties;
  }

  private int _index = 1;

  private final Map<Properties, Integer> _repositoriesDescMap = MapWithComparator.createHashMap( 0,
                                                                                                new RepositoriesComparator() );
  private final Map<Integer, Properties> _repositoriesByRefId = new HashMap<Integer, Properties>();

  /**
   * Defers to Properties equality and hashCode, which compare entries only, and null equals only
   * null.
   */
  private static final class RepositoriesComparator implements IObjectComparator<Properties> {
    public boolean equals( Properties props1, Properties props2 ) {
      if( props1 == null ) {
        if( props2 == null ) {
          return true;
        } else {
          return false;
        }
      } else {
        return props1.equals( props2 );
      }
    }

    public int hashCode( Properties props ) {
      int hashCode;
      if( props == null ) {
        hashCode = 0;
      } else {
        hashCode = props.hashCode();
      }
      return hashCode;
    }
  }
}
