/*
 * Finds locations that changed between a baseline and a target and maps them to the tests whose
 * baseline coverage touched them. The target can be a second coverage report, the target
 * application sources, or a coverage storage directory. Each public step wraps a helper in
 * TestImpactUtil or ReadersUtil. It is timed by a meter from the shared profiler and reports to an
 * IProgressMonitor, which is started, split into sub-tasks and ended in a finally block. The
 * runTiaAnalysis methods chain the steps in order: modified code locations, modified test
 * locations, impacted tests, then an IProcessedDTO built from those three results.
 */
package com.ellelia.xtest.testimpact;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.coverage.xml.CoverageDataFile;
import com.ellelia.xtest.coverage.xml.CoverageFilesManager;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;
import com.ellelia.xtest.testimpact.api.IDataInfo;
import com.ellelia.xtest.testimpact.api.IModifiedLocations;
import com.ellelia.xtest.testimpact.api.IModifiedTestResultsLocations;
import com.ellelia.xtest.testimpact.api.IProcessedDTO;
import com.ellelia.xtest.testimpact.api.IReportDTO;
import com.ellelia.xtest.testimpact.api.ITIAMethodLevelService;
import com.ellelia.xtest.testimpact.api.ITestInfo;
import com.ellelia.xtest.testimpact.api.TIAExplainedException;
import com.ellelia.xtest.testimpact.dto.ModifiedDTO;
import com.ellelia.xtest.testimpact.dto.ProcessedDTO;
import com.ellelia.xtest.testimpact.dto.ReportDTO;
import com.ellelia.xtest.testimpact.reports.resource.Resource;
import com.ellelia.xtest.testimpact.utils.CvgItem;
import com.ellelia.xtest.testimpact.utils.CvgItemWithTests;
import com.ellelia.xtest.testimpact.utils.ReadersUtil;
import com.ellelia.xtest.testimpact.utils.TestImpactUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

/**
 * Test impact analysis service for method level analysis.
 */
public class TIAMethodLevelService implements ITIAMethodLevelService {

  /**
   * Profiler name shared by every PerformanceMeter in this class, so all steps of one analysis are
   * recorded under the same profiler.
   */
  public static final String PROFILER_ID = "Test Impact Analysis Profiler";

  //------------------------------------------------------------------------
  // ITIAMethodLevelService interface
  //------------------------------------------------------------------------

  @Override
  public IModifiedLocations<String> getModifiedReportLocations( URL baseLineReport, URL targetReport,
                                                                IProgressMonitor progressMonitor )
    throws TIAExplainedException {
    // The meter is created before the try but started inside it, and the finally block always
    // stops it and ends the progress task, even when the helper throws TIAExplainedException.
    PerformanceMeter meter = Profiler.getProfiler(PROFILER_ID).getMeter(getClass(),
                                                                         "TIAMethodLevelService.getModifiedReportLocations()");
    try {
      meter.start();
      progressMonitor.startTask( Messages.GET_MODIFIED_LOCATIONS, 100L );

      // Each URL is wrapped as a report source, and the same source objects are passed to the
      // helper and then to initModifiedLocations, so the result is initialised against the exact
      // reports it was computed from.
      UrlReportSource baseLineReportSource = new UrlReportSource( baseLineReport );
      UrlReportSource targetReportSource = new UrlReportSource( targetReport );
      // Both sides are passed as one-element collections because the helper takes collections of
      // report sources; the helper gets 95 of the 100 ticks started above.
      final TestImpactUtil.ModifiedReportLocations result =
        TestImpactUtil.getModifiedReportLocations( Collections.singleton( baseLineReportSource ),
                                                   Collections.singleton( targetReportSource ),
                                                   progressMonitor.subTask( 95L ) );
      // initModifiedLocations runs only after the comparison has returned, and it receives both
      // sources, so the returned object is not handed back until it has been initialised.
      result.initModifiedLocations( baseLineReportSource, targetReportSource );
      return result;
    } finally {
      progressMonitor.endTask();
      meter.stop();
    }
  }

  /**
   * Read view over a modified-locations result: it lists the references of modified locations,
   * gives the properties of one location, and resolves a reference to its id in a given baseline
   * report source.
   */
  public interface IModifiedLocationsData {

    Collection<String> getModifiedLocReferences();

    Properties getModifiedLocation( String locRef );

    /**
     * The baseline report source is passed in each time, so the caller chooses which baseline the
     * reference is resolved against.
     */
    String getRefIdInBaseLineReport( String locRef, IReportSource baseLineReportSource );

  }

  @Override
  public IModifiedLocations<Path> getModifiedFileLocations( URL baseLineReport, Iterable<Path> targetAppSources,
                                                            IProgressMonitor progressMonitor )
    throws TIAExplainedException {
    // Delegates with a filter that accepts every path, so the whole of targetAppSources is in
    // scope.
    return getModifiedFileLocations( baseLineReport, targetAppSources, (path) -> true, progressMonitor );
  }

  /**
   * Same flow as the report-to-report variant, except that the target side is a set of source
   * paths narrowed by targetScopeFilter, and only the baseline source is needed to initialise the
   * result.
   */
  public IModifiedLocations<Path> getModifiedFileLocations( URL baseLineReport, Iterable<Path> targetAppSources,
                                                            Predicate<Path> targetScopeFilter, IProgressMonitor progressMonitor )
    throws TIAExplainedException {
    PerformanceMeter meter = Profiler.getProfiler(PROFILER_ID).getMeter(getClass(),
                                                                         "TIAMethodLevelService.getModifiedFileLocations()");
    try {
      meter.start();
      progressMonitor.startTask( Messages.GET_MODIFIED_LOCATIONS, 100L );

      UrlReportSource baseLineReportSource = new UrlReportSource( baseLineReport );
      final TestImpactUtil.ModifiedFileLocations result =
        TestImpactUtil.getModifiedFileLocations( Collections.singleton( baseLineReportSource ),
                                                 targetAppSources,
                                                 targetScopeFilter,
                                                 progressMonitor.subTask( 95L ) );
      // Only the baseline source is passed here, since the target side consists of paths and has
      // no report source.
      result.initModifiedLocations( baseLineReportSource );
      return result;
    } finally {
      progressMonitor.endTask();
      meter.stop();
    }
  }

  /**
   * Adds to the modified-locations view the path of the target source file that holds a given
   * modified location.
   */
  public interface IModifiedFileLocationsData extends IModifiedLocationsData {

    Path getTargetSourceFilePath( String locRef );

  }

  /**
   * Gives a fresh stream over a report each time it is called, which lets one report be parsed
   * several times, as getImpactedTestIds does with the baseline. The caller owns the stream and
   * must close it.
   */
  public interface IReportSource {

    InputStream openReport() throws IOException;

  }

  /**
   * Same structure as getModifiedReportLocations, but uses the test-report variant of the helper
   * and returns the result as test-results locations. This is the call runTiaAnalysis makes for
   * the execution reports.
   */
  @Override
  public IModifiedTestResultsLocations<String> getModifiedTestReportLocations( URL baseLineReport, URL targetReport,
                                                                               IProgressMonitor progressMonitor )
    throws TIAExplainedException {
    PerformanceMeter meter = Profiler.getProfiler(PROFILER_ID).getMeter(getClass(),
                                                                         "TIAMethodLevelService.getModifiedTestReportLocations()");
    try {
      meter.start();
      progressMonitor.startTask( Messages.GET_MODIFIED_LOCATIONS, 100L );

      UrlReportSource baseLineReportSource = new UrlReportSource( baseLineReport );
      UrlReportSource targetReportSource = new UrlReportSource( targetReport );
      final TestImpactUtil.ModifiedReportLocations result =
        TestImpactUtil.getModifiedTestReportLocations( Collections.singleton( baseLineReportSource ),
                                                       Collections.singleton( targetReportSource ),
                                                       progressMonitor.subTask( 95L ) );
      result.initModifiedLocations( baseLineReportSource, targetReportSource );
      return result;
    } finally {
      progressMonitor.endTask();
      meter.stop();
    }
  }

  @Override
  public IModifiedTestResultsLocations<Path> getModifiedTestFileLocations( URL baseLineReport, Iterable<Path> targetAppSources,
                                                                           IProgressMonitor progressMonitor )
    throws TIAExplainedException {
    // Delegates with a filter that accepts every path, so no target source is excluded.
    return getModifiedTestFileLocations( baseLineReport, targetAppSources, (path) -> true, progressMonitor );
  }

  /**
   * Counterpart of getModifiedFileLocations for execution reports: target sources are narrowed by
   * targetScopeFilter, and the result is initialised with the baseline source only.
   */
  public IModifiedTestResultsLocations<Path> getModifiedTestFileLocations( URL baseLineReport, Iterable<Path> targetAppSources,
                                                                           Predicate<Path> targetScopeFilter,
                                                                           IProgressMonitor progressMonitor )
    throws TIAExplainedException {
    PerformanceMeter meter = Profiler.getProfiler(PROFILER_ID).getMeter(getClass(),
                                                                         "TIAMethodLevelService.getModifiedTestFileLocations()");
    try {
      meter.start();
      progressMonitor.startTask( Messages.GET_MODIFIED_LOCATIONS, 100L );

      UrlReportSource baseLineReportSource = new UrlReportSource( baseLineReport );
      final TestImpactUtil.ModifiedFileLocations result =
        TestImpactUtil.getModifiedTestFileLocations( Collections.singleton( baseLineReportSource ),
                                                     targetAppSources,
                                                     targetScopeFilter,
                                                     progressMonitor.subTask( 95L ) );
      result.initModifiedLocations( baseLineReportSource );
      return result;
    } finally {
      progressMonitor.endTask();
      meter.stop();
    }
  }

  @Override
  public List<TestCaseIdentifier> getImpactedTestIds( URL baseLineReport, String locRefInBaseLineReport,
                                                      URL targetReport, String locRefInTargetReport,
                                                      IProgressMonitor progressMonitor )
    throws TIAExplainedException {
    // Wraps the one pair of references in a single-entry map, baseline reference to target
    // reference, and uses the map-based overload.
    return getImpactedTestIds( baseLineReport, targetReport,
                               Collections.singletonMap( locRefInBaseLineReport, locRefInTargetReport ),
                               progressMonitor );
  }

  /**
   * Needs three passes over the reports before matching. The first reads the baseline items for
   * the modified baseline references. The second reads the target items for the mapped target
   * references. The third reads the baseline test cases. Ticks are split 20, 20, 20 and 40, which
   * adds up to the 100 started. One SAX parser is reused for every pass.
   */
  @Override
  public List<TestCaseIdentifier> getImpactedTestIds( URL baseLineReport, URL targetReport,
                                                      Map<String, String> modifiedLocRefs,
                                                      IProgressMonitor progressMonitor )
    throws TIAExplainedException {
    PerformanceMeter meter = Profiler.getProfiler(PROFILER_ID).getMeter(getClass(),
                                                                         "TIAMethodLevelService.getImpactedTestIds()" +
                                                                         " - from report");
    try {
      meter.start();
      progressMonitor.startTask( Messages.GET_IMPACTED_TESTS, 100L );

      SAXParser parser = XMLUtil.createSAXParser();

      // Starts as null and is assigned in the try; the catch always throws, so the variable is set
      // whenever execution moves on past this block.
      Map<String, Map<String, CvgItemWithTests>> baseLineItemsWithTestRefs = null;
      UrlReportSource baseLineReportSource = new UrlReportSource( baseLineReport );
      try (InputStream inputStream = baseLineReportSource.openReport()) {
        // Only the keys of modifiedLocRefs, the baseline side of each pair, are asked for here;
        // the target references are read in the next pass.
        baseLineItemsWithTestRefs = ReadersUtil.getItemsWithTestRefs(inputStream,
                                                                     modifiedLocRefs.keySet(), parser,
                                                                     progressMonitor.subTask( 20L ) );
      } catch (IOException e) {
        // The failure is logged with the report URL and rethrown with the baseline I/O message, so
        // the caller gets a TIAExplainedException instead of an IOException.
        Logger.getLogger().error( "Failed to open report source: " + baseLineReport, e );
        throw new TIAExplainedException( Messages.IO_PROBLEM_BASELINE, e );
      }

      Map<String, Map<String, CvgItem>> targetItems = null;
      UrlReportSource targetReportSource = new UrlReportSource( targetReport );
      try (InputStream inputStream = targetReportSource.openReport()) {
        targetItems = ReadersUtil.getItems(inputStream,
                                           new HashSet<>( modifiedLocRefs.values() ),
                                           parser,
                                           progressMonitor.subTask( 20L ) );
      } catch (IOException e) {
        Logger.getLogger().error( "Failed to open report source: " + targetReport, e );
        throw new TIAExplainedException( Messages.IO_PROBLEM_TARGET, e );
      }

      Map<String, TestCaseIdentifier> testIds = null;
      // The baseline report is opened a second time through the same source, because the earlier
      // stream was closed by its try-with-resources; test cases come from this separate pass.
      try (InputStream inputStream = baseLineReportSource.openReport()) {
        testIds = ReadersUtil.getTestCases(inputStream, parser, progressMonitor.subTask( 20L ) );
      } catch (IOException e) {
        Logger.getLogger().error( "Failed to open report source: " + baseLineReport, e );
        throw new TIAExplainedException( Messages.IO_PROBLEM_BASELINE, e );
      }

      // Matching gets the remaining 40 ticks and works from the original map of pairs, together
      // with the baseline items, target items and test ids read above.
      return ReadersUtil.getTestsForModifiedLocations(modifiedLocRefs,
                                                      baseLineItemsWithTestRefs,
                                                      targetItems,
                                                      testIds,
                                                      progressMonitor.subTask( 40L ) );
    } catch (ParserConfigurationException | SAXException e) {
      Logger.getLogger().error( "Failed to create SAX parser.", e );
      throw new TIAExplainedException( Messages.IO_PROBLEM_BASELINE, e );
    } finally {
      progressMonitor.endTask();
      meter.stop();
    }
  }

  /**
   * Source-based variant: there is no target report, so only two baseline passes are made, one for
   * items and one for test cases. Matching uses the keys of modifiedLocSources and their target
   * paths. Ticks are 20, 20 and 60, which adds up to 100.
   */
  @Override
  public List<TestCaseIdentifier> getImpactedTestIds( URL baseLineReport, Map<String, Path> modifiedLocSources,
                                                      IProgressMonitor progressMonitor )
    throws TIAExplainedException {
    PerformanceMeter meter = Profiler.getProfiler(PROFILER_ID).getMeter(getClass(),
                                                                         "TIAMethodLevelService.getImpactedTestIds()" +
                                                                         " - from sources");
    try {
      meter.start();
      progressMonitor.startTask( Messages.GET_IMPACTED_TESTS, 100L );

      SAXParser parser = XMLUtil.createSAXParser();

      Map<String, Map<String, CvgItemWithTests>> baseLineItemsWithTestRefs = null;
      UrlReportSource reportSource = new UrlReportSource( baseLineReport );
      // Only the baseline references, the keys of modifiedLocSources, are asked for; the paths are
      // used later, during matching.
      try (InputStream inputStream = reportSource.openReport()) {
        baseLineItemsWithTestRefs = ReadersUtil.getItemsWithTestRefs(inputStream,
                                                                     modifiedLocSources.keySet(), parser,
                                                                     progressMonitor.subTask( 20L ) );
      } catch (IOException e) {
        Logger.getLogger().error( "Failed to open report source: " + baseLineReport, e );
        throw new TIAExplainedException( Messages.IO_PROBLEM_BASELINE, e );
      }

      Map<String, TestCaseIdentifier> testIds = null;
      // Reopens the same baseline source for a separate test-case pass, since the first stream is
      // already closed.
      try (InputStream inputStream = reportSource.openReport()) {
        testIds = ReadersUtil.getTestCases(inputStream, parser, progressMonitor.subTask( 20L ) );
      } catch (IOException e) {
        Logger.getLogger().error( "Failed to open report source: " + baseLineReport, e );
        throw new TIAExplainedException( Messages.IO_PROBLEM_BASELINE, e );
      }

      return ReadersUtil.getTestsForModifiedLocations(baseLineItemsWithTestRefs,
                                                      modifiedLocSources,
                                                      testIds,
                                                      progressMonitor.subTask( 60L ) );
    } catch (ParserConfigurationException | SAXException e) {
      Logger.getLogger().error( "Failed to create SAX parser.", e );
      throw new TIAExplainedException( Messages.IO_PROBLEM_BASELINE, e );
    } finally {
      progressMonitor.endTask();
      meter.stop();
    }
  }

  @Override
  public List<TestCaseIdentifier> getImpactedTestIds( URL baseLineReport, String locRefInBaseLineReport,
                                                      Path targetSourceFilePath, IProgressMonitor progressMonitor )
    throws TIAExplainedException {
    // Wraps the single reference-to-path pair in a one-entry map and delegates to the source-based
    // overload.
    return getImpactedTestIds( baseLineReport, Collections.singletonMap( locRefInBaseLineReport, targetSourceFilePath ),
                               progressMonitor );
  }

  /**
   * Runs the report-based pipeline in order. Modified code locations come from the coverage
   * reports and modified test locations from the execution reports. Impacted tests are then found
   * using the coverage reports and the mapping of modified code locations. Each step gets 30 of
   * the 100 ticks, so the last 10 are never handed to a sub-task.
   */
  @Override
  public IProcessedDTO runTiaAnalysis( URL baseLineCvgReport, URL baseLineExecutionReport, URL targetCvgReport,
                                       URL targetExecutionReport, IProgressMonitor progressMonitor )
    throws TIAExplainedException {
    try {
      progressMonitor.startTask( Messages.RUNNING_TIA, 100L );
      IModifiedLocations<String> modifiedLocations = getModifiedReportLocations( baseLineCvgReport, targetCvgReport,
                                                                                 progressMonitor.subTask( 30L ) );
      IModifiedTestResultsLocations<String> modifiedTestLocations = getModifiedTestReportLocations( baseLineExecutionReport,
                                                                                                    targetExecutionReport,
                                                                                                    progressMonitor.subTask( 30L ) );

      // The modified-resources mapping goes straight into getImpactedTestIds as its
      // baseline-to-target reference map, so its keys must be baseline report references and its
      // values target report references.
      Map<String, String> modRefs = modifiedLocations.getModifiedResourcesMapping();
      List<TestCaseIdentifier> impactedTests = getImpactedTestIds( baseLineCvgReport, targetCvgReport, modRefs,
                                                                   progressMonitor.subTask( 30L ) );
      return generateDTOForTargetReports( modifiedLocations, modifiedTestLocations, impactedTests );
    } finally {
      progressMonitor.endTask();
    }
  }

  /**
   * The report DTO has to be built first, because the modified DTO filters test and suite
   * resources taken from it, and both are then combined with the impacted test ids.
   */
  @Override
  public IProcessedDTO generateDTOForTargetReports( IModifiedLocations<String> modifiedLocations,
                                                     IModifiedTestResultsLocations<String> modifiedTestLocations,
                                                     List<TestCaseIdentifier> impactedTestIds ) {
    ReportDTO reportDTO = getReportLocationsData( modifiedTestLocations );
    ModifiedDTO modifiedDTO = getModifiedLocationsData( modifiedLocations, modifiedTestLocations, reportDTO );
    return resolveProcessedDTO( impactedTestIds, reportDTO, modifiedDTO );
  }

  @Override
  public IProcessedDTO runTiaAnalysis( URL baseLineCvgReport, URL baseLineExecutionReport, Iterable<Path> targetAppSources,
                                       IProgressMonitor progressMonitor )
    throws TIAExplainedException {
    // Delegates with a filter that accepts every path, so all of targetAppSources is analysed.
    return runTiaAnalysis( baseLineCvgReport, baseLineExecutionReport, targetAppSources,
                           (path) -> true, progressMonitor );
  }

  @Override
  public IProcessedDTO runTiaAnalysis( URL baseLineCvgReport, URL baseLineExecutionReport, Iterable<Path> targetAppSources,
                                       Predicate<Path> targetScopeFilter, IProgressMonitor progressMonitor )
    throws TIAExplainedException {
    // Source-based pipeline that mirrors the report-based one. The same targetScopeFilter is
    // passed to both modification steps, so code and test changes are measured over the same
    // sources. Each step gets 30 ticks.
    try {
      progressMonitor.startTask( Messages.RUNNING_TIA, 100L );
      IModifiedLocations<Path> modifiedLocations = getModifiedFileLocations( baseLineCvgReport, targetAppSources,
                                                                             targetScopeFilter,
                                                                             progressMonitor.subTask( 30L ) );
      IModifiedTestResultsLocations<Path> modifiedTestLocations = getModifiedTestFileLocations( baseLineExecutionReport,
                                                                                                targetAppSources,
                                                                                                targetScopeFilter,
                                                                                                progressMonitor.subTask( 30L ) );

      // Maps baseline references to target source paths, which is the form the source-based
      // getImpactedTestIds expects.
      Map<String, Path> modRefs = modifiedLocations.getModifiedResourcesMapping();
      List<TestCaseIdentifier> impactedTests = getImpactedTestIds( baseLineCvgReport, modRefs,
                                                                   progressMonitor.subTask( 30L ) );
      return generateDTOForTargetSources( modifiedLocations, modifiedTestLocations, impactedTests );
    } finally {
      progressMonitor.endTask();
    }
  }

  /**
   * Same assembly as generateDTOForTargetReports, with locations keyed by paths instead of report
   * references.
   */
  @Override
  public IProcessedDTO generateDTOForTargetSources( IModifiedLocations<Path> modifiedLocations,
                                                    IModifiedTestResultsLocations<Path> modifiedTestLocations,
                                                    List<TestCaseIdentifier> impactedTestIds ) {
    ReportDTO reportDTO = getReportLocationsData( modifiedTestLocations );
    ModifiedDTO modifiedDTO = getModifiedLocationsData( modifiedLocations, modifiedTestLocations, reportDTO );
    return resolveProcessedDTO( impactedTestIds, reportDTO, modifiedDTO );
  }

  /**
   * Storage-based analysis in two halves of 50 ticks: first the baseline and target storage
   * directories are compared, with locations limited by locationFilter, and then that comparison
   * is turned into impacted test ids.
   */
  @Override
  public List<TestCaseIdentifier> getImpactedStorageTestIds( Path baseLineStorageDir, Path targetStorageDir,
                                                             Predicate<Properties> locationFilter,
                                                             IProgressMonitor progressMonitor )
    throws TIAExplainedException {
    PerformanceMeter meter = Profiler.getProfiler(PROFILER_ID).getMeter(getClass(),
                                                                         "TIAMethodLevelService.getImpactedStorageTestIds()");
    try {
      meter.start();
      progressMonitor.startTask( Messages.RUNNING_TIA, 100L );

      ModifiedStorageLocations modifiedStorageLocations = getModifiedStorageLocations( baseLineStorageDir,
                                                                                       targetStorageDir,
                                                                                       locationFilter,
                                                                                       progressMonitor.subTask( 50L ) );
      return getImpactedStorageTestIds( modifiedStorageLocations, progressMonitor.subTask( 50L ) );
    } finally {
      progressMonitor.endTask();
      meter.stop();
    }
  }

  //------------------------------------------------------------------------
  // TIAMethodLevelService package private methods
  //------------------------------------------------------------------------

  ModifiedStorageLocations getModifiedStorageLocations( Path baseLineStorageDir, Path targetStorageDir,
                                                        Predicate<Properties> locationFilter,
                                                        IProgressMonitor progressMonitor ) {
    // Loads both storage directories through their own CoverageFilesManager. Baseline and target
    // loading get 30 ticks each, and the comparison gets the remaining 40.
    PerformanceMeter meter = Profiler.getProfiler(PROFILER_ID).getMeter(getClass(),
                                                                         "TIAMethodLevelService.getModifiedStorageLocations()");
    try {
      meter.start();
      progressMonitor.startTask( Messages.GET_MODIFIED_LOCATIONS, 100L );

      CoverageFilesManager baseLineFilesManager =
        new CoverageFilesManager( baseLineStorageDir.toFile(),
                                  Messages.LOADING_BASELINE_CVG );
      baseLineFilesManager.initialize( progressMonitor.subTask( 30L ) );
      // The same storage-file kind, "LC", is requested from both managers, so the comparison pairs
      // files of one kind only.
      Collection<CoverageDataFile> baseLineStorageFiles =
        baseLineFilesManager.getStorageFiles( "LC" );

      CoverageFilesManager targetFilesManager =
        new CoverageFilesManager( targetStorageDir.toFile(),
                                  Messages.LOADING_TARGET_CVG );
      targetFilesManager.initialize( progressMonitor.subTask( 30L ) );
      Collection<CoverageDataFile> targetStorageFiles =
        targetFilesManager.getStorageFiles( "LC" );

      // The comparison runs while both managers are still open. The flush calls come only after it
      // returns, and they are not reached when it throws.
      ModifiedStorageLocations result = TestImpactUtil.getModifiedStorageLocations( baseLineStorageFiles,
                                                                                    targetStorageFiles,
                                                                                    locationFilter,
                                                                                    progressMonitor.subTask( 40L ) );
      baseLineFilesManager.flush( false );
      targetFilesManager.flush( false );
      return result;
    } finally {
      progressMonitor.endTask();
      meter.stop();
    }
  }

  /**
   * Walks the baseline storage files that have matches. Each gets a sequential source id, "1", "2"
   * and so on, which keys every per-file map and is mapped to itself in modLocSources. The target
   * file is read only when the baseline file holds an item whose hash is not -1.
   */
  List<TestCaseIdentifier> getImpactedStorageTestIds( ModifiedStorageLocations modifiedLocations,
                                                      IProgressMonitor progressMonitor )
    throws TIAExplainedException {
    PerformanceMeter meter = Profiler.getProfiler(PROFILER_ID).getMeter(getClass(),
                                                                         "TIAMethodLevelService.getImpactedStorageTestIds()" +
                                                                         " - for modified locations");
    try {
      meter.start();

      Collection<CoverageDataFile> matchedBaseLineStorageFiles = modifiedLocations.getModifiedBaseLineStorageFiles();
      // Four ticks per baseline file. With 3 files that gives 12 ticks: up to 6 are used by the
      // one-tick sub-tasks for each baseline and target read, and the final matching step gets 12
      // / 2 = 6.
      int progressTicks = matchedBaseLineStorageFiles.size() * 2 * 2;
      progressMonitor.startTask( Messages.GET_IMPACTED_TESTS, progressTicks );

      Map<String, String> modLocSources = new HashMap<>();
      Map<String, Map<String, CvgItemWithTests>> baseLineStorageItemsWithTestRefs = new HashMap<>();
      Map<String, Map<String, CvgItem>> targetItems = new HashMap<>();
      Map<String, Map<String, TestCaseIdentifier>> testIds = new HashMap<>();

      SAXParser parser = XMLUtil.createSAXParser();
      int srcIdx = 1;
      for (CoverageDataFile baseLineStorageFile : matchedBaseLineStorageFiles) {
        // The post-increment makes the ids start at "1"; the counter is shared across the loop, so
        // every file gets a distinct id.
        String srcId = Integer.toString( srcIdx++ );
        modLocSources.put( srcId, srcId );

        boolean modifiedItemsPresent = false;
        try (InputStream inputStream = baseLineStorageFile.getInputStream()) {
          ReadersUtil.StorageTestsAndItemsData storageTestsAndItemsData = ReadersUtil.getItemsWithTests(inputStream,
                                                                                                        parser,
                                                                                                        progressMonitor.subTask(
                                                                                                          1L ) );
          // The scan stops at the first item whose hash is not -1. If every item has hash -1, or
          // there are no items, the target read is skipped.
          for (CvgItemWithTests item : storageTestsAndItemsData._itemsWithTestRefs.values()) {
            if (item.getItemHash() != -1) {
              modifiedItemsPresent = true;
              break;
            }
          }
          // The baseline items and test ids are stored under this srcId even when the target is
          // skipped, so matching still sees every baseline file.
          baseLineStorageItemsWithTestRefs.put( srcId, storageTestsAndItemsData._itemsWithTestRefs );
          testIds.put( srcId, storageTestsAndItemsData._testCaseIds );
        } catch (IOException e) {
          Logger.getLogger().error( "Failed to open baseline storage file: " + baseLineStorageFile, e );
          throw new TIAExplainedException( Messages.IO_PROBLEM_BASELINE_STORAGE, e );
        }
        if (!modifiedItemsPresent) {
          continue;
        }

        CoverageDataFile targetStorageFile = modifiedLocations.getMatchedTargetStorageFile( baseLineStorageFile );
        // A baseline file that needs comparing but has no matched target file ends the whole
        // analysis; the exception is created without a cause.
        if (targetStorageFile == null) {
          throw new TIAExplainedException( Messages.IO_PROBLEM_TARGET_STORAGE, null );
        }
        try (InputStream inputStream = targetStorageFile.getInputStream()) {
          // The target items for this srcId are read without a reference filter, so every item in
          // the target storage file is loaded.
          Map<String, CvgItem> targetItemsMap = ReadersUtil.getItems(inputStream, parser,
                                                                     progressMonitor.subTask( 1L ) );
          targetItems.put( srcId, targetItemsMap );
        } catch (IOException e) {
          Logger.getLogger().error( "Failed to open target storage file: " + targetStorageFile, e );
          throw new TIAExplainedException( Messages.IO_PROBLEM_TARGET_STORAGE, e );
        }
      }

      // In each map passed here, matching lines up each file's baseline items, target items and
      // test ids by srcId; srcIds whose files were skipped have no entry in targetItems.
      return ReadersUtil.getTestsForModifiedStorageLocations(modLocSources,
                                                             baseLineStorageItemsWithTestRefs,
                                                             targetItems,
                                                             testIds,
                                                             progressMonitor.subTask( progressTicks / 2 ) );
    } catch (ParserConfigurationException | SAXException e) {
      Logger.getLogger().error( "Failed to read storage files", e );
      throw new TIAExplainedException(Messages.IO_PROBLEM_STORAGE, e);
    } finally {
      progressMonitor.endTask();
      meter.stop();
    }
  }

  //------------------------------------------------------------------------
  // TIAMethodLevelService private methods
  //------------------------------------------------------------------------

  private ProcessedDTO resolveProcessedDTO(List<TestCaseIdentifier> impactedTests, ReportDTO reportDTO, ModifiedDTO modifiedDTO) {
    Map<String, ITestInfo> testsInfo = reportDTO.getExistingReportTestsInfo().stream().collect(
            Collectors.toMap(IDataInfo::getId, (t) -> t));
    Map<String, Resource> testResources = new LinkedHashMap<>();
    impactedTests.forEach((t) -> {
      String testId = t.getTestId();
      modifiedDTO.getModifiedRelatedTests().add(testId);
      ITestInfo testInfo = testsInfo.get(testId);
      if (testInfo != null) {
        // The cast assumes the test's resource is a Resource; any other implementation would throw
        // ClassCastException here.
        Resource r = (Resource) testInfo.getResource();
        // computeIfAbsent keeps the first resource seen for each location reference, and the
        // LinkedHashMap preserves that order. For example, impacted tests A, B and C with
        // resources at r1, r1 and r2 give the affected resources [r1, r2].
        testResources.computeIfAbsent(r.getLocRef(), (v) -> r);
      }
    });
    modifiedDTO.getAffectedTestResources().addAll(testResources.values());

    return new ProcessedDTO(reportDTO, modifiedDTO);
  }

  /**
   * Keeps only those existing resources whose location reference is a key of the matching
   * modification mapping. Code resources are checked against the code mapping, while test and
   * suite resources from the report DTO are both checked against the test mapping.
   */
  private <T> ModifiedDTO getModifiedLocationsData(IModifiedLocations<T> modifiedLocations, IModifiedTestResultsLocations<T> modifiedTestLocations, IReportDTO reportDTO) {
    Map<String, T> modLocMapping = modifiedLocations.getModifiedResourcesMapping();
    Map<String, T> modTestLocMapping = modifiedTestLocations.getModifiedResourcesMapping();
    ModifiedDTO modifiedDTO = new ModifiedDTO();
    // The existing resources are read as Resource through the generic call, so getLocRef is
    // available for the key lookup.
    List<Resource> modifiedResources = modifiedLocations
        .<Resource>getExistingResources()
        .stream()
        .filter(res -> modLocMapping.containsKey(res.getLocRef())).collect(Collectors.toList());
    modifiedDTO.setModifiedResources(modifiedResources);
    List<Resource> modifiedTestResources = reportDTO.<Resource>getExistingTestResources().stream()
        .filter(res -> modTestLocMapping.containsKey(res.getLocRef())).collect(Collectors.toList());
    modifiedDTO.setModifiedTestResources(modifiedTestResources);
    List<Resource> modifiedSuiteResources = reportDTO.<Resource>getExistingSuiteResources().stream()
        .filter(res -> modTestLocMapping.containsKey(res.getLocRef())).collect(Collectors.toList());
    modifiedDTO.setModifiedSuiteResources(modifiedSuiteResources);

    return modifiedDTO;
  }

  /**
   * Copies the test-location result into a new ReportDTO: resource collections are assigned, while
   * test data and test infos are appended to collections the DTO already holds.
   */
  private <T> ReportDTO getReportLocationsData(IModifiedTestResultsLocations<T> modifiedTestLocations) {
    ReportDTO reportDTO = new ReportDTO();
    reportDTO.setExistingResources(modifiedTestLocations.getExistingResources());
    reportDTO.getTestData().addAll(modifiedTestLocations.getTestData());
    reportDTO.getExistingReportTestsInfo().addAll(modifiedTestLocations.getExistingReportTestsInfo());
    reportDTO.setExistingTestResources(modifiedTestLocations.getExistingTestResources());
    reportDTO.setExistingSuiteResources(modifiedTestLocations.getExistingSuiteResources());

    return reportDTO;
  }

}
