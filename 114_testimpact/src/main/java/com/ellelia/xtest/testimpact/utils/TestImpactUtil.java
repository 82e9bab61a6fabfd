/*
 * Compares a baseline run with a target run to find which source locations changed, keyed by
 * shared location reference ids. Each public entry point first reads every baseline report,
 * recording each location's report-local id and file hash per report. It then reads the target
 * side (coverage reports, test reports, source trees or storage files) and marks a location
 * modified when its target hash differs from a recorded baseline hash. Baselines must be read
 * first, because every target comparison looks up baseline data already stored in the same
 * ModifiedLocations object. Checked exceptions raised inside the iteration lambdas travel out
 * wrapped in TIARuntimeException and are unwrapped again at the entry point.
 */
package com.ellelia.xtest.testimpact.utils;

import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.SafeThrowingConsumer;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.locations.LocationsException;
import com.ellelia.xtest.common.locations.SharedLocationsReferences;
import com.ellelia.xtest.common.math.ULong;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.resource.SourceWorkspace;
import com.ellelia.xtest.coverage.xml.CoverageDataFile;
import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.resource.api.IWorkspace;
import com.ellelia.xtest.testimpact.Messages;
import com.ellelia.xtest.testimpact.ModifiedStorageLocations;
import com.ellelia.xtest.testimpact.TIAMethodLevelService;
import com.ellelia.xtest.testimpact.UrlReportSource;
import com.ellelia.xtest.testimpact.api.IModifiedTestResultsLocations;
import com.ellelia.xtest.testimpact.api.ITestInfo;
import com.ellelia.xtest.testimpact.api.ITestProjectInfo;
import com.ellelia.xtest.testimpact.api.TIAExplainedException;
import com.ellelia.xtest.testimpact.reports.resource.Resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Static helpers only; the private constructor stops instances from being created.
 */
public class TestImpactUtil {

  private TestImpactUtil() {}

  public static ModifiedReportLocations getModifiedReportLocations(
      Iterable<TIAMethodLevelService.IReportSource> baselineCvgReports,
      Iterable<TIAMethodLevelService.IReportSource> targetCvgReports, IProgressMonitor progress)
      throws TIAExplainedException {
    try {
      // The task has 100 units, and each baseline or target report gets a 50-unit subtask of it.
      progress.startTask(100);

      final ModifiedReportLocations modifiedLocations = new ModifiedReportLocations();
      // The baseline loop must finish before the target loop starts. addTargetReportLocation
      // ignores any location that has no reference id yet and compares against _baselineData, and
      // both are filled only here.
      baselineCvgReports.iterator().forEachRemaining(
        SafeThrowingConsumer.repackaged(reportSource -> readBaselineLocations(reportSource, modifiedLocations, progress.subTask(50)),
          TIARuntimeException::new));
      targetCvgReports.iterator().forEachRemaining(
        SafeThrowingConsumer.repackaged(reportSource -> readTargetLocations(reportSource, modifiedLocations, progress.subTask(50)),
          TIARuntimeException::new));

      return modifiedLocations;
    }
    catch (TestImpactUtil.TIARuntimeException re) {
      // Restores the checked exception so callers see the explained failure and its message. Any
      // other wrapped cause is rethrown still wrapped.
      if (re.getCause() instanceof TIAExplainedException) {
        throw (TIAExplainedException)re.getCause();
      }
      throw re;
    }
    finally {
      // In finally, so the progress task is closed even when a report fails to read.
      progress.endTask();
    }
  }

  /**
   * Same flow for test execution reports. Reading goes through ReadersUtil.readTestLocations, and
   * no per-report progress subtasks are created.
   */
  public static ModifiedReportLocations getModifiedTestReportLocations(
      Iterable<TIAMethodLevelService.IReportSource> baselineExecReport,
      Iterable<TIAMethodLevelService.IReportSource> targetExecReport, IProgressMonitor progress)
      throws TIAExplainedException {
    try {
      progress.startTask(100);

      final ModifiedReportLocations modifiedLocations = new ModifiedReportLocations();
      baselineExecReport.iterator().forEachRemaining(
        SafeThrowingConsumer.repackaged(reportSource -> readBaselineTestLocations(reportSource, modifiedLocations),
          TIARuntimeException::new));
      targetExecReport.iterator().forEachRemaining(
        SafeThrowingConsumer.repackaged(reportSource -> readTargetTestLocations(reportSource, modifiedLocations),
          TIARuntimeException::new));

      return modifiedLocations;
    }
    catch (TestImpactUtil.TIARuntimeException re) {
      if (re.getCause() instanceof TIAExplainedException) {
        throw (TIAExplainedException)re.getCause();
      }
      throw re;
    }
    finally {
      progress.endTask();
    }
  }

  /**
   * The target side here is application source trees rather than reports. Each baseline location
   * is looked up inside each source tree, and its current file hash is compared with the baseline
   * hashes.
   */
  public static ModifiedFileLocations getModifiedFileLocations(
      Iterable<TIAMethodLevelService.IReportSource> baselineCvgReports,
      Iterable<Path> targetAppSources, Predicate<Path> filter, IProgressMonitor progress)
      throws TIAExplainedException {
    try {
      progress.startTask(100);

      final ModifiedFileLocations modifiedLocations = new ModifiedFileLocations();
      baselineCvgReports.iterator().forEachRemaining(
        SafeThrowingConsumer.repackaged(reportSource -> readBaselineLocations(reportSource, modifiedLocations, progress.subTask(50)),
          TIARuntimeException::new));
      targetAppSources.iterator().forEachRemaining(
        SafeThrowingConsumer.repackaged(targetApp -> readTargetLocations(targetApp, filter, modifiedLocations, progress.subTask(50)),
          TIARuntimeException::new));

      return modifiedLocations;
    }
    catch (TestImpactUtil.TIARuntimeException re) {
      if (re.getCause() instanceof TIAExplainedException) {
        throw (TIAExplainedException)re.getCause();
      }
      throw re;
    }
    finally {
      progress.endTask();
    }
  }

  public static ModifiedFileLocations getModifiedTestFileLocations(
      Iterable<TIAMethodLevelService.IReportSource> baselineExecReports,
      Iterable<Path> targetAppSources, Predicate<Path> filter,
      IProgressMonitor progress) throws TIAExplainedException {
    try {
      progress.startTask(100);

      final ModifiedFileLocations modifiedLocations = new ModifiedFileLocations();
      baselineExecReports.iterator().forEachRemaining(
        SafeThrowingConsumer.repackaged(reportSource -> readBaselineTestLocations(reportSource, modifiedLocations),
          TIARuntimeException::new));
      targetAppSources.iterator().forEachRemaining(
        SafeThrowingConsumer.repackaged(targetApp -> readTargetLocations(targetApp, filter, modifiedLocations, progress.subTask()),
          TIARuntimeException::new));

      return modifiedLocations;
    }
    catch (TestImpactUtil.TIARuntimeException re) {
      if (re.getCause() instanceof TIAExplainedException) {
        throw (TIAExplainedException)re.getCause();
      }
      throw re;
    }
    finally {
      progress.endTask();
    }
  }

  /**
   * Storage files are read without exception wrapping because both storage readers log I/O
   * failures and skip the file instead of throwing. locationFilter is applied only to baseline
   * files.
   */
  public static ModifiedStorageLocations getModifiedStorageLocations(
      Iterable<CoverageDataFile> baselineStorageFiles,
      Iterable<CoverageDataFile> targetStorageFiles, Predicate<Properties> locationFilter,
      IProgressMonitor progress) {
    final ModifiedStorageLocations modifiedLocations = new ModifiedStorageLocations();
    progress.startTask(100);
    baselineStorageFiles.iterator().forEachRemaining(
      baselineStorageFile -> readBaselineStorageFile(baselineStorageFile, locationFilter,
        modifiedLocations));
    targetStorageFiles.iterator().forEachRemaining(targetStorageFile -> {
      readTargetStorageFile(targetStorageFile, modifiedLocations);
    });
    progress.endTask();
    return modifiedLocations;
  }

  private static void readBaselineLocations(
      TIAMethodLevelService.IReportSource reportSource, final ModifiedLocations modifiedLocations,
      IProgressMonitor progress) throws TIAExplainedException {
    // A profiler meter times each call; it is stopped in finally so the timing is closed on
    // failure too.
    final PerformanceMeter meter = Profiler.getProfiler("Test Impact Analysis Profiler").getMeter(
      TestImpactUtil.class, "TestImpactUtil.readBaselineLocations()");
    try {
      meter.start();
      progress.startTask(Messages.READ_BASELINE_LOCATIONS, 100);
      Map<String, Properties> readLocations = null;
      // readLocations returns a map from the report's own reference id to that location's
      // properties.
      try (InputStream reportStream = reportSource.openReport()) {
        readLocations = ReadersUtil.readLocations(reportStream);
      }
      catch (IOException ioe) {
        Logger.getLogger().error("Failed to open report source: " + reportSource, ioe);
        // The I/O failure is logged with the report source and rethrown as an explained exception
        // carrying the baseline-specific message.
        throw new TIAExplainedException(Messages.IO_PROBLEM_BASELINE, ioe);
      }
      // Each baseline location is stored under its report and also listed as an existing resource,
      // built from its "uri" property, its parsed "hash" property and the report-local id.
      readLocations.forEach((refId, loc) -> {
        modifiedLocations.addBaselineReportLocation(refId, loc, reportSource);
        modifiedLocations.getExistingResources().add(
          new Resource(loc.getProperty("uri"),
            ULong.parseLong(loc.getProperty("hash")), refId));
      });
    }
    finally {
      progress.endTask();
      meter.stop();
    }
  }

  private static void readBaselineStorageFile(CoverageDataFile cvgDataFile, Predicate<Properties> locationFilter,
      ModifiedStorageLocations modifiedLocations) {
    final PerformanceMeter meter = Profiler.getProfiler("Test Impact Analysis Profiler").getMeter(
      TestImpactUtil.class, "TestImpactUtil.readBaselineStorageFile()");
    try {
      meter.start();
      // Location properties are cached on the data file: they are read from its stream only the
      // first time and stored back, so later passes over the same file skip the parse.
      Properties loc = cvgDataFile.getLocationProperties();
      if (loc == null) {
        try (InputStream storageFileStream = cvgDataFile.getInputStream()) {
          loc = ReadersUtil.readLocation(storageFileStream);
          cvgDataFile.setLocationProperties(loc);
        }
        catch (IOException ioe) {
          Logger.getLogger().error("Failed to open baseline storage file: " + cvgDataFile, ioe);
        }
      }
      // Files whose location is rejected by the filter never enter the baseline side.
      if (loc != null && locationFilter.test(loc)) {
        modifiedLocations.addBaselineStorageFile(loc, cvgDataFile);
      }
    }
    finally {
      meter.stop();
    }
  }

  private static void readTargetStorageFile(CoverageDataFile cvgDataFile,
      ModifiedStorageLocations modifiedLocations) {
    final PerformanceMeter meter = Profiler.getProfiler("Test Impact Analysis Profiler").getMeter(
      TestImpactUtil.class, "TestImpactUtil.readTargetStorageFile()");
    try {
      meter.start();
      Properties loc = cvgDataFile.getLocationProperties();
      if (loc == null) {
        try (InputStream storageFileStream = cvgDataFile.getInputStream()) {
          loc = ReadersUtil.readLocation(storageFileStream);
          cvgDataFile.setLocationProperties(loc);
        }
        catch (IOException ioe) {
          Logger.getLogger().error("Failed to open baseline storage file: " + cvgDataFile, ioe);
        }
      }
      // No filter is applied here; target files are recorded whenever their location could be
      // read.
      if (loc != null) {
        modifiedLocations.addTargetStorageFile(loc, cvgDataFile);
      }
    }
    finally {
      meter.stop();
    }
  }

  private static void readTargetLocations(
      TIAMethodLevelService.IReportSource reportSource, final ModifiedReportLocations modifiedLocations,
      IProgressMonitor progress) throws TIAExplainedException {
    final PerformanceMeter meter =
      Profiler.getProfiler("Test Impact Analysis Profiler").getMeter(TestImpactUtil.class,
        "TestImpactUtil.readTargetLocations() - from report");
    try {
      meter.start();
      progress.startTask(Messages.READ_TARGET_REPORT_LOCATIONS, 100);
      Map<String, Properties> readLocations = null;
      try (InputStream reportStream = reportSource.openReport()) {
        readLocations = ReadersUtil.readLocations(reportStream);
      }
      catch (IOException ioe) {
        Logger.getLogger().error("Failed to open report source: " + reportSource, ioe);
        throw new TIAExplainedException(Messages.IO_PROBLEM_TARGET, ioe);
      }
      // Each target location is compared inside addTargetReportLocation. Only those whose hash
      // differs from a baseline are kept.
      readLocations.forEach(
        (refId, loc) -> modifiedLocations.addTargetReportLocation(refId, loc, reportSource));
    }
    finally {
      progress.endTask();
      meter.stop();
    }
  }

  private static void readBaselineTestLocations(
      TIAMethodLevelService.IReportSource reportSource, final ModifiedLocations modifiedLocations)
      throws TIAExplainedException {
    // The baseline reader is handed modifiedLocations, while the target variant below reads from
    // the report source alone.
    Map<String, Properties> readLocations =
      ReadersUtil.readTestLocations(reportSource, modifiedLocations);
    readLocations.forEach(
      (refId, loc) -> modifiedLocations.addBaselineReportLocation(refId, loc, reportSource));
  }

  private static void readTargetTestLocations(
      TIAMethodLevelService.IReportSource reportSource,
      final ModifiedReportLocations modifiedLocations) throws TIAExplainedException {
    Map<String, Properties> readLocations = ReadersUtil.readTestLocations(reportSource);
    readLocations.forEach(
      (refId, loc) -> modifiedLocations.addTargetReportLocation(refId, loc, reportSource));
  }

  private static void readTargetLocations(
      Path targetApp, Predicate<Path> filter, final ModifiedFileLocations modifiedLocations,
      IProgressMonitor progress) throws TIAExplainedException {
    final PerformanceMeter meter =
      Profiler.getProfiler("Test Impact Analysis Profiler").getMeter(TestImpactUtil.class,
        "TestImpactUtil.readTargetLocations() - from source");
    // A workspace rooted at the target source tree, used by LocationMatcher to find where each
    // baseline location now lives.
    IWorkspace workspace = new SourceWorkspace(targetApp);
    LocationMatcher locationMatcher = new LocationMatcher(workspace);
    // Walks every location that holds a shared reference, which covers locations from all baseline
    // reports read so far.
    Set<Properties> baselineLocations = modifiedLocations._locationReferences.getLocations();
    try {
      meter.start();
      progress.startTask(Messages.READ_TARGET_SRC_LOCATIONS, 100);
      for (Properties baselineLocation : baselineLocations) {
        String refId = modifiedLocations._locationReferences.getReferenceId(baselineLocation);
        ITestableInput matchedFileInput;
        try {
          ITestableInput originalInput = LocationUtil.createTestableInput(baselineLocation);
          // The distinct hashes this location had across all baseline reports, passed to the
          // matcher alongside the original location.
          List<Long> baselineHashes = modifiedLocations.collectBaselineHashes(refId);
          matchedFileInput = locationMatcher.matchLocation(originalInput, baselineHashes, null, null, true);
        }
        catch (LocationsException le) {
          // Only this location is skipped; the others are still matched.
          Logger.getLogger().error("Unable to process target location: " + refId, le);
          continue;
        }
        // A result that is not an IFile, including null when nothing matched, records nothing, so
        // that location is neither recorded nor marked modified.
        if (matchedFileInput instanceof IFile) {
          File targetFile = ((IFile)matchedFileInput).getFileLocation();
          Path targetFilePath = targetFile.toPath();
          // Files outside the caller's scope are logged at debug level and never compared.
          if (filter.test(targetFilePath)) {
            // The target hash comes from the same matcher, so addTargetFile can compare it
            // directly with the stored baseline hashes.
            long targetHash = locationMatcher.getFileHash((IFile)matchedFileInput);
            modifiedLocations.addTargetFile(refId, targetFilePath, targetHash);
          }
          else {
            Logger.getLogger().debug(
              "Skipped TIA for out of scope modified location: " + targetFilePath);
          }
        }
      }
    }
    finally {
      progress.endTask();
      meter.stop();
    }
  }

  /**
   * Baseline-side state shared by the file-based and report-based results. It holds the shared
   * reference ids, per-report baseline data, the set of modified references and lists of existing
   * resources that readers fill in.
   */
  public static class ModifiedLocations implements TIAMethodLevelService.IModifiedLocationsData {

    /**
     * Gives each distinct set of location properties one reference id, so the same location in
     * different reports or in the target maps to the same key.
     */
    protected final SharedLocationsReferences _locationReferences =
      new SharedLocationsReferences(true);
    /**
     * Maps a report source to a map from shared reference id to a pair of the report-local id and
     * the file hash.
     */
    protected final Map<TIAMethodLevelService.IReportSource, Map<String, Pair<String, Long>>> _baselineData =
      new HashMap<>();
    /**
     * A TreeSet, so modified references are unique and iterate in sorted order.
     */
    protected final Set<String> _modified = new TreeSet<>();
    /**
     * The getters return these lists themselves, not copies, and readers add to them through the
     * getters.
     */
    private List<Resource> _existingResources = new ArrayList<>();
    private List<Resource> _existingTests = new ArrayList<>();
    private List<Resource> _existingSuites = new ArrayList<>();
    private List<ITestInfo> _hExistingReportTestsInfo = new ArrayList<>();
    private List<ITestProjectInfo> _testProjectsAsTree = new ArrayList<>();

    public List<Resource> getExistingResources() {
      return _existingResources;
    }

    public List<Resource> getExistingTestResources() {
      return _existingTests;
    }

    public List<Resource> getExistingSuiteResources() {
      return _existingSuites;
    }

    public List<ITestInfo> getExistingReportTestsInfo() {
      return _hExistingReportTestsInfo;
    }

    public List<ITestProjectInfo> getTestData() {
      return _testProjectsAsTree;
    }

    @Override
    public Collection<String> getModifiedLocReferences() {
      return _modified;
    }

    @Override
    public Properties getModifiedLocation(String modifiedLocationRef) {
      return _locationReferences.getLocation(modifiedLocationRef);
    }

    /**
     * Translates a shared reference back to the id that one baseline report used for it. Returns
     * null when that report was never read or does not contain the location.
     */
    @Override
    public String getRefIdInBaseLineReport(String modifiedLocReference,
        TIAMethodLevelService.IReportSource baseLineReport) {
      Map<String, Pair<String, Long>> locRefsMap = _baselineData.get(baseLineReport);
      if (locRefsMap == null) {
        return null;
      }
      Pair<String, Long> repLocationData = locRefsMap.get(modifiedLocReference);
      if (repLocationData == null) {
        return null;
      }
      return repLocationData.getFirst();
    }

    /**
     * For example, a location read as id "r7" in report A with hash 42 is stored as A -> {sharedId
     * -> ("r7", 42)}; reading the same location from report B adds a separate entry under B.
     */
    void addBaselineReportLocation(String baselineRefId, Properties location,
        TIAMethodLevelService.IReportSource baselineReportSource) {
      String refId = _locationReferences.getReferenceId(location);
      Map<String, Pair<String, Long>> reportData = _baselineData.get(baselineReportSource);
      if (reportData == null) {
        reportData = new HashMap<>();
        _baselineData.put(baselineReportSource, reportData);
      }
      // The hash may be null; all later comparisons use UObject.equals, which takes null values.
      Long locationHash = LocationUtil.getFileHash(location);
      reportData.put(refId, new Pair<>(baselineRefId, locationHash));
    }
  }

  /**
   * Result type used when the target side is source files. Modified references map to the matched
   * target file path and its hash.
   */
  public static class ModifiedFileLocations extends ModifiedLocations
      implements TIAMethodLevelService.IModifiedFileLocationsData, IModifiedTestResultsLocations<Path> {

    /**
     * Holds entries only for references that addTargetFile marked as modified.
     */
    private final Map<String, Pair<Path, Long>> _targetData = new HashMap<>();
    /**
     * Stays empty until initModifiedLocations is called.
     */
    private Map<String, Path> _modifiedLocations = Collections.emptyMap();

    @Override
    public Map<String, Path> getModifiedResourcesMapping() {
      return _modifiedLocations;
    }

    @Override
    public Path getTargetSourceFilePath(String modifiedLocReference) {
      Pair<Path, Long> targetFileData = _targetData.get(modifiedLocReference);
      if (targetFileData != null) {
        return targetFileData.getFirst();
      }
      return null;
    }

    @Override
    public List<Resource> getExistingSuiteResources() {
      return super.getExistingSuiteResources();
    }

    @Override
    public List<Resource> getExistingTestResources() {
      return super.getExistingTestResources();
    }

    @Override
    public List<Resource> getExistingResources() {
      return super.getExistingResources();
    }

    /**
     * Builds a map from baseline report id to target file path. If a modified reference is absent
     * from baselineSource its key is null, and a later such reference overwrites that entry.
     */
    public void initModifiedLocations(UrlReportSource baselineSource) {
      Map<String, Path> result = new HashMap<>();
      for (String locRef : getModifiedLocReferences()) {
        String baselineReportRef = getRefIdInBaseLineReport(locRef, baselineSource);
        Path targetLocation = getTargetSourceFilePath(locRef);
        result.put(baselineReportRef, targetLocation);
      }
      _modifiedLocations = result;
    }

    /**
     * Deduplicates through a HashSet. For example, hashes 5, 5 and 7 from three baseline reports
     * give the two values 5 and 7, in no fixed order.
     */
    List<Long> collectBaselineHashes(String refId) {
      Set<Long> hashes = new HashSet<>();
      Collection<Map<String, Pair<String, Long>>> baselineReportsData = _baselineData.values();
      for (Map<String, Pair<String, Long>> baselineReportData : baselineReportsData) {
        Pair<String, Long> baselineReportLocData = baselineReportData.get(refId);
        if (baselineReportLocData != null) {
          hashes.add(baselineReportLocData.getSecond());
        }
      }
      return new ArrayList<>(hashes);
    }

    /**
     * A null path marks the reference modified straight away, with a null target entry.
     */
    void addTargetFile(String refId, Path targetFilePath, Long targetHash) {
      if (targetFilePath == null) {
        _targetData.put(refId, null);
        _modified.add(refId);
        return;
      }
      Collection<Map<String, Pair<String, Long>>> baselineReportsData = _baselineData.values();
      // Reports with an equal hash are skipped, and the first differing one marks the location
      // modified. For example, baseline A has hash 5, B has 7, target has 5: A matches, B differs,
      // so it is marked. If no baseline report holds refId, nothing is recorded.
      for (Map<String, Pair<String, Long>> baselineReportData : baselineReportsData) {
        Pair<String, Long> baselineReportLocData = baselineReportData.get(refId);
        if (baselineReportLocData != null) {
          Long baselineHash = baselineReportLocData.getSecond();
          if (UObject.equals(baselineHash, targetHash)) {
            continue;
          }
          _targetData.put(refId, new Pair<>(targetFilePath, targetHash));
          _modified.add(refId);
          return;
        }
      }
    }

  }

  /**
   * Result type used when the target side is also reports. Modified references map to the id the
   * target report uses for them.
   */
  public static class ModifiedReportLocations extends ModifiedLocations
      implements IModifiedTestResultsLocations<String> {

    /**
     * Maps each target report source to a map from shared reference id to a pair of the
     * target-report id and the hash. Only modified locations are stored.
     */
    private final Map<TIAMethodLevelService.IReportSource, Map<String, Pair<String, Long>>> _targetData = new HashMap<>();
    private Map<String, String> _modifiedLocations = Collections.emptyMap();

    @Override
    public Map<String, String> getModifiedResourcesMapping() {
      return _modifiedLocations;
    }

    /**
     * Builds a map from baseline report id to target report id for every modified reference.
     * Either side is null when the given report lacks that reference.
     */
    public void initModifiedLocations(UrlReportSource baselineSource, UrlReportSource targetSource) {
      Map<String, String> result = new HashMap<>();
      for (String locRef : getModifiedLocReferences()) {
        String baselineReportRef = getRefIdInBaseLineReport(locRef, baselineSource);
        String targetReportRef = getRefIdInTargetReport(locRef, targetSource);
        result.put(baselineReportRef, targetReportRef);
      }
      _modifiedLocations = result;
    }

    @Override
    public List<Resource> getExistingSuiteResources() {
      return super.getExistingSuiteResources();
    }

    @Override
    public List<Resource> getExistingTestResources() {
      return super.getExistingTestResources();
    }

    @Override
    public List<Resource> getExistingResources() {
      return super.getExistingResources();
    }

    String getRefIdInTargetReport(String modifiedLocReference, TIAMethodLevelService.IReportSource targetReport) {
      Map<String, Pair<String, Long>> locRefsMap = _targetData.get(targetReport);
      if (locRefsMap == null) {
        return null;
      }
      Pair<String, Long> repLocationData = locRefsMap.get(modifiedLocReference);
      if (repLocationData == null) {
        return null;
      }
      return repLocationData.getFirst();
    }

    void addTargetReportLocation(String targetRefId, Properties targetLocation,
        TIAMethodLevelService.IReportSource targetReportSource) {
      // Returns early when no shared id exists for this location. Ids are created by
      // getReferenceId while baselines are read, so locations that appear only in the target are
      // ignored here.
      if (!_locationReferences.hasReferenceId(targetLocation)) {
        return;
      }
      String refId = _locationReferences.getReferenceId(targetLocation);
      Long targetHash = LocationUtil.getFileHash(targetLocation);
      Collection<Map<String, Pair<String, Long>>> baselineReportsData = _baselineData.values();
      // Unlike addTargetFile the loop does not stop at the first difference. Each later differing
      // baseline report writes the same entry again, so the result is the same.
      for (Map<String, Pair<String, Long>> baselineReportData : baselineReportsData) {
        Pair<String, Long> baselineReportLocData = baselineReportData.get(refId);
        if (baselineReportLocData != null) {
          Long baselineHash = baselineReportLocData.getSecond();
          if (UObject.equals(baselineHash, targetHash)) {
            continue;
          }
          Map<String, Pair<String, Long>> reportData = _targetData.get(targetReportSource);
          if (reportData == null) {
            reportData = new HashMap<>();
            _targetData.put(targetReportSource, reportData);
          }
          reportData.put(refId, new Pair<>(targetRefId, targetHash));
          _modified.add(refId);
        }
      }
    }
  }

  /** Carries checked exceptions out of the report-reading consumers. */
  private static class TIARuntimeException extends ParasoftRuntimeException {
    /**
     * A fixed serial version id for this exception class.
     */
    private static final long serialVersionUID = -1;

    public TIARuntimeException(Throwable cause) {
      super(cause);
    }
  }
}
