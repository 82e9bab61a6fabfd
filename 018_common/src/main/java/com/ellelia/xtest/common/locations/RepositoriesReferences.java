/*
 * Assigns numeric reference ids to repository descriptions and maps them back. Each description is
 * stripped of credential keys and local data, then serialized to a string. That string is the key
 * in _repositoriesDescMap, while _repositoriesByRefId holds the description by id, and getRef
 * fills both maps together. Ids start at 1 and grow by one for each new description. Every public
 * instance method is synchronized on the instance.
 */
package com.ellelia.xtest.common.locations;

import com.ellelia.xtest.common.collections.IObjectComparator;
import com.ellelia.xtest.common.collections.MapWithComparator;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.scontrol.api.IRepositoryProperties;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class RepositoriesReferences implements IRepositoriesReferences {

  /**
   * Registers the description when no equal one is stored, so two calls with equal descriptions
   * return the same id, for example "1" both times.
   */
  public synchronized String getReferenceId( RepositoryDescription repositoryDescription ) {
    int refId = getRef( repositoryDescription );
    return String.valueOf( refId );
  }

  @Override
  public synchronized String getReferenceId( Properties repositoryProperties ) {
    String sStoredProperties = LocationUtil.storeToString( repositoryProperties );
    Integer refId = _repositoriesDescMap.get( sStoredProperties );
    if( refId == null ) {
      return null;
    } else {
      return String.valueOf( refId );
    }
  }

  public synchronized RepositoryDescription getRepositoryDescription( String sReferenceId ) {
    // A non-numeric id parses to -1, which never matches because ids begin at 1, so the result is
    // null.
    int refId = UInteger.parseInt( sReferenceId, -1 );
    return _repositoriesByRefId.get( Integer.valueOf( refId ) );
  }

  @Override
  public synchronized Properties getRepositoryProperties( String sReferenceId ) {
    int refId = UInteger.parseInt( sReferenceId, -1 );
    RepositoryDescription repositoryDescription = _repositoriesByRefId.get( Integer.valueOf( refId ) );
    if( repositoryDescription == null ) {
      return null;
    }
    return getRepositoryProperties( repositoryDescription );
  }

  public synchronized Set<Properties> getRepositoriesProperties() {
    Set<String> keySet = _repositoriesDescMap.keySet();
    Set<Properties> resultSet = new HashSet<Properties>();
    // Each stored key is parsed back into a new Properties, so the returned objects are detached
    // from the map.
    for( String sStoredLocation : keySet ) {
      resultSet.add( LocationUtil.loadFromString( sStoredLocation ) );
    }
    return resultSet;
  }

  /**
   * Exports without local data, then removes every key that also appears in the credential export,
   * so the stored and compared forms carry no credential keys.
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

  private int getRef( RepositoryDescription repositoryDescription ) {
    // remove credentials
    Properties repositoryProperties = getRepositoryProperties( repositoryDescription );
    String sStoredProperties = LocationUtil.storeToString( repositoryProperties );
    Integer id = _repositoriesDescMap.get( sStoredProperties );
    if( id == null ) {
      // _index is read before it is advanced, so the first new description gets 1 and the next
      // gets 2, and ids are never reused.
      id = Integer.valueOf( _index );
      _index++;
      _repositoriesDescMap.put( sStoredProperties, id );
      _repositoriesByRefId.put( id, repositoryDescription );

    }
    return id.intValue();
  }

  private int _index = 1;

  /**
   * The keys are serialized strings, but the comparator parses them back into Properties. Two
   * strings with the same property content therefore count as one key even when their text
   * differs, for example in entry order.
   */
  private final Map<String, Integer> _repositoriesDescMap = MapWithComparator.createHashMap( 0,
                                                                                             new RepositoriesComparator() );

  private final Map<Integer, RepositoryDescription> _repositoriesByRefId = new HashMap<Integer, RepositoryDescription>();

  private static final class RepositoriesComparator implements IObjectComparator<String> {
    public boolean equals( String sFirst, String sSecond ) {
      if( sFirst == null ) {
        if( sSecond == null ) {
          return true;
        } else {
          return false;
        }
      } else {
        Properties props1 = LocationUtil.loadFromString( sFirst );
        Properties props2 = LocationUtil.loadFromString( sSecond );
        return props1.equals( props2 );
      }
    }

    /**
     * Hashing the parsed Properties rather than the text keeps this consistent with equals. A null
     * key hashes to 0.
     */
    public int hashCode( String sElement ) {
      int hashCode;
      if( sElement == null ) {
        hashCode = 0;
      } else {
        hashCode = LocationUtil.loadFromString( sElement ).hashCode();
      }
      return hashCode;
    }
  }
}
