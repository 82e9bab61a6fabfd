/*
 * Buffers incoming coverage results and deferred per-location test removals, and hands storage,
 * import, export, listeners and providers to a CoverageStatisticsManager. Results added one at a
 * time wait in a pending list. That list is pushed to the statistics manager when it reaches 1000
 * entries, or when the query, provider, import, export or clear methods call flush() first.
 * Removals requested for tests are recorded as location-to-test-id sets and passed along with each
 * batch; the rest are applied on a full flush. One monitor object guards both pending structures,
 * so guarded reads see pending data merged first.
 */
package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.locations.IModifiableLocationsReferences;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.coverage.CoverageImporter;
import com.ellelia.xtest.coverage.ICoverageSessionManagerExt;
import com.ellelia.xtest.coverage.api.ICoverageDataProvider;
import com.ellelia.xtest.coverage.api.ICoverageImportSummary;
import com.ellelia.xtest.coverage.api.ICoverageListener;
import com.ellelia.xtest.coverage.api.ICoverageMarkersProvider;
import com.ellelia.xtest.coverage.api.ICoverageTypeDescription;
import com.ellelia.xtest.coverage.api.results.ICoverageInfo;
import com.ellelia.xtest.coverage.api.results.ICoverageInfoBuilderFactory;
import com.ellelia.xtest.coverage.infos.CoverageInfoBuilderFactory;
import com.ellelia.xtest.coverage.internal.markers.CoverageMarkerProvider;
import com.ellelia.xtest.coverage.internal.xml.LocRefKey;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages report coverage data and reads a report using the {@link CoverageImporter}.
 */
public class CoverageSessionManager implements ICoverageSessionManagerExt
{
  /**
   * Backing store to which data, import/export and listener calls are delegated.
   */
  private final CoverageStatisticsManager _coverageManager;
  private final ICoverageInfoBuilderFactory _coverageInfoBuilderFactory;
  private final Map<String, ICoverageMarkersProvider> _coverageMarkerProvidersMap;
  private final Map<String, ICoverageDataProvider> _coverageDataProvidersMap;

  /**
   * Results from addResult not yet handed over. Flush swaps this list for a fresh one, so it is
   * only read or replaced while holding _pendingCoverageMonitor.
   */
  private List<ICoverageInfo> _pendingCoverageInfo = new ArrayList<>();
  /**
   * Location key to the test ids whose coverage removal is deferred. removeCoverage(String,
   * Collection) fills it and flush drains it.
   */
  private Map<LocRefKey, Set<String>> _pendingRemovals = new ConcurrentHashMap<>();

  /**
   * Single lock guarding both pending structures. It orders flushes against queries, imports,
   * exports and provider creation.
   */
  private final Object _pendingCoverageMonitor = new Object();

  /**
   * Pending size at which addResult flushes. For example, adding the 1000th buffered result
   * triggers flush(false).
   */
  private static final int BUFFER_SIZE_LIMIT = 1000;

  public CoverageSessionManager( IParasoftServiceContext context, String sSessionId ) {
    this(new CoverageStatisticsManager( context, sSessionId ));
  }

  protected CoverageSessionManager( CoverageStatisticsManager statisticsManager )
  {
    _coverageManager = statisticsManager;
    _coverageInfoBuilderFactory = new CoverageInfoBuilderFactory( this, _coverageManager );
    // Provider caches keyed by coverage type id. They are plain HashMaps and are only touched
    // inside the monitor.
    _coverageMarkerProvidersMap = new HashMap<>();
    _coverageDataProvidersMap = new HashMap<>();
  }

  @Override
  public List<String> getCoverageTypeIds()
  {
    // No flush here, since type ids come from the factories manager and do not depend on pending
    // results.
    return _coverageManager.getFactoriesManager().getCoverageTypeIds();
  }

  @Override
  public ICoverageTypeDescription getCoverageTypeDescription( String sCvgTypeId )
  {
    return _coverageManager.getCoverageTypeDescription( sCvgTypeId );
  }

  @Override
  public boolean containsCoverageInfo()
  {
    // Pending results and removals are merged first, so the answer covers everything added so far.
    synchronized( _pendingCoverageMonitor ) {
      flush();
      return _coverageManager.containsCoverageInfo();
    }
  }

  @Override
  public boolean containsCoverageInfo( String sCvgTypeId )
  {
    synchronized( _pendingCoverageMonitor ) {
      flush();
      return _coverageManager.containsCoverageInfo( sCvgTypeId );
    }
  }

  @Override
  public void addCoverageListener( ICoverageListener listener )
  {
    _coverageManager.addCoverageListener( listener );
  }

  @Override
  public void removeCoverageListener( ICoverageListener listener )
  {
    _coverageManager.removeCoverageListener( listener );
  }

  public void addResult( IResult result )
  {
    // Results that are not coverage infos are silently ignored.
    if( !(result instanceof ICoverageInfo) ) {
      return;
    }

    synchronized( _pendingCoverageMonitor ) {
      _pendingCoverageInfo.add( (ICoverageInfo)result );
      // flush(false) pushes only the buffered results. Removals for locations this batch does not
      // touch stay pending.
      if( _pendingCoverageInfo.size() >= BUFFER_SIZE_LIMIT ) {
        flush( false );
      }
    }
  }

  public void addCoverageResults( Iterator<? extends ICoverageInfo> covInfoIt )
  {
    synchronized( _pendingCoverageMonitor ) {
      // Buffered results are flushed before the iterator's results, so they reach the statistics
      // manager in arrival order.
      if( _pendingCoverageInfo.size() > 0 ) {
        flush( false );
      }
      _coverageManager.addCoverageInfos( covInfoIt, _pendingRemovals );
    }
  }

  @Override
  public void flush()
  {
    // Full flush: buffered results are pushed and every remaining pending removal is applied.
    flush( true );
  }

  /**
   * Flushes pending coverage info; all remaining pending removals are processed only when
   * processAllRemovals is set.
   */
  @Override
  public void flush( boolean processAllRemovals )
  {
    synchronized( _pendingCoverageMonitor ) {
      if( _pendingCoverageInfo.size() > 0 ) {
        // The list is detached from the buffer before being handed over, so results added later go
        // into the fresh list.
        List<ICoverageInfo> coverageToAdd = _pendingCoverageInfo;
        _pendingCoverageInfo = new ArrayList<>();
        Set<LocRefKey> affectedLocations = _coverageManager.addCoverageInfos( coverageToAdd, _pendingRemovals );
        // Locations the manager reports as affected by this batch were handled together with it,
        // so they leave the pending map. For example, with removals pending for A and B and a
        // batch touching only A, B waits for a full flush.
        _pendingRemovals.keySet().removeAll( affectedLocations );
      }
      if( processAllRemovals ) {
        // The predicate accepts every key, so all remaining removals are applied before the map is
        // emptied.
        _coverageManager.removeCoverage( _pendingRemovals, key -> true, true );
        _pendingRemovals.clear();
      }
    }
  }

  public void clear()
  {
    synchronized( _pendingCoverageMonitor ) {
      // Pending results and removals are settled before the manager is cleared.
      flush();
      _coverageManager.clear();
    }
  }

  /**
   * @see CoverageStatisticsManager#disableStorageMonitor()
   */
  @Override
  public void disableStorageMonitor()
  {
    _coverageManager.disableStorageMonitor();
  }

  @Override
  public void removeCoverage( String sCvgTypeId, Collection<String> testIds )
  {
    synchronized( _pendingCoverageMonitor ) {
      // affected locations are collected now, the removal itself is deferred until flush
      Map<LocRefKey, Set<String>> testIdsByLocation = _coverageManager.getAffectedLocations( sCvgTypeId, testIds );
      for( Map.Entry<LocRefKey, Set<String>> locationWithTestIds : testIdsByLocation.entrySet() ) {
        // Test ids are merged into any set already pending for the location, so repeated calls
        // accumulate and duplicate ids collapse in the HashSet.
        Set<String> locationTestIds = _pendingRemovals.get( locationWithTestIds.getKey() );
        if( locationTestIds == null ) {
          locationTestIds = new HashSet<>();
          _pendingRemovals.put( locationWithTestIds.getKey(), locationTestIds );
        }
        locationTestIds.addAll( locationWithTestIds.getValue() );
      }
    }
  }

  @Override
  public ICoverageImportSummary importCoverage( URL reportUrl, IProgressMonitor monitor )
  {
    PerformanceMeter meter = CoverageProfiler.getMeter( CoverageSessionManager.class, "importCoverage(URL, IProgressMonitor)" );
    meter.start();
    try {
      synchronized( _pendingCoverageMonitor ) {
        flush();
        // The finished notification sits in the finally block, so listeners receive it even when
        // the import throws.
        notifyImportStarted();
        return _coverageManager.importCoverage( reportUrl, monitor );
      }
    }
    finally {
      notifyImportFinished();
      meter.stop();
    }
  }

  @Override
  public ICoverageImportSummary importCoverage( InputStream reportStream, IProgressMonitor monitor )
  {
    PerformanceMeter meter = CoverageProfiler.getMeter( CoverageSessionManager.class, "importCoverage(InputStream, IProgressMonitor)" );
    meter.start();
    try {
      synchronized( _pendingCoverageMonitor ) {
        flush();
        notifyImportStarted();
        return _coverageManager.importCoverage( reportStream, monitor );
      }
    }
    finally {
      notifyImportFinished();
      meter.stop();
    }
  }

  private void notifyImportStarted()
  {
    _coverageManager.notifyImportStarted();
  }

  private void notifyImportFinished()
  {
    _coverageManager.notifyImportFinished();
  }

  @Override
  public void exportCoverage( URL reportUrl, Properties sessionInfo, IProgressMonitor monitor )
  {
    // Delegates with a null report version.
    exportCoverage( reportUrl, null, sessionInfo, monitor );
  }

  @Override
  public void exportCoverage( URL reportUrl, String reportVersion, Properties sessionInfo, IProgressMonitor monitor )
  {
    PerformanceMeter meter = CoverageProfiler.getMeter( CoverageSessionManager.class,
      "exportCoverage(URL, String, Properities, IProgressMonitor)" );
    meter.start();
    try {
      synchronized( _pendingCoverageMonitor ) {
        flush();
        _coverageManager.exportCoverage( reportUrl, reportVersion, sessionInfo, monitor );
      }
    }
    finally {
      meter.stop();
    }
  }

  @Override
  public CoverageMetricsProvider getMetricsProvider( String sCvgTypeId )
  {
    synchronized( _pendingCoverageMonitor ) {
      flush();
      return _coverageManager.getMetricsProvider( sCvgTypeId );
    }
  }

  @Override
  public ICoverageMarkersProvider getMarkersProvider( String sCvgTypeId )
  {
    synchronized( _pendingCoverageMonitor ) {
      flush();
      // Providers are created on first request and reused for later calls with the same type id.
      // The flush above still runs on every call.
      ICoverageMarkersProvider provider = _coverageMarkerProvidersMap.get( sCvgTypeId );
      if( provider == null ) {
        provider = new CoverageMarkerProvider( _coverageManager, sCvgTypeId );
        _coverageMarkerProvidersMap.put( sCvgTypeId, provider );
      }
      return provider;
    }
  }

  @Override
  public ICoverageDataProvider getDataProvider( String sCvgTypeId )
  {
    synchronized( _pendingCoverageMonitor ) {
      flush();
      ICoverageDataProvider provider = _coverageDataProvidersMap.get( sCvgTypeId );
      if( provider == null ) {
        provider = new CoverageDataProvider( _coverageManager, sCvgTypeId );
        _coverageDataProvidersMap.put( sCvgTypeId, provider );
      }
      return provider;
    }
  }

  @Override
  public ICoverageInfoBuilderFactory getCoverageInfoBuilderFactory()
  {
    return _coverageInfoBuilderFactory;
  }

  @Override
  public IModifiableLocationsReferences getLocationReferences()
  {
    return _coverageManager.getLocationsReferences();
  }

  @Override
  public CoverageImporter createCoverageImporter()
  {
    return _coverageManager.createCoverageImporter();
  }

  @Override
  public void removeCoverage( String sReferenceId )
  {
    // The single reference id is wrapped in a set and removed straight away, bypassing the pending
    // buffer and the monitor.
    Set<String> refIds = new HashSet<>();
    refIds.add( sReferenceId );
    _coverageManager.removeCoverage( refIds );
  }

  public IParasoftServiceContext getContext() {
    return _coverageManager.getContext();
  }

  public CoverageStatisticsManager getCoverageStatisticsManager() {
    return _coverageManager;
  }
}
