/*
 * Keeps a two-way registry between location descriptions, held as Properties, and numeric
 * reference ids. _locationsToRefs finds ids through SharedLocationsComparator, which treats two
 * locations as one when their identifying keys match, while _refsToLocations maps each id back to
 * a stored copy. Register, override and remove keep both maps in step and report each change to
 * the optional listener. Every stored or returned location is a copy, so callers cannot alter keys
 * inside the maps. The skipBranchInfo flag drops the branch key from both equality and hashing.
 */
package com.ellelia.xtest.common.locations;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.collections.IObjectComparator;
import com.ellelia.xtest.common.collections.MapWithComparator;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.preferences.PropertiesUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

public class SharedLocationsReferences implements IModifiableLocationsReferences {

  /**
   * The callbacks run on the calling thread while the registry's monitor is held, because every
   * path that fires them goes through a synchronized method.
   */
  public static interface ILocationsChangeListener {

    public void locationAdded( String sReferenceId, Properties location );

    public void locationUpdated( String sReferenceId, Properties oldLocation, Properties newLocation );

    public void locationRemoved( String sReferenceId, Properties location );
  }

  public SharedLocationsReferences() {
    this( null, false );
  }

  public SharedLocationsReferences( boolean skipBranchInfo ) {
    this( null, skipBranchInfo );
  }

  public SharedLocationsReferences( ILocationsChangeListener listener ) {
    this( listener, false );
  }

  public SharedLocationsReferences( ILocationsChangeListener listener, boolean skipBranchInfo ) {
    // Each instance owns its own repository registry, which hashCode consults when external is set
    // to turn repRef ids into repository hashes.
    _repReferences = new SharedRepositoriesReferences();
    _refsToLocations = new HashMap<Integer, Properties>();
    _locationsToRefs = MapWithComparator.createHashMap( 0, new SharedLocationsComparator() );
    _listener = Optional.ofNullable( listener );
    _skipBranchInfo = skipBranchInfo;
  }

  @Override
  public IRepositoriesReferences getRepositoriesReferences() {
    return _repReferences;
  }

  @Override
  public synchronized Set<Properties> getLocations() {
    Set<Properties> keySet = _locationsToRefs.keySet();
    Set<Properties> resultSet = new HashSet<Properties>();
    // Iterates the comparator-keyed map and returns copies, so changing a returned location cannot
    // disturb the keys.
    for( Properties location : keySet ) {
      resultSet.add( copyLocation( location ) );
    }
    return resultSet;
  }

  @Override
  public synchronized String getReferenceId( Properties location ) {
    // Registers the location on first sight, so this lookup can add an entry and fire
    // locationAdded. When an equal location is already present, it keeps its id and its stored
    // content.
    return getReferenceId( location, false );
  }

  @Override
  public synchronized boolean hasReferenceId( Properties storedLocation ) {
    // Only checks and never registers. Equality uses the identifying keys, so a location that
    // differs only in uri still matches when projId or repRef is set.
    return null != _locationsToRefs.get( storedLocation );
  }

  @Override
  public synchronized Properties getLocation( String sReferenceId ) {
    int refId = UInteger.parseInt( sReferenceId );
    Properties location = _refsToLocations.get( refId );
    if( location == null ) {
      return null;
    }
    return copyLocation( location );
  }

  @Override
  public synchronized String updateLocation( Properties location ) {
    // Like getReferenceId, but an existing equal entry is replaced by the given location and
    // locationUpdated fires; a new location is registered as usual.
    return getReferenceId( location, true );
  }

  @Override
  public synchronized void updateLocation( String sReferenceId, Properties location ) {
    int refId = UInteger.parseInt( sReferenceId );
    // An id with no stored location is ignored, and no listener call is made.
    overrideLocation( refId, location );
  }

  public synchronized Integer getLocationHashCode( String sReferenceId ) {
    int refId = UInteger.parseInt( sReferenceId );
    Properties location = _refsToLocations.get( refId );
    if( location == null ) {
      return null;
    }

    // Hashes with external set, so repRef is replaced by the content hash of the repository it
    // points to in _repReferences. An unregistered repRef contributes 0.
    return Integer.valueOf( hashCode( location, true ) );
  }

  public synchronized Integer getLegacyLocationHashCode( String sReferenceId ) {
    int refId = UInteger.parseInt( sReferenceId );
    Properties location = _refsToLocations.get( refId );
    if( location == null ) {
      return null;
    }

    // Hashes with the raw repRef string, the same form the lookup map uses.
    return Integer.valueOf( hashCode( location, false ) );
  }

  @Override
  public synchronized void clear() {
    // Ids restart at 1, so earlier ids can be handed out again for other locations. The listener
    // is not told, and the repository registry is left as it is.
    _index = 1;
    _locationsToRefs.clear();
    _refsToLocations.clear();
  }

  private synchronized String getReferenceId( Properties storedLocation, boolean bOverride ) {
    int ref = getReference( storedLocation, bOverride );
    return Integer.toString( ref );
  }

  @Override
  public synchronized Properties removeLocation( String sReferenceId ) {
    int refId = UInteger.parseInt( sReferenceId );
    // Removes by id first, then drops the key that the stored copy maps to, so both maps lose the
    // entry.
    Properties locToRemove = _refsToLocations.remove( Integer.valueOf( refId ) );
    if( locToRemove == null ) {
      return null;
    }
    _locationsToRefs.remove( locToRemove );
    _listener.ifPresent( x -> x.locationRemoved( sReferenceId, locToRemove ) );
    return locToRemove;
  }

  private synchronized void overrideLocation( int refId, Properties location ) {
    Properties locToOverride = _refsToLocations.get( refId );
    if( locToOverride == null ) {
      return;
    }
    // The old key is removed before the new one is put because the new location may match it yet
    // carry different non-identifying keys; the id stays the same. The listener receives the
    // caller's object, not the stored copy.
    _locationsToRefs.remove( locToOverride );
    Properties locToRegister = copyLocation( location );
    _locationsToRefs.put( locToRegister, refId );
    _refsToLocations.put( refId, locToRegister );
    _listener.ifPresent( x -> x.locationUpdated( Integer.toString( refId ), locToOverride, location ) );
  }

  private int registerLocation( Properties location ) {
    Properties locToRegister = copyLocation( location );
    // The current _index becomes the id and is advanced afterwards, so ids run 1, 2, 3 and are not
    // reused until clear.
    int refId = _index;
    _locationsToRefs.put( locToRegister, refId );
    _refsToLocations.put( refId, locToRegister );
    _index++;
    _listener.ifPresent( x -> x.locationAdded( Integer.toString( refId ), location ) );
    return refId;
  }

  private static Properties copyLocation( Properties location ) {
    Properties copiedLocation = new Properties();
    PropertiesUtil.safeCopyProperties( location, copiedLocation );
    return copiedLocation;
  }

  private int getReference( Properties location, boolean bOverride ) {
    // This lookup uses comparator equality, not Properties.equals.
    Integer locRef = _locationsToRefs.get( location );
    if( locRef == null ) {
      locRef = Integer.valueOf( registerLocation( location ) );
    } else if( bOverride ) {
      overrideLocation( locRef.intValue(), location );
    }
    return locRef.intValue();
  }

  /**
   * Two locations match when projId, resProjPath, repRef, scPath and, unless skipped, branch are
   * all equal, with null matching null. The uri key is compared only when the first location has
   * neither projId nor repRef. For example, two locations with projId "p", the same other keys and
   * different uri values are equal.
   */
  boolean equals( Properties firstProperties, Properties secondProperties ) {
    String sFirstProjId = firstProperties.getProperty( "projId" );
    if( !UObject.equals( sFirstProjId, secondProperties.getProperty( "projId" ) ) ) {
      return false;
    }

    if( !UObject.equals( firstProperties.getProperty( "resProjPath" ),
                         secondProperties.getProperty( "resProjPath" ) ) ) {
      return false;
    }

    String sFirstRepositoryRef = firstProperties.getProperty( "repRef" );
    if( !UObject.equals( sFirstRepositoryRef, secondProperties.getProperty( "repRef" ) ) ) {
      return false;
    }
    if( !UObject.equals( firstProperties.getProperty( "scPath" ), secondProperties.getProperty( "scPath" ) ) ) {
      return false;
    }
    if( !_skipBranchInfo
        && !UObject.equals( firstProperties.getProperty( "branch" ), secondProperties.getProperty( "branch" ) ) ) {
      return false;
    }

    if( sFirstProjId == null && sFirstRepositoryRef == null ) {
      if( !UObject.equals( firstProperties.getProperty( "uri" ), secondProperties.getProperty( "uri" ) ) ) {
        return false;
      }
    }
    return true;
  }

  /**
   * Mixes in only keys that equals compares, and only under conditions equal locations share, so
   * equal locations always hash alike. resProjPath counts only with projId, scPath and branch only
   * with repRef, and uri only when both are absent. For example, with only projId "p" set, the
   * hash is 1 * 31 + 112 = 143.
   */
  int hashCode( Properties storedProperties, boolean external ) {
    int hash = 1;

    String sProjectId = storedProperties.getProperty( "projId" );
    if( sProjectId != null ) {
      hash = hash * 31 + sProjectId.hashCode();

      String sResProjRelatPath = storedProperties.getProperty( "resProjPath" );
      if( sResProjRelatPath != null ) {
        hash = hash * 31 + sResProjRelatPath.hashCode();
      }
    }

    String sRepositoryRef = storedProperties.getProperty( "repRef" );
    if( sRepositoryRef != null ) {
      int repositoryHash;
      if( external ) {
        repositoryHash = _repReferences.getRepositoryHashCode( sRepositoryRef );
      } else {
        repositoryHash = sRepositoryRef.hashCode();
      }
      hash = hash * 31 + repositoryHash;

      String sSCPath = storedProperties.getProperty( "scPath" );
      if( sSCPath != null ) {
        hash = hash * 31 + sSCPath.hashCode();
      }

      if( !_skipBranchInfo ) {
        String sBranch = storedProperties.getProperty( "branch" );
        if( sBranch != null ) {
          hash = hash * 31 + sBranch.hashCode();
        }
      }

    }

    if( sProjectId == null && sRepositoryRef == null ) {
      String sUri = storedProperties.getProperty( "uri" );
      if( sUri != null ) {
        hash = hash * 31 + sUri.hashCode();
      }
    }
    return hash;
  }

  private final SharedRepositoriesReferences _repReferences;
  private int _index = 1;

  private final Map<Integer, Properties> _refsToLocations;
  private final Map<Properties, Integer> _locationsToRefs;

  private final Optional<ILocationsChangeListener> _listener;

  private final boolean _skipBranchInfo;

  /**
   * Being an inner class lets the comparator see the owning instance's _skipBranchInfo. Lookup
   * hashing uses external false, so map keys do not depend on repository content.
   */
  private final class SharedLocationsComparator implements IObjectComparator<Properties> {
    @Override
    public boolean equals( Properties firstLocation, Properties secondLocation ) {
      return SharedLocationsReferences.this.equals( firstLocation, secondLocation );
    }

    @Override
    public int hashCode( Properties location ) {
      return SharedLocationsReferences.this.hashCode( location, false );
    }
  }
}
