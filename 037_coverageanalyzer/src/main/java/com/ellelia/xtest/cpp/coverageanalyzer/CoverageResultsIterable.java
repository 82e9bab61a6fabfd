/*
 * Turns the coverage map and log files named by a test scope into a lazily walked stream of
 * results. Creating an iterator does all map and log reading up front. Scope entries are sorted
 * into map files, plain logs and other logs. StaticResultsReader merges per-function map data into
 * one shared CoverageData and runs the enabled static processors, then DynamicResultsReader feeds
 * log events through event processors into that same CoverageData. The iterator then yields static
 * infos per coverage type and file, then dynamic infos, then results parsed from plain logs one
 * file at a time, and last a single statistics result with the elapsed time.
 */
package com.ellelia.xtest.cpp.coverageanalyzer;

import com.ellelia.xtest.analyzers.api.IAnalyzerStatisticsResult;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.coverage.api.ICoverageService;
import com.ellelia.xtest.coverage.api.results.ICoverageInfoBuilder;
import com.ellelia.xtest.cpp.api.scope.ICoverableFileScope;
import com.ellelia.xtest.cpp.api.scope.ICoverageLogScope;
import com.ellelia.xtest.cpp.api.scope.ICoverageMapScope;
import com.ellelia.xtest.cpp.coverage.CoverageUtil;
import com.ellelia.xtest.cpp.coverage.clog.Event;
import com.ellelia.xtest.cpp.coverage.clog.ICoverageEventProcessor;
import com.ellelia.xtest.cpp.coverage.clog.IWarningListener;
import com.ellelia.xtest.cpp.coverage.clog.LogFileUtil;
import com.ellelia.xtest.cpp.coverage.clog.LogReader;
import com.ellelia.xtest.cpp.coverage.clog.LogReaderException;
import com.ellelia.xtest.cpp.coverage.map.FastCoverageTabElement;
import com.ellelia.xtest.cpp.coverage.map.Function;
import com.ellelia.xtest.cpp.coverage.map.MapReader;
import com.ellelia.xtest.cpp.coverage.map.MapReaderException;
import com.ellelia.xtest.cpp.coverageanalyzer.metrics.ACoverageEventProcessor;
import com.ellelia.xtest.cpp.coverageanalyzer.metrics.DecisionCoverageEventProcessor;
import com.ellelia.xtest.cpp.coverageanalyzer.metrics.IStaticCoverageProcessor;
import com.ellelia.xtest.cpp.coverageanalyzer.metrics.LineCoverageEventProcessor;
import com.ellelia.xtest.cpp.coverageanalyzer.metrics.StaticDataValidationEventProcessor;
import com.ellelia.xtest.cpp.coverageanalyzer.metrics.StaticDecisionCoverageProcessor;
import com.ellelia.xtest.cpp.coverageanalyzer.metrics.StaticLineCoverageProcessor;
import com.ellelia.xtest.cpp.util.ObjectPool;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.natives.EdgDemangler;
import com.ellelia.xtest.cpp.util.results.SetupResult;
import com.ellelia.xtest.cpp.util.scope.DefaultProjectDataComputer;
import com.ellelia.xtest.cpp.util.scope.FileProjectInfo;
import com.ellelia.xtest.cpp.util.string.IStringConstants;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scope.api.ScopeAttributes;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Each call to iterator() builds a new ResultsIterator, so every iteration clears the coverage
 * session and rereads every map and log file.
 */
public class CoverageResultsIterable implements Iterable<IResult> {

  /**
   * These four are only stored here and handed to each new ResultsIterator.
   */
  private final ICoverageService _covService;
  private final Iterable<ITestableInput> _scope;
  private final IConsole _console;
  private final IResultsServiceContext _context;

  CoverageResultsIterable(
    ICoverageService covService, Iterable<ITestableInput> scope, IConsole console, IResultsServiceContext context) {
    _covService = covService;
    _scope = scope;
    _console = console;
    _context = context;
  }

  /* (non-Javadoc)
   * @see java.lang.Iterable#iterator()
   */
  @Override
  @SuppressWarnings("synthetic-access")
  public Iterator<IResult> iterator() {
    return new ResultsIterator(_covService, _scope, _console, _context);
  }

  /**
   * Iterates over static, dynamic and plain log coverage results,
   * followed by a single analyzer statistics result.
   */
  private static class ResultsIterator implements Iterator<IResult> {
    // delegates
    private final StaticResultsIterator _staticIterator;
    private final DynamicResultsIterator _dynamicIterator;
    /**
     * Yields only the results of the plain logs (.pclog and .desktop_cvg), one file after another.
     */
    private final PlainLogResultsIterator _allResultsIterator;
    //
    private final long _startTime;
    /**
     * Set once the statistics result has been returned; it makes that result the last element and
     * turns hasNext false afterwards.
     */
    private boolean _statisticsAdded = false;

    /**
     * Create iterator.
     * Read coverage map and log files as well as fill internal coverage data structure with the results.
     *
     * @param covService
     *            coverage service
     * @param scope
     *            scope for files with coverage
     * @param console
     *            user interface
     * @param context
     *            results service context
     */
    ResultsIterator(ICoverageService covService, Iterable<ITestableInput> scope, IConsole console, IResultsServiceContext context) {
      // Taken before any reading, so the reported analysis time includes all map and log parsing
      // done in this constructor.
      _startTime = System.currentTimeMillis();
      Logger.getLogger().info("Starting CoverageAnalyzer...");
      // clear
      covService.getSessionManager().clear();

      // TreeMap keeps map files in File order for reading. The value is true only when the map
      // came solely from a map scope, and it is then read in collect-files-only mode.
      Map<File, Boolean> mapFiles = new TreeMap<File, Boolean>();
      Set<File> pclogFiles = new HashSet<File>();
      // Insertion order is kept so dynamic logs are processed in the order the scope listed them.
      Set<File> clogFiles = new LinkedHashSet<File>();
      // Accepted coverable files by location; its key set becomes the file scope given to every
      // MapReader.
      Map<File, ITestableInput> fileToTestable = new HashMap<File, ITestableInput>();
      Set<ICoverableFileScope> ignoredTestables = new HashSet<ICoverableFileScope>();

      Iterator<ITestableInput> testableIt = scope.iterator();
      while (testableIt.hasNext()) {
        ITestableInput testable = testableIt.next();
        if (testable instanceof ICoverableFileScope) {
          if (ScopeAttributes.isAccepted(testable)) {
            ICoverableFileScope coverageTestable = (ICoverableFileScope)testable;
            File testableFile = coverageTestable.getFileLocation();
            fileToTestable.put(testableFile, testable);
            for (File mapFile : coverageTestable.getStaticCoverageMapFiles()) {
              // A map listed by an accepted file always ends up false, replacing a true set
              // earlier by a map scope for the same file.
              mapFiles.put(mapFile, false);
            }
          } else {
            ignoredTestables.add((ICoverableFileScope)testable);
          }
        } else if (testable instanceof ICoverageMapScope) {
          File mapFile = ((ICoverageMapScope)testable).getMapFile();
          // A map already present keeps its value. So for mapA listed by a file and by a map
          // scope, either order ends with false, while a map seen only through map scopes stays
          // true.
          if (!mapFiles.containsKey(mapFile)) {
            mapFiles.put(mapFile, true);
          }
        } else if (testable instanceof ICoverageLogScope) {
          // Logs are told apart by the scope name's suffix. The two plain suffixes go to the
          // plain-log iterator, and every other log goes to the dynamic reader.
          if (testable.getName().endsWith(".pclog") || testable.getName().endsWith(".desktop_cvg")) {
            pclogFiles.add(((ICoverageLogScope)testable).getCoverageLog());
          } else {
            clogFiles.add(((ICoverageLogScope)testable).getCoverageLog());
          }
        }
      }

      // Static reading must come first: the dynamic reader hands funcIdToNameMap's key set, filled
      // by the static pass, to its validation processor.
      CoverageData coverageData = new CoverageData(covService, fileToTestable);
      new StaticResultsReader(fileToTestable, mapFiles, coverageData, console, context).read();
      // The static iterator walks CoverageData lazily from its first hasNext, so it sees the
      // builders as they stand after the dynamic reading below.
      _staticIterator = new StaticResultsIterator(coverageData);

      // Files rejected by the scope filters are only logged, one path per line; they add nothing
      // to the results.
      Logger.getLogger().info("Coverable files filtered by Scope Filters: "+ignoredTestables.size());
      Iterator<ICoverableFileScope> iter = ignoredTestables.iterator();
      while (iter.hasNext()) {
        Logger.getLogger().info("    "+iter.next().getFileLocation());
      }

      new DynamicResultsReader(coverageData, clogFiles, console, context).read();
      _dynamicIterator = new DynamicResultsIterator(coverageData);
      // Plain logs are not read here; each is parsed only when iteration reaches it.
      _allResultsIterator = new PlainLogResultsIterator(pclogFiles, covService, context);
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext() {
      // The statistics result counts as one more element, so hasNext stays true until it is
      // returned, even when all three delegates are empty. Calling a delegate's hasNext may itself
      // read a plain log file.
      if (_staticIterator.hasNext()) {
        return true;
      }
      if (_dynamicIterator.hasNext()) {
        return true;
      }
      if (_allResultsIterator.hasNext()) {
        return true;
      }
      if (!_statisticsAdded) {
        return true;
      }
      return false;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    public IResult next() {
      // Order matters: static infos go out before dynamic ones because the dynamic iterator sets
      // each builder entry to null after it visits it, and the static iterator reads those same
      // entries.
      if (_staticIterator.hasNext()) {
        return _staticIterator.next();
      }
      if (_dynamicIterator.hasNext()) {
        return _dynamicIterator.next();
      }
      if (_allResultsIterator.hasNext()) {
        return _allResultsIterator.next();
      }
      if (!_statisticsAdded) {
        _statisticsAdded = true;
        // Measured when the final element is requested, so it also counts time the caller spent
        // between next calls.
        final long analysisTime = System.currentTimeMillis() - _startTime;
        Logger.getLogger().info("CoverageAnalyzer finished [" + analysisTime + " ms]"); //$NON-NLS-1$ //$NON-NLS-2$
        // Message and id come from the analyzer's info constant, and the analysis type is fixed to
        // "execution".
        return new IAnalyzerStatisticsResult() {
          public String getMessage() {
            return DefaultCoverageAnalyzer.COVERAGE_ANALYZER_INFO.getMessage();
          }

          public long getTime() {
            return analysisTime;
          }

          public String getId() {
            return DefaultCoverageAnalyzer.COVERAGE_ANALYZER_INFO.getId();
          }

          public String getAnalysisType() {
            return "execution";
          }
        };
      }
      // Reached only after the statistics result has been returned.
      throw new NoSuchElementException();
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    public void remove() {
      throw new UnsupportedOperationException("Removal of coverage results is not supported"); //$NON-NLS-1$
    }
  }

  /**
   * Reads every collected map into CoverageData and merges function data across maps. It then runs
   * the enabled static processors over all functions and reports conflicting functions and the
   * non-existing paths that the maps name.
   */
  private static class StaticResultsReader {

    Map<File, ITestableInput> _fileToTestable;
    Map<File, Boolean> _mapFiles;
    private final IConsole _console;
    private final IResultsServiceContext _context;
    private final CoverageData _coverageData;

    /**
     * Handed to each MapReader through the connector and reported once after all maps are read.
     * The TreeSet keeps the paths sorted and unique.
     */
    private Set<String> _nonExistingFilesInStaticMaps;

    private static final String _CONFLICTED_FUNCTIONS_DUMP_FILE_NAME = "conflicted_functions.txt";
    /**
     * Above this many conflicted functions, the console shows only the first five and the full
     * list goes to a file.
     */
    private static final int _CONFLICTED_FUNCTIONS_LIST_PRINT_LIMIT = 5;

    /**
     * Limits number of files with "non existing" error in printed console log
     */
    private static final int PRINTED_NON_EXISTING_FILES_LIMIT = 5;

    public StaticResultsReader(Map<File, ITestableInput> fileToTestable, Map<File, Boolean> mapFiles, CoverageData coverageData, IConsole console,
        IResultsServiceContext context) {
      _fileToTestable = fileToTestable;
      _mapFiles = mapFiles;
      _console = console;
      _context = context;
      _coverageData = coverageData;
      _nonExistingFilesInStaticMaps = new TreeSet<String>();
    }

    public void read() {
      // read coverage data from the files
      int iTotal = _mapFiles.size();
      // One-based counter for the "file i of n" console line.
      int iCurrent = 0;
      for (Entry<File, Boolean> mapFileEntry : _mapFiles.entrySet()) {
        iCurrent += 1;
        File staticCoverageMapFile = mapFileEntry.getKey();
        _console
            .writeln(Messages.getFormatted(Messages.READING_FILE, new Object[] { staticCoverageMapFile.getName(), String.valueOf(iCurrent), String.valueOf(iTotal) }));
        // A missing map is skipped unless the allow-nonexisting-files property is set. In that
        // case readMapFile is still called, and any MapReaderException goes through the catch
        // below.
        if (!staticCoverageMapFile.isFile()) {
          Logger.getLogger().warn(
              "Non existing coverage file detected: " + staticCoverageMapFile); //$NON-NLS-1$
          if (!_ALLOW_NON_EXISTING_FILES) {
            _console.writeln(Messages.READING_SKIPPED); //$NON-NLS-1$
            continue;
          }
        }

        // A failing map is logged, shown on the console and reported as a setup result, and the
        // loop goes on with the remaining maps.
        try {
          readMapFile(mapFileEntry.getKey(), mapFileEntry.getValue());
        } catch (MapReaderException e) {
          Logger.getLogger().error("Failed to read coverage map file", e); //$NON-NLS-1$
          _console.writeln(Messages.getFormatted(Messages.READING_FAILED, new Object[] { e.getMessage() }));
          _context.reportSetupResult(
              new SetupResult(
                  Messages.getFormatted(
                      Messages.READING_STATIC_COVERAGE_FAILED_SETUP_PROBLEM,
                      new Object[] { staticCoverageMapFile.getName(), e.getMessage() }
                  ),
                  2,
                  Messages.COVERAGE_PROBLEMS
              )
          );
        }
      }

      // Both steps run after every map, so the non-existing list and the merged function table are
      // complete.
      handleNonExistingFilesFoundInStaticMaps();
      processStaticCoverage();
    }

    /**
     * Shows at most five sorted paths on the console. Once that limit is reached, all paths are
     * written to a file in the data storage root. E.g. with 7 paths, five are printed,
     * printedFiles reaches 5, and the file gets all 7, followed by "..." and the file path in the
     * output.
     */
    private void handleNonExistingFilesFoundInStaticMaps() {
      if (_nonExistingFilesInStaticMaps.size() > 0) {
        List<String> consoleLines = new ArrayList<String>();
        consoleLines.add(Messages.READING_STATIC_COVERAGE_NON_EXISTING_FILES_PREFIX);
        int printedFiles = 0;
        for (String path : _nonExistingFilesInStaticMaps) {
          if (printedFiles >= PRINTED_NON_EXISTING_FILES_LIMIT) {
            break;
          }
          consoleLines.add(path.trim());
          printedFiles++;
        }

        // Trimmed again into a new TreeSet because trimming can change the order and merge
        // entries. E.g. " a" and "a" become one entry.
        _nonExistingFilesInStaticMaps = _nonExistingFilesInStaticMaps.stream().map(s -> s.trim()).collect(Collectors.toCollection(TreeSet::new));
        Logger.getLogger().info("Non existing files found in static coverage maps:");
        for (String path : _nonExistingFilesInStaticMaps) {
          Logger.getLogger().info(path);
        }

        // Uses >=, so exactly five paths also write the file even though none were cut off.
        if (printedFiles >= PRINTED_NON_EXISTING_FILES_LIMIT) {
          try {
            File outputFile = new File(ConfigurationUtil.getDataStorageRoot(_context.getPreferences()), "coverage_non_existing_files.txt"); //$NON-NLS-1$
            Files.write(outputFile.toPath(), _nonExistingFilesInStaticMaps);
            consoleLines.add("...");
            consoleLines.add(Messages.getFormatted(Messages.READING_STATIC_COVERAGE_NON_EXISTING_FILES_LIST_OF_PATHS, new Object[] {outputFile}));
          } catch (Exception e) {
            Logger.getLogger().debug("Cannot write non existing files found in static coverage data", e);
          }
        }
        consoleLines.add(Messages.READING_STATIC_COVERAGE_NON_EXISTING_FILES_SUFFIX);

        // The warning prefix goes on the same console line as the first entry of consoleLines.
        _console.write(Messages.READING_STATIC_COVERAGE_NON_EXISTING_FILES_WARNING + ' ', MessageSeverity.NORMAL);
        for (String line : consoleLines) {
          _console.writeln(line);
        }

        String mapToString = UString.join(IStringConstants.LINE_SEPARATOR, consoleLines);
        // The setup result carries the same lines joined by the line separator and passes 1, where
        // the read failures above pass 2.
        _context.reportSetupResult(
            new SetupResult(Messages.READING_STATIC_COVERAGE_NON_EXISTING_FILES_SETUP_PROBLEM_CATEGORY, 1, Messages.COVERAGE_PROBLEMS, mapToString
            ));
      }
    }

    /**
     * Parses one map file and stores its tables in CoverageData under the reader's unique id. When
     * ignored is true, the reader is put in collect-files-only mode and the id is recorded as
     * ignored.
     */
    private void readMapFile(File staticCoverageMapFile, boolean ignored) throws MapReaderException {
      final Set<File> filesInScope = _fileToTestable.keySet();
      MapReader mapReader = new MapReader(staticCoverageMapFile, new MapReader.IMapReaderConnector() {
        // Created once per map file, so the project path cache does not carry over from one map to
        // the next.
        private final DefaultProjectDataComputer _projectDataComputer = new DefaultProjectDataComputer(_context.getPreferences());
        private final Map<File, String> _projectPathCache = new HashMap<File, String>();

        // Returns the project path, then '/', then the project-relative path when the file belongs
        // to a known project, and otherwise the absolute path. The result is cached per File.
        public String getProjectPath(File file) {
          String sProjectPath = _projectPathCache.get(file);
          if (sProjectPath == null) {
            FileProjectInfo fileInfo = _projectDataComputer.getFileProjectInfo(file);
            if (fileInfo != null) {
              sProjectPath =
                fileInfo.getProjectInfo().getProjectPath() + '/' + fileInfo.getProjectRelativeFilePath();
            } else {
              sProjectPath = file.getAbsolutePath();
            }
            _projectPathCache.put(file, sProjectPath);
          }
          return sProjectPath;
        }

        // Strings go through the pool that the dynamic log reader also uses.
        public String getStringFromPool(String s) {
          return _STRING_POOL.get(s);
        }

        // Returns the reader-wide set itself, so whatever the reader adds to it is reported after
        // all maps.
        public Set<String> getNonExistingFilesFoundInStaticMap() {
          return _nonExistingFilesInStaticMaps;
        }

        public boolean isCollectFilesOnlyMode() {
          return ignored;
        }

        public Set<File> getFilesInScope() {
          return filesInScope;
        }

        public boolean readFunctionDisplayName() {
          // Function display names are never requested from the map.
          return false;
        }

      });

      // merge functions
      for (Map.Entry<String, Function> entry : mapReader.getFunctions().entrySet()) {
        // For a function already stored from an earlier map, merge decides whether the two
        // variants agree. A failed merge records the function as conflicted under this map's id
        // unless detection is disabled. A successful merge re-records an already conflicted
        // function under the latest map's id.
        String sFunctionFullId = entry.getKey();
        Function function = entry.getValue();
        Function primaryFunction = _coverageData.functionName2Function.get(sFunctionFullId);
        if (primaryFunction != null) {
          if (!function.merge(primaryFunction)) {
            if (!_DISABLE_COVERAGE_DATA_CONFLICT_DETECTION) {
              _coverageData.conflictedFunctions.put(sFunctionFullId, mapReader.getUniqueId());
            }
            Logger.getLogger().warn("Static coverage data for different function variant collected: " + sFunctionFullId);
          } else {
            if (_coverageData.conflictedFunctions.containsKey(sFunctionFullId)) {
              //There were earlier conflict between different variants of this function, so this function should be also ignored
              _coverageData.conflictedFunctions.put(sFunctionFullId, mapReader.getUniqueId());
            }
            Logger.getLogger()
                .debug("Static coverage data for the same function variant collected: " + sFunctionFullId);
          }
        }
        // The Function from this map always replaces the stored one, whatever the merge returned.
        _coverageData.functionName2Function.put(sFunctionFullId, function);
      }

      // fill fast coverage tab structure
      Map<String, List<FastCoverageTabElement>> fastCoverageTabElements = mapReader.getFastCoverageTabElements();
      // Fast coverage tab, id-to-name table and filtered ids are all stored under the same reader
      // unique id.
      _coverageData.fastCoverageTabElements.put(mapReader.getUniqueId(), fastCoverageTabElements);

      // fill function id to name map
      _coverageData.funcIdToNameMap.put(mapReader.getUniqueId(), convertIdsMapToArray(mapReader.getFunctionIdToNameMap()));
      _coverageData.filteredFunctionIds.put(mapReader.getUniqueId(), mapReader.getFilteredFunctionIds());

      if (ignored) {
        _coverageData.ignoredMapFileIds.add(mapReader.getUniqueId());
      }

      // debug results
      if (_DO_DEBUG_DUMP) {
        debugDumpElements(
            mapReader.getFunctions(), new File(staticCoverageMapFile.getParentFile(), staticCoverageMapFile.getName() + ".txt"));
      }

    }

    /**
     * Builds a dense array indexed by function id, with null in unused slots. E.g. {0:"f", 3:"g"}
     * gives length 4: ["f", null, null, "g"]. An empty map gives a single null slot.
     */
    private String[] convertIdsMapToArray(Map<Integer, String> idsMap) {
      Integer max = 0;
      for (Integer i : idsMap.keySet()) {
        if (i > max) {
          max = i;
        }
        if (i < 0) {
          Logger.getLogger().warn("Invalid func id: " + i); //$NON-NLS-1$
        }
      }

      String[] result = new String[max + 1];
      for (Map.Entry<Integer, String> entry : idsMap.entrySet()) {
        result[entry.getKey()] = entry.getValue();
      }

      return result;
    }

    private void processStaticCoverage() {

      Set<Map.Entry<String, Function>> entries = _coverageData.functionName2Function.entrySet();

      // At least 1, so an empty function table does not divide by zero.
      final int PROGRESS_TOTAL = Math.max(entries.size(), 1);
      final int PROGRESS_PERCENTAGE_STEP = 10;

      int iProcessed = 0;
      int iCurrentProgress = 0;
      int iPreviousProgress = -1;

      /* static calculation */
      List<IStaticCoverageProcessor> staticProcessors = new ArrayList<IStaticCoverageProcessor>();

      //line coverage
      if (StaticLineCoverageProcessor.isEnabled(_context)) {
        staticProcessors.add(new StaticLineCoverageProcessor());
      }

      //decision coverage
      if (StaticDecisionCoverageProcessor.isEnabled(_context)) {
        staticProcessors.add(new StaticDecisionCoverageProcessor());
      }

      for (Map.Entry<String, Function> entry : entries) {

        iProcessed++;
        // Progress is counted in tenths. With 250 functions, function 25 gives 25*10/250 = 1 and
        // prints 10%. A line appears only when the tenth rises, so at most eleven lines appear; 0%
        // appears only if the first function still rounds to 0.
        iCurrentProgress = iProcessed * PROGRESS_PERCENTAGE_STEP / PROGRESS_TOTAL;
        if (iCurrentProgress > iPreviousProgress) {
          _console.writeln(Messages.getFormatted(Messages.PROCESSING_STATIC_COVERAGE_DATA, new Object[] { String.valueOf(iCurrentProgress * PROGRESS_PERCENTAGE_STEP) }));
          iPreviousProgress = iCurrentProgress;
        }

        // Each function goes to each enabled processor, the line processor before the decision
        // one.
        for (IStaticCoverageProcessor processor : staticProcessors) {
          processor.processStaticeCoverage(_coverageData, entry.getKey(), entry.getValue());
        }
      }

      // Each conflicted key is shown demangled when possible. The mangled name is taken from the
      // key, or the whole key when extraction gives null, and the demangled form is used if
      // demangling returns non-null.
      if (_coverageData.conflictedFunctions.size() > 0) {
        List<String> allConflicted = new LinkedList<String>();
        _coverageData.conflictedFunctions.keySet().forEach(sFunctionKey -> {
          String sMangledFunction = CoverageUtil.extractMangledFunctionName(sFunctionKey);
          if (sMangledFunction == null) {
            sMangledFunction = sFunctionKey;
          }
          String sDemangledFunction = EdgDemangler.demangleName(sMangledFunction);
          allConflicted.add(sDemangledFunction != null ? sDemangledFunction : sMangledFunction);
        });

        List<String> functionsListForMessage = null;
        // With more than five conflicts, the message shows the first five, then "..." and the dump
        // file path, while the full list goes to the data-storage file.
        if (allConflicted.size() > _CONFLICTED_FUNCTIONS_LIST_PRINT_LIMIT) {
          functionsListForMessage = allConflicted.subList(0, _CONFLICTED_FUNCTIONS_LIST_PRINT_LIMIT);
          File dumpFile = ConfigurationUtil.getDataStorage(_context.getPreferences(), _CONFLICTED_FUNCTIONS_DUMP_FILE_NAME);
          try {
            Files.write(dumpFile.toPath(), allConflicted);
          } catch (IOException e) {
            Logger.getLogger().error("Cannot write list of conflicted functions to file " + dumpFile.getPath());
          }
          functionsListForMessage.add("...");
          functionsListForMessage.add(Messages.getFormatted(Messages.READING_STATIC_COVERAGE_CONFLICTING_FUNCTIONS_FULL_LIST_IN_FILE,
              new Object[] { dumpFile }));
        } else {
          functionsListForMessage = allConflicted;
        }
        StringBuilder messages = new StringBuilder();
        functionsListForMessage.forEach(sMsg -> messages.append(sMsg).append(IStringConstants.LINE_SEPARATOR));
        messages.append(Messages.READING_STATIC_COVERAGE_CONFLICTING_FUNCTIONS_INFO).append(IStringConstants.LINE_SEPARATOR);
        // The setup result text is the problem header, then the function lines, then the info
        // line, in one string.
        String[] aMessages =
          new String[] { Messages.READING_STATIC_COVERAGE_CONFLICTING_FUNCTIONS_SETUP_PROBLEM + IStringConstants.LINE_SEPARATOR + messages.toString() };

        // Formatted with an empty argument array, so the console gets the header followed by the
        // same lines.
        _console.writeln(Messages.getFormatted(Messages.READING_STATIC_COVERAGE_CONFLICTING_FUNCTIONS_CONSOLE + IStringConstants.LINE_SEPARATOR + messages.toString(),
            new Object[0]));
        _context.reportSetupResult(
            new SetupResult(Messages.READING_STATIC_COVERAGE_CONFLICTING_FUNCTIONS_SETUP_PROBLEM_CATEGORY, 2, Messages.COVERAGE_PROBLEMS, aMessages
            ));
      }
    }

    /**
     * Writes each function key followed by that function's own debug dump to a UTF-8 file. IO
     * errors are logged, and the writer is closed whenever it was opened.
     */
    private static void debugDumpElements(Map<String, Function> functions, File outputFile) {
      Writer writer = null;
      try {
        writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(outputFile.toPath()), StandardCharsets.UTF_8));
        writer.write("Functions:" + IStringConstants.LINE_SEPARATOR + IStringConstants.LINE_SEPARATOR); //$NON-NLS-1$

        for (Map.Entry<String, Function> entry : functions.entrySet()) {
          writer.write(entry.getKey() + IStringConstants.LINE_SEPARATOR);
          entry.getValue().debugDump(writer, 1);
          writer.write(IStringConstants.LINE_SEPARATOR);
        }
      } catch (IOException ioe) {
        Logger.getLogger().error(ioe);
      } finally {
        if (writer != null) {
          try {
            writer.close();
          } catch (IOException e) {
            Logger.getLogger().error(e);
          }
        }
      }
    }

    /**
     * Read once from the system property when the class loads. When true, failed merges are still
     * logged as warnings but are not recorded as conflicts.
     */
    private static final Boolean _DISABLE_COVERAGE_DATA_CONFLICT_DETECTION =
      Boolean.getBoolean("cpptest.disable.coverage.data.conflict.detection"); // $NON-NLS-1$
  }

  /**
   * Opens plain logs lazily: a file is read only when the previous one's results run out, and only
   * the current reader is kept.
   */
  private static class PlainLogResultsIterator implements Iterator<IResult> {

    private Iterator<File> _pclogFiles = null;
    private Iterator<IResult> _resultsIterator = null;
    private final ICoverageService _service;
    private final IResultsServiceContext _context;

    public PlainLogResultsIterator(Set<File> pclogFiles, ICoverageService coverageService, IResultsServiceContext context) {
      _pclogFiles = pclogFiles.iterator();
      _service = coverageService;
      _context = context;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext() {
      if (_resultsIterator != null && _resultsIterator.hasNext()) {
        return true;
      }
      // hasNext does the reading itself. For a file with no results, the recursive call moves on
      // to the next file, adding one stack frame per such file.
      if (_pclogFiles.hasNext()) {
        File file = _pclogFiles.next();
        PlainCoverageLogReader logReader = new PlainCoverageLogReader();
        logReader.read(file, _service, _context);
        _resultsIterator = logReader;
        return hasNext();
      }
      return false;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    public IResult next() {
      // Relies on an earlier hasNext having loaded a reader. Without one it throws; after the last
      // file it defers to that reader's own next.
      if (_resultsIterator != null) {
        return _resultsIterator.next();
      }
      // else
      throw new NoSuchElementException();
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    public void remove() {
      throw new UnsupportedOperationException();
    }

  }

  /**
   * Walks coverage types, then each file's builder for that type, returning the builder's static
   * infos one at a time. The while loop skips builders that have no static infos.
   */
  private static class StaticResultsIterator implements Iterator<IResult> {

    private Iterator<Entry<File, ICoverageInfoBuilder>> _builderIterator = null;
    private Iterator<IResult> _singleBuilderIterator = null;
    private Iterator<String> _typeIterator = null;

    private final CoverageData _coverageData;

    public StaticResultsIterator(CoverageData coverageData) {
      _coverageData = coverageData;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext() {

      if (_singleBuilderIterator != null && _singleBuilderIterator.hasNext()) {
        return true;
      }

      while (_builderIterator != null && _builderIterator.hasNext()) {
        Entry<File, ICoverageInfoBuilder> coverageInfoBuilderEntry = _builderIterator.next();
        // The infos are copied into a new list, and the walk runs over that copy.
        List<IResult> staticInfos = new ArrayList<IResult>(coverageInfoBuilderEntry.getValue().getStaticInfos());
        _singleBuilderIterator = staticInfos.iterator();

        if (_singleBuilderIterator.hasNext()) {
          return true;
        }
      }

      // Types are fetched on the first hasNext rather than in the constructor, so they reflect
      // CoverageData after the dynamic reading.
      if (_typeIterator == null) {
        _typeIterator = _coverageData.getCoverageTypes().iterator();
      }

      if (_typeIterator.hasNext()) {
        _builderIterator = _coverageData.getFile2CoverageInfoBuilder(_typeIterator.next()).entrySet().iterator();
        // The recursion restarts the search with the next type's file map and returns false only
        // when every type is used up.
        return hasNext();
      }
      // else
      return false;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    public IResult next() {
      // Needs a prior true hasNext; before any call it throws NoSuchElementException.
      if (_singleBuilderIterator != null) {
        return _singleBuilderIterator.next();
      }
      throw new NoSuchElementException();
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    public void remove() {
      throw new UnsupportedOperationException();
    }

  }

  /**
   * Reads dynamic coverage log files and passes their events
   * to the coverage event processors.
   */
  private static class DynamicResultsReader {
    private final Set<File> _clogFiles;
    private final DebugEventDumper _debugDumper;
    private final List<ICoverageEventProcessor> _eventProcessors;
    private final LogReader _reader;
    private final IConsole _console;
    private final IResultsServiceContext _context;
    private final CoverageData _coverageData;

    /**
     * Create reader and set up the coverage event processors.
     *
     * @param coverageData
     *            coverage data to fill
     * @param clogFiles
     *            coverage log files to read
     * @param console
     *            user interface
     * @param context
     *            results service context
     */
    DynamicResultsReader(CoverageData coverageData, Set<File> clogFiles, IConsole console, IResultsServiceContext context) {
      _coverageData = coverageData;
      // Only the string "true", in any case, turns this on; a missing property gives false.
      boolean processCoverageOnlyForTestCases = "true".equalsIgnoreCase(context.getPreferences().getProperty(_COVERAGE_FROM_TESTCASE_ONLY)); //$NON-NLS-1$
      _clogFiles = clogFiles;
      _eventProcessors = new ArrayList<ICoverageEventProcessor>();

      //line coverage
      if (StaticLineCoverageProcessor.isEnabled(context)) {
        // The line and decision event processors are enabled by the same checks as their static
        // counterparts, so dynamic and static metrics match.
        _eventProcessors.add(new LineCoverageEventProcessor(_coverageData, processCoverageOnlyForTestCases));
      }

      //decision coverage
      if (StaticDecisionCoverageProcessor.isEnabled(context)) {
        _eventProcessors.add(new DecisionCoverageEventProcessor(_coverageData, processCoverageOnlyForTestCases));
      }

      // The debug dumper and the validator always come after the metric processors in the list
      // given to LogReader.
      _eventProcessors.add(_debugDumper = new DebugEventDumper());
      // Gets the live key set of map ids, already filled by the static pass that ran before this
      // constructor.
      _eventProcessors.add(new StaticDataValidationEventProcessor(_coverageData.funcIdToNameMap.keySet(), context));

      // A non-blank global test case id is set on every processor deriving from
      // ACoverageEventProcessor; a blank or missing value leaves them unchanged.
      String sGlobalTestCaseId = context.getPreferences().getProperty(_COVERAGE_GLOBAL_TESTCASE_ID);
      if (!UString.isEmptyStringTrimmed(sGlobalTestCaseId)) {
        for (ICoverageEventProcessor processor : _eventProcessors) {
          if (processor instanceof ACoverageEventProcessor) {
            ((ACoverageEventProcessor)processor).setGlobalTestCaseId(sGlobalTestCaseId);
          }
        }
      }

      // The callbacks read _console and _context only when invoked. These fields are assigned at
      // the end of the constructor, so they are set by the time read() runs.
      _reader = new LogReader(new LogReader.ILogReaderConnector() {
        public String getStringFromPool(String s) {
          return _STRING_POOL.get(s);
        }

        public void notifyProgress(File logFile, long lProgress) {
          // Progress lines name the log file and the progress value that LogReader passes in.
          _console.writeln(Messages.getFormatted(Messages.COLLECTING_COVERAGE_DATA, new Object[] { logFile, String.valueOf(lProgress) }));
        }

        public void logWarnig(File clogFile, String sMessage) {
          _console.writeln(Messages.getFormatted(Messages.READING_WARNING, new Object[] { sMessage }));
        }

        // A repeated warning (counter above 1) gets a console line with the count plus a setup
        // result. A single warning gets only a setup result. Both cases are logged.
        public void reportSetupProblem(File clogFile, String sMessage, int counter) {
          Logger.getLogger().warn("Warning while collecting coverage from " + clogFile.getName() + ':' + sMessage);
          if (counter > 1) {
            _console.writeln(Messages.getFormatted(Messages.READING_WARNING_REPEATED, new Object[] { sMessage, String.valueOf(counter) }));
            _context.reportSetupResult(
                new SetupResult(
                    Messages.getFormatted(Messages.READING_DYNAMIC_COVERAGE_REPEATED_WARNING_SETUP_PROBLEM,
                        new Object[] { clogFile.getName(), sMessage, String.valueOf(counter) }
                    ),
                    2,
                    Messages.COVERAGE_PROBLEMS
                )
            );
          } else {
            _context.reportSetupResult(
                new SetupResult(
                    Messages.getFormatted(Messages.READING_DYNAMIC_COVERAGE_WARNING_SETUP_PROBLEM,
                        new Object[] { clogFile.getName(), sMessage }
                    ),
                    2,
                    Messages.COVERAGE_PROBLEMS
                )
            );
          }
        }

      }, _eventProcessors);
      _console = console;
      _context = context;
    }

    /**
     * Each log is first joined with its split parts and then processed, in the set's insertion
     * order.
     */
    public void read() {
      for (File cLogFile : _clogFiles) {
        // join split log files into one log file
        LogFileUtil.join(cLogFile, new LogFileUtil.ILogFileUtilConnector() {
          public void notifyJoiningStarted(String sMainFile) {
            _console.writeln(Messages.getFormatted(Messages.STARTING_APPENDING_FILES_MSG, new Object[] { sMainFile }));
          }

          public void notifyAppendingFile(String sSubFile) {
            _console.writeln(Messages.getFormatted(Messages.APPENDING_FILE_MSG, new Object[] { sSubFile }));
          }

          // A failed join is only shown on the console; the log is still processed afterwards.
          public void notifyJoiningFailed(Throwable t) {
            _console.writeln(Messages.getFormatted(Messages.APPENDING_FILES_FAILED_MSG, new Object[] { t.getMessage() }));
          }
        });

        // process clog file data
        handleDynamicLogFile(cLogFile);
      }
    }

    /**
     * Every processor is initialized before each log and finalized after it, even when
     * LogReaderException is thrown, so per-log state such as the dump file is closed each time.
     */
    private void handleDynamicLogFile(File cLogFile) {
      // Set before initialization. setDumpFile opens the file only when debug dumping is on.
      _debugDumper.setDumpFile(new File(cLogFile.getParentFile(), cLogFile.getName() + ".txt"));
      for (ICoverageEventProcessor processor : _eventProcessors) {
        processor.initializeCoverageEventProcessing();
      }

      try {
        _reader.read(cLogFile);
      } catch (LogReaderException e) {
        Logger.getLogger().error("Collecting dynamic coverage data failed. Log file: " + cLogFile.getAbsolutePath(), e); //$NON-NLS-1$
        // The byte counts show how far into the log reading got before it failed.
        Logger.getLogger().error("Log file readBytes=" + e.getReadBytes() + ", totalBytes=" + e.getTotalBytes()); //$NON-NLS-1$//$NON-NLS-2$

        _console.writeln(Messages.getFormatted(Messages.READING_FAILED, new Object[] { e.getMessage() }));
        _context.reportSetupResult(
            new SetupResult(
                Messages.getFormatted(
                    Messages.READING_DYNAMIC_COVERAGE_FAILED_SETUP_PROBLEM,
                    new Object[] { cLogFile.getName(), e.getMessage() }
                ),
                2,
                Messages.COVERAGE_PROBLEMS
            )
        );
      }

      for (ICoverageEventProcessor processor : _eventProcessors) {
        processor.finalizeCoverageEventProcessing();
      }
    }

  }

  /**
   * Follows the same walk as the static iterator but over dynamic infos. It sets each map entry to
   * null once its infos are copied, which is why static results must be taken first.
   */
  private static class DynamicResultsIterator implements Iterator<IResult> {

    private Iterator<Entry<File, ICoverageInfoBuilder>> _builderIterator = null;
    private Iterator<IResult> _singleBuilderIterator = null;
    private Iterator<String> _typeIterator = null;

    private final CoverageData _coverageData;

    public DynamicResultsIterator(CoverageData coverageData) {
      _coverageData = coverageData;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext() {

      if (_singleBuilderIterator != null && _singleBuilderIterator.hasNext()) {
        return true;
      }

      while (_builderIterator != null && _builderIterator.hasNext()) {
        Entry<File, ICoverageInfoBuilder> coverageInfoBuilderEntry = _builderIterator.next();
        List<IResult> dynamicInfos = new ArrayList<IResult>(coverageInfoBuilderEntry.getValue().getDynamicInfos());
        // Drops the map's reference to the builder, so each builder can be visited only once.
        coverageInfoBuilderEntry.setValue(null); // clear builder
        _singleBuilderIterator = dynamicInfos.iterator();

        if (_singleBuilderIterator.hasNext()) {
          return true;
        }
      }

      if (_typeIterator == null) {
        _typeIterator = _coverageData.getCoverageTypes().iterator();
      }

      if (_typeIterator.hasNext()) {
        _builderIterator = _coverageData.getFile2CoverageInfoBuilder(_typeIterator.next()).entrySet().iterator();
        return hasNext();
      }
      // else
      return false;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    public IResult next() {
      if (_singleBuilderIterator != null) {
        return _singleBuilderIterator.next();
      }
      throw new NoSuchElementException();
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    public void remove() {
      throw new UnsupportedOperationException();
    }

  }

  /**
   * Writes each event's debug form to a text file next to the current log when the debug property
   * is set; otherwise it does nothing.
   */
  private static class DebugEventDumper implements ICoverageEventProcessor {

    private Writer _writer = null;

    /**
     * Opens a new writer for each log. A failed open is logged and leaves _writer null, as the
     * previous finalize left it.
     */
    public void setDumpFile(File file) {
      if (_DO_DEBUG_DUMP) {
        try {
          _writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException ioe) {
          Logger.getLogger().error(ioe);
        }
      } else {
        _writer = null;
      }
    }

    public void initializeCoverageEventProcessing() {
    }

    public void processEvent(Event event, IWarningListener listener) {
      // Checked again here, although _writer already stays null when the property is off.
      if (!_DO_DEBUG_DUMP) {
        return;
      }

      if (_writer != null) {
        try {
          event.debugDump(_writer);
          _writer.write(IStringConstants.LINE_SEPARATOR);
        } catch (IOException ioe) {
          Logger.getLogger().error(ioe);
        }
      }
    }

    /**
     * Closing flushes the buffered dump, once per log; _writer is cleared even if close fails.
     */
    public void finalizeCoverageEventProcessing() {
      if (_writer != null) {
        try {
          _writer.close();
        } catch (IOException e) {
          Logger.getLogger().error(e);
        }
      }
      _writer = null;
    }
  }

  /**
   * One named pool shared by the map and log reader connectors.
   */
  private static final ObjectPool<String> _STRING_POOL = ObjectPool.getStringInstance("com.ellelia.xtest.cpp.coverage"); //$NON-NLS-1$

  /**
   * Both flags are read from system properties once, when the class loads.
   */
  private static final boolean _ALLOW_NON_EXISTING_FILES = Boolean.getBoolean("com.ellelia.cpp.coverage.allow.nonexisting.files"); // $NON-NLS-1$
  private static final boolean _DO_DEBUG_DUMP = Boolean.getBoolean("com.ellelia.cpp.coverage.debug"); //$NON-NLS-1$
  private static final String _TXT_EXTENSION = ".txt";

  /**
   * Preference keys read by DynamicResultsReader: whether coverage is taken only from test cases,
   * and the global test case id.
   */
  private static final String _COVERAGE_FROM_TESTCASE_ONLY = "cpptest.analyzer.coverage.from.testcase.only"; // $NON-NLS-1$
  private static final String _COVERAGE_GLOBAL_TESTCASE_ID = "cpptest.analyzer.coverage.test.name"; // $NON-NLS-1$
}
