/*
 * Turns build data files (.bdf), named by "-input" arguments ending in ".bdf" or by "-bdf"
 * arguments, into testable inputs: source files with their build commands plus the header files
 * connected to them. computeScope hands each file to getTestables, which gets source-file inputs
 * from the on-disk cache or by parsing the file into records, then resolves each file's project
 * and applies the resource filter. Each record's command is matched to a compiler and split into
 * one input per source file, by a per-compiler native options filter or by taking the last
 * argument as the source. Environment files are read once and reused until their modification time
 * changes. computeScope must run first on an instance, because it sets the project data provider
 * that the later steps read.
 */
package com.ellelia.xtest.cpp.scope.bdf;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.IScopeComputer;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.api.scope.ScopeComputationException;
import com.ellelia.xtest.cpp.scope.bdf.cache.BdfCacheException;
import com.ellelia.xtest.cpp.scope.bdf.cache.UBdfCache;
import com.ellelia.xtest.cpp.util.CppTestEnvironmentUtil;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.IterableUtil;
import com.ellelia.xtest.cpp.util.ObjectPool;
import com.ellelia.xtest.cpp.util.ProfilerUtil;
import com.ellelia.xtest.cpp.util.UArch;
import com.ellelia.xtest.cpp.util.build.BuildData;
import com.ellelia.xtest.cpp.util.build.BuildUtil;
import com.ellelia.xtest.cpp.util.build.CustomProjectData;
import com.ellelia.xtest.cpp.util.build.CustomProjectDataProvider;
import com.ellelia.xtest.cpp.util.build.InvalidCompilerConfigException;
import com.ellelia.xtest.cpp.util.build.NativeOptionsFilter;
import com.ellelia.xtest.cpp.util.build.UCompiler;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.filters.IFilter;
import com.ellelia.xtest.cpp.util.natives.NativeCodeException;
import com.ellelia.xtest.cpp.util.scope.AggregatedProjectDataComputer;
import com.ellelia.xtest.cpp.util.scope.DefaultProjectDataComputer;
import com.ellelia.xtest.cpp.util.scope.FileProjectInfo;
import com.ellelia.xtest.cpp.util.scope.IProjectDataComputer;
import com.ellelia.xtest.cpp.util.scope.InputOptionCommandLineContributor;
import com.ellelia.xtest.cpp.util.scope.ProjectInfo;
import com.ellelia.xtest.cpp.util.scope.ProjectSourceFileInput;
import com.ellelia.xtest.cpp.util.scope.ResourceFilter;
import com.ellelia.xtest.cpp.util.scope.ScopeUtil;
import com.ellelia.xtest.cpp.util.variable.EnvironmentVariableResolver;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class BdfFileReader implements IScopeComputer {

  /**
   * Set at the start of each computeScope call; getTestables and analyzeRecord dereference it, so
   * they depend on computeScope having run on this instance.
   */
  private CustomProjectDataProvider _projectDataProvider = null;

  /**
   * One native options filter per compiler ID, created on first use in analyzeRecord and kept for
   * the life of this reader, so later records for the same compiler reuse it.
   */
  private final Map<String, NativeOptionsFilter> _nativeFilters = new HashMap<String, NativeOptionsFilter>();
  /**
   * Files whose project cannot be resolved get their default ProjectInfo through this pool, looked
   * up with a ProjectInfo built from the record's project name.
   */
  private final ObjectPool<ProjectInfo> _defaultProjects = new ObjectPool<ProjectInfo>();

  /**
   * Package name of this class, used as the storage ID when the cache directory of a bdf file is
   * located.
   */
  private static final String _STORAGE_ID = BdfFileReader.class.getPackage().getName();

  /**
   * Preference key; a missing value counts as "true", and any value other than "true" (case
   * ignored) turns native option filtering off.
   */
  public static final String USE_NATIVE_FILTER_KEY = "cpptest.input.bdf.optfilter.enabled";
  /**
   * String pool that getValue and environment-file reading pass their strings through; its call
   * counts are logged at debug level after each bdf is processed.
   */
  public static final ObjectPool<String> POOL = ObjectPool.getStringInstance(IScopeComputer.class.getCanonicalName());

  @Override
  public Iterable<ITestableInput> computeScope(ICommandLineData commandLineData, IResultsServiceContext context) throws ScopeComputationException {
    IPerformanceMeter meter = ProfilerUtil.getProfiler("C++test Scope Profiler").getMeter(BdfFileReader.class, "BdfFileReader.computeScope");
    meter.start();
    // The provider is fetched again on every call; if its file is not found, the whole scope
    // computation fails.
    try {
      _projectDataProvider = CustomProjectDataProvider.getInstance();
    } catch (FileNotFoundException e) {
      throw new ScopeComputationException(e.getMessage(), e);
    }
    // Gathers the iterables from every bdf so they are returned as one.
    IterableUtil.IterableAggregator<ITestableInput> testableInputs = new IterableUtil.IterableAggregator<ITestableInput>();
    // "-input" arguments can name other kinds of input; only values ending in ".bdf" are taken
    // here, and each taken value is marked as handled on the command-line data.
    List<String[]> arguments = commandLineData.getOptionArguments("-input", InputOptionCommandLineContributor.ID);
    if (arguments != null) {
      for (String[] asInputArguments : arguments) {
        // An argument group with no values is skipped.
        if (asInputArguments.length < 1) {
          continue;
        }

        String sBdfFile = asInputArguments[0];
        if (sBdfFile != null && sBdfFile.endsWith(".bdf")) {
          commandLineData.addHandledInputArgument(sBdfFile);
          File bdf = new File(sBdfFile);
          // A path that is missing or names a directory stops the whole computation instead of
          // being skipped.
          if (!bdf.isFile()) {
            throw new ScopeComputationException(Messages.getFormatted(
                Messages.BdfFileReader_NON_EGISTING_BDF_FILE,
                new Object[] {bdf.getAbsolutePath()}));
          }
          testableInputs.addIterable(getTestables(bdf, context));
        }
      }
    }

    // Unlike "-input", "-bdf" values are taken whatever their extension and are not marked as
    // handled; a file named several times is processed once per occurrence.
    arguments = commandLineData.getOptionArguments("-bdf", CommandLineContributor.ID);
    if (arguments != null) {
      for (String[] asInputArguments : arguments) {
        if (asInputArguments.length < 1) {
          continue;
        }

        String sBdfFile = asInputArguments[0];
        if (sBdfFile != null) {
          File bdf = new File(sBdfFile);
          if (!bdf.isFile()) {
            throw new ScopeComputationException(
                Messages.getFormatted(
                    Messages.BdfFileReader_NON_EGISTING_BDF_FILE,
                    new Object[] {bdf.getAbsolutePath()}));
          }
          testableInputs.addIterable(getTestables(bdf, context));
        }
      }
    }
    meter.stop();
    return testableInputs;
  }

  @SuppressWarnings("resource")
  private Iterable<ITestableInput> getTestables(File buildDataFile, IResultsServiceContext context) throws ScopeComputationException {
    IConsole console = ConsoleServiceUtil.getConsoleSafe(context);
    Properties config = context.getPreferences();

    // The compiler family preference is validated up front only when no custom project data
    // exists; with custom data each record may carry its own "compiler_id" pattern, which
    // analyzeRecord reads.
    if (!_projectDataProvider.isAvailable()) {
      //no custom project data available - check compiler configuration
      String sCompilerIDPattern = config.getProperty("cpptest.compiler.family");
      try {
        UCompiler.validateCompilerConfig(sCompilerIDPattern);

      } catch (InvalidCompilerConfigException exc) {
        throw new ScopeComputationException(exc.getMessage(), exc);
      }
    }

    console.writeln(Messages.getFormatted(
        Messages.BdfFileReader_COLLECTING_BUILD_DATA_FROM,
        new Object[] {buildDataFile}));

    Collection<BdfSourceFileInput> bdfSourceFiles = null;
    // Started before the scan, so the second timing log reports the total time including project
    // resolution and header connection.
    long startTime = System.currentTimeMillis();
    try {
      bdfSourceFiles = collectSourceFileInputs(buildDataFile, console, config, context);
      Logger.getLogger().info("Scanning bdf file finished [" + (System.currentTimeMillis() - startTime) + " ms]");
    } catch (ScopeComputationException sce) {
      throw sce;
    } catch (Exception exc) {
      throw new ScopeComputationException(exc.getMessage(), exc);
    }

    // Each file's project info comes from the aggregate of the default computer and a legacy
    // computer built from the parsed bdf records.
    List<IProjectDataComputer> computers = new ArrayList<IProjectDataComputer>();
    computers.add(new DefaultProjectDataComputer(config));
    computers.add(new LegacyBdfProjectComputer(bdfSourceFiles, config));
    AggregatedProjectDataComputer computer = new AggregatedProjectDataComputer(computers);

    // A relative path is made absolute first because a bare name such as "build.bdf" has no parent
    // and getParentFile would return null.
    File bdfLocation = buildDataFile.isAbsolute() ? buildDataFile.getParentFile() : buildDataFile.getAbsoluteFile().getParentFile();

    // A LinkedHashSet keeps inputs in the order their records appear in the bdf.
    Collection<ISourceFileScope> projectSourceFiles = new LinkedHashSet<ISourceFileScope>();
    ResourceFilter filter = new ResourceFilter(config);
    for (BdfSourceFileInput bdfSourceFile : bdfSourceFiles) {
      File file = bdfSourceFile.getFileLocation();
      FileProjectInfo fileProjectInfo = computer.getFileProjectInfo(file);
      // When no computer knows the file, it falls back to a default project named after the
      // record's project_name, and its display name is made relative to the bdf directory.
      if (fileProjectInfo == null) {
        ProjectInfo defaultProject = _defaultProjects.get(new ProjectInfo(bdfSourceFile.getBdfProjectName()));
        fileProjectInfo = new FileProjectInfo(
            file, //file location
            defaultProject, //default project
            IOUtil.getRelativePath(bdfLocation, file, "/")); //file display name - relative path from ${bdf}
      }

      ProjectSourceFileInput sourceFile = new ProjectSourceFileInput(fileProjectInfo, bdfSourceFile.getBuildData());
      if (filter.accept(sourceFile)) {
        // Removing before adding means an input equal to an earlier one replaces it and moves to
        // the end, so for a file built twice the later record's build data is kept.
        projectSourceFiles.remove(sourceFile);
        projectSourceFiles.add(sourceFile);
      }
    }

    // Headers are connected only after all source files are known, using the same project computer
    // and filter.
    Collection<IHeaderFileScope> projectHeaderFiles = ScopeUtil.connectHeaderFiles(
        new ScopeUtil.ProjectBasedHeaderFileConnector(context, computer),
        projectSourceFiles,
        filter);

    // Source files come first in the result, then headers.
    List<ITestableInput> testables = new ArrayList<ITestableInput>();
    testables.addAll(projectSourceFiles);
    testables.addAll(projectHeaderFiles);

    Logger.getLogger().info("Collecting build data finished [" + (System.currentTimeMillis() - startTime) + " ms]");
    Logger.getLogger().info("  (possible) build commands found: " + projectSourceFiles.size());
    Logger.getLogger().info("  (user) headers found: " + projectHeaderFiles.size());
    Logger.getLogger().info("  testables created: " + testables.size());

    Logger.getLogger().debug("Object pool stats: " + POOL.getNewDataCalls()+'/'+POOL.getTotalCalls());
    return testables;
  }

  /**
   * Creating of BdfSourceFileInput can be done using cached data (which is quicker) or fully reading bdf.
   * In case when using cache some problem is caught we fall back to reading without cache.
   */
  private Collection<BdfSourceFileInput> collectSourceFileInputs(File buildDataFile, IConsole console, Properties config,
      IResultsServiceContext context)
      throws ScopeComputationException, IOException {

    // When the cache is disabled every cache file below stays null, and each later use checks
    // useCache first.
    boolean useCache = UBdfCache.isCacheEnabled(config);
    Collection<BdfSourceFileInput> bdfSourceFiles = null;

    // The cache directory is keyed by the bdf's absolute path, so the same bdf reached by another
    // relative path shares one cache.
    File cacheDirectory = useCache ? ConfigurationUtil.getDataStorage(config, _STORAGE_ID, buildDataFile.getAbsolutePath()) : null;
    File shallowCacheFile = useCache ? new File(cacheDirectory, buildDataFile.getName() + ".cache") : null;
    File deepCacheDirectory = useCache ? new File(cacheDirectory, "cacheData") : null;
    try {
      // Reads the stored "#VER=" and "#CTX=" values; a null result fails the version check below
      // and forces a full parse.
      String[] version2context = useCache ? UBdfCache.readStoredMetaData(shallowCacheFile, new String[] { "#VER=", "#CTX=" }) : null;
      String storedVersion = useCache && version2context != null ? version2context[0] : null;
      String storedContext = useCache && version2context != null ? version2context[1] : null;
      // Hash of context objects derived from the configuration and the bdf; if it differs from the
      // stored one, the cache is treated as stale.
      String realContext = useCache ? UBdfCache.computeContextHash(UBdfCache.contextObjects(config, buildDataFile)) : null;
      long time = 0;
      // check times, version, context and read from cache if bdf didn't change (also cache is not to old and context didn't change)
      if (useCache && shallowCacheFile.isFile()
          && "1".equals(storedVersion)
          && shallowCacheFile.lastModified() > buildDataFile.lastModified()
          && realContext.equals(storedContext)) {

        bdfSourceFiles = UBdfCache.readFromCache(shallowCacheFile, deepCacheDirectory);

      } else {
        // clean cache, and continue to read
        if (useCache) {
          // Clearing before the parse keeps stale deep-cache entries from mixing with the ones
          // written during this parse.
          UBdfCache.cleanCache(shallowCacheFile, deepCacheDirectory);
        }
        // read bdf and -- if cache is usef -- save cache to shallowCacheFile
        time = System.currentTimeMillis();
        bdfSourceFiles = readBuildDataFile(buildDataFile, config, console, useCache, deepCacheDirectory, context);
        Logger.getLogger().info("Collecting build data - parsing bdf file (bdf cache = " + useCache + " ) " + '[' + (System.currentTimeMillis() - time) + " ms]");
        if (useCache) {
          // Written after parsing with the freshly computed context hash, so the next run with the
          // same context and an unchanged bdf reads from the cache.
          UBdfCache.dumpShallowCache(shallowCacheFile, bdfSourceFiles, realContext);
        }
      }
    } catch (BdfCacheException bce) {
      // Without the cache no cache exception should arise, so one here is fatal rather than
      // retried.
      if (!useCache) {
        throw new ScopeComputationException("BdfCacheException is caught in no-cache mode! Cannot compute scope from bdf", bce);
      }
      Logger.getLogger().warn("BdfCacheException is caught while using bdf cache, cache will be removed and scope will be created in memory", bce);
      // A failure to clean is only logged, because the retry below runs without the cache and
      // never touches those files.
      try {
        UBdfCache.cleanCache(shallowCacheFile, deepCacheDirectory);
      } catch (BdfCacheException e) {
        Logger.getLogger().warn("Cannot clean bdf cache", e);
      }
      // creating of scope without cache
      try {
        // useCache is false here, so prepareSourceFileInput builds every input in memory and
        // ignores the deep cache directory.
        bdfSourceFiles = readBuildDataFile(buildDataFile, config, console, false, deepCacheDirectory, context);
      } catch (BdfCacheException e) {
        throw new ScopeComputationException("Cannot re-create bdf scope after problems with cache", bce);
      }
    }
    return bdfSourceFiles;
  }

  /**
   * Parse bdf file and gather source files.
   * When using bdf cache, BdfCacheException can be thrown when something goes wrong during caching.
   */
  private Collection<BdfSourceFileInput> readBuildDataFile(File buildDataFile, Properties config, IConsole console,
      boolean useCache,
      File deepCacheDirectory,
      IResultsServiceContext context) throws ScopeComputationException, IOException, BdfCacheException {
    // Counts record headers for the debug log at the end.
    int iNumberOfRecords = 0;
    Collection<BdfSourceFileInput> sourceFiles = new ArrayList<BdfSourceFileInput>();
    BufferedReader reader = null;
    try {
      // Stays null until the first header line, so every line before it is ignored by the null
      // checks below.
      BdfRecord currentData = null;
      reader = new BufferedReader(new FileReader(buildDataFile));
      String sLine = reader.readLine();
      while (sLine != null) {
        // Any of the three header forms starts a new record; the previous record is analysed at
        // that point, so a record's lines must follow its own header.
        if ("---------------- build info ----------------".equals(sLine) ||
            sLine.startsWith("------- cpptestscan v.") ||
            sLine.startsWith("------- cpptesttrace v.")) {

          if (currentData != null) {
            sourceFiles.addAll(analyzeRecord(currentData, config, useCache, deepCacheDirectory, context, buildDataFile)); //NOSONAR
          }

          currentData = new BdfRecord();
          iNumberOfRecords++;
        } else if (sLine.startsWith("working_dir=")) {
          if (currentData != null) {
            // getValue resolves environment variables in the value and pools the result.
            currentData._workingDir = new File(getValue(sLine));
          }

        } else if (sLine.startsWith("project_name=")) {
          if (currentData != null) {
            currentData._sProjectName = getValue(sLine);
          }
        } else if (sLine.startsWith("arg=")) {
          if (currentData != null) {
            // Arguments keep their order; the first is taken as the compiler when the command is
            // analysed.
            currentData._buildCommand.add(getValue(sLine));
          }

        } else if (sLine.startsWith("env=")) {
          // "env=" and "env+=" both feed the additions list; neither "env+=" nor "envFile=" lines
          // start with "env=", so the branches do not overlap.
          if (currentData != null) {
            String value = getValue(sLine);
            currentData._environment_add.add(value);
          }

        } else if (sLine.startsWith("envFile=")) {
          if (currentData != null) {
            String envPath = getValue(sLine);

            File envFile = new File(envPath);

            // A relative path is resolved against the working_dir already read for this record, so
            // working_dir must come before envFile; the bdf's own value is used here, not the
            // override applied in analyzeRecord.
            if (!envFile.isAbsolute()) {
              File workingDir = currentData._workingDir;
              if (workingDir == null) {
                Logger.getLogger().warn("Cannot obtaing working dir from bdf file " + buildDataFile + " while parsing " + sLine);
                // The loop reads its next line only at the bottom, so each skip must read it
                // itself; otherwise the same line would be handled forever.
                sLine = reader.readLine();
                continue;
              }

              envFile = new File(workingDir, envPath);
            }

            // A missing environment file is logged and left out of the record rather than failing
            // the parse.
            if (!envFile.isFile()) {
              Logger.getLogger().warn("Environment file " + envFile + " found in bdf file "
                  + buildDataFile + " while parsing " + sLine + " is invalid");
              sLine = reader.readLine();
              continue;
            }

            currentData._environment_files.add(envFile);
          }

        } else if (sLine.startsWith("env+=")) {
          if (currentData != null) {
            String value = getValue(sLine);
            currentData._environment_add.add(value);
          }

        } else if (sLine.startsWith("env-=")) {
          if (currentData != null) {
            String value = getValue(sLine);
            currentData._environment_remove.add(value);
          }
        }
        sLine = reader.readLine();
      }

      // The last record has no following header, so it is analysed after the loop.
      if (currentData != null) {
        sourceFiles.addAll(analyzeRecord(currentData, config, useCache, deepCacheDirectory, context, buildDataFile));
      }
    } catch (InvalidCompilerConfigException icce) {
      throw new ScopeComputationException(icce.getMessage(), icce);
    } catch (NativeCodeException nce) {
      throw new ScopeComputationException(nce.getMessage(), nce);
    } finally {
      // A failure to close is only logged, so it cannot hide the result or an earlier exception.
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception exc) {
          Logger.getLogger().error(exc);
        }
      }
    }

    Logger.getLogger().debug(".bdf records analyzed: " + iNumberOfRecords);
    return sourceFiles;
  }

  private static File getOverriddenWorkingDir(String overriddenWorkingDirRoot, File workDir, File buildDataFile) {
    File result = null;
    try {
      // Takes the first subdirectory, in listing order, whose real path differs from its own path
      // and whose real parent holds exactly one regular file named WORKSPACE; a null working
      // directory throws here and falls back.
      if ("@bazel".equals(overriddenWorkingDirRoot)) {
        //look for a symlinked subdirectory whose real parent contains a WORKSPACE file
        for (File dir : workDir.listFiles(f->f.isDirectory())) {
          File resolved = dir.toPath().toRealPath().toFile();
          if (!dir.equals(resolved)) {
            File resolvedParentFile = resolved.getParentFile();
            if (resolvedParentFile.listFiles(f->f.isFile() && f.getName().equals("WORKSPACE")).length==1) {
              result = resolvedParentFile;
              break;
            }
          }
        }
      } else if ("@bdf".equals(overriddenWorkingDirRoot)) {
        // The directory that holds the bdf file.
        result = buildDataFile.getAbsoluteFile().getParentFile();
      } else if ("@current".equals(overriddenWorkingDirRoot)) {
        // The working directory of this JVM.
        result = new File(System.getProperty("user.dir"));
      } else if (overriddenWorkingDirRoot.contains("=")) {
        // Splits at the first '=' only, so the replacement may itself contain '='.
        int idx = overriddenWorkingDirRoot.indexOf("=");
        String toReplace = overriddenWorkingDirRoot.substring(0, idx);
        String replacement = overriddenWorkingDirRoot.substring(idx + 1);
        // When the prefix does not match textually, the walk compares File objects, which
        // normalise separators and on Windows ignore case. Example on Windows: toReplace
        // "C:\PROJ", workDir "C:\proj\src\lib" collects "lib", "src", matches "C:\proj" and gives
        // replacement + "\src\lib".
        if (!workDir.getPath().startsWith(toReplace)) {
          //walk up the working dir until the part to replace is found, keeping the remaining path elements
          File workDirPart = workDir;
          File partToReplace = new File(toReplace);
          LinkedList<String> partToLeave = new LinkedList<String>();
          while (true) {
            if (workDirPart == null) {
              break;
            }
            if (workDirPart.equals(partToReplace)) {
              StringBuilder rest = new StringBuilder();
              // Names were collected from the leaf upward, so they are joined in reverse to
              // rebuild the path below the matched part.
              for (Iterator<String> it = partToLeave.descendingIterator(); it.hasNext();) {
                rest.append(it.next());
                if (it.hasNext()) {
                  rest.append(File.separator);
                }
              }
              result = new File(replacement, rest.toString());
              break;
            }
            partToLeave.add(workDirPart.getName());
            workDirPart = workDirPart.getParentFile();
          }
        } else {
          // Example: "/build=/home/w" turns working dir "/build/out" into "/home/w/out".
          result = new File(workDir.getPath().replace(toReplace, replacement));
        }
      } else {
        // Any other value names the directory directly; a relative one is resolved against the JVM
        // working directory.
        result = new File(overriddenWorkingDirRoot).getAbsoluteFile();
      }
    } catch (Exception e) {
      Logger.getLogger().warn("Cannot apply overridden bdf working dir: "+overriddenWorkingDirRoot,  e);
    }
    if (result==null) {
      //fallback to original value
      result = workDir;
    }
    Logger.getLogger().debug("Tried to override bdf working dir '" + workDir + "' with: " + overriddenWorkingDirRoot + ", result: " + result);
    return result;
  }

  /**
   * Turns one bdf record into zero or more source inputs; an empty list means the command was
   * rejected.
   */
  private Collection<BdfSourceFileInput> analyzeRecord(BdfRecord bdfRecord, Properties config, boolean useCache,
      File deepCacheDirectory, IResultsServiceContext context, File buildDataFile) throws InvalidCompilerConfigException, NativeCodeException,
      BdfCacheException {
    Collection<BdfSourceFileInput> result = new ArrayList<BdfSourceFileInput>();

    String[] asOrigCommand = bdfRecord.getBuildCommand();
    // Null when the record has no environment entries, because computeEnvironment returns null for
    // an empty list.
    String[] asEnvironment = bdfRecord.getEnvironment();
    String sProjectName = bdfRecord.getProjectName();
    File workingDir = bdfRecord.getWorkingDir();
    String overriddenWorkingDirRoot = context.getPreferences().getProperty("cpptest.bdf.working.dir");
    if (overriddenWorkingDirRoot!=null && !overriddenWorkingDirRoot.isEmpty()) {
      workingDir = getOverriddenWorkingDir(overriddenWorkingDirRoot, workingDir, buildDataFile);
    }

    // The per-project "compiler_id" takes precedence; the global compiler family preference is
    // used only when the project has none.
    CustomProjectData projectData = _projectDataProvider.getCustomProjectData(sProjectName);
    String sCompilerIDPattern = null;
    if (projectData != null) {
      sCompilerIDPattern = projectData.getProjectDataProperties().get("compiler_id");
    }
    if (sCompilerIDPattern == null) {
      sCompilerIDPattern = config.getProperty("cpptest.compiler.family");
    }
    //identify compiler
    String compilerID = UCompiler.getCompilerID(sCompilerIDPattern, asOrigCommand, workingDir != null ? workingDir.getAbsolutePath() : null, asEnvironment);
    if (compilerID == null) {
      //NULL means - reject this command - it does not match known compiler.
      Logger.getLogger().debug("Rejecting command line - compiler not configured: " + Arrays.asList(asOrigCommand));
      return result;
    }

    NativeOptionsFilter filter = null;
    // Native filtering is on unless the preference is explicitly something other than "true".
    if ("true".equalsIgnoreCase(config.getProperty(USE_NATIVE_FILTER_KEY, "true"))) {
      filter = _nativeFilters.get(compilerID);
      if (filter == null) {
        _nativeFilters.put(compilerID, filter = new NativeOptionsFilter(compilerID, ScopeUtil.getExtensionFilterForUncategorizedFiles(config)));
      }
    }

    if (filter == null) {
      //non-native option parsing - build commands are collected even if they are not legal build commands

      //removing first option (compiler name - it belongs to environment)
      List<String> compilerOptions = new ArrayList<String>();
      // Indexes 1 to length-2 become options. Example: ["gcc","-c","-DX","a.c"] gives options [-c,
      // -DX] and source "a.c"; a one-element command gives no options and source "".
      for (int i = 1; i < asOrigCommand.length - 1; ++i) {
        compilerOptions.add(asOrigCommand[i]);
      }

      //2. source file is last option
      String sFile = asOrigCommand.length > 1 ? asOrigCommand[asOrigCommand.length - 1] : "";

      result.add(prepareSourceFileInput(sFile, workingDir, BuildUtil.prepareBuildCommand(
          asOrigCommand[0],
          compilerOptions,
          sFile, null),
          asEnvironment, compilerID, sProjectName, useCache, deepCacheDirectory, bdfRecord._environment_files,
          bdfRecord._environment_add, bdfRecord._environment_remove));

    } else {

      //native option filtering - only build commands that are legal build commands are counted
      List<String> outCompilerOptions = new ArrayList<String>();
      List<String> outLinkerOptions = new ArrayList<String>();
      List<String> outCFiles = new ArrayList<String>();
      List<String> outCppFiles = new ArrayList<String>();
      List<String> outDefaultFiles = new ArrayList<String>();

      // Only this branch uses the working dir as a string; a record without a working_dir= line
      // passes null, which the filter accepts.
      filter.parseCommandLine(asOrigCommand, workingDir != null ? workingDir.toString() : null, outCompilerOptions, outLinkerOptions, outCFiles, outCppFiles, outDefaultFiles);
      // The language option is added only when this preference is "true"; it is asked for with
      // false for C files and true for C++ files.
      boolean bUseLanguageOption = "true".equalsIgnoreCase(config.getProperty("cpptest.input.language.option.enabled", "false"));

      for (String sFile : outCFiles) {
        result.add(prepareSourceFileInput(sFile, workingDir, BuildUtil.prepareBuildCommand(
            asOrigCommand[0],
            outCompilerOptions,
            sFile,
            bUseLanguageOption ? UCompiler.getLanguageCompilationOption(compilerID, false) : null),
            asEnvironment, compilerID, sProjectName, useCache, deepCacheDirectory, bdfRecord._environment_files,
            bdfRecord._environment_add, bdfRecord._environment_remove));
      }

      for (String sFile : outCppFiles) {
        result.add(prepareSourceFileInput(sFile, workingDir, BuildUtil.prepareBuildCommand(
            asOrigCommand[0],
            outCompilerOptions,
            sFile,
            bUseLanguageOption ? UCompiler.getLanguageCompilationOption(compilerID, true) : null),
            asEnvironment, compilerID, sProjectName, useCache, deepCacheDirectory, bdfRecord._environment_files,
            bdfRecord._environment_add, bdfRecord._environment_remove));
      }

      for (String sFile : outDefaultFiles) {
        result.add(prepareSourceFileInput(sFile, workingDir, BuildUtil.prepareBuildCommand(
            asOrigCommand[0],
            outCompilerOptions,
            sFile, null),
            asEnvironment, compilerID, sProjectName, useCache, deepCacheDirectory, bdfRecord._environment_files,
            bdfRecord._environment_add, bdfRecord._environment_remove));
      }

      // Happens for commands with no recognised source file, for example a link-only step.
      if (result.isEmpty()) {
        Logger.getLogger().debug("Build command line rejected: " + Arrays.asList(asOrigCommand));
      }
    }
    return result;
  }

  private static BdfSourceFileInput prepareSourceFileInput(final String sFile,
      File workingDir, final String[] buildCommand, final String[] environment,
      final String compilerID, final String projectName,
      boolean useCache,
      File deepCacheDirectory,
      List<File> cacheEnvFiles,
      List<String> cacheEnvAdd,
      List<String> cacheEnvRemove
      ) throws BdfCacheException {

    // Without the cache the input keeps its build data and environment in memory; with it,
    // UBdfCache gets the record's environment files, additions and removals instead of the
    // computed environment.
    File fileLocation = getFileLocation(sFile, workingDir);
    if (!useCache) {
      return new BdfSourceFileInput(fileLocation, new BuildData(buildCommand, workingDir, environment, compilerID), projectName);
    } else {
      return UBdfCache.prepareCachedSourceFileInput(fileLocation, workingDir, buildCommand, compilerID, projectName,
          deepCacheDirectory, cacheEnvFiles, cacheEnvAdd, cacheEnvRemove);
    }
  }

  /**
   * Parses string "name=value" and returns value. In case of error returns empty string.
   */
  public static String getValue(String sEntry) {
    String sValue = null;
    int iSeparator = sEntry.indexOf('=');
    if (iSeparator > 0) {
      sValue = sEntry.substring(iSeparator + 1);
      sValue = _ENVVARS_RESOLVER.resolveVariables(sValue);
    }
    //the resolved value replaces the original one, so it is pooled here too
    return sValue != null ? POOL.get(sValue) : "";
  }

  /**
   * Builds the list from file variables, then additions, then removals; each removal deletes only
   * the first entry equal to the whole string, so ["A=1","A=1"] minus "A=1" leaves one "A=1".
   */
  public static String[] computeEnvironment(Collection<File> envFiles, Collection<String> envAdd, Collection<String> envRemove) {
    List<String> environmentResult = new ArrayList<String>();

    if (envFiles != null) {
      for (File envFile : envFiles) {
        if (!envFile.isFile()) {
          Logger.getLogger().warn("Environment file " + envFile + " found does not exist, cannot be used while computing environment");
          continue;
        }

        long timeStamp = envFile.lastModified();
        EnvVarsWithTimeStamp envWithTimeStamp = _ENVIRONMENT_MAP.get(envFile);
        // Files are re-read only when their modification time differs from the cached one; the
        // cache is static and shared by all readers.
        if (envWithTimeStamp == null || envWithTimeStamp.timeStamp != timeStamp) {
          EnvironmentFileProcessor envProcessor = new EnvironmentFileProcessor(envFile);
          List<String> environment = envProcessor.getEnvVars();
          envWithTimeStamp = new EnvVarsWithTimeStamp(timeStamp, environment);
          _ENVIRONMENT_MAP.put(envFile, envWithTimeStamp);
        }

        List<String> environment = envWithTimeStamp.envVars;
        for (String envVar : environment) {
          environmentResult.add(envVar);
        }
      }
    }

    if (envAdd != null) {
      for (String envVar : envAdd) {
        environmentResult.add(envVar);
      }
    }

    if (envRemove != null) {
      for (String envVar : envRemove) {
        environmentResult.remove(envVar);
      }
    }

    // An empty list gives null, which mergeEnvironments passes through as "no explicit
    // environment".
    return mergeEnvironments(environmentResult.size() > 0
        ? environmentResult.toArray(new String[environmentResult.size()])
        : null);
  }

  /**
   * Absolute paths are kept as they are; relative ones are joined to the working directory and
   * canonicalised. A null working directory leaves the relative path as the child alone.
   */
  private static File getFileLocation(String sFile, File workingDir) {
    File fileLocation = new File(sFile);
    if (!fileLocation.isAbsolute()) {
      fileLocation = IOUtil.getCanonicalFileSymlinkSafe(new File(workingDir, fileLocation.toString()));
    }

    return fileLocation;
  }

  /**
   * If environment list is passed, this method will merge variables defined in shell environment with it.
   * @param optsEnvironment - environment definition from build options or null
   * @return merged environment or null if optsEnvironment was null
   */
  private static String[] mergeEnvironments(final String[] optsEnvironment) {
    if (optsEnvironment == null) {
      return null;
    }

    Map<String,String> merged = new LinkedHashMap<String, String>();
    Map<String,String> origNames = new HashMap<String, String>(); //original, unchanged variable names

    String[] split = null;
    String sNormalizedName = null;

    final Map<String, String> nativeEnvironment = CppTestEnvironmentUtil.getEnv();
    for (Map.Entry<String, String> entry : nativeEnvironment.entrySet()) {
      sNormalizedName = getNormalizedVarName(entry.getKey());
      merged.put(sNormalizedName, entry.getValue());
      origNames.put(sNormalizedName, entry.getKey());
    }

    for (String optsVar : optsEnvironment) {
      split = splitKeyValue(optsVar);

      sNormalizedName = getNormalizedVarName(split[0]);
      merged.put(sNormalizedName, split[1]);
      origNames.put(sNormalizedName, split[0]);
    }

    List<String> result = new ArrayList<String>(merged.size());
    for (Map.Entry<String, String> entry : merged.entrySet()) {
      String variable = origNames.get(entry.getKey());
      String value = entry.getValue();
      // A variable given without '=' has a null value and is written as its bare name.
      if (value != null) {
        variable = variable.concat("=").concat(value);
      }
      result.add(variable);
    }

    return result.toArray(new String[result.size()]);
  }

  /**
   * Windows variable names are case-insensitive, so they are upper-cased to compare; on other
   * systems names stay as given.
   */
  private static String getNormalizedVarName(final String sName) {
    if (!UArch.isWindowsOS()) {
      return sName;
    }

    if (sName == null) {
      return null;
    }

    return sName.toUpperCase();
  }

  /**
   * @param envVar - [name]=[value] or just [name]
   * @return String[2] - {name, value} - value can be null, name shouldn't be null as long as envVar has length > 0
   */
  private static String[] splitKeyValue(final String envVar) {
    // Example: "X=a=b" gives {"X","a=b"}; "=X" has its '=' at index 0, so the whole string becomes
    // the name with a null value.
    String key = null;
    String value = null;

    int split = envVar.indexOf("="); //index must be greater than 0, beacause variable names cannot be zero length
    if (split > 0) {
      key = envVar.substring(0, split); //from the start up to the =
      value = envVar.substring(split + 1); //from char after =, to the end
    } else {
      key = envVar;
      value = null;
    }
    return new String[] {key, value};
  }

  /**
   * Shared by all readers and threads, keyed by environment file, holding the variables read at a
   * given modification time.
   */
  private static final Map<File, EnvVarsWithTimeStamp> _ENVIRONMENT_MAP = new ConcurrentHashMap<File, EnvVarsWithTimeStamp>();

  /**
   * Mutable state of one bdf record, filled line by line in readBuildDataFile; the project name
   * stays "" when the record has no project_name line.
   */
  private static class BdfRecord {
    private File _workingDir = null;
    private String _sProjectName = "";

    private final List<String> _buildCommand = new ArrayList<String>();

    //this array is filled only when user requests environment
    private String[] _result_environment = null;
    List<File> _environment_files = new ArrayList<File>();
    List<String> _environment_remove = new ArrayList<String>();
    List<String> _environment_add = new ArrayList<String>();

    public BdfRecord() {
    }

    public String[] getBuildCommand() {
      return _buildCommand.toArray(new String[_buildCommand.size()]);
    }

    public File getWorkingDir() {
      return _workingDir;
    }

    /**
     * Synchronized so concurrent callers see one computed environment; once a non-null result is
     * stored it is returned on every later call.
     */
    public synchronized String[] getEnvironment() {
      if (_result_environment != null) {
        return _result_environment;
      }
      return _result_environment = BdfFileReader.computeEnvironment(_environment_files, _environment_add, _environment_remove);
    }

    public String getProjectName() {
      return _sProjectName;
    }
  }

  /**
   * Pairs the variables read from a file with the modification time they were read at, so
   * computeEnvironment can tell when to read the file again.
   */
  private static class EnvVarsWithTimeStamp {
    long timeStamp = 0;
    List<String> envVars = null;

    EnvVarsWithTimeStamp(long time, List<String> env) {
      timeStamp = time;
      envVars = env;
    }
  }

  /**
   * Reads its file once at construction; only lines starting with "env=" are kept, with that
   * prefix removed and the rest pooled. After a read error the variables read so far are kept.
   */
  private static class EnvironmentFileProcessor {
    private final List<String>_variables;
    private final File _environmentFile;

    public EnvironmentFileProcessor(File environmentFile) {
      _environmentFile = environmentFile;
      _variables = new ArrayList<String>();

      prepareData();
    }

    private boolean prepareData() {
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new FileReader(_environmentFile));

        for (String sLine = reader.readLine(); sLine != null; sLine = reader.readLine()) {
          if (sLine.startsWith("env=")) {
            _variables.add(POOL.get(sLine.substring("env=".length())));
          }
        }
      } catch(IOException ioe) {
        Logger.getLogger().error(ioe);

      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException ioe) {
            Logger.getLogger().error(ioe);
          }
        }
      }

      return true;
    }

    public List<String> getEnvVars() {
      return _variables;
    }
  }

  /**
   * Resolver used by getValue to expand environment variables in bdf values.
   */
  private static final EnvironmentVariableResolver _ENVVARS_RESOLVER = EnvironmentVariableResolver.defaultInstance();
}
