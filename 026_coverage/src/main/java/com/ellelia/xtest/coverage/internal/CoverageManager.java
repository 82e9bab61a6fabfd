/*
 * Keeps an in-memory coverage model for one session, grouped by coverage type id, alongside a
 * persistent storage that is created on first use. Static infos register their coverables through
 * a per-type structure handler and are indexed twice, by coverable and by location reference;
 * dynamic infos are resolved to coverables through the same handler and indexed the same two ways.
 * A stream import reads records through CoverageImportIterator and hands each one to the
 * subclass's addCoverageData. In replace mode it then asks the subclass to remove older results of
 * the tests it just imported, and it finally flushes the storage. Export picks an exporter by
 * report version. Location changes in the shared references are turned into location infos and
 * forwarded to registered listeners, with runtime-data locations filtered out when runtime data is
 * hidden.
 */
package com.ellelia.xtest.coverage.internal;

import com.ellelia.xtest.common.api.ILocationDescriptor;
import com.ellelia.xtest.common.api.ILocationInfo;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.filters.ITypedFilter;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.locations.IModifiableLocationsReferences;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.locations.SharedLocationsReferences;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.coverage.CoverageDynamicDataCache;
import com.ellelia.xtest.coverage.CoverageImportIterator;
import com.ellelia.xtest.coverage.CoverageImportSummary;
import com.ellelia.xtest.coverage.CoverageImporter;
import com.ellelia.xtest.coverage.CoverageUtil;
import com.ellelia.xtest.coverage.CvgDynamicDataCollection;
import com.ellelia.xtest.coverage.ICoverageManager;
import com.ellelia.xtest.coverage.ImportCoverageData;
import com.ellelia.xtest.coverage.LocationCoverageData;
import com.ellelia.xtest.coverage.api.CoverageMetric;
import com.ellelia.xtest.coverage.api.ICoverable;
import com.ellelia.xtest.coverage.api.ICoverableStructureHandler;
import com.ellelia.xtest.coverage.api.ICoverageImportSummary;
import com.ellelia.xtest.coverage.api.ICoverageListener;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.coverage.api.ICoverageTypeDescription;
import com.ellelia.xtest.coverage.api.ILocationCoverable;
import com.ellelia.xtest.coverage.api.results.CoverageDynamicData;
import com.ellelia.xtest.coverage.api.results.ICoverageInfo;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IItemDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IItemsDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.calculators.ICoverageCalculator;
import com.ellelia.xtest.coverage.factories.ICoverageTypeFactory;
import com.ellelia.xtest.coverage.infos.DynamicInfoConverter;
import com.ellelia.xtest.coverage.internal.markers.ICoverageMessageProvider;
import com.ellelia.xtest.coverage.internal.storage.CoverageStorageFactory;
import com.ellelia.xtest.coverage.internal.storage.ICoverageData;
import com.ellelia.xtest.coverage.internal.storage.ICoverageStorage;
import com.ellelia.xtest.coverage.internal.xml.CoverageFactoriesManager;
import com.ellelia.xtest.coverage.internal.xml.LocRefKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class provides the ability to generate a coverage report file.
 */
public abstract class CoverageManager implements ICoverageManager {

  /**
   * Service context passed to the storage factory, the factories manager, the import iterator, the
   * exporters and every location-reference lookup.
   */
  private final IParasoftServiceContext _context;
  /**
   * Chooses the storage version read in the constructor and is returned unchanged by getSessionId.
   */
  private final String _sSessionId;
  /**
   * When true, structure handlers are built with the negated flag, coverables whose location has a
   * "runtime" attribute of true are dropped from processingFinished notifications, and changes to
   * such locations are not forwarded.
   */
  private final boolean _hideRuntimeData;
  /**
   * Shared by the factories manager, import iterator, structure handlers and exporters; its change
   * listener is an inner instance that calls back into notifyLocationChanged.
   */
  private final IModifiableLocationsReferences _locationReferences;

  /**
   * Resolves a coverage factory per type id; when the result is null, metrics, descriptions,
   * dynamic adds and message providers each take their own fallback path.
   */
  private final CoverageFactoriesManager _factoriesManager;

  /**
   * Created lazily by getGlobalStorage under the instance lock; clear() empties its contents but
   * keeps the same instance.
   */
  private ICoverageStorage _globalStorage = null;

  /* notifiers listeners */
  private final List<ICoverageListener> _coverageListeners = new ArrayList<>();

  /* merged elements composing the structure of coverable item */
  private Map<String, CoverableStructureHandler> _coverageStructureHandlersMap = null;

  /* coverage info maps - coverables mapped using given Cvg type -> original coverage info object */
  private Map<String, Map<ICoverable, IStaticCoverageInfo>> _staticCoverageInfoMap = null;
  /**
   * Type id to location reference to static infos. It must stay in step with
   * _staticCoverageInfoMap: addStaticCoverageInfo updates both maps and removeStaticCoverageInfos
   * removes from both.
   */
  private Map<String, Map<String, Collection<IStaticCoverageInfo>>> _staticCoverageLocationMap = null;
  /**
   * Holds at most one dynamic info per coverable per type; a later put for the same coverable
   * replaces the earlier one.
   */
  private Map<String, Map<ICoverable, IDynamicCoverageInfo>> _dynamicCoverageInfoMap = null;
  /**
   * Type id to location reference to dynamic infos; getCoverageData reads it, and a merge in
   * processCvgTypeId rebuilds it from scratch.
   */
  private Map<String, Map<String, Collection<IDynamicCoverageInfo>>> _dynamicCoverageLocationMap = null;

  /**
   * Create a new CoverageManager.
   *
   * @param context
   *          a service context that will be associated with this coverage manager
   * @param sSessionId
   *          a session ID indicating a coverage storage and factories set that will be considered
   * @param hideRuntimeData
   *          a flag indicating whether the runtime data should be visible or not
   */
  protected CoverageManager(IParasoftServiceContext context, String sSessionId, boolean hideRuntimeData) {
    // The location references are built before the factories manager because it receives them, and
    // the storage version is looked up from the session id and context before that manager is
    // created.
    _context = context;
    _sSessionId = sSessionId;
    _hideRuntimeData = hideRuntimeData;
    _locationReferences = new SharedLocationsReferences(new LocationsChangeListener());
    CoverageStorageFactory.StorageVersion storageVersion = CoverageStorageFactory.getStorageVersion(_sSessionId, _context);
    _factoriesManager = new CoverageFactoriesManager(_context, _locationReferences, storageVersion);

    // All four maps start empty and are filled only by the add methods; the structure handlers are
    // created per type on demand.
    _coverageStructureHandlersMap = new HashMap<String, CoverableStructureHandler>();
    _staticCoverageInfoMap = new HashMap<String, Map<ICoverable, IStaticCoverageInfo>>();
    _staticCoverageLocationMap = new HashMap<String, Map<String, Collection<IStaticCoverageInfo>>>();
    _dynamicCoverageInfoMap = new HashMap<String, Map<ICoverable, IDynamicCoverageInfo>>();
    _dynamicCoverageLocationMap = new HashMap<String, Map<String, Collection<IDynamicCoverageInfo>>>();
  }

  @Override
  public String getSessionId() {
    return _sSessionId;
  }

  @Override
  public CoverageFactoriesManager getFactoriesManager() {
    return _factoriesManager;
  }

  /**
   * Opens the URL and delegates to the stream overload. If opening fails, it logs the IOException
   * and returns null instead of a summary. The finally block closes the stream on both the success
   * path and the failure path.
   */
  @Override
  public ICoverageImportSummary importCoverage(URL url, IProgressMonitor monitor) {
    InputStream istream = null;
    try {
      istream = url.openStream();

      return importCoverage(istream, monitor);
    }
    catch(IOException e) {
      Logger.getLogger().error(e);

      return null;
    }
    finally {
      IOUtils.close(istream);
    }
  }

  /**
   * Starts without forced replacement, but the session-tag check in the three-argument overload
   * can still switch replacement on.
   */
  @Override
  public ICoverageImportSummary importCoverage(InputStream istream, IProgressMonitor monitor) {
    return importCoverage(istream, false, monitor);
  }

  /**
   * Imports one report stream. Each record is counted and passed to addCoverageData. In replace
   * mode it also collects, per type, the test case ids imported at each location and across all
   * locations. After all records are added it removes the older coverage of those tests, keeping
   * the per-location ids that were just imported, and then flushes the storage once.
   */
  public ICoverageImportSummary importCoverage(InputStream istream, boolean replaceForTests, IProgressMonitor monitor) {
    // Type id to location reference to the test case ids imported there; it is later passed as the
    // excludes argument to removeCoverage.
    Map<String, Map<String, Set<TestCaseIdentifier>>> replacedTestsByCvgType = new HashMap<String, Map<String, Set<TestCaseIdentifier>>>();
    // Type id to the union of every test case id imported for that type, across all locations.
    Map<String, Set<TestCaseIdentifier>> testsToRemoveByCvgType = new HashMap<String, Set<TestCaseIdentifier>>();
    int count = 0;
    // This first storage access may trigger lazy creation in getGlobalStorage, and the metadata is
    // initialized before any record is read.
    getGlobalStorage().initializeMetadata();

    CoverageImportIterator importIter = new CoverageImportIterator(_factoriesManager, istream, _locationReferences, _context, monitor);
    Properties sessionInfo = importIter.getSessionInfo();
    String sessionTag = importIter.getSessionTag();
    // If the storage already has this session's tag, the import runs in replace mode even when the
    // caller passed false.
    replaceForTests = replaceForTests || getGlobalStorage().hasSessionTag(sessionTag);

    // One set per location reference, shared by every record with that reference whatever its
    // type, and passed to addCoverageData; this method never adds to it itself.
    Map<String, Set<TestCaseIdentifier>> replacedTestIds = new HashMap<String, Set<TestCaseIdentifier>>();
    while(importIter.hasNext()) {
      // Counts records, not locations: three records for the same file under two types give a
      // count of 3.
      count++;
      final ImportCoverageData importResult = importIter.next();
      String currLocRef = importResult.getLocationRef();

      // The set is created the first time a location is seen, so addCoverageData always receives a
      // non-null set.
      Set<TestCaseIdentifier> alreadyReplaced = replacedTestIds.get(currLocRef);
      if(alreadyReplaced == null) {
        alreadyReplaced = new HashSet<TestCaseIdentifier>();
        replacedTestIds.put(currLocRef, alreadyReplaced);
      }

      if(replaceForTests) {
        String cvgTypeId = importResult.getCoverageTypeId();
        String locRef = importResult.getLocationRef();
        // Copies the ids so that removing the no-test marker leaves the record's own collection
        // untouched; for example {NO_TEST, t1} becomes {t1}.
        Set<TestCaseIdentifier> testCaseIds = new HashSet<TestCaseIdentifier>(importResult.getTestCaseIds());
        testCaseIds.remove(TestCaseIdentifier.NO_TEST_CASE_IDENTIFIER);

        Map<String, Set<TestCaseIdentifier>> replacedTests = replacedTestsByCvgType.get(cvgTypeId);
        if(replacedTests == null) {
          replacedTests = new HashMap<String, Set<TestCaseIdentifier>>();
          replacedTestsByCvgType.put(cvgTypeId, replacedTests);
        }

        // The first record for a type and location stores the copied set itself; later records for
        // the same pair add their ids into it.
        final Set<TestCaseIdentifier> replacedForLocation = replacedTests.get(locRef);
        if(replacedForLocation == null) {
          replacedTests.put(locRef, testCaseIds);
        }
        else {
          replacedForLocation.addAll(testCaseIds);
        }

        Set<TestCaseIdentifier> testsToRemove = testsToRemoveByCvgType.get(cvgTypeId);
        if(testsToRemove == null) {
          testsToRemove = new HashSet<TestCaseIdentifier>();
          testsToRemoveByCvgType.put(cvgTypeId, testsToRemove);
        }
        // Builds the union across all locations of the type, so a test seen at any one location is
        // removed everywhere except at the locations listed in excludes.
        testsToRemove.addAll(testCaseIds);
      }

      // In replace mode the filter rejects NO_TEST_CASE_IDENTIFIER; otherwise the subclass
      // receives a null filter.
      addCoverageData(importResult, replaceForTests ? EXCLUDE_NO_TEST_FILTER : null, alreadyReplaced);
    }

    // Removal waits until every record is in, so that excludes covers all locations of this
    // stream; removing earlier could drop results that a later record imports for the same test.
    if(replaceForTests) {
      // remove coverage data for tests which were replaced right away after all coverage info is added into storage
      for(Entry<String, Set<TestCaseIdentifier>> testsToRemoveEntry : testsToRemoveByCvgType.entrySet()) {
        String cvgTypeId = testsToRemoveEntry.getKey();
        Set<TestCaseIdentifier> testCaseIds = testsToRemoveEntry.getValue();
        // Never null here, because both maps gain an entry for a type in the same loop iteration.
        Map<String, Set<TestCaseIdentifier>> excludes = replacedTestsByCvgType.get(cvgTypeId);

        removeCoverage(cvgTypeId, testCaseIds, excludes);
      }
    }

    // A single flush covers all adds and removals of this import.
    getGlobalStorage().flush();
    // The summary carries the session properties and the number of records read.
    return new CoverageImportSummary(sessionInfo, count, false, false);
  }

  /**
   * Accepts every identifier except NO_TEST_CASE_IDENTIFIER, comparing them with equals.
   */
  protected static final ITypedFilter<TestCaseIdentifier> EXCLUDE_NO_TEST_FILTER = new ITypedFilter<TestCaseIdentifier>() {
    @Override
    public boolean accepts(TestCaseIdentifier testCaseIdentifier) {
      return !testCaseIdentifier.equals(TestCaseIdentifier.NO_TEST_CASE_IDENTIFIER);
    }
  };

  /**
   * Called only at the end of a replace-mode import, with the type id, the tests to remove, and
   * the per-location test ids to keep.
   */
  protected abstract void removeCoverage(String cvgTypeId, Collection<TestCaseIdentifier> testCaseIds, Map<String, Set<TestCaseIdentifier>> excludes);

  /**
   * A null report version is resolved from the context. Only the two known versions get an
   * exporter; any other version is logged and nothing is written. A CoverageException is logged
   * and not rethrown.
   */
  @Override
  public void exportCoverage(URL xtestSessionURL, String reportVersion, Properties sessionMetadata, IProgressMonitor monitor) {
    try {
      if(reportVersion == null) {
        reportVersion = CoverageUtil.getReportVersion(_context);
      }
      ICoverageStorage storage = getGlobalStorage();
      CoverageExporter coverageExporter = null;

      // The constant is on the left side of equals, so this comparison does not throw even if
      // CoverageUtil returns null.
      if(ICoverageSessionManager.COVERAGE_REPORT_VER1.equals(reportVersion)) {
        coverageExporter = new CoverageExporterV1(getFactoriesManager(), _locationReferences, storage);
      }
      else if(ICoverageSessionManager.COVERAGE_REPORT_VER2.equals(reportVersion)) {
        coverageExporter = new CoverageExporterV2(getFactoriesManager(), _locationReferences, storage);
      }

      if(coverageExporter != null) {
        coverageExporter.export(_context, xtestSessionURL, sessionMetadata);
      }
      else {
        Logger.getLogger().error("Failed to export coverage. Unrecognized coverage report version provided: " + reportVersion);
      }

    }
    catch(CoverageException ce) {
      Logger.getLogger().error("Failed to export coverage.");
      Logger.getLogger().error(ce);
    }
  }

  /**
   * Computes statistics through the type's calculator. An unknown type is logged, and a null
   * calculator result is replaced. Both cases return CoverageMetric(0, 0, true) for a runtime
   * coverable and an empty CoverageMetric otherwise; for example, a runtime coverable of an
   * unregistered type yields (0, 0, true).
   */
  public CoverageMetric getMetric(String sCvgTypeId, final ICoverable coverable, final List<TestCaseIdentifier> testCaseIds) {
    ICoverageTypeFactory factory = _factoriesManager.getCoverageFactory(sCvgTypeId);
    boolean isRuntime = CoverageUtil.isRuntime(coverable);
    if(factory == null) {
      Logger.getLogger().error("Failed to get a coverage factory for the coverage type: " + sCvgTypeId);
      if(isRuntime) {
        return new CoverageMetric(0, 0, true);
      }
      return new CoverageMetric();
    }
    // The calculator is fetched from the factory on every call and is bound to this manager.
    ICoverageCalculator calculator = factory.getCalculator(this);
    CoverageMetric result = calculator.getStatistics(coverable, testCaseIds);
    if(result == null) {
      result = new CoverageMetric();
      if(isRuntime) {
        result = new CoverageMetric(0, 0, true);
      }
    }
    return result;
  }

  /**
   * Each call returns a new importer that shares this manager's factories manager.
   */
  public CoverageImporter createCoverageImporter() {
    return new CoverageImporter(_factoriesManager);
  }

  /**
   * Synchronized, so only one thread creates the storage. The meter times only the creation. If
   * createStorage throws, the field stays null and the next call tries again.
   */
  public synchronized ICoverageStorage getGlobalStorage() {

    if(_globalStorage == null) {
      PerformanceMeter meter = CoverageProfiler.getMeter(CoverageManager.class, "getGlobalStorage()"); //$NON-NLS-1$
      meter.start();

      try {
        _globalStorage = createStorage();
      }
      finally {
        meter.stop();
      }
    }

    return _globalStorage;
  }

  /**
   * Hook for subclasses; by default the storage factory builds a storage for this manager and its
   * context.
   */
  protected ICoverageStorage createStorage() {
    IParasoftServiceContext context = getContext();
    return CoverageStorageFactory.createStorage(this, context);
  }

  /**
   * Follows parent links from the type's structure handler until it reaches a coverable with no
   * parent. A chain A to B to C, where C has no parent, returns C, and a coverable with no parent
   * returns itself.
   */
  protected ICoverable getRootCoverable(ICoverable coverable, String sCvgTypeId) {
    ICoverableStructureHandler handler = getStructureHandler(sCvgTypeId);
    ICoverable parentCoverable = handler.getCoverableParent(coverable);
    ICoverable rootCoverable = coverable;
    while(parentCoverable != null) {
      rootCoverable = parentCoverable;
      parentCoverable = handler.getCoverableParent(parentCoverable);
    }

    return rootCoverable;
  }

  /**
   * Groups infos by the pair of type id and location reference, keeping their input order within
   * each group; infos whose location reference is null are left out.
   */
  protected Map<LocRefKey, List<ICoverageInfo>> collectLocations(List<ICoverageInfo> coverageInfos) {
    Map<LocRefKey, List<ICoverageInfo>> cvgByLocations = new HashMap<LocRefKey, List<ICoverageInfo>>();

    for(ICoverageInfo info : coverageInfos) {
      String sLocationRef = getLocationRef(info);

      if(sLocationRef == null) {
        continue;
      }

      LocRefKey key = new LocRefKey(info.getTypeId(), sLocationRef);
      List<ICoverageInfo> locationInfos = cvgByLocations.get(key);
      if(locationInfos == null) {
        locationInfos = new ArrayList<ICoverageInfo>();
        cvgByLocations.put(key, locationInfos);
      }

      locationInfos.add(info);
    }

    return cvgByLocations;
  }

  protected abstract void addCoverageData(ImportCoverageData importResult, ITypedFilter<TestCaseIdentifier> filter, Set<TestCaseIdentifier> alreadyReplaced);

  /**
   * Loads data read from storage. Static infos go first because they register coverables through
   * handler.addCoverable, while the dynamic path only looks coverables up with getCoverable.
   */
  protected void addCoverageData(ICoverageData cvgData) {
    PerformanceMeter meter = CoverageProfiler.getMeter(CoverageManager.class, "addCoverageData(<ReadCoverageData>)"); //$NON-NLS-1$
    meter.start();

    try {
      Map<String, List<IStaticCoverageInfo>> staticCvg = cvgData.getStaticCoverage();
      Collection<List<IStaticCoverageInfo>> staticData = staticCvg.values();
      for(List<IStaticCoverageInfo> typeStaticData : staticData) {
        addStaticCoverageInfos(typeStaticData);
      }

      Map<String, List<IDynamicCoverageInfo>> dynamicCvg = cvgData.getDynamicCoverage();
      Collection<List<IDynamicCoverageInfo>> dynamicData = dynamicCvg.values();
      for(List<IDynamicCoverageInfo> typeDynamicData : dynamicData) {
        // Passing false means the new infos are put over the existing maps without a calculator
        // merge, so an info for a coverable that is already mapped replaces the old one after an
        // error is logged.
        addDynamicCoverageInfos(typeDynamicData, false, null);
      }
    }
    finally {
      meter.stop();
    }
  }

  /**
   * Removes in-memory dynamic and static entries for each pair of type and location; the storage
   * and the structure handlers are not touched.
   */
  void clearCoverageData(Collection<LocRefKey> locations) {
    PerformanceMeter meter = CoverageProfiler.getMeter(CoverageManager.class, "clearCoverageData(Collection<LocRefKey>)"); //$NON-NLS-1$
    meter.start();

    try {
      for(LocRefKey location : locations) {
        String sCvgTypeId = location.getCvgTypeId();
        String sLocationRef = location.getLocationRef();
        removeDynamicCoverageInfos(sCvgTypeId, sLocationRef);
        removeStaticCoverageInfos(sCvgTypeId, sLocationRef);
      }

    }
    finally {
      meter.stop();
    }
  }

  @Override
  public void addCoverageInfos(List<ICoverageInfo> coverageInfos) {
    if(coverageInfos == null || coverageInfos.size() <= 0) {
      return;
    }
    List<IStaticCoverageInfo> staticInfos = collectStatic(coverageInfos);
    addStaticCoverageInfos(staticInfos);

    List<IDynamicCoverageInfo> dynamicInfos = collectDynamic(coverageInfos);
    addDynamicCoverageInfos(dynamicInfos, true, null);

    // Normalizes the result collections of every stored dynamic info of every type, not only the
    // ones just added.
    sortDynamicCoverageData();
  }

  /**
   * Visits every dynamic info through the location map; infos with no location reference are only
   * in the coverable map and are not visited here.
   */
  private void sortDynamicCoverageData() {
    for(Entry<String, Map<String, Collection<IDynamicCoverageInfo>>> cvgTypeMap : _dynamicCoverageLocationMap.entrySet()) {
      Map<String, Collection<IDynamicCoverageInfo>> coverageInfoMap = cvgTypeMap.getValue();
      for(Collection<IDynamicCoverageInfo> coverageInfoCollection : coverageInfoMap.values()) {
        for(IDynamicCoverageInfo dynamicCoverageInfo : coverageInfoCollection) {
          sortDynamicCoverageData(dynamicCoverageInfo);
        }
      }
    }
  }

  /**
   * Replaces each per-test collection that is not yet a CvgDynamicDataCollection with the cache's
   * version. Only values of keys already present are put, so no key is added or removed during the
   * iteration.
   */
  private void sortDynamicCoverageData(IDynamicCoverageInfo dynamicCoverageInfo) {
    Map<TestCaseIdentifier, Collection<CoverageDynamicData>> resultsMap = dynamicCoverageInfo.getResultsMap();
    for(Entry<TestCaseIdentifier, Collection<CoverageDynamicData>> resultsMapEntry : resultsMap.entrySet()) {
      Collection<CoverageDynamicData> data = resultsMapEntry.getValue();
      if(!(data instanceof CvgDynamicDataCollection)) {
        data = CoverageDynamicDataCache.getDynamicDataCollection(data, dynamicCoverageInfo.getTypeId());
        resultsMap.put(resultsMapEntry.getKey(), data);
      }
    }
  }

  /**
   * Keeps only the static infos, in input order.
   */
  private static List<IStaticCoverageInfo> collectStatic(List<ICoverageInfo> cvgInfos) {
    List<IStaticCoverageInfo> staticInfos = new ArrayList<IStaticCoverageInfo>();
    for(ICoverageInfo cvgInfo : cvgInfos) {
      if(cvgInfo instanceof IStaticCoverageInfo) {
        staticInfos.add((IStaticCoverageInfo)cvgInfo);
      }
    }
    return staticInfos;
  }

  /**
   * Item infos are kept as they are. Items infos are converted against the static infos of the
   * same type and input, so they give nothing useful unless those static infos were added first.
   * Any other dynamic kind is logged and dropped, and non-dynamic infos are skipped silently. An
   * object that implements both item interfaces takes the first branch.
   */
  private List<IDynamicCoverageInfo> collectDynamic(List<ICoverageInfo> cvgInfos) {
    List<IDynamicCoverageInfo> dynamicInfos = new ArrayList<IDynamicCoverageInfo>();

    for(ICoverageInfo cvgInfo : cvgInfos) {
      if(cvgInfo instanceof IItemDynamicCoverageInfo) {
        dynamicInfos.add((IDynamicCoverageInfo)cvgInfo);
      }
      else if(cvgInfo instanceof IItemsDynamicCoverageInfo) {
        List<IStaticCoverageInfo> staticInfos = getStaticInfos(cvgInfo.getTypeId(), cvgInfo.getInput());
        dynamicInfos.addAll(DynamicInfoConverter.convert(staticInfos, (IItemsDynamicCoverageInfo)cvgInfo));
      }
      else if(cvgInfo instanceof IDynamicCoverageInfo) {
        Logger.getLogger().error("Unacceptable dynamic coverage data received. Instance of IItemDynamicCoverageInfo " +
            "or IItemsDynamicCoverageInfo expected.");
      }
    }

    return dynamicInfos;
  }

  @Override
  public boolean containsCoverageInfo() {
    return !_staticCoverageInfoMap.isEmpty();
  }

  @Override
  public boolean containsCoverageInfo(String sCvgTypeId) {
    Map<ICoverable, IStaticCoverageInfo> cvgInfos = _staticCoverageInfoMap.get(sCvgTypeId);
    if(cvgInfos != null && !cvgInfos.isEmpty()) {
      return true;
    }
    return false;
  }

  @Override
  public ICoverageTypeDescription getCoverageTypeDescription(String sCvgTypeId) {
    ICoverageTypeFactory factory = _factoriesManager.getCoverageFactory(sCvgTypeId);
    if(factory == null) {
      Logger.getLogger().warn("Unrecognized coverage type!");
      return null;
    }

    return new CoverageTypeDescription(factory, this);
  }

  public IParasoftServiceContext getContext() {
    return _context;
  }

  @Override
  public IModifiableLocationsReferences getLocationsReferences() {
    return _locationReferences;
  }

  /**
   * Groups the infos by type id, keeping their order within each type, and processes each type
   * separately. For example, infos of types A, B, A give A its first and third infos. The order in
   * which types are processed follows HashMap iteration and is unspecified.
   */
  protected void addDynamicCoverageInfos(Collection<IDynamicCoverageInfo> dynamicInfos, boolean bMerge, Set<TestCaseIdentifier> overrideTestCaseIds) {

    Map<String, Collection<ICoverageInfo>> tempMap = new HashMap<String, Collection<ICoverageInfo>>();

    for(IDynamicCoverageInfo dynamicInfo : dynamicInfos) {
      String sCovTypeId = dynamicInfo.getTypeId();
      Collection<ICoverageInfo> collection = tempMap.get(sCovTypeId);
      if(collection == null) {
        collection = new ArrayList<ICoverageInfo>();
        tempMap.put(sCovTypeId, collection);
      }

      collection.add(dynamicInfo);
    }

    Iterator<Entry<String, Collection<ICoverageInfo>>> cvgInfoIterator = tempMap.entrySet().iterator();
    while(cvgInfoIterator.hasNext()) {

      Map.Entry<String, Collection<ICoverageInfo>> entry = cvgInfoIterator.next();
      String sCvgTypeId = entry.getKey();
      Collection<ICoverageInfo> newAllDynamicInfos = entry.getValue();

      IDynamicCoverageInfo[] aNewDynamicInfos = new IDynamicCoverageInfo[newAllDynamicInfos.size()];
      newAllDynamicInfos.toArray(aNewDynamicInfos);

      processCvgTypeId(sCvgTypeId, aNewDynamicInfos, bMerge, overrideTestCaseIds);
    }
  }

  /**
   * Creates the per-type maps before the factory check, so an unknown type still leaves empty maps
   * behind. With merge, the old and new infos are combined by the calculator, both maps are
   * cleared, and the merged array is reinserted. Without merge, the new infos are added on top.
   * Infos with no resolvable coverable are skipped, and duplicates are logged but still overwrite
   * the earlier entry.
   */
  private void processCvgTypeId(String sCvgTypeId, IDynamicCoverageInfo[] aNewDynamicInfos, boolean merge, Set<TestCaseIdentifier> overrideTestCaseIds) {
    Map<ICoverable, IDynamicCoverageInfo> dynamicCoverableMap = _dynamicCoverageInfoMap.get(sCvgTypeId);
    Map<String, Collection<IDynamicCoverageInfo>> dynamicTestableInputMap = _dynamicCoverageLocationMap.get(sCvgTypeId);

    if(dynamicCoverableMap == null) {
      dynamicCoverableMap = new HashMap<ICoverable, IDynamicCoverageInfo>();
      _dynamicCoverageInfoMap.put(sCvgTypeId, dynamicCoverableMap);
    }

    if(dynamicTestableInputMap == null) {
      dynamicTestableInputMap = new HashMap<String, Collection<IDynamicCoverageInfo>>();
      _dynamicCoverageLocationMap.put(sCvgTypeId, dynamicTestableInputMap);
    }

    ICoverageTypeFactory factory = _factoriesManager.getCoverageFactory(sCvgTypeId);

    if(factory == null) {
      Logger.getLogger().error("Can not get coverage factory for type: " + sCvgTypeId);
      return;
    }

    if(merge) {
      ICoverageCalculator calculator = factory.getCalculator(this);

      Collection<IDynamicCoverageInfo> oldDynamicInfos = dynamicCoverableMap.values();
      // The values view is copied into an array because the clear below would otherwise leave the
      // calculator with an empty view.
      IDynamicCoverageInfo[] aOldDynamicInfos = new IDynamicCoverageInfo[oldDynamicInfos.size()];
      oldDynamicInfos.toArray(aOldDynamicInfos);

      // Strips the overridden tests' results from the old infos before the merge, so the new data
      // for those tests is not combined with earlier results.
      if(overrideTestCaseIds != null) {
        removeCoverageForTestCases(aOldDynamicInfos, overrideTestCaseIds);
      }

      aNewDynamicInfos = calculator.merge(aOldDynamicInfos, aNewDynamicInfos);
      dynamicCoverableMap.clear();
      dynamicTestableInputMap.clear();

    }

    CoverableStructureHandler handler = getStructureHandler(sCvgTypeId);

    for(IDynamicCoverageInfo infoToBeAdded : aNewDynamicInfos) {
      ICoverable coverable = handler.getCoverable(infoToBeAdded);
      if(coverable == null) {
        Logger.getLogger().error("Invalid data received - can not get coverable");
        continue;
      }

      if(dynamicCoverableMap.containsKey(coverable)) {
        Logger.getLogger().errorTrace("Invalid data received - element already in map - " + coverable);
      }

      dynamicCoverableMap.put(coverable, infoToBeAdded);
      // An info with a null location reference stays reachable by coverable but is not returned by
      // getCoverageData.
      String sLocRef = getLocationRef(infoToBeAdded);

      if(sLocRef != null) {
        Collection<IDynamicCoverageInfo> infosCollection = dynamicTestableInputMap.get(sLocRef);
        if(infosCollection == null) {
          infosCollection = new ArrayList<IDynamicCoverageInfo>();
          dynamicTestableInputMap.put(sLocRef, infosCollection);
        }

        infosCollection.add(infoToBeAdded);
      }
    }
  }

  /**
   * Adds one info incrementally. If the coverable already has an info, the new results are merged
   * into that same object, which keeps its entry in the location map valid. Otherwise the new info
   * is normalized and indexed. In both cases the coverable is added to modifiedCoverables when
   * that collection is given.
   */
  protected void addDynamicCoverageInfo(IDynamicCoverageInfo newInfo, Collection<ICoverable> modifiedCoverables) {
    String sCvgTypeId = newInfo.getTypeId();
    Map<ICoverable, IDynamicCoverageInfo> dynamicCoverableMap = _dynamicCoverageInfoMap.get(sCvgTypeId);
    Map<String, Collection<IDynamicCoverageInfo>> dynamicTestableInputMap = _dynamicCoverageLocationMap.get(sCvgTypeId);

    if(dynamicCoverableMap == null) {
      dynamicCoverableMap = new HashMap<ICoverable, IDynamicCoverageInfo>();
      _dynamicCoverageInfoMap.put(sCvgTypeId, dynamicCoverableMap);
    }

    if(dynamicTestableInputMap == null) {
      dynamicTestableInputMap = new HashMap<String, Collection<IDynamicCoverageInfo>>();
      _dynamicCoverageLocationMap.put(sCvgTypeId, dynamicTestableInputMap);
    }

    ICoverageTypeFactory factory = _factoriesManager.getCoverageFactory(sCvgTypeId);

    if(factory == null) {
      Logger.getLogger().error("Can not get coverage factory for type: " + sCvgTypeId);
      return;
    }

    CoverableStructureHandler handler = getStructureHandler(sCvgTypeId);
    ICoverable coverable = handler.getCoverable(newInfo);

    // Merging in place keeps the same object in the location collection, so no location entry has
    // to be moved.
    IDynamicCoverageInfo targetInfo = dynamicCoverableMap.get(coverable);
    if(targetInfo != null) {
      merge(targetInfo, newInfo);
    }
    else {
      sortDynamicCoverageData(newInfo);
      dynamicCoverableMap.put(coverable, newInfo);
      String sLocRef = getLocationRef(newInfo);

      if(sLocRef != null) {
        Collection<IDynamicCoverageInfo> infosCollection = dynamicTestableInputMap.get(sLocRef);
        if(infosCollection == null) {
          infosCollection = new ArrayList<IDynamicCoverageInfo>();
          dynamicTestableInputMap.put(sLocRef, infosCollection);
        }

        infosCollection.add(newInfo);
      }
    }

    if(modifiedCoverables != null) {
      modifiedCoverables.add(coverable);
    }
  }

  /**
   * For each test case of the new info, a result set missing from the target becomes a cached
   * collection, and an existing one is merged through the cache. The new info's attributes are
   * then copied onto the target, overwriting any with the same name. This copy happens inside the
   * per-test loop, so a new info with no results adds no attributes.
   */
  private void merge(IDynamicCoverageInfo targetInfo, IDynamicCoverageInfo newInfo) {
    Map<TestCaseIdentifier, Collection<CoverageDynamicData>> targetResultsMap = targetInfo.getResultsMap();
    Set<Entry<TestCaseIdentifier, Collection<CoverageDynamicData>>> resMap = newInfo.getResultsMap().entrySet();

    for(Entry<TestCaseIdentifier, Collection<CoverageDynamicData>> resMapEntry : resMap) {
      TestCaseIdentifier tcId = resMapEntry.getKey();
      Collection<CoverageDynamicData> targetResults = targetResultsMap.get(tcId);

      Collection<CoverageDynamicData> mergedResults;
      if(targetResults == null) {
        mergedResults = CoverageDynamicDataCache.getDynamicDataCollection(resMapEntry.getValue(), targetInfo.getTypeId());
      }
      else {
        mergedResults = CoverageDynamicDataCache.mergeDynamicData(targetResults, resMapEntry.getValue(), targetInfo.getTypeId());
      }

      targetResultsMap.put(tcId, mergedResults);

      //add missing attributes
      Set<String> attrNames = newInfo.getAttributeNames();
      for(String sAttrName : attrNames) {
        targetInfo.addAttribute(sAttrName, newInfo.getAttribute(sAttrName));
      }
    }
  }

  /**
   * Matches on the identifier's test id, so every test case of a listed test is removed; for
   * example, {"T"} drops both T#1 and T#2. Keys are removed through the iterator, and only the
   * infos that lost at least one key are returned.
   */
  protected static List<IDynamicCoverageInfo> removeCoverageForTests(IDynamicCoverageInfo[] dynamicInfos, Set<String> testIds) {
    List<IDynamicCoverageInfo> modifiedInfos = new ArrayList<IDynamicCoverageInfo>();

    for(IDynamicCoverageInfo dynamicInfo : dynamicInfos) {
      boolean modified = false;

      Map<TestCaseIdentifier, Collection<CoverageDynamicData>> resultsMap = dynamicInfo.getResultsMap();
      for(Iterator<TestCaseIdentifier> tcIdsIter = resultsMap.keySet().iterator(); tcIdsIter.hasNext();) {
        TestCaseIdentifier tcId = tcIdsIter.next();

        if(testIds.contains(tcId.getTestId())) {
          tcIdsIter.remove();
          modified = true;
        }
      }
      if(modified) {
        modifiedInfos.add(dynamicInfo);
      }
    }
    return modifiedInfos;
  }

  /**
   * Matches exact identifiers. removeAll on the keySet view removes those entries from the results
   * map itself, and its return value marks which infos changed.
   */
  protected static List<IDynamicCoverageInfo> removeCoverageForTestCases(IDynamicCoverageInfo[] dynamicInfos, Set<TestCaseIdentifier> testCaseIds) {
    List<IDynamicCoverageInfo> modifiedInfos = new ArrayList<IDynamicCoverageInfo>();

    for(IDynamicCoverageInfo dynamicInfo : dynamicInfos) {
      Map<TestCaseIdentifier, Collection<CoverageDynamicData>> resultsMap = dynamicInfo.getResultsMap();
      Set<TestCaseIdentifier> tcIds = resultsMap.keySet();

      if(tcIds.removeAll(testCaseIds)) {
        modifiedInfos.add(dynamicInfo);
      }
    }
    return modifiedInfos;
  }

  /**
   * Resolves the reference through CoverageUtil with this manager's references and context; the
   * callers in this class check for null before using it as a location key.
   */
  protected String getLocationRef(final ICoverageInfo info) {
    IModifiableLocationsReferences locationReferences = getLocationsReferences();
    IParasoftServiceContext context = getContext();
    return CoverageUtil.getLocationReference(info, locationReferences, context);
  }

  /**
   * Removes the location's dynamic collection and then, for each info in it, the entry of the
   * coverable the handler resolves for that info. It returns early if the type or the location has
   * no entry.
   */
  private void removeDynamicCoverageInfos(final String sCvgTypeId, final String sLocationRef) {
    Map<String, Collection<IDynamicCoverageInfo>> cvgLocationMap = _dynamicCoverageLocationMap.get(sCvgTypeId);
    if(cvgLocationMap == null) {
      return;
    }
    Collection<IDynamicCoverageInfo> cvgInfos = cvgLocationMap.remove(sLocationRef);
    if(cvgInfos == null) {
      return;
    }

    Map<ICoverable, IDynamicCoverageInfo> cvgInfoMap = _dynamicCoverageInfoMap.get(sCvgTypeId);
    if(cvgInfoMap != null) {
      for(IDynamicCoverageInfo cvgInfo : cvgInfos) {
        CoverableStructureHandler handler = getStructureHandler(sCvgTypeId);
        ICoverable coverable = handler.getCoverable(cvgInfo);
        if(coverable != null) {
          cvgInfoMap.remove(coverable);
        }
      }
    }
  }

  /**
   * The static counterpart of removeDynamicCoverageInfos; only the two static maps change, and the
   * structure handler keeps its registered coverables.
   */
  private void removeStaticCoverageInfos(final String sCvgTypeId, final String sLocationRef) {
    Map<String, Collection<IStaticCoverageInfo>> statCvgLocationMap = _staticCoverageLocationMap.get(sCvgTypeId);
    if(statCvgLocationMap == null) {
      return;
    }
    Collection<IStaticCoverageInfo> statCvgInfos = statCvgLocationMap.remove(sLocationRef);
    if(statCvgInfos == null) {
      return;
    }

    Map<ICoverable, IStaticCoverageInfo> staticCvgInfoMap = _staticCoverageInfoMap.get(sCvgTypeId);
    if(staticCvgInfoMap != null) {
      for(IStaticCoverageInfo statCvgInfo : statCvgInfos) {
        CoverableStructureHandler handler = getStructureHandler(sCvgTypeId);
        ICoverable coverable = handler.getCoverable(statCvgInfo);
        if(coverable != null) {
          staticCvgInfoMap.remove(coverable);
        }
      }
    }
  }

  /**
   * Adds each info without tracking which coverables changed.
   */
  protected void addStaticCoverageInfos(Collection<IStaticCoverageInfo> staticInfos) {
    for(IStaticCoverageInfo staticInfo : staticInfos) {
      addStaticCoverageInfo(staticInfo, null);
    }
  }

  /**
   * Registers the info's coverable in the handler and keeps one static info per coverable. When an
   * info replaces an older one, the old info is taken out of its own location's collection first,
   * because its location may differ from the new one. The new info is then added under its own
   * location.
   */
  protected void addStaticCoverageInfo(IStaticCoverageInfo staticInfo, Collection<ICoverable> modifiedCoverables) {
    String sCvgTypeId = staticInfo.getTypeId();

    CoverableStructureHandler handler = getStructureHandler(sCvgTypeId);
    ICoverable coverable = handler.addCoverable(staticInfo);
    if(coverable == null) {
      Logger.getLogger().error("Invalid data received - can not get coverable");
      return;
    }

    Map<ICoverable, IStaticCoverageInfo> staticCoverableMap = _staticCoverageInfoMap.get(sCvgTypeId);
    if(staticCoverableMap == null) {
      staticCoverableMap = new HashMap<ICoverable, IStaticCoverageInfo>();
      _staticCoverageInfoMap.put(sCvgTypeId, staticCoverableMap);
    }

    Map<String, Collection<IStaticCoverageInfo>> staticLocationMap = _staticCoverageLocationMap.get(sCvgTypeId);
    if(staticLocationMap == null) {
      staticLocationMap = new HashMap<String, Collection<IStaticCoverageInfo>>();
      _staticCoverageLocationMap.put(sCvgTypeId, staticLocationMap);
    }

    // put returns the info this one replaces, or null for a coverable seen for the first time.
    IStaticCoverageInfo oldStaticInfo = staticCoverableMap.put(coverable, staticInfo);
    if(oldStaticInfo != null) {
      String sLocRef = getLocationRef(oldStaticInfo);
      if(sLocRef != null) {
        removeFromStaticLocationMap(handler, sLocRef, coverable, staticLocationMap);
      }
    }

    String sLocRef = getLocationRef(staticInfo);
    Collection<IStaticCoverageInfo> infosCollection = staticLocationMap.get(sLocRef);
    if(infosCollection == null) {
      infosCollection = new ArrayList<IStaticCoverageInfo>();
      staticLocationMap.put(sLocRef, infosCollection);
    }
    infosCollection.add(staticInfo);

    if(modifiedCoverables != null) {
      modifiedCoverables.add(coverable);
    }
  }

  @Override
  public List<ICoverable> getAllStaticInfoCoverables(String sCvgTypeId) {
    Map<ICoverable, IStaticCoverageInfo> staticCoverableMap = _staticCoverageInfoMap.get(sCvgTypeId);
    if(staticCoverableMap == null) {
      return Collections.emptyList();
    }

    Set<ICoverable> keys = staticCoverableMap.keySet();
    return new ArrayList<ICoverable>(keys);
  }

  @Override
  public CoverableStructureHandler getStructureHandler(String sCvgTypeId) {
    CoverableStructureHandler handler = _coverageStructureHandlersMap.get(sCvgTypeId);
    if(handler == null) {
      CoverableRangesComputer rangesComputer = new CoverableRangesComputer(this, sCvgTypeId);
      handler = new CoverableStructureHandler(_locationReferences, rangesComputer, !_hideRuntimeData);
      _coverageStructureHandlersMap.put(sCvgTypeId, handler);
    }

    return handler;
  }

  @Override
  public IStaticCoverageInfo getStaticInfo(String sCvgTypeId, ICoverable coverable) {
    Map<ICoverable, IStaticCoverageInfo> staticModelElementMap = _staticCoverageInfoMap.get(sCvgTypeId);
    if(staticModelElementMap == null) {
      return null;
    }

    return staticModelElementMap.get(coverable);
  }

  /**
   * Returns a snapshot array, which is empty for an unknown type, so callers can change the maps
   * while iterating over it.
   */
  public IStaticCoverageInfo[] getStaticInfosForType(String sCvgTypeId) {
    Map<ICoverable, IStaticCoverageInfo> staticCoverableMap = _staticCoverageInfoMap.get(sCvgTypeId);
    if(staticCoverableMap == null) {
      return new IStaticCoverageInfo[0];
    }

    IStaticCoverageInfo[] aInfos = new IStaticCoverageInfo[staticCoverableMap.values().size()];
    staticCoverableMap.values().toArray(aInfos);

    return aInfos;
  }

  public IDynamicCoverageInfo[] getDynamicInfosForType(String sCvgTypeId) {
    Map<ICoverable, IDynamicCoverageInfo> dynamicModelElementMap = _dynamicCoverageInfoMap.get(sCvgTypeId);
    if(dynamicModelElementMap == null) {
      return new IDynamicCoverageInfo[0];
    }

    IDynamicCoverageInfo[] aInfos = new IDynamicCoverageInfo[dynamicModelElementMap.values().size()];
    dynamicModelElementMap.values().toArray(aInfos);
    return aInfos;
  }

  @Override
  public IDynamicCoverageInfo getDynamicInfo(String sCvgTypeId, ICoverable coverable) {
    Map<ICoverable, IDynamicCoverageInfo> dynamicModelElementMap = _dynamicCoverageInfoMap.get(sCvgTypeId);
    if(dynamicModelElementMap == null) {
      return null;
    }

    return dynamicModelElementMap.get(coverable);
  }

  @Override
  public LocationCoverageData getCoverageData(String sLocationRef, String sCvgTypeId) {

    Integer locationHash = _locationReferences.getLocationHashCode(sLocationRef);
    if(locationHash == null) {
      Logger.getLogger().error("Unrecognized location reference: " + sLocationRef);
      return null;
    }

    IStaticCoverageInfo[] aStaticInfos = getStaticInfosArray(sLocationRef, sCvgTypeId);
    IDynamicCoverageInfo[] aDynamicInfos = getDynamicInfosArray(sLocationRef, sCvgTypeId);

    return new LocationCoverageData(sCvgTypeId, sLocationRef, locationHash, aStaticInfos, aDynamicInfos);
  }

  private IDynamicCoverageInfo[] getDynamicInfosArray(String sLocRef, String sCvgTypeId) {

    Collection<IDynamicCoverageInfo> allInfos = getDynamicInfos(sLocRef, sCvgTypeId);
    if(allInfos == null) {
      return new IDynamicCoverageInfo[0];
    }

    IDynamicCoverageInfo[] aResult = new IDynamicCoverageInfo[allInfos.size()];
    allInfos.toArray(aResult);

    return aResult;
  }

  /**
   * Returns the live collection, or null when the type or location is unknown.
   */
  protected Collection<IDynamicCoverageInfo> getDynamicInfos(String sLocRef, String sCvgTypeId) {
    Map<String, Collection<IDynamicCoverageInfo>> dynamicLocationMap = _dynamicCoverageLocationMap.get(sCvgTypeId);
    return dynamicLocationMap == null ? null : dynamicLocationMap.get(sLocRef);
  }

  private IStaticCoverageInfo[] getStaticInfosArray(String sLocRef, String sCvgTypeId) {
    Collection<IStaticCoverageInfo> allInfos = getStaticInfos(sLocRef, sCvgTypeId);
    if(allInfos == null) {
      return new IStaticCoverageInfo[0];
    }

    IStaticCoverageInfo[] aResult = new IStaticCoverageInfo[allInfos.size()];

    allInfos.toArray(aResult);
    return aResult;
  }

  /**
   * Returns the live collection, or null when the type or location is unknown; note that the
   * location reference comes before the type id here.
   */
  protected Collection<IStaticCoverageInfo> getStaticInfos(String sLocRef, String sCvgTypeId) {

    Map<String, Collection<IStaticCoverageInfo>> staticLocationMap = _staticCoverageLocationMap.get(sCvgTypeId);
    return staticLocationMap == null ? null : staticLocationMap.get(sLocRef);
  }

  @Override
  public void clear() {
    _locationReferences.clear();
    getGlobalStorage().clearStorage();
    clearData();
  }

  /**
   * Clears only the four in-memory maps, leaving the storage and the location references as they
   * are.
   */
  protected void clearData() {
    _dynamicCoverageInfoMap.clear();
    _staticCoverageInfoMap.clear();
    _dynamicCoverageLocationMap.clear();
    _staticCoverageLocationMap.clear();
  }

  /**
   * Returns a snapshot of the dynamic coverables, which is empty for an unknown type.
   */
  public ICoverable[] getDynamicInfoCoverables(String sCvgTypeId) {

    Map<ICoverable, IDynamicCoverageInfo> dynamicElementMap = _dynamicCoverageInfoMap.get(sCvgTypeId);
    if(dynamicElementMap == null) {
      return new ICoverable[0];
    }

    ICoverable[] aResult = new ICoverable[dynamicElementMap.keySet().size()];
    dynamicElementMap.keySet().toArray(aResult);

    return aResult;
  }

  public ICoverable[] getStaticInfoCoverables(String sCvgTypeId) {
    Map<ICoverable, IStaticCoverageInfo> staticElementMap = _staticCoverageInfoMap.get(sCvgTypeId);
    if(staticElementMap == null) {
      return new ICoverable[0];
    }
    ICoverable[] aResult = new ICoverable[staticElementMap.keySet().size()];
    staticElementMap.keySet().toArray(aResult);
    return aResult;
  }

  /**
   * Removes from the location's collection every info whose coverable equals the given one. Along
   * the way it drops null infos and infos with no resolvable coverable. It warns when nothing
   * matched and logs when the location has no collection.
   */
  private static void removeFromStaticLocationMap( //
      CoverableStructureHandler structureHandler, String locationRef, ICoverable coverable, Map<String, Collection<IStaticCoverageInfo>> map) {

    Collection<IStaticCoverageInfo> collection = map.get(locationRef);
    if(collection == null) {
      Logger.getLogger().error("Null collection of coverage info for file " + locationRef);
      return;
    }

    Iterator<IStaticCoverageInfo> collIterator = collection.iterator();
    boolean bFound = false;
    while(collIterator.hasNext()) {
      IStaticCoverageInfo info = collIterator.next();
      if(info == null) {
        Logger.getLogger().error("Null ICoverageInfo in collection , skipping");
        collIterator.remove();
        continue;
      }

      // Resolves the coverable through CoverageUtil.findCoverable rather than the handler's
      // getCoverable used elsewhere.
      ICoverable infoCoverable = CoverageUtil.findCoverable(structureHandler, info);
      if(infoCoverable == null) {
        collIterator.remove();
        Logger.getLogger().error("Null ICoverable from ICoverageInfo, skipping");
        continue;
      }

      if(infoCoverable.equals(coverable)) {
        collIterator.remove();
        bFound = true;
      }
    }

    if(!bFound) {
      Logger.getLogger().warn("Error, no expected info found");
    }
  }

  @Override
  public ICoverageMessageProvider getMessageProvider(String typeId) {
    ICoverageTypeFactory factory = _factoriesManager.getCoverageFactory(typeId);
    if(factory == null) {
      return null;
    }
    return factory.getMessageProvider(this);
  }

  @Override
  public String getLocationRef(ILocationDescriptor location) {
    String sLocationReference = LocationUtil.getLocationReference(getLocationsReferences(), location);
    return String.valueOf(sLocationReference);
  }

  @Override
  public String getLocationRef(ITestableInput testable) {
    IModifiableLocationsReferences locationReferences = getLocationsReferences();
    IParasoftServiceContext context = getContext();
    return CoverageUtil.getLocationReference(testable, locationReferences, context);
  }

  /**
   * The type id comes first here, the reverse of the String-based overload. It returns a mutable
   * empty list when the input has no location reference, and otherwise a fixed-size list backed by
   * a snapshot array.
   */
  protected List<IStaticCoverageInfo> getStaticInfos(String sTypeId, ITestableInput input) {
    String sLocRef = getLocationRef(input);
    if(sLocRef == null) {
      // returning an empty array list
      return new ArrayList<IStaticCoverageInfo>();
    }
    IStaticCoverageInfo[] infos = getStaticInfosArray(sLocRef, sTypeId);
    return Arrays.asList(infos);
  }

  /**
   * Rejects a listener that is already registered, with a warning, so each listener is notified
   * once per event.
   */
  void addCoverageListener(ICoverageListener listener) {
    if(_coverageListeners.contains(listener)) {
      Logger.getLogger().warnTrace("Provided listener is already registered: " + listener);
      return;
    }
    _coverageListeners.add(listener);
  }

  /**
   * Warns and does nothing for a listener that was never registered.
   */
  void removeCoverageListener(ICoverageListener listener) {
    if(!_coverageListeners.contains(listener)) {
      Logger.getLogger().warnTrace("Provided listener is not registered: " + listener);
      return;
    }
    _coverageListeners.remove(listener);
  }

  /**
   * Listeners are notified in registration order; this and the other notify methods are
   * package-private.
   */
  void notifyImportStarted() {
    for(ICoverageListener importListener : _coverageListeners) {
      importListener.importStarted();
    }
  }

  /**
   * When runtime data is hidden, builds a new filtered list, leaving the caller's list unchanged;
   * for example, [runtimeA, b] becomes [b]. No listener is called when the list is empty after
   * filtering.
   */
  void notifyProcessingFinished(List<ICoverable> coverables) {
    if(_hideRuntimeData) {
      coverables = coverables.stream().filter(CoverageManager::isNotRuntimeDataCoverable).collect(Collectors.toList());
    }
    if(coverables.isEmpty()) {
      return;
    }

    for(ICoverageListener importListener : _coverageListeners) {
      importListener.processingFinished(coverables);
    }
  }

  /**
   * A coverable without location information always passes the filter.
   */
  private static boolean isNotRuntimeDataCoverable(ICoverable coverable) {
    if(!(coverable instanceof ILocationCoverable)) {
      return true;
    }
    return !isRuntimeDataLocation(((ILocationCoverable)coverable).getLocationInfo());
  }

  /**
   * A null location info is logged and treated as not runtime. Boolean.parseBoolean makes a
   * missing attribute, or any text other than "true" in any letter case, count as false.
   */
  private static boolean isRuntimeDataLocation(ILocationInfo locationInfo) {
    if(locationInfo == null) {
      Logger.getLogger().error("Failed to check location info because of its null value.");
      return false;
    }
    return Boolean.parseBoolean(locationInfo.getAttribute("runtime"));
  }

  /**
   * Only the original location is checked, because a removal passes null as the updated one.
   */
  void notifyLocationChanged(ILocationInfo original, ILocationInfo updated) {
    if(_hideRuntimeData && isRuntimeDataLocation(original)) {
      return;
    }

    for(ICoverageListener importListener : _coverageListeners) {
      importListener.locationChanged(original, updated);
    }
  }

  void notifyImportFinished() {
    for(ICoverageListener importListener : _coverageListeners) {
      importListener.importFinished();
    }
  }

  /**
   * Turns the shared references' property-based events into location infos for the listeners.
   * Added locations are ignored, and a removal is reported as a change to null.
   */
  private class LocationsChangeListener implements SharedLocationsReferences.ILocationsChangeListener {
    @Override
    public void locationAdded(String refId, Properties loc) {
      // nothing to do in this listener
    }

    @Override
    public void locationUpdated(String refId, Properties originalLoc, Properties updatedLoc) {
      ILocationInfo originalLocInfo = LocationUtil.createLocationInfo(originalLoc, _locationReferences, refId);
      ILocationInfo updatedLocInfo = LocationUtil.createLocationInfo(updatedLoc, _locationReferences, refId);
      notifyLocationChanged(originalLocInfo, updatedLocInfo);
    }

    @Override
    public void locationRemoved(String refId, Properties loc) {
      ILocationInfo locInfo = LocationUtil.createLocationInfo(loc, _locationReferences, refId);
      notifyLocationChanged(locInfo, null);
    }
  }
}
