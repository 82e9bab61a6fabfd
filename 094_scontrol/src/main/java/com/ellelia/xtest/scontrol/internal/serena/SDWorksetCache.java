/*
 * Keeps one cache per repository description of the worksets that the Serena Dimensions workset
 * query reports, each paired with its root directory. getInstance hands out the shared cache, and
 * replaces it when the user workset mappings of the given description differ from those of the
 * cached one. The lookups fill the map lazily on first use by running SDQueryWorkset. getWorkset
 * consults the user mappings before it searches the queried roots. Every public instance method is
 * synchronized on the cache, and the static registry is guarded by the class lock.
 */
package com.ellelia.xtest.scontrol.internal.serena;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.cmd.AbstractSDQuery;
import com.ellelia.xtest.scontrol.internal.serena.cmd.SDQueryWorkset;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Caches information for Serena Dimensions workset and default repository.
 */
public final class SDWorksetCache {

  private final RepositoryDescription _description;
  private final IScmPreferences _preferences;

  // map of worksets, [Workset, WorksetDir]
  private final Map<SDWorkset,String> _worksets = new HashMap<SDWorkset,String>();

  private static final Map<RepositoryDescription,SDWorksetCache> _INSTANCES = new HashMap<RepositoryDescription,SDWorksetCache>();

  /**
   * Returns the instance stored under an equal description, unless its user mappings no longer
   * match (for example, a mapping added in the preferences after the first lookup). In that case a
   * fresh instance overwrites the registry entry, so later callers get the new one.
   */
  public static synchronized SDWorksetCache getInstance( RepositoryDescription description, IScmPreferences prefs ) {
    SDWorksetCache cache = _INSTANCES.get( description );
    if( cache != null ) {
      // check whether mappings have not changed
      SDRepositoryProperties props = (SDRepositoryProperties)description.getRepositoryProperties();
      SDRepositoryProperties cacheProps = (SDRepositoryProperties)cache._description.getRepositoryProperties();
      // WorksetMappings equality compares the mapping lists element by element, so the same
      // mappings in a different order also count as a change.
      if( !props.getUserMappings().equals( cacheProps.getUserMappings() ) ) {
        cache = null;
      }
    }
    if( cache == null ) {
      cache = new SDWorksetCache( description, prefs );
      _INSTANCES.put( description, cache );
    }
    return cache;
  }

  /**
   * Each instance is cleared before the registry drops it, so callers still holding a reference
   * re-query on their next lookup instead of reading old data.
   */
  public static synchronized void resetCaches() {
    for( SDWorksetCache cache : _INSTANCES.values() ) {
      cache.resetCache();
    }
    _INSTANCES.clear();
  }

  //
  // End of static declarations
  //

  private SDWorksetCache( RepositoryDescription description, IScmPreferences preferences ) {
    _description = description;
    _preferences = preferences;
  }

  /**
   * This is synchronized, like the getters, so clearing cannot overlap a running query.
   */
  public synchronized void resetCache() {
    _worksets.clear();
  }

  public synchronized Set<SDWorkset> getUserWorksets() throws SourceControlException {
    // An empty map is the only trigger for a query, so a server answer with no worksets makes
    // every call query again.
    if( _worksets.isEmpty() ) {
      queryWorksets();
    }
    // The returned set is a read-only view of the live key set, so later additions show up in it.
    return Collections.unmodifiableSet( _worksets.keySet() );
  }

  public synchronized String getWorksetDir( SDWorkset workset ) throws SourceControlException {
    return getWorksetDir( workset.getWorksetSpec() );
  }

  /**
   * Returns workset base directory.
   */
  public synchronized String getWorksetDir( String sWorkset ) throws SourceControlException {
    if( _worksets.isEmpty() ) {
      queryWorksets();
    }
    String sWorksetDir = null;

    // The map is keyed by SDWorkset, so lookup by spec string is a linear scan; null is returned
    // when no spec matches.
    for( Map.Entry<SDWorkset,String> wsEntry : _worksets.entrySet() ) {
      SDWorkset workset = wsEntry.getKey();
      if( sWorkset.equals( workset.getWorksetSpec() ) ) {
        sWorksetDir = wsEntry.getValue();
        break;
      }
    }

    return sWorksetDir;
  }

  public synchronized SDWorkset getWorkset( String sPath ) throws SourceControlException {
    SDRepositoryProperties properties = (SDRepositoryProperties)_description.getRepositoryProperties();
    WorksetMappings mappings = properties.getUserMappings();
    // A user-defined mapping wins outright; the queried roots are searched only when it finds
    // nothing.
    SDWorkset result = mappings.getWorkset( sPath );
    if( result != null ) {
      return result;
    }

    if( _worksets.isEmpty() ) {
      queryWorksets();
    }

    File file = new File( sPath );

    // check if the workset was already read from the Serena DM command
    for( Map.Entry<SDWorkset,String> wsEntry : _worksets.entrySet() ) {
      String sWorksetDir = wsEntry.getValue();
      File root = new File( sWorksetDir );
      // A root qualifies when it equals the path or FileUtil.overlaps reports an overlap with it.
      if( root.equals( file ) || FileUtil.overlaps( sWorksetDir, sPath ) ) {
        SDWorkset workset = wsEntry.getKey();

        if( result == null ) {
          result = workset;
          continue;
        }

        // prefer workset with deepest root
        String sDir = _worksets.get( result );
        // Keeps the longest root string. For C:\ws\sub\a.txt with roots C:\ws and C:\ws\sub, the
        // sub root wins; on equal length the entry met first in HashMap order stays.
        if( sWorksetDir.length() > sDir.length() ) {
          result = workset;
        }
      }
    }

    return result;
  }

  public synchronized boolean isValid( SDWorkset workset ) throws SourceControlException {
    if( _worksets.isEmpty() ) {
      queryWorksets();
    }
    return _worksets.containsKey( workset );
  }

  /**
   * Adding to an empty cache makes it non-empty, so the getters skip their lazy query until
   * resetCache empties the map again.
   */
  public synchronized void addWorksetInfo( SDWorkset workset, String rootDir ) {
    _worksets.put( workset, rootDir );
  }

  private void queryWorksets() throws SourceControlException {
    // Runs under the caller's lock. The map is cleared first so a re-query replaces rather than
    // merges, and if queryInfo throws, the map stays empty and the next call retries.
    _worksets.clear();

    SDQueryWorkset query = new SDQueryWorkset( _description, _preferences );
    Collection<AbstractSDQuery.QueryItem> worksets = query.queryInfo();
    for( AbstractSDQuery.QueryItem queryItem : worksets ) {
      SDQueryWorkset.WorksetItem worksetInfo = (SDQueryWorkset.WorksetItem)queryItem;

      SDWorkset workset = worksetInfo.getWorkset();
      String sRootDir = worksetInfo.getWorksetDir();
      addWorksetInfo( workset, sRootDir );
    }
  }

}
