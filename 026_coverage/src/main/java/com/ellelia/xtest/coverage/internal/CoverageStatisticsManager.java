/*
 * Keeps per-location coverage loaded on demand, changes it by removing tests, importing merged
 * data or adding coverage infos, then recalculates the statistics of the affected coverables,
 * writes the touched locations back to the global storage and notifies listeners. Locations are
 * identified by a key made of a coverage type id and a location ref, and the loader brings their
 * stored data into the inherited in-memory model under _loadedCvgMutex. Each change follows the
 * same order: load the keys, change the data, queue coverables per type, drain the queue through
 * the per-type metrics providers, store the keys, notify, then clear the loader. Coverables wait
 * in a shared pending map that several methods fill and recalculateStatistics empties. The nested
 * classes watch a file-system storage directory and react to file events, and a singleton with a
 * daemon thread runs a task once a minute over all registered watchers.
 */
package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.ILocationDescriptor;
import com.ellelia.xtest.common.api.ILocationInfo;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.filters.ITypedFilter;
import com.ellelia.xtest.common.locations.LocationInfo;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.coverage.ImportCoverageData;
import com.ellelia.xtest.coverage.LocationCoverageData;
import com.ellelia.xtest.coverage.api.CoverageMetric;
import com.ellelia.xtest.coverage.api.ICoverable;
import com.ellelia.xtest.coverage.api.ICoverableStructureHandler;
import com.ellelia.xtest.coverage.api.ILocationCoverable;
import com.ellelia.xtest.coverage.api.IProjectMemberCoverable;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.api.results.CoverageDynamicData;
import com.ellelia.xtest.coverage.api.results.ICoverageInfo;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IItemDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IItemsDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.calculators.ICoverageCalculator;
import com.ellelia.xtest.coverage.factories.ICoverageTypeFactory;
import com.ellelia.xtest.coverage.infos.DynamicInfoConverter;
import com.ellelia.xtest.coverage.infos.InputDynamicCoverageInfo;
import com.ellelia.xtest.coverage.internal.storage.ICoverageData;
import com.ellelia.xtest.coverage.internal.storage.ICoverageStorage;
import com.ellelia.xtest.coverage.internal.storage.IFileSystemBasedStorage;
import com.ellelia.xtest.coverage.internal.xml.LocRefKey;
import com.ellelia.xtest.coverage.internal.xml.MatchedLocation;
import com.ellelia.xtest.coverage.internal.xml.ReadLocation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import com.ellelia.xtest.common.vfs.FileMonitor;
import com.ellelia.xtest.common.vfs.FileMonitorUtil;
import com.ellelia.xtest.common.vfs.IFileChangeEvent;
import com.ellelia.xtest.common.vfs.IFileListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

public class CoverageStatisticsManager extends CoverageManager
{
  /**
   * Brings stored data for a set of location keys into this manager; callers below load before
   * reading or changing a location, and most writers clear it once their batch is stored so the
   * next operation starts from a fresh load.
   */
  final CoverageLocationsLoader _locationsLoader = new CoverageLocationsLoader( this );
  /**
   * Lock held while loading locations and while reading or changing loaded coverage; it has
   * package access so other code in the package can take the same lock.
   */
  final Object _loadedCvgMutex = new Object();
  /**
   * Coverable set per coverage type id that is waiting for recalculation;
   * addCoverablesToRecalculate merges into it and recalculateStatistics drains it, so anything
   * queued by one step is recalculated by the next call of that method.
   */
  private final Map<String, Set<ICoverable>> _coverablesToRecalculateMap;
  /**
   * Cache of metrics providers per coverage type id, filled lazily by getMetricsProvider;
   * removeCoverage(Collection) and clear act only on the providers already in it.
   */
  private final Map<String, CoverageMetricsProvider> _statisticsProviders;
  /**
   * Read only by shouldCreateStorageMonitor when createStorage runs, so it has to be set before
   * the storage is created to stop the monitor for that storage.
   */
  private boolean _disableStorageMonitor = false;

  public CoverageStatisticsManager( IParasoftServiceContext context, String sSessionId )
  {
    // Boolean.getBoolean yields true only when the system property exists and equals "true"
    // ignoring case; any other value or an absent property keeps runtime data visible.
    this( context, sSessionId, Boolean.getBoolean( "parasoft.coverage.hide.runtime.data" ) );
  }

  public CoverageStatisticsManager( IParasoftServiceContext context, String sSessionId, boolean hideRuntimeData )
  {
    super( context, sSessionId, hideRuntimeData );
    Logger.getLogger().debug( "CoverageStatisticsManager constructed" );
    _coverablesToRecalculateMap = new HashMap<>();
    _statisticsProviders = new HashMap<>();
  }

  /**
   * Returns the cached provider for the type or builds one from the type's structure handler. When
   * the factories manager knows no factory for the id it returns null and caches nothing, so a
   * later call tries again. Example: the first call for a type creates and stores the provider,
   * the second returns that same instance.
   */
  public CoverageMetricsProvider getMetricsProvider( String sCvgTypeId )
  {
    CoverageMetricsProvider provider = _statisticsProviders.get( sCvgTypeId );
    if( provider == null ) {
      ICoverageTypeFactory factory = getFactoriesManager().getCoverageFactory( sCvgTypeId );
      if( factory == null ) {
        return null;
      }
      CoverableStructureHandler handler = getStructureHandler( sCvgTypeId );
      provider = new CoverageMetricsProvider( this, sCvgTypeId, handler );
      _statisticsProviders.put( sCvgTypeId, provider );
    }
    return provider;
  }

  @Override
  public boolean containsCoverageInfo()
  {
    // A null type id means any coverage type.
    return containsCoverageInfo( null );
  }

  @Override
  public boolean containsCoverageInfo( String sCvgTypeId )
  {
    Set<LocRefKey> storedRefKeys = getGlobalStorage().getStoredLocationRefKeys();
    if( storedRefKeys == null || storedRefKeys.isEmpty() ) {
      return false;
    }

    if( sCvgTypeId == null ) {
      return true;
    }

    Iterator<LocRefKey> itKeys = storedRefKeys.iterator();
    while( itKeys.hasNext() ) {
      LocRefKey key = itKeys.next();
      if( sCvgTypeId.equals( key.getCvgTypeId() ) ) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void clear()
  {
    Collection<CoverageMetricsProvider> statisticsProviders = _statisticsProviders.values();
    Iterator<CoverageMetricsProvider> statisticsProvidersIter = statisticsProviders.iterator();
    // Every provider drops its coverage first, then the loader forgets its loaded keys, and only
    // then is the inherited state cleared, all under the lock so no load can interleave.
    synchronized( _loadedCvgMutex ) {
      while( statisticsProvidersIter.hasNext() ) {
        CoverageMetricsProvider metricsProvider = statisticsProvidersIter.next();
        metricsProvider.deleteAllCoverage();
      }

      _locationsLoader.clear();
      super.clear();
    }
  }

  /**
   * Removes the given tests' results from every location the storage links to them; the accept-all
   * filter and the true flag make each changed location be recalculated, stored and notified right
   * away.
   */
  public void removeCoverage( String sCvgTypeId, Collection<String> testIds )
  {
    synchronized( _loadedCvgMutex ) {
      Map<LocRefKey, Set<String>> testIdsByLocation = getAffectedLocations( sCvgTypeId, testIds );
      removeCoverage( testIdsByLocation, (LocRefKey key) -> true, true );
    }
  }

  /**
   * Inverts the storage index from test to location refs into location key to tests. Example: t1
   * refers to {A, B} and t2 to {B}, giving {A: {t1}, B: {t1, t2}}; a test listed twice collapses
   * in the set. Nothing is loaded here, only the stored index is read.
   */
  public Map<LocRefKey, Set<String>> getAffectedLocations( String sCvgTypeId, Collection<String> testIds )
  {
    Map<LocRefKey, Set<String>> testIdsByLocation = new HashMap<>();
    ICoverageStorage storage = getGlobalStorage();
    synchronized( _loadedCvgMutex ) {
      Iterator<String> iter = testIds.iterator();
      while( iter.hasNext() ) {
        String testId = iter.next();
        Collection<String> locationRefs = storage.getLocationRefs( sCvgTypeId, testId );
        Iterator<String> refIter = locationRefs.iterator();
        while( refIter.hasNext() ) {
          String locationRef = refIter.next();
          LocRefKey locRefKey = new LocRefKey( sCvgTypeId, locationRef );
          Set<String> testIdsForLocation = testIdsByLocation.get( locRefKey );
          if( testIdsForLocation == null ) {
            testIdsForLocation = new HashSet<>();
            testIdsByLocation.put( locRefKey, testIdsForLocation );
          }
          testIdsForLocation.add( testId );
        }
      }

      return testIdsByLocation;
    }
  }

  /**
   * Applies a location-to-tests removal map, skipping keys the filter rejects. getCoverageData
   * loads each location before its dynamic infos are read. With performRecalculation false the
   * coverables are only queued, so the caller must later run recalculateStatistics and store the
   * locations.
   */
  @SuppressWarnings( { "cast", "RedundantCast" } )
  protected void removeCoverage( Map<LocRefKey, Set<String>> testIdsByLocation,
                                 Predicate<LocRefKey> filter,
                                 boolean performRecalculation )
  {
    Iterator<Map.Entry<LocRefKey, Set<String>>> locEntriesIter = testIdsByLocation.entrySet().iterator();
    while( locEntriesIter.hasNext() ) {
      Map.Entry<LocRefKey, Set<String>> locEntry = locEntriesIter.next();
      LocRefKey locRefKey = locEntry.getKey();
      if( !filter.test( locRefKey ) ) {
        continue;
      }
      
      String sCvgTypeId = locRefKey.getCvgTypeId();
      String sLocationRef = locRefKey.getLocationRef();
      Set<String> locTestIds = locEntry.getValue();

      LocationCoverageData coverageData = getCoverageData( sLocationRef, sCvgTypeId );
      IDynamicCoverageInfo[] dynamicInfos = coverageData.getDynamicInfos();
      List<IDynamicCoverageInfo> modifiedInfos = removeCoverageForTests( dynamicInfos, locTestIds );
      dynamicDataModified( sCvgTypeId, sLocationRef, modifiedInfos, performRecalculation );
    }
  }

  @Override
  protected void removeCoverage( String sCvgTypeId, Collection<TestCaseIdentifier> testCaseIds,
                                 Map<String, Set<TestCaseIdentifier>> excludes )
  {
    // Keyed by location ref only, since every entry shares the one coverage type passed in.
    Map<String, Set<TestCaseIdentifier>> tcIdsByLocation = new HashMap<>();

    ICoverageStorage storage = getGlobalStorage();
    synchronized( _loadedCvgMutex ) {
      Iterator<TestCaseIdentifier> iter = testCaseIds.iterator();
      while( iter.hasNext() ) {
        TestCaseIdentifier testCaseId = iter.next();
        // The storage index is queried by the plain test id, so every test case of that test is
        // linked to the same locations.
        Collection<String> locationRefs = storage.getLocationRefs( sCvgTypeId, testCaseId.getTestId() );
        Iterator<String> refIter = locationRefs.iterator();
        while( refIter.hasNext() ) {
          String locationRef = refIter.next();

          Set<TestCaseIdentifier> tcIdsForLocation = tcIdsByLocation.get( locationRef );
          if( tcIdsForLocation == null ) {
            tcIdsForLocation = new HashSet<>();
            tcIdsByLocation.put( locationRef, tcIdsForLocation );
          }
          tcIdsForLocation.add( testCaseId );
        }
      }

      // The excludes map names, per location ref, test cases whose results stay. Example: location
      // L holds {c1, c2} and excludes L to {c2}, leaving {c1}; excluding {c1, c2} empties the set
      // and L is dropped, so it is never loaded or recalculated.
      if( excludes != null ) {
        Iterator<Map.Entry<String, Set<TestCaseIdentifier>>> excludesIter = excludes.entrySet().iterator();
        while( excludesIter.hasNext() ) {
          Map.Entry<String, Set<TestCaseIdentifier>> excludeEntry = excludesIter.next();
          String locationRef = excludeEntry.getKey();
          Set<TestCaseIdentifier> excludeTcIds = excludeEntry.getValue();
          Set<TestCaseIdentifier> locTestIds = tcIdsByLocation.get( locationRef );
          if( locTestIds != null ) {
            locTestIds.removeAll( excludeTcIds );
            if( locTestIds.size() == 0 ) {
              tcIdsByLocation.remove( locationRef );
            }
          }
        }
      }

      Iterator<Map.Entry<String, Set<TestCaseIdentifier>>> locEntriesIter = tcIdsByLocation.entrySet().iterator();
      while( locEntriesIter.hasNext() ) {
        Map.Entry<String, Set<TestCaseIdentifier>> locEntry = locEntriesIter.next();
        String sLocationRef = locEntry.getKey();
        Set<TestCaseIdentifier> locTcIds = locEntry.getValue();

        LocationCoverageData coverageData = getCoverageData( sLocationRef, sCvgTypeId );
        IDynamicCoverageInfo[] dynamicInfos = coverageData.getDynamicInfos();
        List<IDynamicCoverageInfo> modifiedInfos = removeCoverageForTestCases( dynamicInfos, locTcIds );
        // Unlike the map-based overload this always recalculates, stores and notifies for each
        // changed location.
        dynamicDataModified( sCvgTypeId, sLocationRef, modifiedInfos, true );
      }
    }
  }

  /**
   * Does nothing when no info changed. Otherwise queues the location's affected coverables and, if
   * asked, drains the whole pending map, which can include coverables queued earlier for other
   * locations, but stores only this one location.
   */
  private void dynamicDataModified( String sCvgTypeId, String sLocationRef,
                                    List<IDynamicCoverageInfo> modifiedInfos,
                                    boolean performRecalculation )
  {
    if( modifiedInfos.size() <= 0 ) {
      return;
    }

    LocRefKey locStorageKey = new LocRefKey( sCvgTypeId, sLocationRef );
    Collection<LocRefKey> locStorageKeys = Arrays.asList( new LocRefKey[]{ locStorageKey } );
    Map<String, Set<ICoverable>> toRecalculate = new HashMap<>();
    collectCoverablesToRecalculate( locStorageKey, modifiedInfos, toRecalculate );
    addCoverablesToRecalculate( toRecalculate );
    if( performRecalculation ) {
      List<ICoverable> coverables = recalculateStatistics();
      // Storage and notification failures are logged rather than thrown, so listeners are still
      // notified after a failed store.
      try {
        storeCoverage( locStorageKeys );
      } catch( CoverageException ce ) {
        Logger.getLogger().error( ce );
      }
      try {
        notifyProcessingFinished( coverables );
      } catch( Exception exc ) {
        Logger.getLogger().error( exc );
      }
    }
  }

  /**
   * Makes sure the location is loaded before the inherited lookup; private helpers that call
   * super.getCoverageData directly rely on an earlier load.
   */
  @Override
  public LocationCoverageData getCoverageData( String sLocationRef, String sCvgTypeId )
  {
    LocationCoverageData coverageData = null;
    synchronized( _loadedCvgMutex ) {
      List<LocRefKey> locations = new ArrayList<>();
      locations.add( new LocRefKey( sCvgTypeId, sLocationRef ) );
      _locationsLoader.load( locations, true );
      coverageData = super.getCoverageData( sLocationRef, sCvgTypeId );
    }
    return coverageData;
  }

  /**
   * Hands read metrics to the provider of the type; an unknown type is logged and the metrics are
   * dropped.
   */
  private void updateStatistics( String sCvgTypeId, ReadLocation readLocation, Map<CoverableItem, CoverageMetric> metricsByItem )
  {
    CoverageMetricsProvider metricsProvider = getMetricsProvider( sCvgTypeId );
    if( metricsProvider == null ) {
      Logger.getLogger().error( "No metrics provider available for coverage type: " + sCvgTypeId );
      return;
    }

    metricsProvider.updateStatistics( readLocation, metricsByItem );

  }

  /**
   * Recalculates each queued type through its provider and returns every coverable handled, for
   * the caller to pass to notifyProcessingFinished. It synchronizes on this object, which is a
   * different lock from _loadedCvgMutex. Types with no provider are logged and skipped.
   */
  public synchronized List<ICoverable> recalculateStatistics()
  {
    List<ICoverable> recalculated = new ArrayList<>();
    PerformanceMeter meter =
     CoverageProfiler.getMeter( CoverageStatisticsManager.class, "recalculateStatistics()" );
    meter.start();
    try {
      Iterator<Map.Entry<String, Set<ICoverable>>> iter = _coverablesToRecalculateMap.entrySet().iterator();
      while( iter.hasNext() ) {
        Map.Entry<String, Set<ICoverable>> entry = iter.next();

        String sCvgTypeId = entry.getKey();
        Set<ICoverable> coverables = entry.getValue();
        ICoverable[] aCoverables = coverables.toArray( new ICoverable[coverables.size()] );
        if( aCoverables.length > 0 ) {
          CoverageMetricsProvider provider = getMetricsProvider( entry.getKey() );
          if( provider == null ) {
            Logger.getLogger().error( "Failed to get a coverage metrics provider for the coverage type: " + sCvgTypeId );
            continue;
          }
          provider.recalculateStatistics( aCoverables );
          recalculated.addAll( coverables );
        }
      }

      // Cleared after the loop, so coverables of skipped types are discarded instead of retried.
      _coverablesToRecalculateMap.clear();
      return recalculated;

    } finally {
      meter.stop();
    }
  }

  @Override
  public CoverageMetric getMetric( String sCvgTypeId, ICoverable coverable, List<TestCaseIdentifier> testCaseIds )
  {
    // Keys are collected from the coverable tree first so all locations the metric needs are
    // loaded before the inherited computation runs.
    Collection<LocRefKey> locations = collectLocations( coverable, sCvgTypeId );
    CoverageMetric metrics = null;
    synchronized( _loadedCvgMutex ) {
      _locationsLoader.load( locations, true );
      metrics = super.getMetric( sCvgTypeId, coverable, testCaseIds );
    }
    return metrics;
  }

  /**
   * Imports coverage for one target location that may replace or merge with already registered
   * matched locations. The merge strategy decides how static and dynamic data combine; after that,
   * dynamic data is added, the target's coverables are recalculated, every key is stored with the
   * import's session tag and listeners are notified. Matched locations scheduled for removal are
   * deleted last.
   */
  @Override
  protected void addCoverageData( ImportCoverageData importResult, ITypedFilter<TestCaseIdentifier> overrideFilter, Set<TestCaseIdentifier> prevTestIds )
  {
    PerformanceMeter meter =
     CoverageProfiler.getMeter( CoverageStatisticsManager.class, "addCoverageData(ImportCoverageData, ITypedFilter)" );
    meter.start();
    try {

      String sCvgTypeId = importResult.getCoverageTypeId();
      String sLocationRef = importResult.getLocationRef();
      LocRefKey storageKey = new LocRefKey( sCvgTypeId, sLocationRef );
      // A set, so a matched ref equal to the target or a ref listed twice yields one key.
      Collection<LocRefKey> storageKeys = new HashSet<>();
      storageKeys.add( storageKey );

      Collection<String> matchedLocRefs = importResult.getMatchedLocationRefs();
      Iterator<String> iter = matchedLocRefs.iterator();
      while( iter.hasNext() ) {
        String sMatchedLocRef = iter.next();
        LocRefKey matchedStorageKey = new LocRefKey( sCvgTypeId, sMatchedLocRef );
        storageKeys.add( matchedStorageKey );
      }

      MatchedLocation.MergeStrategy mergeStrategy = importResult.getMergeStrategy();
      synchronized( _loadedCvgMutex ) {

        // Stored coverage of the matched locations is deleted before anything is loaded, so none
        // of their old data enters the merge.
        if( MatchedLocation.MergeStrategy.REPLACE_ALL_DATA.equals( mergeStrategy ) ) {
          removeCoverage( matchedLocRefs );
        }

        // Old locations are removed only after their data has been copied to the new location.
        Set<String> locationsToRemove = new HashSet<>();
        // The loader is reset and then loads the target and all matched keys together, so the
        // merge below sees only these locations.
        _locationsLoader.clear();
        _locationsLoader.load( storageKeys, false );

        Collection<IDynamicCoverageInfo> dynamicInfos = importResult.getDynamicInfos();
        Collection<IStaticCoverageInfo> staticInfos = importResult.getStaticInfos();

        Logger.getLogger().debug( "Adding coverage data. Applied strategy: " + mergeStrategy.name() ); //$NON-NLS-1$
        logLocationInfo( "    Target location: ", sLocationRef ); //$NON-NLS-1$
        matchedLocRefs.forEach( sMatchedLocRef -> logLocationInfo( "    Matched location: ", sMatchedLocRef ) ); //$NON-NLS-1$

        switch( mergeStrategy ) {
          // With exactly one matched location, hash attributes missing from the new static infos
          // are copied from the old ones; with zero or several matches the new infos are added as
          // they are.
          case STATIC_DATA_SHOULD_MATCH:
            if( matchedLocRefs.size() == 1 ) {
              String oldLocRef = matchedLocRefs.iterator().next();
              Collection<IStaticCoverageInfo> oldStaticInfos = super.getStaticInfos( oldLocRef, sCvgTypeId );
              if( oldStaticInfos != null ) {
                updateHashes( staticInfos, oldStaticInfos );
              }
            }
            super.addStaticCoverageInfos( staticInfos );

            break;
          // The matched location's static infos stay in place and the incoming dynamic infos are
          // remapped onto them. If that location has no static data, nothing is merged and the
          // location is scheduled for removal; with other than one match the dynamic data is
          // dropped.
          case KEEP_STATIC_DATA:
            if( matchedLocRefs.size() == 1 ) {
              String oldLocRef = matchedLocRefs.iterator().next();
              staticInfos = super.getStaticInfos( oldLocRef, sCvgTypeId );
              if( UCollection.isEmpty( staticInfos ) ) {
                Logger.getLogger().error( "No coverage information for registered location. Skipping coverage merge for the location." );
                dynamicInfos = Collections.emptyList();
                staticInfos = Collections.emptyList();
                locationsToRemove.add( oldLocRef );
              } else {
                dynamicInfos = adaptDynamicInfos( sCvgTypeId, staticInfos.iterator().next().getInput(), dynamicInfos, staticInfos );
              }
            } else {
              Logger.getLogger().error( "Illegal information in import data. Only one matched location expected." ); //$NON-NLS-1$
              dynamicInfos = Collections.emptyList();
            }
            break;
          // New static infos replace the old ones and the dynamic results of every matched
          // location are carried over by remapping their item ids onto the new static items. The
          // input of the first new static info is used, so carrying results over needs at least
          // one static info. Each matched location is removed after storing.
          case REPLACE_STATIC_DATA:
            super.addStaticCoverageInfos( staticInfos );
            Collection<IDynamicCoverageInfo> oldDynamicInfos = null;
            if( matchedLocRefs.size() != 1 ) {
              Iterator<String> matchedLocRefsIter = matchedLocRefs.iterator();
              while( matchedLocRefsIter.hasNext() ) {
                String matchedLocRef = matchedLocRefsIter.next();
                Collection<IDynamicCoverageInfo> matchedLocDynamicInfos = super.getDynamicInfos( matchedLocRef, sCvgTypeId );
                if( matchedLocDynamicInfos != null ) {
                  if( oldDynamicInfos == null ) {
                    oldDynamicInfos = new ArrayList<>();
                  }
                  oldDynamicInfos.addAll( matchedLocDynamicInfos );
                }
              }
            } else {
              oldDynamicInfos = super.getDynamicInfos( matchedLocRefs.iterator().next(), sCvgTypeId );
            }
            if( oldDynamicInfos != null ) {
              oldDynamicInfos = adaptDynamicInfos( sCvgTypeId,
                staticInfos.iterator().next().getInput(), oldDynamicInfos, staticInfos );
              super.addDynamicCoverageInfos( oldDynamicInfos, false, null );
            }
            locationsToRemove.addAll( matchedLocRefs );
            break;
          // Old data was already deleted before loading, so only the new static infos are added.
          case REPLACE_ALL_DATA:
            super.addStaticCoverageInfos( staticInfos );
            break;
          // An unknown strategy is logged and handled like REPLACE_ALL_DATA apart from the early
          // deletion.
          default:
            Logger.getLogger().error( "Unrecognized merge strategy requested." ); //$NON-NLS-1$
            super.addStaticCoverageInfos( staticInfos );
            break;
        }

        // With a filter, the override set holds the import's matching test case ids not already in
        // prevTestIds, and those ids are then added to prevTestIds, which must be non-null in that
        // case. Example: ids {c1, c2} all match, prevTestIds is {c1}: override is {c2} and
        // prevTestIds becomes {c1, c2}. Without a filter the override set stays null.
        Set<TestCaseIdentifier> overrideTestCaseIds = null;
        if( overrideFilter != null ) {
          overrideTestCaseIds = new HashSet<>();
          UCollection.addAllMatched( importResult.getTestCaseIds(), overrideTestCaseIds, overrideFilter );
          if( !UCollection.isEmpty( prevTestIds ) ) {
            overrideTestCaseIds.removeIf( id -> prevTestIds.contains( id ) );
          }
          prevTestIds.addAll( overrideTestCaseIds );
        }
        super.addDynamicCoverageInfos( dynamicInfos, true, overrideTestCaseIds );

        // Coverables are collected for the target key only, from both the static and the final
        // dynamic infos chosen above.
        Map<String, Set<ICoverable>> toRecalculate = new HashMap<>();
        collectCoverablesToRecalculate( storageKey, staticInfos, toRecalculate );
        collectCoverablesToRecalculate( storageKey, dynamicInfos, toRecalculate );
        addCoverablesToRecalculate( toRecalculate );
        List<ICoverable> coverables = recalculateStatistics();
        try {
          // A non-empty session tag is passed as the only affecting session; all keys, matched
          // ones included, are stored.
          Set<String> affectingSessions = new HashSet<>();
          String sessionTag = importResult.getSessionTag();
          if( UString.isNonEmpty( sessionTag ) ) {
            affectingSessions.add( sessionTag );
          }
          storeCoverage( storageKeys, affectingSessions );
        } catch( CoverageException ce ) {
          Logger.getLogger().error( ce );
        }
        try {
          notifyProcessingFinished( coverables );
        } catch( Exception exc ) {
          Logger.getLogger().error( exc );
        }

        // Loaded data is cleared before the removals so the deleted locations are not left in the
        // loader; location references are removed too, so the old refs disappear along with their
        // stored coverage.
        _locationsLoader.clear();
        if( locationsToRemove.size() > 0 ) {
          removeCoverage( locationsToRemove );
          locationsToRemove.forEach( ( locRefId ) -> {
            getLocationsReferences().removeLocation( locRefId );
          } );
        }
      }
    } finally {
      meter.stop();
    }
  }

  /**
   * Logs the location's "uri" property, or null when the ref has no registered location.
   */
  private void logLocationInfo( String prefix, String sLocationRef )
  {
    String uri = null;
    Properties location = getLocationsReferences().getLocation( sLocationRef );
    if( location != null ) {
      uri = location.getProperty( "uri" ); //$NON-NLS-1$
    }
    Logger.getLogger().debug( prefix + "ref - " + sLocationRef + " uri - " + uri ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Rewrites dynamic infos recorded against other item ids so that they refer to the items of the
   * given static infos. Each static item id is indexed exactly and by the part after its first
   * '#'; every covered element is then flattened into one InputDynamicCoverageInfo per test case
   * under the remapped id and converted back against the static infos. Ids that match neither way
   * are passed on as null.
   */
  private List<IDynamicCoverageInfo> adaptDynamicInfos( String sCvgTypeId, ITestableInput input,
                                                        Collection<IDynamicCoverageInfo> dynamicInfos, Collection<IStaticCoverageInfo> staticInfos )
  {
    Set<String> sourceItemIds = new HashSet<>();
    Map<String, String> sourceItemIdsNoFileName = new HashMap<>();
    Iterator<IStaticCoverageInfo> staticInfosIter = staticInfos.iterator();
    while( staticInfosIter.hasNext() ) {
      IStaticCoverageInfo staticInfo = staticInfosIter.next();
      String itemId = staticInfo.getCoverableItem().getId();
      sourceItemIds.add( itemId );
      // Only ids with a '#' after at least one character get a suffix entry; when two ids share a
      // suffix the later one wins.
      int hashPos = itemId.indexOf( '#' );
      if( hashPos > 0 ) {
        sourceItemIdsNoFileName.put( itemId.substring( hashPos + 1 ), itemId );
      }
    }

    InputDynamicCoverageInfo adapted = new InputDynamicCoverageInfo( sCvgTypeId, input );
    Iterator<IDynamicCoverageInfo> dynamicInfosIter = dynamicInfos.iterator();
    while( dynamicInfosIter.hasNext() ) {
      IDynamicCoverageInfo dynamicInfo = dynamicInfosIter.next();
      if( dynamicInfo instanceof IItemsDynamicCoverageInfo ) {
        IItemsDynamicCoverageInfo itemsDynamicInfo = (IItemsDynamicCoverageInfo)dynamicInfo;
        // Elements recorded without an item are kept with a null item id.
        Map<TestCaseIdentifier, Set<String>> coveredElementsWithNoItemInfo = itemsDynamicInfo.getCoveredElementsWithNoItemInfo();
        Iterator<Map.Entry<TestCaseIdentifier, Set<String>>> iter = coveredElementsWithNoItemInfo.entrySet().iterator();
        while( iter.hasNext() ) {
          Map.Entry<TestCaseIdentifier, Set<String>> entry = iter.next();
          TestCaseIdentifier testCaseId = entry.getKey();
          Set<String> coveredElementsIds = entry.getValue();
          Iterator<String> entriesIter = coveredElementsIds.iterator();
          while( entriesIter.hasNext() ) {
            String coveredElementId = entriesIter.next();
            adapted.addCoveredElement( testCaseId, null, coveredElementId );
          }
        }
        Map<TestCaseIdentifier, Map<String, Object>> coveredElementsWithItemInfo = itemsDynamicInfo.getCoveredElementsWithItemInfo();
        Iterator<Map.Entry<TestCaseIdentifier, Map<String, Object>>> itemInfoIter = coveredElementsWithItemInfo.entrySet().iterator();
        while( itemInfoIter.hasNext() ) {
          Map.Entry<TestCaseIdentifier, Map<String, Object>> entry = itemInfoIter.next();
          TestCaseIdentifier testCaseId = entry.getKey();
          Map<String, Object> coveredElements = entry.getValue();
          Iterator<Map.Entry<String, Object>> entriesIter = coveredElements.entrySet().iterator();
          while( entriesIter.hasNext() ) {
            Map.Entry<String, Object> coveredElementWithId = entriesIter.next();
            String sourceOrBinaryItemId = coveredElementWithId.getKey();
            String sourceItemId = convertToSourceItemId( sourceOrBinaryItemId, sourceItemIds, sourceItemIdsNoFileName );
            // A value is either one element id or a set of element ids for that item.
            if( coveredElementWithId.getValue() instanceof String ) {
              adapted.addCoveredElement( testCaseId, sourceItemId, (String)coveredElementWithId.getValue() );
            } else {
              Set<String> coveredElementsForItemId = (Set<String>)coveredElementWithId.getValue();
              Iterator<String> itemIter = coveredElementsForItemId.iterator();
              while( itemIter.hasNext() ) {
                String coveredElementId = itemIter.next();
                adapted.addCoveredElement( testCaseId, sourceItemId, coveredElementId );
              }
            }
          }
        }
      } else if( dynamicInfo instanceof IItemDynamicCoverageInfo ) {
        // For a single-item info every element in every test case result is re-added under the
        // remapped id.
        IItemDynamicCoverageInfo itemDynamicInfo = (IItemDynamicCoverageInfo)dynamicInfo;
        String sourceOrBinaryItemId = itemDynamicInfo.getCoverableItemId();
        String sourceItemId = convertToSourceItemId( sourceOrBinaryItemId, sourceItemIds, sourceItemIdsNoFileName );
        Map<TestCaseIdentifier, Collection<CoverageDynamicData>> resultsMap = dynamicInfo.getResultsMap();
        Iterator<Map.Entry<TestCaseIdentifier, Collection<CoverageDynamicData>>> iter = resultsMap.entrySet().iterator();
        while( iter.hasNext() ) {
          Map.Entry<TestCaseIdentifier, Collection<CoverageDynamicData>> entry = iter.next();
          TestCaseIdentifier testCaseId = entry.getKey();
          Collection<CoverageDynamicData> dynamicDataCollection = entry.getValue();
          Iterator<CoverageDynamicData> dynIter = dynamicDataCollection.iterator();
          while( dynIter.hasNext() ) {
            CoverageDynamicData dynamicData = dynIter.next();
            adapted.addCoveredElement( testCaseId, sourceItemId, dynamicData.getCoverableElementId() );
          }
        }
      } else {
        // Any other dynamic info type is logged and left out of the result.
        Logger.getLogger().error( "Unexpected type of IDynamicCoverageInfo" ); //$NON-NLS-1$
      }
    }

    return DynamicInfoConverter.convert( staticInfos, adapted );
  }

  /**
   * Example: static ids {"a.c#f1"} and incoming "b.c#f1": no exact match, '#' at 3, suffix "f1"
   * maps back to "a.c#f1". Incoming "f1" has no '#' and "#f1" has it at index 0, so both yield
   * null, as does an unknown suffix.
   */
  private static String convertToSourceItemId( String sourceOrBinaryItemId,
                                               Set<String> sourceItemIds, Map<String, String> sourceItemIdsNoFileName )
  {
    if( sourceItemIds.contains( sourceOrBinaryItemId ) ) {
      /* look for exact value of item id in static data */
      return sourceOrBinaryItemId;
    }
    int hashPos = sourceOrBinaryItemId.indexOf( '#' );
    if( hashPos > 0 ) {
      /* look for no file name part of item id in static data */
      return sourceItemIdsNoFileName.get( sourceOrBinaryItemId.substring( hashPos + 1 ) );
    }

    return null;
  }

  /**
   * Fills missing item hash or line hash attributes of new static infos from the old info with an
   * equal CoverableItem, changing the new infos in place before they are added. Only old infos
   * carrying at least one hash are indexed, and values already present are never overwritten.
   */
  private void updateHashes( Collection<IStaticCoverageInfo> staticInfos, Collection<IStaticCoverageInfo> oldStaticInfos )
  {
    Map<CoverableItem, IStaticCoverageInfo> oldStaticInfosMap = new HashMap<>();
    Iterator<IStaticCoverageInfo> oldStaticInfosIter = oldStaticInfos.iterator();
    while( oldStaticInfosIter.hasNext() ) {
      IStaticCoverageInfo oldStaticInfo = oldStaticInfosIter.next();
      if( oldStaticInfo.getAttribute( "coverage.static.itemHash" ) != null ||
        oldStaticInfo.getAttribute( "coverage.static.lineHashes" ) != null ) {
        oldStaticInfosMap.put( oldStaticInfo.getCoverableItem(), oldStaticInfo );
      }
    }
    Iterator<IStaticCoverageInfo> iter = staticInfos.iterator();
    while( iter.hasNext() ) {
      IStaticCoverageInfo staticInfo = iter.next();
      String itemHash = staticInfo.getAttribute( "coverage.static.itemHash" );
      String lineHashes = staticInfo.getAttribute( "coverage.static.lineHashes" );
      if( itemHash == null || lineHashes == null ) {
        CoverableItem item = staticInfo.getCoverableItem();
        IStaticCoverageInfo oldStaticInfo = oldStaticInfosMap.get( item );
        if( oldStaticInfo != null ) {
          if( itemHash == null ) {
            String itemHashFromOldInfo = oldStaticInfo.getAttribute( "coverage.static.itemHash" );
            if( itemHashFromOldInfo != null ) {
              staticInfo.addAttribute( "coverage.static.itemHash", itemHashFromOldInfo );
            }
          }
          if( lineHashes == null ) {
            String lineHashesFromOldInfo = oldStaticInfo.getAttribute( "coverage.static.lineHashes" );
            if( lineHashesFromOldInfo != null ) {
              staticInfo.addAttribute( "coverage.static.lineHashes", lineHashesFromOldInfo );
            }
          }
        }
      }
    }
  }

  /**
   * Deletes stored coverage and provider statistics of the given refs for each coverage type whose
   * provider is already cached; types not yet asked for through getMetricsProvider keep their
   * data. The loader is cleared first so no loaded copy of the deleted data survives.
   */
  protected void removeCoverage( Collection<String> locRefs )
  {
    synchronized( _loadedCvgMutex ) {
      _locationsLoader.clear();

      Collection<CoverageMetricsProvider> metricsProviders = _statisticsProviders.values();
      Iterator<CoverageMetricsProvider> metricsProvidersIter = metricsProviders.iterator();
      while( metricsProvidersIter.hasNext() ) {
        CoverageMetricsProvider metricsProvider = metricsProvidersIter.next();
        String sCvgTypeId = metricsProvider.getCvgTypeId();
        List<LocRefKey> fileKeys = new ArrayList<>();
        Iterator<String> locRefsIter = locRefs.iterator();
        while( locRefsIter.hasNext() ) {
          String sLocRef = locRefsIter.next();
          LocRefKey storageKey = new LocRefKey( sCvgTypeId, sLocRef );
          fileKeys.add( storageKey );
        }
        getGlobalStorage().removeCoverage( fileKeys );
        metricsProvider.deleteCoverage( locRefs, getLocationsReferences() );
      }
    }
  }

  /**
   * Returns a set of keys, so a location reached through several children appears once.
   */
  private Collection<LocRefKey> collectLocations( ICoverable coverable, String sCvgTypeId )
  {
    Set<LocRefKey> locations = new HashSet<>();
    ICoverableStructureHandler handler = getStructureHandler( sCvgTypeId );
    collectLocations( locations, handler, coverable, sCvgTypeId );
    return locations;
  }

  private void collectLocations( Set<LocRefKey> locations, ICoverableStructureHandler handler, ICoverable coverable, String sCvgTypeId )
  {
    // Project members are expanded through the handler's children recursively, location coverables
    // contribute their ref id, and any other coverable contributes nothing.
    if( coverable instanceof IProjectMemberCoverable ) {
      List<ICoverable> coverableChildren = handler.getCoverableChildren( coverable );
      if( coverableChildren != null ) {
        for( ICoverable coverableChild : coverableChildren ) {
          collectLocations( locations, handler, coverableChild, sCvgTypeId );
        }
      } else {
        Logger.getLogger().error( "Failed to get children for IProjectMemberCoverable" );
      }
    } else if( coverable instanceof ILocationCoverable ) {
      ILocationDescriptor locDescriptor = ( (ILocationCoverable)coverable ).getLocationInfo();
      if( locDescriptor != null ) {
        // The descriptor is cast to LocationInfo to read its ref id.
        String sLocationRef = ( (LocationInfo)locDescriptor ).getLocRefId();
        LocRefKey storageKey = new LocRefKey( sCvgTypeId, sLocationRef );
        locations.add( storageKey );
      } else {
        Logger.getLogger().error( "Failed to get location descriptor from ILocationCoverable" );
      }
    }
  }

  /**
   * Groups the infos by location key, loads all those locations, removes only the test removals
   * whose key is among them, adds the infos and then recalculates, stores and notifies once for
   * the whole batch. Removals for other keys are ignored and stay in the map. The affected keys
   * are returned.
   */
  @SuppressWarnings( "cast" )
  public Set<LocRefKey> addCoverageInfos( List<ICoverageInfo> coverageInfos, Map<LocRefKey, Set<String>> testRemovals )
  {
    PerformanceMeter meter =
     CoverageProfiler.getMeter( CoverageStatisticsManager.class, "addCoverageInfos(List<ICoverageInfo>, Map<LocRefKey, Set<String>>)" );
    meter.start();
    Map<LocRefKey, List<ICoverageInfo>> coverageInfosByLocation = collectLocations( coverageInfos );
    Set<LocRefKey> affectedLocationsKeys = coverageInfosByLocation.keySet();
    try {
      synchronized( _loadedCvgMutex ) {
        _locationsLoader.load( affectedLocationsKeys, false );
        // The false flag defers recalculation so it happens once below together with the added
        // infos.
        removeCoverage( testRemovals, affectedLocationsKeys::contains, false );
        super.addCoverageInfos( coverageInfos );
        Map<String, Set<ICoverable>> coverablesMap = getCoverablesToRecalculate( coverageInfosByLocation );
        addCoverablesToRecalculate( coverablesMap );
        List<ICoverable> coverables = recalculateStatistics();

        storeCoverage( affectedLocationsKeys );
        try {
          notifyProcessingFinished( coverables );
        } catch( Exception exc ) {
          Logger.getLogger().error( exc );
        }
        _locationsLoader.clear();
      }
    } catch( CoverageException ce ) {
      Logger.getLogger().error( ce );
    } finally {
      meter.stop();
    }
    return affectedLocationsKeys;
  }

  /**
   * Streaming variant that handles one location at a time under the lock instead of loading the
   * whole batch.
   */
  public void addCoverageInfos( Iterator<? extends ICoverageInfo> coverageInfos, Map<LocRefKey, Set<String>> testRemovals )
  {
    PerformanceMeter meter =
     CoverageProfiler.getMeter( CoverageStatisticsManager.class, "addCoverageInfos(Iterator)" );
    meter.start();
    synchronized( _loadedCvgMutex ) {
      addCoverageInfosImpl( coverageInfos, testRemovals );
    }
    meter.stop();
  }

  /**
   * Expects infos of the same location to arrive next to each other. Whenever the key changes the
   * previous location is finalized and cleared and the new one loaded, so only one location is in
   * memory at a time. Example: keys A, A, B, A finalize A after the second info, B after the third
   * and A again at the end.
   */
  private void addCoverageInfosImpl( Iterator<? extends ICoverageInfo> covInfoIt, Map<LocRefKey, Set<String>> testRemovals )
  {
    LocRefKey currentLocRefKey = null;
    Set<ICoverable> toRecalculate = new HashSet<>();
    while( covInfoIt.hasNext() ) {
      ICoverageInfo cvgInfo = covInfoIt.next();
      String sLocationRef = getLocationRef( cvgInfo );
      String sCvgTypeId = cvgInfo.getTypeId();
      LocRefKey thisLocRefKey = sLocationRef != null ? new LocRefKey( sCvgTypeId, sLocationRef ) : null;
      if( !UObject.equals( currentLocRefKey, thisLocRefKey ) ) {
        // finalize coverage of previous location
        if( currentLocRefKey != null ) {
          finalizeAddingCoverageForFile( currentLocRefKey, toRecalculate );
          toRecalculate.clear();
          _locationsLoader.clear();
        }
        if( thisLocRefKey != null ) {
          _locationsLoader.load( Collections.singletonList( thisLocRefKey ), false );
          // The entry is taken out of the map so a location's test removals apply once even if the
          // location shows up again later in the stream.
          Set<String> testsToRemove = testRemovals.remove( thisLocRefKey );
          if( testsToRemove != null ) {
            LocationCoverageData coverageData = getCoverageData( sLocationRef, sCvgTypeId );
            IDynamicCoverageInfo[] dynamicInfos = coverageData.getDynamicInfos();
            List<IDynamicCoverageInfo> modifiedInfos = removeCoverageForTests( dynamicInfos, testsToRemove );
            // Recalculation waits for finalizeAddingCoverageForFile, which also covers the infos
            // added next.
            dynamicDataModified( sCvgTypeId, sLocationRef, modifiedInfos, false );
          }
        }
        currentLocRefKey = thisLocRefKey;
      }

      // add coverage info
      if( cvgInfo instanceof IStaticCoverageInfo ) {
        addStaticCoverageInfo( (IStaticCoverageInfo)cvgInfo, toRecalculate );
      } else if( cvgInfo instanceof IItemDynamicCoverageInfo ) {
        addDynamicCoverageInfo( (IDynamicCoverageInfo)cvgInfo, toRecalculate );
      } else if( cvgInfo instanceof IItemsDynamicCoverageInfo ) {
        List<IStaticCoverageInfo> staticInfos = getStaticInfos( cvgInfo.getTypeId(), cvgInfo.getInput() );
        for( IDynamicCoverageInfo dynInfo : DynamicInfoConverter.convert( staticInfos, (IItemsDynamicCoverageInfo)cvgInfo ) ) {
          addDynamicCoverageInfo( dynInfo, toRecalculate );
        }
      } else {
        Logger.getLogger().error( "Unacceptable dynamic coverage data received. Instance of IItemDynamicCoverageInfo or IItemsDynamicCoverageInfo expected." ); //$NON-NLS-1$
      }
    }

    // The last location has no following key change, so it is finalized here.
    if( currentLocRefKey != null ) {
      finalizeAddingCoverageForFile( currentLocRefKey, toRecalculate );
      toRecalculate.clear();
      _locationsLoader.clear();
    }
  }

  /**
   * Queues the collected coverables under the location's type, drains all pending work, stores
   * just this location and notifies; errors are logged so the stream goes on.
   */
  private void finalizeAddingCoverageForFile( LocRefKey locRefKey, Set<ICoverable> toRecalculate )
  {
    addCoverablesToRecalculate( locRefKey.getCvgTypeId(), toRecalculate );
    List<ICoverable> coverables = recalculateStatistics();
    try {
      storeCoverage( Collections.singletonList( locRefKey ) );
    } catch( CoverageException ce ) {
      Logger.getLogger().error( ce );
    }
    try {
      notifyProcessingFinished( coverables );
    } catch( Exception exc ) {
      Logger.getLogger().error( exc );
    }
  }

  private void storeCoverage( Collection<LocRefKey> storageKeys ) throws CoverageException
  {
    // Stores with no affecting sessions.
    storeCoverage( storageKeys, Collections.emptySet() );
  }

  /**
   * Writes each key's already loaded data through the calculator of its type; keys with nothing
   * loaded are skipped. A missing factory throws at once, leaving later keys unstored.
   */
  private void storeCoverage( Collection<LocRefKey> storageKeys, Set<String> affectingSessions ) throws CoverageException
  {
    Iterator<LocRefKey> iter = storageKeys.iterator();
    while( iter.hasNext() ) {
      LocRefKey storageKey = iter.next();
      String sCvgTypeId = storageKey.getCvgTypeId();
      String sLocationRef = storageKey.getLocationRef();
      LocationCoverageData coverageData = super.getCoverageData( sLocationRef, sCvgTypeId );
      if( coverageData != null ) {
        ICoverageTypeFactory factory = getFactoriesManager().getFactory( coverageData.getCvgTypeId() );
        if( factory == null ) {
          throw new CoverageException( "Failed to get a coverage factory for the coverage type: " + sCvgTypeId );
        }
        ICoverageCalculator calculator = factory.getCalculator( this );
        getGlobalStorage().storeCoverage( calculator, coverageData, affectingSessions );
      }
    }
  }

  /**
   * Reads the keys' data from the global storage with no progress reporting and adds it to this
   * manager; an empty collection does nothing.
   */
  void loadCoverage( Collection<LocRefKey> locRefKeys )
  {
    if( locRefKeys.size() > 0 ) {
      ICoverageStorage storage = getGlobalStorage();
      ICoverageData data = storage.getCoverageData( locRefKeys, EmptyProgressMonitor.getInstance() );
      addCoverageData( data );
    }
  }

  /**
   * Merges per type into the pending map; sets make a coverable queued twice count once.
   */
  private void addCoverablesToRecalculate( Map<String, Set<ICoverable>> coverables )
  {
    coverables.entrySet().stream().forEach( ( entry ) -> {
      addCoverablesToRecalculate( entry.getKey(), entry.getValue() );
    } );
  }

  private void addCoverablesToRecalculate( String sCvgTypeId, Set<ICoverable> coverables )
  {
    Set<ICoverable> coverablesSet = _coverablesToRecalculateMap.get( sCvgTypeId );
    if( coverablesSet == null ) {
      coverablesSet = new HashSet<>();
      _coverablesToRecalculateMap.put( sCvgTypeId, coverablesSet );
    }
    coverablesSet.addAll( coverables );
  }

  /**
   * Collects per location into one map keyed by coverage type id.
   */
  private Map<String, Set<ICoverable>> getCoverablesToRecalculate( Map<LocRefKey, List<ICoverageInfo>> coverageInfosByLocation )
  {
    Map<String, Set<ICoverable>> resultMap = new HashMap<>();
    Iterator<Map.Entry<LocRefKey, List<ICoverageInfo>>> iter = coverageInfosByLocation.entrySet().iterator();
    while( iter.hasNext() ) {
      Map.Entry<LocRefKey, List<ICoverageInfo>> entry = iter.next();
      LocRefKey storageKey = entry.getKey();
      List<ICoverageInfo> coverageInfos = entry.getValue();
      collectCoverablesToRecalculate( storageKey, coverageInfos, resultMap );
    }
    return resultMap;
  }

  /**
   * Finds which coverables of one location need recalculation. Static infos map to their own
   * coverable, single-item dynamic infos to the coverable of their item id in the location's
   * loaded static data, and any other dynamic info makes every coverable of the location count.
   * Example: a static S1 and an item dynamic for "i2" give {coverable of S1, coverable of "i2"}.
   */
  private void collectCoverablesToRecalculate( LocRefKey storageKey, Collection<? extends ICoverageInfo> coverageInfos, Map<String, Set<ICoverable>> toRecalculateMap )
  {
    String sCvgTypeId = storageKey.getCvgTypeId();
    Map<String, ICoverable> coverablesMap = new HashMap<>();

    LocationCoverageData locCoverageData = super.getCoverageData( storageKey.getLocationRef(), sCvgTypeId );
    if( locCoverageData != null ) {
      IStaticCoverageInfo[] aStaticInfos = locCoverageData.getStaticInfos();
      for( IStaticCoverageInfo staticInfo : aStaticInfos ) {
        String sCoverableItemId = staticInfo.getCoverableItem().getId();
        ICoverable coverable = getStructureHandler( staticInfo.getTypeId() ).addCoverable( staticInfo );
        if( coverable != null ) {
          coverablesMap.put( sCoverableItemId, coverable );
        }
      }
    }

    Set<ICoverable> toRecalculate = new HashSet<>();
    boolean bAddAll = false;
    for( ICoverageInfo coverageInfo : coverageInfos ) {
      if( coverageInfo instanceof IStaticCoverageInfo ) {
        IStaticCoverageInfo staticInfo = (IStaticCoverageInfo)coverageInfo;
        ICoverable coverable = getStructureHandler( sCvgTypeId ).addCoverable( staticInfo );
        toRecalculate.add( coverable );
      } else if( coverageInfo instanceof IItemDynamicCoverageInfo ) {
        IItemDynamicCoverageInfo dynamicInfo = (IItemDynamicCoverageInfo)coverageInfo;
        String sCoverableItemId = dynamicInfo.getCoverableItemId();
        ICoverable coverable = coverablesMap.get( sCoverableItemId );
        toRecalculate.add( coverable );
      } else if( coverageInfo instanceof IDynamicCoverageInfo ) {
        // recalculate for all coverables
        bAddAll = true;
        // Once every coverable is selected, the remaining infos cannot add anything, so scanning
        // stops.
        break;
      }
    }
    if( bAddAll ) {
      toRecalculate.addAll( coverablesMap.values() );
    }

    // Nothing is added for the type when no coverable was found, so the caller's map never gains
    // an empty set here.
    if( toRecalculate.size() > 0 ) {
      Set<ICoverable> resultCoverables = toRecalculateMap.get( sCvgTypeId );
      if( resultCoverables == null ) {
        resultCoverables = new HashSet<>();
        toRecalculateMap.put( sCvgTypeId, resultCoverables );
      }
      resultCoverables.addAll( toRecalculate );
    }
  }

  /**
   * Takes candidate locations from the storage index by test id, loads each one and keeps it only
   * if one of its dynamic infos has results for this exact test case. The first matching info
   * decides, and a location whose info cannot be built is logged and left out.
   */
  @Override
  public List<ILocationInfo> getLocations( String sCvgTypeId, TestCaseIdentifier testCaseId )
  {
    String sTestId = testCaseId.getTestId();
    Collection<String> locRefIds = getGlobalStorage().getLocationRefs( sCvgTypeId, sTestId );
    List<ILocationInfo> locationInfos = new ArrayList<>();
    Iterator<String> iter = locRefIds.iterator();
    while( iter.hasNext() ) {
      String sLocRefId = iter.next();
      LocationCoverageData coverageData = getCoverageData( sLocRefId, sCvgTypeId );
      if( coverageData != null ) {
        IDynamicCoverageInfo[] dynamicInfos = coverageData.getDynamicInfos();
        for( IDynamicCoverageInfo dynamicInfo : dynamicInfos ) {
          Set<TestCaseIdentifier> testCaseIds = dynamicInfo.getResultsMap().keySet();
          if( testCaseIds.contains( testCaseId ) ) {
            ILocationInfo locationInfo = LocationUtil.createLocationInfo( getLocationsReferences(), sLocRefId );
            if( locationInfo == null ) {
              Logger.getLogger().warn( "Failed to get location info for reference id: " + sLocRefId );
              break;
            } else {
              locationInfos.add( locationInfo );
              break;
            }
          }
        }
      }
    }
    return locationInfos;
  }

  /**
   * Package-level switch that stops createStorage from starting the raw data monitor.
   */
  void disableStorageMonitor()
  {
    _disableStorageMonitor = true;
  }

  /**
   * The cleaner is only built for file-system storage and is not kept here; its constructor
   * registers it with the shared monitor.
   */
  @Override
  protected ICoverageStorage createStorage()
  {
    ICoverageStorage result = super.createStorage();
    if( result instanceof IFileSystemBasedStorage ) {
      IFileSystemBasedStorage fileSystemStorage = (IFileSystemBasedStorage)result;
      if( shouldCreateStorageMonitor() ) {
        createRawDataCleaner( fileSystemStorage.getStorageDir() );
      }
    }
    return result;
  }

  /**
   * Checks the program switch, then the system property, then library availability, and logs the
   * first reason that applies.
   */
  private boolean shouldCreateStorageMonitor()
  {
    if( _disableStorageMonitor ) {
      Logger.getLogger().debug( "Coverage storage monitor is disabled by program." );
      return false;
    }
    if( !RawDataCleaner.isFileMonitoringEnabled() ) {
      Logger.getLogger().info( "Coverage storage monitor is disabled by java property" );
      return false;
    }
    if( !isFileMonitoringAvailable() ) {
      Logger.getLogger().error( "Coverage storage monitor cannot be enabled because vfs library is not present on the classpath" );
      return false;
    }
    return true;
  }

  /**
   * Overridable so a subclass can report availability without the library check.
   */
  protected boolean isFileMonitoringAvailable()
  {
    return RawDataCleaner.isFileMonitoringAvailable();
  }

  /**
   * Overridable factory for the cleaner of a storage directory.
   */
  protected RawDataCleaner createRawDataCleaner( File storageDir )
  {
    return new RawDataCleaner( this, storageDir );
  }

  /**
   * Forwards read statistics to the provider of the type; an unknown type is logged and ignored.
   */
  @Override
  public void readStatistics( String cvgTypeId, ReadLocation readLocation, Map<CoverableItem, CoverageMetric> metricsByItem )
  {
    updateStatistics( cvgTypeId, readLocation, metricsByItem );
  }

  /**
   * Watches the raw coverage storage directory and drops the loaded coverage data of the manager
   * when the stored files change, so that they are read again.
   */
  static class RawDataCleaner implements IFileListener
  {
    /** Java property that turns the storage monitor off when set to "false". */
    private static final String MONITOR_ENABLED_PROPERTY = "parasoft.coverage.storage.monitor"; //$NON-NLS-1$

    /**
     * A weak reference, so a registered cleaner does not keep its manager reachable; once the
     * manager is collected the next file event stops the cleaner.
     */
    final WeakReference<CoverageStatisticsManager> _managerReference;
    private final FileMonitor _monitor;

    /**
     * Monitoring starts in the constructor and the cleaner is then added to the shared monitor's
     * list.
     */
    RawDataCleaner( CoverageStatisticsManager manager, File storageDir )
    {
      _managerReference = new WeakReference<>( manager );
      _monitor = new FileMonitor( this, storageDir );
      _monitor.start();
      RawDataCleanerMonitor.getInstance().register( this );
    }

    static boolean isFileMonitoringEnabled()
    {
      // The property defaults to "true"; parseBoolean keeps monitoring on only for "true" ignoring
      // case, so any other value such as "yes" turns it off.
      return Boolean.parseBoolean( System.getProperty( MONITOR_ENABLED_PROPERTY, Boolean.TRUE.toString() ) );
    }

    static boolean isFileMonitoringAvailable()
    {
      return FileMonitorUtil.isVFSRuntimeAvailable();
    }

    /**
     * Changes, creations and deletions all lead to the same clean step.
     */
    @Override
    public void fileChanged( IFileChangeEvent e )
    {
      clean();
    }

    @Override
    public void fileCreated( IFileChangeEvent e )
    {
      clean();
    }

    @Override
    public void fileDeleted( IFileChangeEvent e )
    {
      clean();
    }

    /**
     * Delegates to a closure that receives this cleaner and its file monitor.
     */
    void stop()
    {
      new CoverageStatisticsManagerRawDataCleanerClosure( this, _monitor ).run();
    }

    /**
     * A collected manager stops the cleaner instead of cleaning; otherwise the closure runs with
     * the live manager.
     */
    private void clean()
    {
      CoverageStatisticsManager manager = _managerReference.get();
      if( manager == null ) {
        stop();
        return;
      }
      new CoverageStatisticsManagerRawDataCleanerClosure2( this, manager ).run();
    }
  }

  /**
   * Stops, once a minute, the cleaners whose manager is gone.
   */
  static class RawDataCleanerMonitor
  {
    /**
     * Created lazily by the first getInstance call and kept for the rest of the run.
     */
    private static RawDataCleanerMonitor _instance = null;

    /**
     * Registered cleaners; access is synchronized on the list itself, and it has package access so
     * the scheduled closure can reach it.
     */
    final List<RawDataCleaner> _cleaners = new ArrayList<>();

    private RawDataCleanerMonitor()
    {
      // The closure acts as the thread factory; the wrapper below makes each thread it builds a
      // daemon.
      final CoverageStatisticsManagerRawDataCleanerMonitorClosure2 threadFactory =
        new CoverageStatisticsManagerRawDataCleanerMonitorClosure2( this );
      // The monitor thread must not keep the program running once its work is done.
      ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor( runnable -> {
        Thread thread = threadFactory.newThread( runnable );
        thread.setDaemon( true );
        return thread;
      } );
      // Fixed delay: the first run comes one minute after creation and each later run one minute
      // after the previous one ends, so runs never overlap.
      executor.scheduleWithFixedDelay( new CoverageStatisticsManagerRawDataCleanerMonitorClosure( this ), 1, 1,
        TimeUnit.MINUTES );
    }

    /**
     * Synchronized so concurrent first calls still create a single monitor and a single scheduler
     * thread.
     */
    static synchronized RawDataCleanerMonitor getInstance()
    {
      if( _instance == null ) {
        _instance = new RawDataCleanerMonitor();
      }
      return _instance;
    }

    /**
     * Adding under the list's lock keeps registration from clashing with the scheduled task's use
     * of the same list.
     */
    void register( RawDataCleaner cleaner )
    {
      synchronized( _cleaners ) {
        _cleaners.add( cleaner );
      }
    }
  }
}
