/*
 * Caches coverage metrics for one coverage type and computes them lazily. Raw statistics arrive
 * per root coverable through updateStatistics and wait in _rawCvgStatsMap. The first query that
 * touches any coverable under that root calls initializeStatistics, which removes the raw entry
 * and expands it into per-coverable partial metrics in _coverageStatsMap. getMetric then adds a
 * coverable's partial metric to its children's metrics, recursively, and caches the sum in
 * _cvgAggStatsMap. Updates, recalculations and deletions clear those cached sums for the affected
 * coverables and every ancestor, and most public queries call init before reading.
 */
package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.common.api.IRuntimeBinaryTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.locations.IModifiableLocationsReferences;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.coverage.CoverageUtil;
import com.ellelia.xtest.coverage.api.CoverageMetric;
import com.ellelia.xtest.coverage.api.ICoverable;
import com.ellelia.xtest.coverage.api.ICoverableStructureHandler;
import com.ellelia.xtest.coverage.api.ICoverageMetricsProvider;
import com.ellelia.xtest.coverage.api.ILocationCoverable;
import com.ellelia.xtest.coverage.api.results.CoverableItem;
import com.ellelia.xtest.coverage.calculators.ICoverageCalculator;
import com.ellelia.xtest.coverage.factories.ICoverageTypeFactory;
import com.ellelia.xtest.coverage.internal.xml.ReadLocation;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CoverageMetricsProvider implements ICoverageMetricsProvider {

   /**
    * synchronizedMap guards only single calls, so this lock covers multi-step work across the
    * maps: the check-then-read in getMetric, iteration, and iterator removal.
    */
   private final Object _cvgStatsMutex = new Object();
   /**
    * A root has an entry here only between updateStatistics and the first initializeStatistics for
    * that root, which removes it.
    */
   private final Map<ICoverable, RawCoverageStatistics> _rawCvgStatsMap = Collections.synchronizedMap( new HashMap<ICoverable, RawCoverageStatistics>() );
   /**
    * Holds each coverable's own counts, without children, filled from expanded raw data or by
    * recalculateStatistics.
    */
   private final Map<ICoverable, CoverageMetric> _coverageStatsMap = Collections.synchronizedMap( new HashMap<ICoverable, CoverageMetric>() );
   /**
    * Holds each coverable's own partial counts plus all its descendants; clearStatisticsCache
    * drops entries up the parent chain.
    */
   private final Map<ICoverable, CoverageMetric> _cvgAggStatsMap = Collections.synchronizedMap( new HashMap<ICoverable, CoverageMetric>() );

   private final CoverageStatisticsManager _cvgManager;
   private final String _sCvgTypeId;

   private final CoverableStructureHandler _structureHandler;

   public CoverageMetricsProvider( CoverageStatisticsManager cvgManager, String sCvgTypeId, CoverableStructureHandler structureHandler ) {
      _cvgManager = cvgManager;
      _sCvgTypeId = sCvgTypeId;
      _structureHandler = structureHandler;
   }

   @Override
   public ICoverableStructureHandler getCoverableStructureHandler() {
      init();
      return _structureHandler;
   }

   /**
    * Synchronizes on the instance, not on _cvgStatsMutex, so it can run while another thread holds
    * the mutex.
    */
   private synchronized void init() {
      _cvgManager.getGlobalStorage().initializeStatistics();
   }

   @Override
   public CoverageMetric getTotalMetric() {
      return getTotalMetric( true );
   }

   @Override
   public CoverageMetric getTotalMetric( boolean includeRuntime ) {
      init(); // It connects coverage information with local sources

      int num = 0;
      int total = 0;
      boolean isAnyRuntime = false;
      final Collection<ICoverable> aProjects = getVisibleRootCoverables();
      for( ICoverable coverable : aProjects ) {
         // isInitialized is true when the root has no raw entry, so the aggregated metric is used.
         // Otherwise the root's raw totals are read without expanding them.
         CoverageMetric info = isInitialized( coverable )
            ? getMetric( coverable )
            : getRawStatistics( coverable );
         // Null when neither the aggregated nor the raw form has data for this root; such roots
         // add nothing.
         if( info == null ) {
            Logger.getLogger().warn( "No statistics found for project: " + coverable );
            continue;
         }

         boolean isRuntime = CoverageUtil.isRuntime( coverable );
         // Example: a local root at 3/10 and a runtime root at 2/5 with includeRuntime false
         // yields 3/10 with isAnyRuntime false, since the flag is set only for roots that were
         // counted.
         if( !includeRuntime && isRuntime ) {
            continue;
         }

         num += info.getNum();
         total += info.getTotal();
         isAnyRuntime |= isRuntime;
      }

      return new CoverageMetric( num, total, isAnyRuntime );
   }

   @Override
   public boolean hasRuntime() {
      init(); // It connects coverage information with local sources

      Collection<ICoverable> aProjects = getVisibleRootCoverables();
      for( ICoverable coverable : aProjects ) {
         // Returns as soon as one visible root is runtime; with no visible roots the result is
         // false.
         if( CoverageUtil.isRuntime( coverable ) ) {
            return true;
         }
      }
      return false;
   }

   @Override
   public boolean hasRuntime( ICoverable coverable ) {
      init(); // It connects coverage information with local sources
      return CoverageUtil.isRuntime( coverable );
   }

   @Override
   public CoverageMetric getMetric( ICoverable coverable ) {
      // The meter is keyed by CoverableRangesComputer.class and a method label, so its timings
      // appear under that class in the profile table.
      PerformanceMeter meter = CoverageProfiler.getMeter( CoverableRangesComputer.class, "getMetric(ICoverable)" );
      meter.start();
      try {
         init(); // It connects coverage information with local sources

         CoverageMetric result = null;
         synchronized( _cvgStatsMutex ) {
            // Expands any pending raw data for this coverable's root first, so _coverageStatsMap
            // holds its partial metric before the lookup.
            initializeStatistics( coverable );
            result = _cvgAggStatsMap.get( coverable );
            // Returning from inside the synchronized block still runs the finally clause, so the
            // meter is stopped.
            if( result != null ) {
               return result;
            }
            result = _coverageStatsMap.get( coverable );
         }
         // Aggregation runs outside the mutex because getStatistics calls getMetric for each
         // child, and each call takes the lock briefly. Two threads may compute the same sum; the
         // later put wins.
         result = getStatistics( coverable, result );
         // Null results are not cached, so coverables without data are recomputed on each call.
         if( result != null ) {
            synchronized( _cvgStatsMutex ) {
               _cvgAggStatsMap.put( coverable, result );
            }
         }
         return result;
      }
      finally {
         meter.stop();
      }
   }

   @Override
   public CoverageMetric getMetric( ICoverable coverable, List<TestCaseIdentifier> testCaseIds ) {
      PerformanceMeter meter = CoverageProfiler.getMeter( CoverableRangesComputer.class, "getMetric(ICoverable, List)" );
      meter.start();
      try {
         init();// It connects coverage information with local sources
         // A null list means no test-case filter and uses the cached path; a filtered request goes
         // to the manager and is not cached here.
         if( testCaseIds == null ) {
            return getMetric( coverable );
         }
         return _cvgManager.getMetric( _sCvgTypeId, coverable, testCaseIds );
      }
      finally {
         meter.stop();
      }
   }

   @Override
   public CoverageMetric getPartialMetric( ICoverable coverable ) {
      init(); // It connects coverage information with local sources
      ICoverageTypeFactory factory = _cvgManager.getFactoriesManager().getCoverageFactory( _sCvgTypeId );
      // A missing factory is logged and yields null rather than an exception.
      if( factory == null ) {
         Logger.getLogger().error( "Failed to get a coverage factory for the coverage type: " + _sCvgTypeId );
         return null;
      }
      ICoverageCalculator calculator = factory.getCalculator( _cvgManager );
      // Computed fresh on every call; none of the three maps is read or updated.
      return calculator.getPartialStatistics( coverable );
   }

   @Override
   public String getCvgTypeId() {
      return _sCvgTypeId;
   }

   /**
    * Looked up by root, so any coverable in a tree gets its root's raw totals; null once that raw
    * entry has been expanded or if none was ever stored.
    */
   public CoverageMetric getRawStatistics( ICoverable coverable ) {
      ICoverable root = _cvgManager.getRootCoverable( coverable, _sCvgTypeId );
      RawCoverageStatistics rawProjectsStats = _rawCvgStatsMap.get( root );
      if( rawProjectsStats == null ) {
         return null;
      }
      return rawProjectsStats.getRawStatistics();
   }

   public void deleteAllCoverage() {
      // All maps and the structure are cleared under the lock, so a concurrent getMetric does not
      // see a half-cleared state.
      synchronized( _cvgStatsMutex ) {
         _rawCvgStatsMap.clear();
         _coverageStatsMap.clear();
         _cvgAggStatsMap.clear();
         _structureHandler.clear();
      }
   }

   private CoverageMetric getStatistics( ICoverable coverable, CoverageMetric partialStats ) {
      int covered = 0;
      int total = 0;
      boolean isRuntime = CoverageUtil.isRuntime( coverable );

      // The coverable must be a CoverableStructureHandler.AbstractCoverable, or the cast throws.
      List<? extends ICoverable> children = ((CoverableStructureHandler.AbstractCoverable)coverable).getChildren();
      final boolean bHasChildren = children != null && children.size() > 0;
      // Example: partial 4/6 on a leaf returns 4/6 at once; with children at 1/2 and null it
      // returns 5/8.
      if( partialStats != null ) {
         covered += partialStats.getNum();
         total += partialStats.getTotal();
         if( !bHasChildren ) {
            return new CoverageMetric( covered, total, isRuntime );
         }
      }
      if( bHasChildren ) {
         boolean bAnyChildInfo = false;
         for( ICoverable childCoverable : children ) {
            CoverageMetric info = getMetric( childCoverable );
            if( info != null ) {
               bAnyChildInfo = true;
               covered += info.getNum();
               total += info.getTotal();
            }
         }

         // Returns null only when there is no partial metric and no child has data. The runtime
         // flag comes from this coverable, not from its children.
         if( bAnyChildInfo || (partialStats != null) ) {
            return new CoverageMetric( covered, total, isRuntime );
         }
      }
      return null;
   }

   /**
    * Also true for roots that never received raw data, because only a present raw entry counts as
    * uninitialized.
    */
   public boolean isInitialized( ICoverable coverable ) {
      ICoverable root = _cvgManager.getRootCoverable( coverable, _sCvgTypeId );
      RawCoverageStatistics rawProjectsStats = _rawCvgStatsMap.get( root );
      if( rawProjectsStats == null ) {
         return true;
      }
      return false;
   }

   public Collection<ICoverable> getVisibleRootCoverables() {
      init(); // It connects coverage information with local sources

      Set<ICoverable> rootCoverables = new HashSet<>();

      // init project nodes from both local and imported coverage
      synchronized( _cvgStatsMutex ) {
         // init empty items for local coverage
         if( _rawCvgStatsMap != null ) {
            // A local root is included only when its unexpanded raw total is above zero.
            for( Iterator<Map.Entry<ICoverable, RawCoverageStatistics>> entriesIter = _rawCvgStatsMap.entrySet().iterator(); entriesIter
               .hasNext(); ) {
               Map.Entry<ICoverable, RawCoverageStatistics> entry = entriesIter.next();
               CoverageMetric stats = entry.getValue().getRawStatistics();
               if( stats.getTotal() > 0 ) {
                  rootCoverables.add( entry.getKey() );
               }
            }
         }
         // init empty items for imported coverage
         if( _coverageStatsMap != null ) {
            // Adds the root of every coverable that already has a partial metric, which covers
            // expanded and imported data.
            for( Iterator<ICoverable> elementsIter = _coverageStatsMap.keySet().iterator(); elementsIter
               .hasNext(); ) {
               ICoverable coverable = elementsIter.next();
               ICoverable rootCoverable = _cvgManager.getRootCoverable( coverable, _sCvgTypeId );
               if( !rootCoverables.contains( rootCoverable ) ) {
                  rootCoverables.add( rootCoverable );
               }
            }
         }
      }

      // filter root items that are not visible
      return rootCoverables.stream()
         .filter( coverable -> isVisible( coverable ) )
         .collect( Collectors.toList() );
   }

   /**
    * Coverables of other types carry no visibility flag and are treated as visible.
    */
   private boolean isVisible( ICoverable coverable ) {
      if( coverable instanceof CoverableStructureHandler.AbstractCoverable ) {
         return ((CoverableStructureHandler.AbstractCoverable)coverable).isVisible();
      }
      return true;
   }

   /*
    * Package accessible methods - for initialization / reset
    */
   void updateStatistics( ReadLocation readLocation, Map<CoverableItem, CoverageMetric> statisticsByItem ) {
      // The whole update runs under the lock, so the structure, the raw entry and the cache
      // invalidation change together.
      synchronized( _cvgStatsMutex ) {
         Map<ICoverable, CoverageMetric> statisticsByCoverable = getStatisticsByCoverable( _structureHandler, readLocation, statisticsByItem );

         // create raw statistics object for root coverable
         ICoverable rootCoverable = getRootCoverable( _structureHandler, readLocation.getLocationRef() );
         // Creates the raw holder on the first data for this root; later reads for the same root
         // reuse it.
         RawCoverageStatistics rawRootStatistics = _rawCvgStatsMap.get( rootCoverable );
         if( rawRootStatistics == null ) {
            rawRootStatistics = new RawCoverageStatistics();
            _rawCvgStatsMap.put( rootCoverable, rawRootStatistics );
         }

         // store raw statistic for root
         rawRootStatistics.updateStatistics( readLocation.getLocationRef(), statisticsByCoverable );
         // Only cached aggregates are dropped here; _coverageStatsMap changes when the next query
         // expands the raw entry.
         clearStatisticsCache( statisticsByCoverable.keySet().toArray( new ICoverable[statisticsByCoverable.size()] ) );
      }
   }

   void deleteCoverage( Collection<String> locRefs, IModifiableLocationsReferences sharedLocations ) {
      synchronized( _cvgStatsMutex ) {
         List<ICoverable> removed = new ArrayList<ICoverable>();
         for( Iterator<ICoverable> coverablesIter = _coverageStatsMap.keySet().iterator(); coverablesIter.hasNext(); ) {
            final ICoverable coverable = coverablesIter.next();
            if( coverable instanceof ILocationCoverable ) {
               // A testable-input coverable carries its location reference; other location
               // coverables resolve theirs through the shared locations.
               final String sLocRef = coverable instanceof CoverableStructureHandler.TestableInputCoverable
                  ? ((CoverableStructureHandler.TestableInputCoverable)coverable).getLocationReference()
                  : LocationUtil.getLocationReference( sharedLocations, ((ILocationCoverable)coverable).getLocationInfo() );
               if( sLocRef != null ) {
                  if( locRefs.contains( sLocRef ) ) {
                     removed.add( coverable );
                     // Removing through the iterator avoids ConcurrentModificationException while
                     // the key set is walked.
                     coverablesIter.remove();
                  }
               }
            }
         }
         // Cached aggregates of removed coverables and their ancestors are cleared before the
         // structure handler drops the coverables.
         clearStatisticsCache( removed.toArray( new ICoverable[removed.size()] ) );
         _structureHandler.deleteCoverables( removed );
      }
   }

   void recalculateStatistics( ICoverable[] aCoverables ) {
      // The factory lookup happens before the lock; when it fails nothing is changed.
      ICoverageTypeFactory factory = _cvgManager.getFactoriesManager().getCoverageFactory( _sCvgTypeId );
      if( factory == null ) {
         Logger.getLogger().error( "Failed to get a coverage factory for the coverage type: " + _sCvgTypeId );
         return;
      }

      synchronized( _cvgStatsMutex ) {
         ICoverageCalculator calculator = factory.getCalculator( _cvgManager );
         for( ICoverable aCoverable : aCoverables ) {
            // Expands any pending raw data for the root before the fresh partial value is stored.
            initializeStatistics( aCoverable );
            final CoverageMetric cvgInfo = calculator.getPartialStatistics( aCoverable );
            // A null partial result removes the stored entry, so the coverable then aggregates
            // from its children only.
            if( cvgInfo == null ) {
               _coverageStatsMap.remove( aCoverable );
            }
            else {
               _coverageStatsMap.put( aCoverable, cvgInfo );
            }
         }
         clearStatisticsCache( aCoverables );
      }
   }

   private void initializeStatistics( ICoverable coverable ) {
      if( coverable == null ) {
         return;
      }
      // remove raw statistics object, and return if no statistics is there
      ICoverable rootCoverable = _cvgManager.getRootCoverable( coverable, _sCvgTypeId );
      // Remove-then-expand makes expansion happen once per raw entry; later calls find nothing and
      // return. Callers hold _cvgStatsMutex.
      RawCoverageStatistics rawProjectsStats = _rawCvgStatsMap.remove( rootCoverable );
      if( rawProjectsStats == null ) {
         return;
      }

      // If necessary, compute the statistics.
      rawProjectsStats.initStatistics( _coverageStatsMap );
   }

   private void clearStatisticsCache( ICoverable[] aCoverables ) {
      Set<ICoverable> processed = new HashSet<ICoverable>();
      for( ICoverable coverable : aCoverables ) {
         ICoverable toRemoveCvg = coverable;
         // The processed set stops the climb at an ancestor already cleared. Example: with A and B
         // under P under R, A clears A, P and R, then B clears only B.
         while( toRemoveCvg != null && !processed.contains( toRemoveCvg ) ) {
            _cvgAggStatsMap.remove( toRemoveCvg );
            processed.add( toRemoveCvg );
            toRemoveCvg = _structureHandler.getCoverableParent( toRemoveCvg );
         }
      }
   }

   private static Map<ICoverable, CoverageMetric> getStatisticsByCoverable( CoverableStructureHandler structureHandler, ReadLocation readLocation, Map<CoverableItem, CoverageMetric> statisticsByItem ) {
      ITestableInput input = readLocation.getTestableInput();
      String sLocationRef = readLocation.getLocationRef();

      Map<ICoverable, CoverageMetric> statisticsByCoverable = new HashMap<>();
      for( Iterator<Map.Entry<CoverableItem, CoverageMetric>> itemStatsIter = statisticsByItem.entrySet().iterator(); itemStatsIter.hasNext(); ) {
         final Map.Entry<CoverableItem, CoverageMetric> itemStats = itemStatsIter.next();
         // Each item is registered in the structure handler, which returns its coverable for this
         // input and location.
         final CoverableStructureHandler.AbstractCoverable coverable = structureHandler.addCoverable( input, sLocationRef, itemStats.getKey() );

         final CoverageMetric metric = itemStats.getValue();
         // if no runtime data should be verbose, runtime data is not visible
         final boolean locationVisible = structureHandler.isVerboseRuntimeData() || !(input instanceof IRuntimeBinaryTestableInput);
         // missing metrics and negative totals are excluded from display
         final boolean bVisible = locationVisible && (metric != null && metric.getTotal() >= 0);
         coverable.setVisible( bVisible );

         statisticsByCoverable.put( coverable, metric );
      }
      return statisticsByCoverable;
   }

   private static ICoverable getRootCoverable( CoverableStructureHandler structureHandler, String sLocationRef ) {
      ICoverable coverable = null;
      // Climbs from the location's coverable to the topmost parent; null when the location has no
      // coverable.
      for( ICoverable parentCoverable = structureHandler.getCoverable( sLocationRef ); parentCoverable != null; parentCoverable = structureHandler
         .getCoverableParent( coverable ) ) {
         coverable = parentCoverable;
      }
      return coverable;
   }

}
