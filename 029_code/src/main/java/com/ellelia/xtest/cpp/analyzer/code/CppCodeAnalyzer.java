/*
 * Runs static analysis over a scope of C/C++ sources by launching an external analyzer process
 * once per source file, with several files running in parallel. attachAnalyzer writes one global
 * .psrc configuration from the enabled shared analyzer clients. It then passes a JobIterator,
 * which yields one AnalyzeSingleFileJob per accepted source that has a compiler ID, to a
 * Parallelizer, and the Parallelizer calls doJob back on worker threads. doJob gathers per-source
 * client configuration, writes a per-file config, runs the process through runCpptestCC, and
 * reports setup problems, updates caches and notifies clients. isEnabled must fill the client list
 * first: with an empty list no global config is written and nothing is analyzed.
 */
package com.ellelia.xtest.cpp.analyzer.code;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.analyzers.api.IAnalyzerStatisticsResult;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.api.analyzer.ISharedCodeAnalyzerClient;
import com.ellelia.xtest.cpp.api.analyzer.ISharedCodeAnalyzerClientWithTimeout;
import com.ellelia.xtest.cpp.api.build.IBuildData;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.IOutsideScopeHeaderProvider;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.api.scope.ITextAnalysisHeaderProvider;
import com.ellelia.xtest.cpp.util.CppTestEnvironmentUtil;
import com.ellelia.xtest.cpp.util.EncodingUtil;
import com.ellelia.xtest.cpp.util.FileEncodingUtil;
import com.ellelia.xtest.cpp.util.IStaticAnalyzerConsts;
import com.ellelia.xtest.cpp.util.IncrementalAnalysisUtil;
import com.ellelia.xtest.cpp.util.ProfilerUtil;
import com.ellelia.jtest.util.ServiceHelper;
import com.ellelia.xtest.cpp.util.build.CustomProjectData;
import com.ellelia.xtest.cpp.util.build.CustomProjectDataProvider;
import com.ellelia.xtest.cpp.util.build.MacrosProcessorUtil;
import com.ellelia.xtest.cpp.util.build.UCompiler;
import com.ellelia.xtest.cpp.util.commandline.UCommandLine;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.config.UCodeParsingProblems;
import com.ellelia.xtest.cpp.util.config.UCpptestProperties;
import com.ellelia.xtest.cpp.util.natives.LTMDataFilter;
import com.ellelia.xtest.cpp.util.natives.NativeCodeException;
import com.ellelia.xtest.cpp.util.options.ICppOptionConstants;
import com.ellelia.xtest.cpp.util.process.Parallelizer;
import com.ellelia.xtest.cpp.util.process.ProcessOutputWriter;
import com.ellelia.xtest.cpp.util.process.ProcessRunner;
import com.ellelia.xtest.cpp.util.process.UExitCodes;
import com.ellelia.xtest.cpp.util.results.SetupResult;
import com.ellelia.xtest.cpp.util.scope.IncludesProcessor;
import com.ellelia.xtest.cpp.util.scope.ProjectSourceFileInput;
import com.ellelia.xtest.cpp.util.scope.ScopeUtil;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.cpp.util.tool.VersionUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scope.api.ScopeAttributes;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.IParasoftLicensedService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Serves as both the analyzer service and the Parallelizer worker. The console and results context
 * stored by attachAnalyzer are read later by doJob and runCpptestCC on worker threads, and console
 * output from those threads is serialized through the static _CONSOLE_LOCK.
 */
public class CppCodeAnalyzer implements IAnalyzerService, Parallelizer.IWorker, IParasoftLicensedService {

  /**
   * Returns true only when the enabled property is "true" (ignoring case) and at least one shared
   * client reports itself enabled. The client list is collected only while it is empty, so once
   * filled, later calls return its state without asking the clients again.
   */
  @Override
  public boolean isEnabled(ITestConfigurationServiceContext context, IConsole console) {
    // A missing property yields null, which equalsIgnoreCase treats as unequal, so the analyzer is
    // disabled by default.
    if (!"true".equalsIgnoreCase(context.getPreferences().getProperty(ENABLED_KEY))) {
      Logger.getLogger().info("CodeAnalyzer disabled in localsettings (" + ENABLED_KEY + "=true to enable)");
      return false;
    }

    if (_enabledSharedAnalyzerClients.isEmpty()) {
      Collection<ISharedCodeAnalyzerClient> sharedAnalyzerClients = ServiceUtil.getServices(ISharedCodeAnalyzerClient.class);
      // ServiceUtil may return null when no client service is registered; the list then stays
      // empty and the method returns false.
      if (sharedAnalyzerClients != null) {
        // collect only the clients that are enabled
        for (ISharedCodeAnalyzerClient client : sharedAnalyzerClients) {
          if (client.isEnabled(context, console)) {
            _enabledSharedAnalyzerClients.add(client);
          }
        }
      }
    }

    return !_enabledSharedAnalyzerClients.isEmpty();
  }

  @Override
  public IAnalyzerInfo getAnalyzerInfo() {
    return SOURCE_ANALYZER_INFO;
  }

  /**
   * Runs the whole analysis synchronously and returns exactly one statistics result carrying the
   * elapsed time, whatever happened. Each failure is turned into a setup result and a console line
   * rather than propagated, and jobStatus is marked all-done on every path so anything waiting on
   * it is released.
   */
  @Override
  public Iterable<IResult> attachAnalyzer(
    Iterable<ITestableInput> scope,
    IResultsServiceContext context,
    IProgressMonitor progress) {

    // These fields must be set before the Parallelizer starts, because doJob and runCpptestCC read
    // them from worker threads.
    _context = context;
    _analysisConsole = ConsoleServiceUtil.getConsoleSafe(context);

    Iterable<IResult> results = null;
    Logger.getLogger().info("Starting SourceAnalyzer...");

    long startTime = System.currentTimeMillis();
    IPerformanceMeter meter = ProfilerUtil.getProfiler("C++test Analyzers Profiler").getMeter(CppCodeAnalyzer.class, "CppCodeAnalyzer.attachAnalyzer"); //$NON-NLS-1$
    meter.start();

    // The session directory is keyed by this package name; it holds the global config, and
    // temporary per-file configs are later created in it too. The mkdirs result is not checked.
    File sessionDir = ConfigurationUtil.getDataStorage(context.getPreferences(), this.getClass().getPackage().getName());
    sessionDir.mkdirs();

    JobStatus jobStatus = new JobStatus();
    try {
      // Legacy header mode changes how starting points are written into the global config (see
      // createGlobalConfigFile).
      boolean legacyMode = "true".equalsIgnoreCase(context.getPreferences().getProperty("cpptest.scope.headers.test.once.legacy.strategy"));

      UCodeParsingProblems.reportDeprecatedSettings(context, _analysisConsole);
      String sCodeParsingProblemsMode = UCodeParsingProblems.getCodeParsingProblemsMode(context);

      // Returns null when no client contributed any global configuration; in that case no job is
      // run and only the done flag is set below.
      File globalConfig = createGlobalConfigFile(
        sessionDir,
        context,
        legacyMode,
        scope,
        _enabledSharedAnalyzerClients,
        UCodeParsingProblems.isBreakAnalysisOnParsingErrors(sCodeParsingProblemsMode));

      if (globalConfig != null) {
        // Boolean.getBoolean reads a JVM system property, absent meaning false, so by default the
        // global config is removed when the JVM exits.
        if (!Boolean.getBoolean("com.ellelia.xtest.cpp.psrc.preserve")) {
          globalConfig.deleteOnExit();
        }

        try {
          _analysisConsole.writeln(Messages.getFormatted(Messages.SourceAnalyzer_STARTING_CODE_ANALYSIS,
            new Object[] {context.getTestConfiguration().getName()}));

          // SharedData is the single object every job sees: directories, the global config, the
          // context, the enabled clients, the job status and the parse-problem reporting mode.
          AnalyzeSingleFileJob.SharedData sharedData =
            new AnalyzeSingleFileJob.SharedData(
              sessionDir,
              globalConfig,
              context,
              _enabledSharedAnalyzerClients,
              jobStatus,
              CustomProjectDataProvider.getInstance(),
              UCodeParsingProblems.isReportParsingProblems(sCodeParsingProblemsMode));

          // Prepare jobs
          JobIterator jobIter = new JobIterator(scope, sharedData, _analysisConsole);

          // Process and wait until done
          new Parallelizer(jobIter, this, context).run();

          // Display some info to the console...
          int iTotalFilesChecked = calculateTotalFilesChecked(jobStatus.getFinishedJobs());

          _analysisConsole.writeln(Messages.getFormatted(Messages.SourceAnalyzer_CODE_ANALYSIS_DONE,
            new Object[] {context.getTestConfiguration().getName(), iTotalFilesChecked}));
        } catch (Throwable thr) {
          // Any throwable raised while jobs run, including errors, becomes a severity-2 setup
          // result, a logged stack trace and a console line; the finally block below still marks
          // all jobs done.
          String sErrorMessage = Messages.SourceAnalyzer_ERROR_UNEXPECTED_PROBLEM_OCCURED_DURING_CA;
          context.reportSetupResult(new SetupResult(sErrorMessage, 2,
            Messages.SourceAnalyzer_PROBLEM_CATEGORY));
          Logger.getLogger().error(thr);
          _analysisConsole.writeln(sErrorMessage);
        } finally {
          jobStatus.setAllJobsDone(true);
        }
      } else {
        jobStatus.setAllJobsDone(true);
      }
    } catch (Exception exc) {
      // Reached mainly when writing the global config fails with an IOException, before any job
      // was started.
      String sErrorMessage = Messages.SourceAnalyzer_ERROR_UNEXPECTED_PROBLEM_OCCURED_DURING_CA;
      context.reportSetupResult(new SetupResult(sErrorMessage, 2,
        Messages.SourceAnalyzer_PROBLEM_CATEGORY));
      Logger.getLogger().error(exc);
      _analysisConsole.writeln(sErrorMessage);
      jobStatus.setAllJobsDone(true);
    }

    // Time is measured from the start even on failure paths, so the statistics result always
    // carries a duration.
    final long analysisTime = System.currentTimeMillis() - startTime;
    results = Collections.singleton((IResult) new IAnalyzerStatisticsResult() {

      @Override
      public String getMessage() {
        return SOURCE_ANALYZER_INFO.getMessage();
      }

      @Override
      public long getTime() {
        return analysisTime;
      }

      @Override
      public String getId() {
        return SOURCE_ANALYZER_INFO.getId();
      }

      @Override
      public String getAnalysisType() {
        // The analysis type string reported for this result differs from the "pre-analysis" type
        // advertised in SOURCE_ANALYZER_INFO.
        return "static";
      }
    });

    Logger.getLogger().info("SourceAnalyzer finished [" + analysisTime + " ms]");
    meter.stop();
    return results;
  }

  /**
   * Analyzes one source file. Per-source client config is collected first; a null result means no
   * client wants this file and it is reported as up to date without running anything. Otherwise
   * the process runs, and when errors are suppressed and PPRO failed it runs once more in CWC-only
   * mode. A non-null status is a setup problem, reported to the log or console; null means
   * success. Caches are updated and the clients that supplied config are notified. setJobDone is
   * always called.
   */
  @Override
  public void doJob(Object jobObject, String sWorkerId) {
    IPerformanceMeter meter = ProfilerUtil.getProfiler("C++test Analyzers Profiler").getMeter(CppCodeAnalyzer.class, "CppCodeAnalyzer.doJob"); //$NON-NLS-1$
    meter.start();

    if (jobObject instanceof AnalyzeSingleFileJob) {
      AnalyzeSingleFileJob job = (AnalyzeSingleFileJob)jobObject;
      // All process output for this file is collected into this file through the
      // ProcessOutputWriter created below.
      File cpptestccOutput = new File(job.getFileDataDir(), "cpptestcc.out");

      // Suppress mode is the opposite of the verbose setting; it enables the PPRO retry and sends
      // most failure output to the log instead of the console.
      boolean suppressErrorMode = !job.getSharedData().isAnalyzerVerboseEnabled();
      ProcessOutputWriter outputWriter = null;
      try {
        { // run cpptestcc
          boolean headerTestingLegacyMode = ScopeUtil.isScopeHeadersLegacyMode(job.getSharedData().getPreferences());
          // Filled as a side effect of getClientsConfigurationForSource with only the clients that
          // returned configuration; only these are notified at the end.
          Collection<ISharedCodeAnalyzerClient> enabledClients = new HashSet<ISharedCodeAnalyzerClient>();
          Collection<String> clientsConfig = getClientsConfigurationForSource(job, cpptestccOutput, enabledClients);
          String sFileDisplayName = ScopeUtil.getSourceFileDisplayName(job.getSource());
          if (clientsConfig != null) {
            IBuildData buildData = job.getSource().getBuildData();
            String[] asBuildCommand = buildData.getBuildCommand();
            File workingDir = buildData.getWorkingDir();
            String[] environment = buildData.getEnvironment();
            // Without a non-empty build command and a working directory nothing runs, no cache is
            // updated and no client is notified; only an error is logged.
            if (asBuildCommand != null && asBuildCommand.length > 0 && workingDir != null) {
              long startTime = System.currentTimeMillis();

              // Caps the output lines the writer keeps; a non-numeric property value falls back to
              // 10 with a warning.
              int printedLines = 10;

              try {
                printedLines =
                  Integer.parseInt(job.getSharedData().getPreferences().getProperty("cpptest.output.error.max.lines",
                    "10"));
              } catch (NumberFormatException e) {
                Logger.getLogger().warn("Invalid STDERR out printed lines number", e);
              }

              outputWriter = new ProcessOutputWriter(cpptestccOutput, printedLines);

              // Null when no client entry is the "<ppro>" placeholder; in that case the PPRO cache
              // is not updated afterwards.
              Collection<String> pproConfig = getPProConfig(job, clientsConfig);

              // run cpptestcc
              UExitCodes.ProcessStatus status =
                runCpptestCC(job, sWorkerId, outputWriter, asBuildCommand, workingDir, environment, sFileDisplayName,
                  false, suppressErrorMode, headerTestingLegacyMode, clientsConfig, pproConfig);

              // The retry happens only in suppress mode and only when the failing tool was PPRO;
              // the second run passes rerunCwcOnly=true, which disables IPRO and PPRO in the local
              // config and skips the progress display.
              if (status != null && suppressErrorMode && status.tool == UExitCodes.CpptestCCTool.ppro) { // retrying PPRO failure
                Logger.getLogger()
                  .warn(
                    UExitCodes.getVerboseModePrefix(status) + "PPRO failed (exit code: " + status.exitCode + "): "
                      + status.exitMessage);
                Logger.getLogger()
                  .info(
                    UExitCodes.getVerboseModePrefix(status)
                      + "CPPTESTCC will be re-run in CWC only mode (without IPRO and PPRO)");

                status =
                  runCpptestCC(job, sWorkerId, outputWriter, asBuildCommand, workingDir, environment, sFileDisplayName,
                    true, suppressErrorMode, headerTestingLegacyMode, clientsConfig, pproConfig);
              }

              // Reaching here means the last run failed, whether it was the first run or the
              // CWC-only retry. outputWriter cannot be null here, since a status only comes from a
              // run that used it.
              if (status != null) { // setup problem occured (both default mode and mode with preprocessor resumed)
                Logger.getLogger().debug("Cpptestcc finished with status:\n" + status);
                // Only a CWC timeout gets a custom message; for every other status the common
                // message from UExitCodes is used.
                String customMessage = getSetupProblemMessage(job, status, sFileDisplayName);
                String sMessage = (customMessage != null) ? customMessage : UExitCodes.getCommonMessage(
                  Messages.SourceAnalyzer_CODE_ANALYSIS, sFileDisplayName, status);
                Logger.getLogger().warn(sMessage);

                String customDetailedMessage = getSetupProblemDetailedMessage(job, status);
                String detailedMessage = (customDetailedMessage != null) ? customDetailedMessage : status.exitMessage;

                // In suppress mode a status that UExitCodes marks as not printable is only logged
                // with its collected output, and no setup result is reported for it.
                if (suppressErrorMode && !UExitCodes.isPrintErrors(status)) { // suppress errors
                  if (outputWriter.collectedLines() > 0) {
                    Logger.getLogger()
                      .info(UExitCodes.getVerboseModePrefix(status) + outputWriter.getContents());
                  }
                } else {
                  // Severity 0, 1 and 2 pick the INFO, WARNING and ERROR patterns; any other value
                  // is logged and handled as 2, so the setup result below always gets one of the
                  // three.
                  int severity = UExitCodes.getSeverity(status);

                  String sMessagePattern;
                  switch (severity) {
                    case 0: {
                      sMessagePattern = Messages.INFO;
                      break;
                    }
                    case 1: {
                      sMessagePattern = Messages.WARNING;
                      break;
                    }
                    case 2: {
                      sMessagePattern = Messages.ERROR;
                      break;
                    }
                    default: {
                      Logger.getLogger().warn("Not supported severity of setup problem: " + severity);
                      sMessagePattern = Messages.ERROR;
                      severity = 2;
                    }
                  }

                  // Holding the lock keeps the separator, message, details and closing separator
                  // of one file together when several workers report at once.
                  synchronized (_CONSOLE_LOCK) { // write problem description into console
                    _analysisConsole.separator(MessageSeverity.HIGH);
                    _analysisConsole.writeln(Messages.getFormatted(sMessagePattern, new Object[] {sMessage}),
                      MessageSeverity.HIGH);
                    _analysisConsole.writeln(detailedMessage, MessageSeverity.HIGH);
                    _analysisConsole.separator(MessageSeverity.HIGH);
                  }

                  // reports setup problem and register affected file
                  job.getSharedData().reportSetupResult(
                    UExitCodes.getCommonSetupResult(sMessage, detailedMessage, status, severity,
                      ((AnalyzeSingleFileJob)jobObject).getSource()));
                }
              } else if (outputWriter.collectedLines() > 0) { // no problem returned, but some output
                // A successful run that printed something: the output goes to the console in
                // verbose mode and to the log with a prefix in suppress mode.
                String contents = outputWriter.getContents();
                if (!suppressErrorMode) { // full prompt mode - copy all to output
                  _analysisConsole.writeln(contents);
                } else { // verbose mode: print with prefix to debug log
                  Logger.getLogger().info(UExitCodes.getVerboseModePrefix(status) + contents);
                }
              }

              // Caches are refreshed after success, or after a failure whose raw exit code
              // IncrementalAnalysisUtil still accepts for the up-to-date cache, so later runs can
              // skip IPRO and PPRO.
              if (status == null
                || IncrementalAnalysisUtil.shouldUpdateUpToDateCache(status.rawExitCode, job.getSharedData().getContext())) {
                // update IPRO cache
                IncludesProcessor.updateCache(job.getSource(), job.getSharedData().getPreferences());
                // update PPRO cache
                if (pproConfig != null) {
                  MacrosProcessorUtil.updateCache(job.getSource(), job.getSharedData().getPreferences());
                }
              }

              // Each notified client receives the raw exit code of the last run, or 0 when it
              // succeeded.
              for (ISharedCodeAnalyzerClient client : enabledClients) {
                client.notifyCodeAnalyzerFinished(job.getSource(), job.getSharedData().getContext(),
                  status != null ? status.rawExitCode : 0);
              }

              Logger.getLogger().info(
                job.getSource().getName() + " checked [" + (System.currentTimeMillis() - startTime) + " ms]"); //$NON-NLS-1$
            } else {
              Logger.getLogger().error("Incomplete build data detected.");
            }
          } else {
            // Reached when no client returned configuration for this source.
            _analysisConsole.writeln(Messages.getFormatted(Messages.SourceAnalyzer_CODE_ANALYSIS_UP_TO_DATE,
              new Object[] {sFileDisplayName}));
          }
        }
      } catch (NativeCodeException nce) {
        // A NativeCodeException gets the same setup result as any other failure, and in addition
        // its message and a hint are printed to the console.
        String sErrorMessage = Messages.getFormatted(Messages.SourceAnalyzer_ERROR_UNEXPECTED_PROBLEM_OCCURED_WHEN_CHECKING,
          new Object[] {job.getSource().getName()});

        // reports setup problem and register affected file
        job.getSharedData().reportSetupResult(
          new SetupResult(sErrorMessage, 2, Messages.SourceAnalyzer_PROBLEM_CATEGORY));

        Logger.getLogger().error(nce);
        if (_analysisConsole != null) {
          synchronized (_CONSOLE_LOCK) {
            _analysisConsole.writeln(sErrorMessage);
            _analysisConsole.writeln(Messages.getFormatted(Messages.ERROR, new Object[] {nce.getMessage()}));
            NativeCodeException.printHintToConsole(_analysisConsole);
            _analysisConsole.separator();
          }
        }
      } catch (Throwable thr) {
        // Any other throwable is reported as a severity-2 setup result for this file; other jobs
        // keep running.
        String sErrorMessage = Messages.getFormatted(Messages.SourceAnalyzer_ERROR_UNEXPECTED_PROBLEM_OCCURED_WHEN_CHECKING,
          new Object[] {job.getSource().getName()});

        // reports setup problem and register affected file
        job.getSharedData().reportSetupResult(
          new SetupResult(sErrorMessage, 2, Messages.SourceAnalyzer_PROBLEM_CATEGORY));

        Logger.getLogger().error(thr);
        if (_analysisConsole != null) {
          synchronized (_CONSOLE_LOCK) {
            _analysisConsole.writeln(sErrorMessage);
            _analysisConsole.separator();
          }
        }
      } finally {
        // Marking the job done in finally means a failed file is still counted as finished, so
        // calculateTotalFilesChecked includes it.
        job.setJobDone();
        if (outputWriter != null) {
          outputWriter.close();
        }
      }
    } else {
      // Objects other than AnalyzeSingleFileJob are logged and skipped; the meter is still
      // stopped.
      Logger.getLogger().error("Cannot do this type of job " + jobObject);
    }
    meter.stop();
  }

  /**
   * Counts each finished source once plus each accepted header once, even when several sources
   * include the same header. For example, three sources that all include the same two accepted
   * headers give 3 + 2 = 5. Deduplication relies on the equals and hashCode of the header scope
   * objects.
   */
  private static int calculateTotalFilesChecked(List<AnalyzeSingleFileJob> finishedJobs) {
    Set<IHeaderFileScope> headers = new HashSet<IHeaderFileScope>();
    for (AnalyzeSingleFileJob job : finishedJobs) {
      for (IHeaderFileScope header : job.getSource().getHeaderFiles()) {
        if (ScopeAttributes.isAccepted(header)) {
          headers.add(header);
        }
      }
    }
    return finishedJobs.size() + headers.size();
  }

  /**
   * Returns a custom message only when CWC exited with code 8; null tells doJob to use the common
   * UExitCodes message.
   */
  private String getSetupProblemMessage(AnalyzeSingleFileJob job, UExitCodes.ProcessStatus status, String sFileDisplayName) {
    // exit code 8 of CWC signals a timeout
    if (status.tool == UExitCodes.CpptestCCTool.cwc && status.exitCode == 8) {
      return Messages.getFormatted(Messages.SourceAnalyzer_TIMEOUT_DETECTED, new Object[] {sFileDisplayName});
    }

    return null;
  }

  /**
   * Builds the timeout details only for CWC exit code 8, otherwise returns null. It appends the
   * configured timeout, then reads the per-file performance log written during the run. Each line
   * is split at its first '|' into a file and a time; for example "a.cpp|120" becomes a.cpp mapped
   * to 120. The per-file times are ordered from highest to lowest, and every client that
   * implements the timeout interface maps them to rule times, with 3 passed as the last argument.
   * The rule times are merged, sorted and listed, then the summary is appended.
   */
  private String getSetupProblemDetailedMessage(AnalyzeSingleFileJob job, UExitCodes.ProcessStatus status)
    throws IOException {

    StringBuilder detailedMessage = null;
    if (status.tool == UExitCodes.CpptestCCTool.cwc && status.exitCode == 8) {
      detailedMessage = new StringBuilder();
      detailedMessage.append(Messages.getFormatted(Messages.SourceAnalyzer_TIMEOUT_DETAILS, new Object[] {
        "cpptest.analyzer.source.timeout",
        job.getSharedData().getContext().getPreferences().getProperty("cpptest.analyzer.source.timeout")}));
      detailedMessage.append(UString.getLineSeparator());

      File rulesPerformanceFile = new File(job.getFileDataDir(), _RULES_PERFORMANCE_FILE);
      // The sorted copy below is collected into a LinkedHashMap so the descending time order
      // survives; a plain toMap would not keep that order for the clients.
      Map<File, Integer> path2time = Files.lines(rulesPerformanceFile.toPath())
        .collect(Collectors.toMap(s -> new File(s.substring(0, s.indexOf('|'))), s -> Integer.valueOf(s.substring(s.indexOf('|') + 1))));
      // sort by time in reverse order
      @SuppressWarnings("unchecked")
      Map<File, Integer> sortedByTime = path2time.entrySet().stream()
        .sorted(Map.Entry.<File, Integer> comparingByValue(Comparator.reverseOrder()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
          (oldValue, newValue) -> oldValue, LinkedHashMap::new));

      Collection<ISharedCodeAnalyzerClient> clients = job.getSharedData().getSharedAnalyzerClients();
      Logger.getLogger().debug("CWC Timeout detected while analyzing file " + job.getSource().getFileLocation()
        + ". Detailed info from:" + rulesPerformanceFile.getAbsolutePath());
      Map<String, Integer> ruleIds2Time = new HashMap<String, Integer>();
      for (ISharedCodeAnalyzerClient client : clients) {
        if (client instanceof ISharedCodeAnalyzerClientWithTimeout) {
          // When two clients return the same rule ID, putAll keeps the time from the client
          // iterated last.
          ruleIds2Time.putAll(((ISharedCodeAnalyzerClientWithTimeout)client).getRuleIds2Time(job.getSharedData().getContext(), sortedByTime, 3));
        }
      }

      // Rules with a time of zero or less are dropped, and the rest are ordered from slowest to
      // fastest for display.
      Map<String, Integer> ruleIds2TimeSorted = ruleIds2Time.entrySet().stream()
        .filter(entry -> entry.getValue() > 0)
        .sorted(Map.Entry.<String, Integer> comparingByValue(Comparator.reverseOrder()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
      // When no rule has a positive time, only the timeout details and the summary appear.
      if (ruleIds2TimeSorted.size() > 0) {
        detailedMessage.append(Messages.SourceAnalyzer_TIMEOUT_RULES).append(UString.getLineSeparator());
        for (Map.Entry<String, Integer> ruleId2Time : ruleIds2TimeSorted.entrySet()) {
          detailedMessage
            .append(Messages.getFormatted(Messages.SourceAnalyzer_TIMEOUT_ENTRY,
              new Object[] {ruleId2Time.getKey(), ruleId2Time.getValue().toString()}))
            .append(UString.getLineSeparator());
        }
      }
      detailedMessage.append(Messages.SourceAnalyzer_TIMEOUT_SUMMARY);
    }

    return detailedMessage != null ? detailedMessage.toString() : null;
  }

  /**
   * Assembles and runs one analyzer process: prefix command, the cpptestcc1 executable, the global
   * and local configs, any extra psrc files, and then the compiler command, either inline after
   * "--" or through a temporary file. Stdout and stderr both go to outputWriter. The exit code and
   * collected output are turned into a status by UExitCodes, and doJob treats null as success. The
   * temporary local config and compiler command file are deleted in finally unless the preserve
   * property is set.
   */
  private UExitCodes.ProcessStatus runCpptestCC(
    AnalyzeSingleFileJob job,
    String sWorkerId,
    ProcessOutputWriter outputWriter,
    String[] asBuildCommand,
    File workingDir,
    String[] environment,
    String sFileDisplayName,
    boolean rerunCwcOnly,
    boolean suppressErrorMode,
    boolean headerTestingLegacyMode,
    Collection<String> clientsConfig,
    Collection<String> pproConfig)
    throws IOException, NativeCodeException {

    File configFile = null;
    File compilerCommandFile = null;

    try {
      // The local config is rebuilt on each call, so the CWC-only retry gets its own file with
      // IPRO and PPRO switched off.
      configFile = createLocalConfigFile(job, rerunCwcOnly, headerTestingLegacyMode, clientsConfig, pproConfig);
      List<String> cpptestccCommand = new ArrayList<String>();

      cpptestccCommand.addAll(UCommandLine.getPrefixCommandForCpptestcc(workingDir.getAbsolutePath()));
      cpptestccCommand.add(new File(CppTestEnvironmentUtil.getCppTestExecutablesDir(), "cpptestcc1").getPath());
      // Both the global and the per-file config are passed as config-file options, the global one
      // first.
      cpptestccCommand.add(ICppOptionConstants.OPT_CONFIG_FILE.getCommandLineFormat(
        new String[] {job.getSharedData().getGlobalConfigFile().getAbsolutePath()}));
      cpptestccCommand.add(ICppOptionConstants.OPT_CONFIG_FILE.getCommandLineFormat(
        new String[] {configFile.getAbsolutePath()}));

      // The property may name several files separated by ';'; see handlePsrcFiles.
      String enginePsrcFiles = job.getSharedData().getPreferences().getProperty("cpptest.config.psrc.file");
      handlePsrcFiles(enginePsrcFiles, cpptestccCommand);

      // Project-specific psrc files are added only for sources that come from a project with
      // custom project data.
      if (job.getSource() instanceof ProjectSourceFileInput) {
        String sProjectName = ((ProjectSourceFileInput)job.getSource()).getProjectName();
        CustomProjectData customProjectData =
          job.getSharedData().getCustomProjectDataProvider().getCustomProjectData(sProjectName);
        if (customProjectData != null) {
          handlePsrcFiles(customProjectData.getProjectDataProperties().get("psrc"), cpptestccCommand);
        }
      }

      List<String> compilerCommand = new ArrayList<String>();

      String sCompilerWrapper = job.getSharedData().getContext().getPreferences().getProperty("cpptest.compiler.wrapper");
      // A blank or whitespace-only wrapper is ignored; otherwise it becomes the first word of the
      // compiler command.
      if (!UString.isEmptyStringTrimmed(sCompilerWrapper)) {
        compilerCommand.add(sCompilerWrapper);
      }
      compilerCommand.addAll(Arrays.asList(asBuildCommand));
      Logger.getLogger().info(sWorkerId + "(compiler command):" + compilerCommand.toString());

      // The console shows the command in "--" form even when the real command passes the compiler
      // command through a file; the CWC-only retry prints nothing here.
      if (!rerunCwcOnly) { // display progress in standard mode
        List<String> displayCommand = new ArrayList<String>();
        displayCommand.addAll(cpptestccCommand);
        displayCommand.add("--");
        displayCommand.addAll(compilerCommand);
        synchronized (_CONSOLE_LOCK) {
          _analysisConsole.separator(MessageSeverity.LOW);
          _analysisConsole.writeln(Messages.getFormatted(Messages.SourceAnalyzer_CHECKING, new Object[] {sFileDisplayName}));
          _analysisConsole.writeln(displayCommand.toString(), MessageSeverity.LOW);
          _analysisConsole.separator(MessageSeverity.LOW);
        }
      }

      // By default the system property is absent, so the compiler command is written one argument
      // per line into a temp file and passed by option instead of inline.
      if (Boolean.getBoolean("cpptest.compiler.command.separator.enabled")) {
        cpptestccCommand.add("--");
        cpptestccCommand.addAll(compilerCommand);
      } else {
        compilerCommandFile = createTempConfigFile(job.getSharedData().getSessionDataDir(), compilerCommand);
        cpptestccCommand.add(
          IStaticAnalyzerConsts.OPT_COMPILER_COMMAND_FILE.getCommandLineFormat(new String[] {compilerCommandFile.getAbsolutePath()}));
      }

      Logger.getLogger().info(sWorkerId + "(cpptestcc command):" + cpptestccCommand.toString());

      ProcessRunner runner =
        new ProcessRunner(cpptestccCommand, workingDir.getAbsolutePath(), environment, _context.getPreferences());

      // Both streams share one writer, so the collected contents interleave stdout and stderr in
      // arrival order.
      runner.setStderrWriter(outputWriter, false, false);
      runner.setStdoutWriter(outputWriter, false, false);
      runner.runProcess();

      int exitCode = runner.getExitCode();
      // The status is derived from the exit code together with the collected output, and
      // statistics are recorded for every run, including the retry.
      UExitCodes.ProcessStatus status = UExitCodes.handleCpptestCCExitCode(exitCode, outputWriter.getContents());

      UExitCodes.CpptestCCStatistics.processFinished(status, suppressErrorMode);
      return status;

    } finally {
      // The same preserve property as the global config keeps these temp files for inspection; by
      // default they are deleted even when the run threw.
      if (configFile != null && !Boolean.getBoolean("com.ellelia.xtest.cpp.psrc.preserve")) {
        configFile.delete();
      }
      if (compilerCommandFile != null && !Boolean.getBoolean("com.ellelia.xtest.cpp.psrc.preserve")) {
        compilerCommandFile.delete();
      }
    }
  }

  @Override
  public boolean isLicenseEnabled(IParasoftServiceContext context) {
    return true;
  }

  /**
   * Builds the global config entries: an optional CWC timeout, fixed output and error-handling
   * options, each client's global configuration and, in legacy mode, the accepted scope files as
   * starting points. It writes a temp file only when at least one client returned non-null
   * configuration, otherwise it returns null.
   */
  private static File createGlobalConfigFile(
    File directory,
    ITestConfigurationServiceContext context,
    boolean headersTestinglegacyMode,
    Iterable<ITestableInput> scope,
    Collection<ISharedCodeAnalyzerClient> sharedAnalyzerClients,
    boolean bBreakOnParseErrors)
    throws IOException {

    List<String> configEntries = new ArrayList<String>();
    // A non-integer or negative timeout becomes "0": "-5" and "abc" both give 0, while "30" is
    // kept. When the property is absent, no timeout entry is written at all.
    String cwcAnalyzerTimeout = context.getPreferences().getProperty("cpptest.analyzer.source.timeout");
    if (cwcAnalyzerTimeout != null) {
      boolean validTimeout = false;
      try {
        int timeout = Integer.parseInt(cwcAnalyzerTimeout);
        if (timeout >= 0) {
          validTimeout = true;
        }
      } catch (NumberFormatException e) {
        Logger.getLogger().debug(e);
      }

      if (!validTimeout) {
        Logger.getLogger().debug("Cwc analyzer timeout contains invalid value: " + cwcAnalyzerTimeout + ". Changing to 0");
        cwcAnalyzerTimeout = Integer.toString(0);
      }

      Logger.getLogger().debug("Setting cwc analyzer timeout to " + cwcAnalyzerTimeout);
      configEntries.add(IStaticAnalyzerConsts.OPT_CWC_ANALYZER_TIMEOUT.getPsrcFormat(new String[] {cwcAnalyzerTimeout}));
    }
    configEntries.add(IStaticAnalyzerConsts.OPT_ERROR_FORMAT.getPsrcFormat(new String[] {"<->\\n<F>%F\\n<c>%c\\n<b>%b\\n<l>%l\\n<k>%k\\n<s>%ss\\n<N>%N\\n<f>%sf\\n<L>%sl\\n"}));
    configEntries.add(IStaticAnalyzerConsts.OPT_REPORT_SUPPRESSED_VIOLATIONS.getPsrcFormat(new String[] {"on"}));
    configEntries.add(IStaticAnalyzerConsts.OPT_REMOVE_ALL_RULE_FILES.getPsrcFormat(new String[] {"on"}));
    // Parse errors are ignored by the analyzer unless the parsing-problems mode asks to break
    // analysis on them.
    configEntries.add(IStaticAnalyzerConsts.OPT_IGNORE_EDG_ERRORS.getPsrcFormat(new String[] {bBreakOnParseErrors ? "off" : "on"}));
    configEntries.add(IStaticAnalyzerConsts.OPT_IPRO_IGNORE_ERRORS.getPsrcFormat(new String[] {"off"}));

    // A client that returns null or throws contributes nothing; one that throws is reported
    // through ServiceHelper and the others still run.
    boolean bAnyRuleEnabled = false;
    if (sharedAnalyzerClients != null) {
      for (ISharedCodeAnalyzerClient client : sharedAnalyzerClients) {
        try {
          Collection<String> clientConfig = client.getGlobalConfiguration(context);
          if (clientConfig != null) {
            configEntries.addAll(clientConfig);
            bAnyRuleEnabled = true;
          }
        } catch (Throwable thr) {
          ServiceHelper.reportErrorInService(client, thr);
        }
      }
    }

    // Legacy mode first ignores every file as a starting point with "*", then re-enables each
    // accepted header and source in scope by its file location.
    if (headersTestinglegacyMode) {
      configEntries.add(IStaticAnalyzerConsts.OPT_IGNORE_FILE_AS_STARTING_POINT.getPsrcFormat(new String[] {"*"}));
      Iterator<ITestableInput> scopeIterator = scope.iterator();
      while (scopeIterator.hasNext()) {
        ITestableInput input = scopeIterator.next();
        if (ScopeAttributes.isAccepted(input)) {
          if (input instanceof IHeaderFileScope) {
            IHeaderFileScope header = (IHeaderFileScope)input;
            File headerFile = header.getFileLocation();
            configEntries.add(IStaticAnalyzerConsts.OPT_DO_NOT_IGNORE_FILE_AS_STARTING_POINT.getPsrcFormat(headerFile));
          } else if (input instanceof ISourceFileScope) {
            ISourceFileScope source = (ISourceFileScope)input;
            File sourceFile = source.getFileLocation();
            configEntries.add(IStaticAnalyzerConsts.OPT_DO_NOT_IGNORE_FILE_AS_STARTING_POINT.getPsrcFormat(sourceFile));
          }
        }
      }

    }

    // Encoding options are appended just before writing, so they follow all client entries in the
    // file.
    if (bAnyRuleEnabled) {
      FileEncodingUtil.configureFileEncodingOptions(configEntries);
      return createTempConfigFile(directory, configEntries);
    }
    Logger.getLogger().info("SourceAnalyzer disabled - no enabled rules.");
    return null;
  }

  /**
   * Builds the per-file config: an LTM value, the compiler config, run switches, the performance
   * log path, scope rules for the source and its accepted headers in one of three modes, the IPRO
   * and tmp-dir options, and the client entries with the "<ppro>" placeholder expanded. With
   * cwcOnly set, IPRO and PPRO are switched off.
   */
  private static File createLocalConfigFile(
    AnalyzeSingleFileJob job,
    boolean cwcOnly,
    boolean headerTestingLegacyMode,
    Collection<String> clientsConfig,
    Collection<String> pproConfig)
    throws IOException, NativeCodeException {

    List<String> configEntries = new ArrayList<String>();
    // getFilteredData is called for every local config, so each file gets a freshly computed
    // value.
    configEntries.add(IStaticAnalyzerConsts.OPT_LTM.getPsrcFormat(new String[] {getFilteredData()}));

    // add compiler configuration file
    ISourceFileScope sourceToTest = job.getSource();
    String sCompilerId = sourceToTest.getBuildData().getCompilerID();
    // The compiler ID is non-null here because JobIterator skips sources without one.
    File cfgFile = UCompiler.getCompilerConfigFile(sCompilerId, true);
    configEntries.add(IStaticAnalyzerConsts.OPT_COMPILER_CFG_FILE.getPsrcFormat(new String[] {cfgFile.getPath()}));

    configEntries.add(IStaticAnalyzerConsts.OPT_WORKSPACE.getPsrcFormat(new String[] {UCpptestProperties.getWorkspaceLocation()}));
    // Coverage and the original build command are switched off; only static analysis runs.
    configEntries.add(IStaticAnalyzerConsts.OPT_RUN_COVERAGE_ANALYSIS.getPsrcFormat(new Boolean(false)));
    configEntries.add(IStaticAnalyzerConsts.OPT_RUN_STATIC_ANALYSIS.getPsrcFormat(new Boolean(true)));
    configEntries.add(IStaticAnalyzerConsts.OPT_RUN_ORIGINAL_COMMAND.getPsrcFormat(new Boolean(false)));

    // The performance log is written into the job's data directory, where
    // getSetupProblemDetailedMessage reads it after a CWC timeout.
    configEntries.add(IStaticAnalyzerConsts.OPT_CWC_ANALYZER_PERFORMANCE_LOG.getPsrcFormat(new File(job.getFileDataDir(), _RULES_PERFORMANCE_FILE)));

    UCompiler.configureMultiThreadPpro(sCompilerId, job.getSharedData().getPreferences(), configEntries);

    boolean bSeparateInOutScope =
      ScopeUtil.isAnalyzerHeadersSeperateInOutScope(job.getSharedData().getPreferences());

    File sourceFile = sourceToTest.getFileLocation();
    // Legacy mode limits violations to this source; separate in/out scope also limits starting
    // points; the default suppresses every file except this source.
    if (headerTestingLegacyMode) {
      configEntries.add(IStaticAnalyzerConsts.OPT_IGNORE_VIOLATIONS_FROM_FILE.getPsrcFormat(new String[] {"*"}));
      configEntries.add(IStaticAnalyzerConsts.OPT_DO_NOT_IGNORE_VIOLATIONS_FROM_FILE.getPsrcFormat(sourceFile));
    } else if (bSeparateInOutScope) {
      // For new scope mode we do not check by default any of files, so each file that
      // will be analyzed has to be marked as starting point in Scope
      configEntries.add(IStaticAnalyzerConsts.OPT_IGNORE_FILE_AS_STARTING_POINT.getPsrcFormat(new String[] {"*"}));
      configEntries.add(IStaticAnalyzerConsts.OPT_DO_NOT_IGNORE_FILE_AS_STARTING_POINT.getPsrcFormat(sourceFile));
      configEntries.add(IStaticAnalyzerConsts.OPT_IGNORE_VIOLATIONS_FROM_FILE.getPsrcFormat(new String[] {"*"}));
      configEntries.add(IStaticAnalyzerConsts.OPT_DO_NOT_IGNORE_VIOLATIONS_FROM_FILE.getPsrcFormat(sourceFile));
    } else {
      configEntries.add(IStaticAnalyzerConsts.OPT_SUPPRESS_FILE.getPsrcFormat(new String[] {"*"}));
      configEntries.add(IStaticAnalyzerConsts.OPT_UNSUPPRESS_FILE.getPsrcFormat(sourceFile));
    }

    // IPRO
    File iproFile = IncludesProcessor.getDataFile(sourceToTest, job.getSharedData().getPreferences());
    configEntries.add(IStaticAnalyzerConsts.OPT_PPRO_HEADER_SEQUENCE_FILE.getPsrcFormat(iproFile));
    configEntries.add(IStaticAnalyzerConsts.OPT_CWC_HEADER_SEQUENCE_FILE.getPsrcFormat(iproFile));

    // IPRO runs only when its data is stale and this is not the CWC-only retry; only then is the
    // output file option added.
    boolean bIproUpToDate = IncludesProcessor.isIncludesDataUpToDate(sourceToTest, job.getSharedData().getPreferences());
    if (!cwcOnly && !bIproUpToDate) {
      configEntries.add(IStaticAnalyzerConsts.OPT_IPRO_OUTPUT_FILE.getPsrcFormat(iproFile));
      configEntries.add(IStaticAnalyzerConsts.OPT_RUN_IPRO.getPsrcFormat(new Boolean(true)));
    } else {
      configEntries.add(IStaticAnalyzerConsts.OPT_RUN_IPRO.getPsrcFormat(new Boolean(false)));
    }

    configEntries.add(IStaticAnalyzerConsts.OPT_RUN_CWC.getPsrcFormat(new Boolean(true)));

    // The temporary directory is specific to this source's element ID, so parallel jobs do not
    // share one.
    String tmpDir =
      ConfigurationUtil.getTmpDataStorage(job.getSharedData().getPreferences(), job.getClass().getPackage().getName(),
        ConfigurationUtil.getSourceFileElementId(sourceToTest)).getAbsolutePath();
    configEntries.add(ICppOptionConstants.OPT_TMP_DIR.getPsrcFormat(new String[] {tmpDir}));

    // Only accepted headers get entries, each matching the scope mode chosen above; headers that
    // are not accepted stay suppressed or ignored.
    Collection<IHeaderFileScope> headers = sourceToTest.getHeaderFiles();
    if (headers != null) {
      for (IHeaderFileScope header : headers) {
        if (ScopeAttributes.isAccepted(header)) {
          File headerFile = header.getFileLocation();
          if (headerTestingLegacyMode) {
            configEntries.add(IStaticAnalyzerConsts.OPT_DO_NOT_IGNORE_VIOLATIONS_FROM_FILE.getPsrcFormat(headerFile));
          } else if (bSeparateInOutScope) {
            // All headers that are not accepted by analysis were not added to tested file scope
            configEntries.add(IStaticAnalyzerConsts.OPT_DO_NOT_IGNORE_FILE_AS_STARTING_POINT.getPsrcFormat(headerFile));
            configEntries.add(IStaticAnalyzerConsts.OPT_DO_NOT_IGNORE_VIOLATIONS_FROM_FILE.getPsrcFormat(headerFile));
          } else {
            configEntries.add(IStaticAnalyzerConsts.OPT_UNSUPPRESS_FILE.getPsrcFormat(headerFile));
          }

          // A header that JobIterator did not place in the text-analysis list is excluded from
          // text analysis.
          if (sourceToTest instanceof ITextAnalysisHeaderProvider) {
            if (!((ITextAnalysisHeaderProvider)sourceToTest).getHeaderFilesForTextAnalysis().contains(header)) {
              configEntries.add(IStaticAnalyzerConsts.OPT_CWC_IGNORE_FILES_FOR_TEXT_ANALYSIS.getPsrcFormat(headerFile));
            }
          }
        }
      }
    }

    ISourceFileScope sourceFileScope = sourceToTest;
    // Outside-scope headers become starting points only in separate in/out mode, and unlike
    // accepted headers they get no entry that re-enables their violations.
    if (bSeparateInOutScope && sourceFileScope instanceof IOutsideScopeHeaderProvider) {
      Collection<IHeaderFileScope> outsideScopeHeaders = ((IOutsideScopeHeaderProvider)sourceFileScope).getOutsideScopeHeaderFiles();
      if (outsideScopeHeaders != null) {
        for (Iterator<IHeaderFileScope> iter = outsideScopeHeaders.iterator(); iter.hasNext();) {
          IHeaderFileScope header = iter.next();
          configEntries.add(IStaticAnalyzerConsts.OPT_DO_NOT_IGNORE_FILE_AS_STARTING_POINT.getPsrcFormat(header.getFileLocation()));
        }
      }
    }

    // Client entries are copied in order, and the first "<ppro>" placeholder is replaced by the
    // PPRO data file and PPRO entries, or by a PPRO-off switch in CWC-only mode; later
    // placeholders are dropped. For example, entries a, <ppro>, b, <ppro> become a, the PPRO
    // entries, b.
    boolean pproTagProcessed = false;
    for (String config : clientsConfig) {
      if ("<ppro>".equals(config)) {
        if (!pproTagProcessed) {
          if (!cwcOnly) {
            File pproFile = MacrosProcessorUtil.getDataFile(sourceToTest, job.getSharedData().getPreferences());
            configEntries.add(IStaticAnalyzerConsts.OPT_CWC_PPRO_DATA_FILE.getPsrcFormat(pproFile));

            if (pproConfig != null) {
              configEntries.addAll(pproConfig);
            }
          } else { // CWC only re-run: preprocessor disabled
            configEntries.add(IStaticAnalyzerConsts.OPT_RUN_PPRO.getPsrcFormat(new Boolean(false)));
          }
        }
        pproTagProcessed = true;
      } else {
        configEntries.add(config);
      }
    }

    return createTempConfigFile(job.getSharedData().getSessionDataDir(), configEntries);
  }

  /**
   * Returns null unless some client entry is the "<ppro>" placeholder. Otherwise PPRO is switched
   * on with an output file when the IPRO data is stale or MacrosProcessorUtil says PPRO data needs
   * updating, and switched off when both are current.
   */
  private static Collection<String> getPProConfig(
    AnalyzeSingleFileJob job,
    Collection<String> clientsConfig) {

    for (String config : clientsConfig) {
      if ("<ppro>".equals(config)) {
        Collection<String> configEntries = new ArrayList<String>();

        boolean bIproUpToDate = IncludesProcessor.isIncludesDataUpToDate(job.getSource(), job.getSharedData().getPreferences());
        File pproFile = MacrosProcessorUtil.getDataFile(job.getSource(), job.getSharedData().getPreferences());
        if (!bIproUpToDate || MacrosProcessorUtil.isPproDataUpdateNeeded(job.getSource(), job.getSharedData().getPreferences())) {
          configEntries.add(IStaticAnalyzerConsts.OPT_PPRO_OUTPUT_FILE.getPsrcFormat(pproFile));
          configEntries.add(IStaticAnalyzerConsts.OPT_RUN_PPRO.getPsrcFormat(new Boolean(true)));
          Logger.getLogger().debug("PPro needs to be updated.");
        } else {
          configEntries.add(IStaticAnalyzerConsts.OPT_RUN_PPRO.getPsrcFormat(new Boolean(false)));
          Logger.getLogger().debug("PPro is up-to-date.");
        }

        return configEntries;
      }
    }
    return null;
  }

  /**
   * Concatenates every client's per-source configuration in client order and adds each
   * contributing client to enabledClients. It returns null, not an empty collection, when no
   * client returned anything, and doJob treats that as up to date. A client that throws is
   * reported and skipped.
   */
  Collection<String> getClientsConfigurationForSource(
    AnalyzeSingleFileJob job,
    File cpptestccOutput,
    Collection<ISharedCodeAnalyzerClient> enabledClients) {

    Collection<String> clientsConfig = null;
    // Collect options from clients
    Collection<ISharedCodeAnalyzerClient> sharedAnalyzerClients = job.getSharedData().getSharedAnalyzerClients();
    if (sharedAnalyzerClients != null) {
      for (ISharedCodeAnalyzerClient client : sharedAnalyzerClients) {

        try {
          Collection<String> clientConfig = client.getConfigurationForSource(job.getSource(),
            job.getSharedData().getContext());
          if (clientConfig != null) {
            if (clientsConfig == null) {
              clientsConfig = new LinkedList<String>();
            }
            clientsConfig.addAll(clientConfig);
            enabledClients.add(client);
          }
        } catch (Throwable thr) {
          ServiceHelper.reportErrorInService(client, thr);
        }
      }
    }

    return clientsConfig;
  }

  /**
   * Adds one config-file option per ';'-separated entry that resolves, as an absolute path, to an
   * existing file; other entries only produce a warning. A null argument adds nothing.
   */
  private static void handlePsrcFiles(String sPsrcFiles, List<String> cmdLine) {
    if (sPsrcFiles == null) {
      return;
    }

    String[] files = sPsrcFiles.split(";");
    for (String file : files) {
      File psrc = new File(file).getAbsoluteFile();
      if (psrc.isFile()) {
        cmdLine.add(ICppOptionConstants.OPT_CONFIG_FILE.getCommandLineFormat(new String[] {psrc.getPath()}));
      } else {
        Logger.getLogger().warn("Non existing psrc file not added into commandline: " + psrc);
      }
    }
  }

  /**
   * Writes each entry followed by the platform line separator into a uniquely named .psrc file in
   * the given directory, using the native encoding. The writer is closed even if a write fails,
   * and deleting the file is left to the caller.
   */
  private static File createTempConfigFile(File directory, Collection<String> entries)
    throws IOException {
    File configFile = File.createTempFile("cpptestcc_", ".psrc", directory);

    OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(configFile.toPath()), EncodingUtil.getNativeEncoding());
    String LINE_SEP = UString.getLineSeparator();
    try {
      for (String sEntry : entries) {
        writer.write(sEntry);
        writer.write(LINE_SEP);
      }
    } finally {
      writer.close();
    }

    return configFile;
  }

  /**
   * Picks a random index from 0 to 7 and turns it into the odd argument 1 to 15 for LTMDataFilter;
   * for example, index 3 gives 7. The returned hex text is parsed, XORed with the fixed constant
   * and formatted back as lowercase hex.
   */
  private static String getFilteredData()
    throws NativeCodeException {
    String sFilteredData = "";

    int randomIndex = _RND.nextInt(8);
    sFilteredData = LTMDataFilter.filterData(0x0F7F, randomIndex * 2 + 1);
    int value = 123;
    value = Integer.parseInt(sFilteredData, 16);
    value ^= 0x7AA02AA7;
    sFilteredData = Integer.toHexString(value);

    return sFilteredData;
  }

  /**
   * Shared static description of this analyzer: it has no message, its short name equals its name,
   * and its version comes from the bundle of this class.
   */
  public static final IAnalyzerInfo SOURCE_ANALYZER_INFO = new IAnalyzerInfo() {

    @Override
    public String getMessage() {
      return null;
    }

    @Override
    public String getVersion() {
      return VersionUtil.getBundleVersion(CppCodeAnalyzer.class);
    }

    @Override
    public String getName() {
      return Messages.SourceAnalyzer_ANALYZER_NAME;
    }

    @Override
    public String getId() {
      return "com.ellelia.xtest.cpp.analyzer.static.code";
    }

    @Override
    public String getShortName() {
      return this.getName();
    }

    public String[] getAnalysisTypes() {
      return new String[] {"pre-analysis"};
    }
  };

  /**
   * Set by attachAnalyzer; runCpptestCC reads preferences from it for each process.
   */
  private IResultsServiceContext _context = null;
  /**
   * Set by attachAnalyzer from the context; doJob and runCpptestCC write to it from worker
   * threads, and it is null before the first attachAnalyzer call.
   */
  private IConsole _analysisConsole = null;
  /**
   * Filled by isEnabled and shared with every job through SharedData; it is not cleared between
   * runs.
   */
  protected final Collection<ISharedCodeAnalyzerClient> _enabledSharedAnalyzerClients = new ArrayList<ISharedCodeAnalyzerClient>();

  /**
   * Static, so console writes are serialized across all instances, not only within one.
   */
  private static final Object _CONSOLE_LOCK = new Object();
  /**
   * A single shared Random supplies the index used by getFilteredData.
   */
  private static final Random _RND = new Random();

  public static final String ENABLED_KEY = "cpptest.analyzer.source.enabled"; //$NON-NLS-1$
  public static final String INCREMENTAL_ENABLED_KEY = "cpptest.analyzer.source.incremental.enabled"; //$NON-NLS-1$
  /**
   * File name of the per-file performance log, relative to each job's data directory.
   */
  private static final String _RULES_PERFORMANCE_FILE = "rules.perf";

  /**
   * An iterator that builds the next job by looking at the current set of input
   * data.
   */
  private static class JobIterator implements Iterator<Object> {

    private final Iterator<ITestableInput> _scopeIterator;
    private final AnalyzeSingleFileJob.SharedData _sharedData;
    private final IConsole _console;
    /**
     * One-element lookahead filled by hasNext and emptied by next.
     */
    private AnalyzeSingleFileJob _nextJob = null;

    JobIterator(Iterable<ITestableInput> scope, AnalyzeSingleFileJob.SharedData sharedData, IConsole console) {
      _scopeIterator = scope.iterator();
      _sharedData = sharedData;
      _console = console;
    }

    /**
     * Advances the scope iterator until it finds an accepted source with a compiler ID and buffers
     * it as the next job. Repeated hasNext calls do not skip inputs because the buffered job is
     * kept. As a side effect it sets each text-analysis provider's header list before the job
     * exists.
     */
    @Override
    public boolean hasNext() {
      if (_nextJob == null) {
        ITestableInput scope = null;
        while (_scopeIterator.hasNext()) {
          scope = _scopeIterator.next();
          if (ScopeAttributes.isAccepted(scope)) {
            if (scope instanceof ISourceFileScope) {
              ISourceFileScope source = (ISourceFileScope)scope;
              // Sources without a compiler ID are reported on the console and skipped, so no job
              // is ever created for them.
              if (source.getBuildData().getCompilerID() == null) {
                String sMessage = Messages.getFormatted(Messages.SourceAnalyzer_COMPILER_NOT_CONFIGURED_FOR,
                  new Object[] {ScopeUtil.getSourceFileDisplayName(source)});
                _console.writeln(sMessage);
                continue;
              }
              if (source instanceof ITextAnalysisHeaderProvider) {
                Collection<IHeaderFileScope> headersForTxtAnalysis = new ArrayList<IHeaderFileScope>();
                for (IHeaderFileScope header : source.getHeaderFiles()) {
                  if (ScopeAttributes.isAccepted(header)) {
                    // A header goes into the text-analysis list when SharedData marks it for
                    // testing, or whenever the optimization property is "false"; when the property
                    // is unset, only headers marked for testing are included.
                    if (_sharedData.headerToBeTested(header) || "false".equalsIgnoreCase(
                      _sharedData.getContext().getPreferences().getProperty("cpptest.analyzer.source.textrules.optimization.enabled"))) {
                      headersForTxtAnalysis.add(header);
                    }
                  }
                }
                ((ITextAnalysisHeaderProvider)source).setHeaderFilesForTextAnalysis(headersForTxtAnalysis);
              }
              _nextJob = new AnalyzeSingleFileJob((ISourceFileScope)scope, _sharedData);
              break;
            }
          }
        }
      }
      return _nextJob != null;
    }

    @Override
    public Object next() {
      // Returns only a job buffered by hasNext; calling next without a preceding hasNext throws
      // NoSuchElementException even when inputs remain.
      AnalyzeSingleFileJob currentJob = _nextJob;
      _nextJob = null;
      if (currentJob == null) {
        throw new NoSuchElementException();
      }
      return currentJob;
    }

    @Override
    public void remove() {
      // Jobs are produced from the scope on the fly, so there is nothing to remove.
      throw new UnsupportedOperationException();
    }

  }

}
