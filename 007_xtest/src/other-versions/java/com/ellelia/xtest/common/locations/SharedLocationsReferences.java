/*
 * Hands out integer reference ids, as decimal strings, for location property sets and keeps both
 * directions in two maps. Looking up by location goes through a comparator-backed map whose
 * equality and hash read only projId, resProjPath, repRef, scPath, branch and, when projId and
 * repRef are both absent, uri. Entries are stored as copies made by copyLocation, and getLocations
 * and getLocation return further copies. Public methods are synchronized over the shared _index
 * counter and both maps. The optional listener hears of each add, update and remove while the lock
 * is held.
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

/**
 * Internal bidirectional map of source based locations identifiers to reference ids
 * for given location.
 * <p>
 * The reference id has no distinct meaning except uniqueness. The reference to a location entry is preserved as long
 * as the entry is in the map.
 */
public class SharedLocationsReferences implements IModifiableLocationsReferences
{
  /**
   * Inner (non-static) so that hashCode can call the instance hashCode with external false; map
   * keys therefore hash on the repRef string, not on the repository references' hash code.
   */
  private final class SharedLocationsComparator implements IObjectComparator<Properties>
  {

    @Override
    public boolean equals( final Properties firstLocation, final Properties secondLocation )
    {
      return SharedLocationsReferences.equals( firstLocation, secondLocation );
    }

    @Override
    public int hashCode( final Properties location )
    {
      return SharedLocationsReferences.this.hashCode( location, false );
    }

  };

  /**
   * Consulted only when a hash is computed with external true.
   */
  private final SharedRepositoriesReferences _repReferences;

  private final Map<Integer, Properties> _refsToLocations;
  private final Map<Properties, Integer> _locationsToRefs;

  /**
   * Next id to assign, starting at 1; removal never decrements it, so ids are not reused until
   * clear().
   */
  private int _index;
  private final Optional<ILocationsChangeListener> _listener;

  public SharedLocationsReferences()
  {
    this( null );
  }

  public SharedLocationsReferences( final ILocationsChangeListener listener )
  {
    _index = 1;
    _repReferences = new SharedRepositoriesReferences();
    _refsToLocations = new HashMap<Integer, Properties>();
    // Keys are matched by SharedLocationsComparator rather than Properties.equals, which would
    // compare every entry.
    _locationsToRefs = MapWithComparator.<Properties, Integer>createHashMap( 0, new SharedLocationsComparator() );
    _listener = Optional.ofNullable( listener );
  }

  @Override
  public IRepositoriesReferences getRepositoriesReferences()
  {
    return _repReferences;
  }

  @Override
  public synchronized Set<Properties> getLocations()
  {
    // Builds a plain HashSet of copies, so changing a returned location does not touch the stored
    // entry.
    final Set<Properties> keySet = _locationsToRefs.keySet();

    final Set<Properties> resultSet = new HashSet<Properties>();

    for( final Properties location : keySet )
    {
      resultSet.add( copyLocation( location ) );
    }

    return resultSet;
  }

  @Override
  public synchronized String getReferenceId( final Properties location )
  {
    // Not a pure lookup: an unknown location is registered here, gets a new id and triggers
    // locationAdded.
    return getReferenceId( location, false );
  }

  @Override
  public synchronized boolean hasReferenceId( final Properties storedLocation )
  {
    // Unlike getReferenceId, this only checks, matching through the comparator, and never
    // registers.
    if( _locationsToRefs.get( storedLocation ) != null )
    {
      return true;
    }

    return false;
  }

  @Override
  public synchronized Properties getLocation( final String sReferenceId )
  {
    final int refId = UInteger.parseInt( sReferenceId );

    final Properties location = _refsToLocations.get( refId );
    if( null == location )
    {
      return null;
    }

    return copyLocation( location );
  }

  @Override
  public synchronized String updateLocation( final Properties location )
  {
    // A new location is registered; a known one has its stored copy replaced by this one, for
    // example one carrying extra keys the comparator ignores, while keeping its id.
    return getReferenceId( location, true );
  }

  @Override
  public synchronized void updateLocation( final String sReferenceId, final Properties location )
  {
    // An id with no entry is silently ignored, since overrideLocation returns early.
    final int refId = UInteger.parseInt( sReferenceId );
    overrideLocation( refId, location );
  }

  @Override
  public synchronized Integer getLocationHashCode( final String sReferenceId )
  {
    final int refId = UInteger.parseInt( sReferenceId );

    final Properties location = _refsToLocations.get( refId );
    if( null == location )
    {
      return null;
    }

    // The external hash uses the repository hash code from _repReferences, so it can differ from
    // the hash the key map uses.
    return Integer.valueOf( hashCode( location, true ) );
  }

  // Returns the legacy hashcode for location reference, computed from the repository reference
  // string instead of the repository hash code.
  public synchronized Integer getLegacyLocationHashCode( final String sReferenceId )
  {
    final int refId = UInteger.parseInt( sReferenceId );

    final Properties location = _refsToLocations.get( refId );
    if( null == location )
    {
      return null;
    }

    // Same fields as getLocationHashCode, but the repository part is the repRef string's own hash.
    return Integer.valueOf( hashCode( location, false ) );
  }

  @Override
  public synchronized void clear()
  {
    // Ids restart at 1. The listener is not told, and the repository references are left as they
    // are.
    _index = 1;
    _locationsToRefs.clear();
    _refsToLocations.clear();
  }

  private synchronized String getReferenceId( final Properties storedLocation, final boolean bOverride )
  {
    final int reference = getReference( storedLocation, bOverride );
    return Integer.toString( reference );
  }

  @Override
  public synchronized Properties removeLocation( final String sReferenceId )
  {
    final int refId = UInteger.parseInt( sReferenceId );

    // The id map yields the stored copy, which is then used as the key to drop from the location
    // map.
    final Properties locToRemove = _refsToLocations.remove( Integer.valueOf( refId ) );
    if( locToRemove == null )
    {
      return null;
    }
    _locationsToRefs.remove( locToRemove );
    _listener.ifPresent( x -> x.locationRemoved( sReferenceId, locToRemove ) );
    return locToRemove;
  }

  private synchronized void overrideLocation( final int refId, final Properties location )
  {
    final Properties locToOverride = _refsToLocations.get( refId );
    if( null == locToOverride )
    {
      return;
    }

    // The old key is removed first because the new location may match on different fields;
    // otherwise the old key would still point at this id.
    _locationsToRefs.remove( locToOverride );

    final Properties locToRegister = copyLocation( location );
    _locationsToRefs.put( locToRegister, Integer.valueOf( refId ) );
    _refsToLocations.put( Integer.valueOf( refId ), locToRegister );

    // The listener gets the previous stored copy and the caller's own location object, not the new
    // copy.
    _listener.ifPresent( x -> x.locationUpdated( Integer.toString( refId ), locToOverride, location ) );
  }

  private int registerLocation( final Properties location )
  {
    final Properties locToRegister = copyLocation( location );

    // The first registration after construction or clear() gets id 1 and leaves _index at 2.
    Integer reference = Integer.valueOf( _index );

    _locationsToRefs.put( locToRegister, reference );
    _refsToLocations.put( reference, locToRegister );

    _index++;
    _listener.ifPresent( x -> x.locationAdded( Integer.toString( reference ), location ) );

    return reference.intValue();
  }

  private static Properties copyLocation( final Properties location )
  {
    Properties copiedLocation = new Properties();
    PropertiesUtil.safeCopyProperties( location, copiedLocation );
    return copiedLocation;
  }

  private int getReference( final Properties location, final boolean bOverride )
  {
    Integer locRef = _locationsToRefs.get( location );
    if( locRef == null )
    {
      locRef = Integer.valueOf( registerLocation( location ) );
    }
    else
    {
      if( bOverride )
      {
        overrideLocation( locRef.intValue(), location );
      }
    }

    return locRef.intValue();
  }

  /**
   * Fields are compared in a fixed order and the first mismatch returns false. uri counts only
   * when the first location lacks both projId and repRef; by that point the second lacks them too.
   * For example, two locations with projId "p" and different uri values are equal.
   */
  static boolean equals(
    final Properties firstProperties,
    final Properties secondProperties )
  {
    final String sFirstProjId = firstProperties.getProperty( "projId" );//$NON-NLS-1$
    if( !UObject.equals( sFirstProjId, secondProperties.getProperty( "projId" ) ) )//$NON-NLS-1$
    {
      return false;
    }

    if( !UObject.equals( firstProperties.getProperty( "resProjPath" ), secondProperties.getProperty( "resProjPath" ) ) )//$NON-NLS-1$//$NON-NLS-2$
    {
      return false;
    }

    final String sFirstRepositoryRef = firstProperties.getProperty( "repRef" );//$NON-NLS-1$
    if( !UObject.equals( sFirstRepositoryRef, secondProperties.getProperty( "repRef" ) ) )//$NON-NLS-1$
    {
      return false;
    }

    if( !UObject.equals( firstProperties.getProperty( "scPath" ), secondProperties.getProperty( "scPath" ) ) )//$NON-NLS-1$//$NON-NLS-2$
    {
      return false;
    }

    if( !UObject.equals( firstProperties.getProperty( "branch" ), secondProperties.getProperty( "branch" ) ) )//$NON-NLS-1$//$NON-NLS-2$
    {
      return false;
    }

    if( sFirstProjId == null && sFirstRepositoryRef == null )
    {
      return UObject.equals( firstProperties.getProperty( "uri" ), secondProperties.getProperty( "uri" ) ); //$NON-NLS-1$//$NON-NLS-2$
    }

    return true;
  }

  /**
   * Hashes with the multiplier 31 over the same fields equals reads, under the same conditions, so
   * equal locations hash alike. For example, a location holding only uri "u" gives 31 * 1 + 117 =
   * 148, and an empty one gives 1.
   */
  int hashCode( final Properties storedProperties, final boolean external )
  {
    int hash = 1;
    final String sProjectId = storedProperties.getProperty( "projId" );//$NON-NLS-1$
    if( sProjectId != null )
    {
      hash = 31 * hash + sProjectId.hashCode();
      final String sResProjRelatPath = storedProperties.getProperty( "resProjPath" );//$NON-NLS-1$
      if( sResProjRelatPath != null )
      {
        hash = 31 * hash + sResProjRelatPath.hashCode();
      }
    }

    final String sRepositoryRef = storedProperties.getProperty( "repRef" );//$NON-NLS-1$
    if( sRepositoryRef != null )
    {
      // With external set, the repository contributes its hash from _repReferences instead of the
      // repRef string hash.
      int repositoryHash = external ? _repReferences.getRepositoryHashCode( sRepositoryRef ) : sRepositoryRef.hashCode();
      hash = 31 * hash + repositoryHash;

      final String sSCPath = storedProperties.getProperty( "scPath" );//$NON-NLS-1$
      if( sSCPath != null )
      {
        hash = 31 * hash + sSCPath.hashCode();
      }

      final String sBranch = storedProperties.getProperty( "branch" );//$NON-NLS-1$
      if( sBranch != null )
      {
        hash = 31 * hash + sBranch.hashCode();
      }
    }

    if( sProjectId == null && sRepositoryRef == null )
    {
      final String sUri = storedProperties.getProperty( "uri" );//$NON-NLS-1$
      if( sUri != null )
      {
        hash = 31 * hash + sUri.hashCode();
      }
    }

    return hash;
  }

  /**
   * Callbacks run on the calling thread inside the synchronized methods, so they execute while
   * this object's lock is held.
   */
  public static interface ILocationsChangeListener
  {
    void locationAdded( String sReferenceId, Properties location );

    void locationUpdated( String sReferenceId, Properties oldLocation, Properties newLocation );

    void locationRemoved( String sReferenceId, Properties location );
  }

}
