/*
 * Runs C++ static flow analysis as an analyzer service in two stages. During the build,
 * getGlobalConfiguration and getConfigurationForSource check the license and the enabled rules,
 * then return option lines that make the external code analyzer write IL data for each source
 * file. Files whose stored il.data.info signature, includes data and macros data are still current
 * are skipped, and notifyCodeAnalyzerFinished records the new signature afterwards. Later,
 * attachAnalyzer calls initializeAnalyzer, builds or reloads control-flow graphs into a graphs
 * repository (performGraphBuildingPhase), checks rules in-process or through worker processes
 * (performAnalysisPhase), and ends with finalizeAnalyzer, which closes repositories and removes or
 * compacts caches. Preferences, repositories and the file-to-input map are instance state, set up
 * once by initProperties and initializeAnalyzer and shared with the inner Parallelizer workers.
 */
package com.ellelia.xtest.cpp.flowanalyzer;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.analyzers.api.IAnalyzerStatisticsResult;
import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.progress.ConsoleProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.api.analyzer.ISharedCodeAnalyzerClient;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.CppCfgLanguageTools;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.CppIncrementalAnalysisToolsFactory;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.CppTypeInfoProvider;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.ICppGraphFactory;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.LocalCppGraphFactory;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.incremental.CppIncrementalAnalysisBundle;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.incremental.CppJsonLanguagePersistentCache;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.incremental.CppLanguagePersistentCache;
import com.ellelia.xtest.cpp.flowanalyzer.analysis.models.ThirdPartyMethods;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppLanguage;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelFileFactory;
import com.ellelia.xtest.cpp.flowanalyzer.language.models.CppLanguageModelProvider;
import com.ellelia.xtest.cpp.flowanalyzer.language.utils.CppJsonLangReader;
import com.ellelia.xtest.cpp.flowanalyzer.language.utils.CppLanguageElementProcessor;
import com.ellelia.xtest.cpp.flowanalyzer.multiprocess.graphbuilder.MultiprocessCppGraphFactory;
import com.ellelia.xtest.cpp.flowanalyzer.multiprocess.master.CppFlowAnalysisMasterDataProvider;
import com.ellelia.xtest.cpp.flowanalyzer.multiprocess.master.CppFlowAnalysisMasterRunner;
import com.ellelia.xtest.cpp.flowanalyzer.multiprocess.master.FilesToTestProvider;
import com.ellelia.xtest.cpp.flowanalyzer.parser.ILDataReader;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.IncrementalAnalysisUtil;
import com.ellelia.xtest.cpp.util.build.MacrosProcessorUtil;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.nls.NLS;
import com.ellelia.xtest.cpp.util.scope.IncludesProcessor;
import com.ellelia.xtest.cpp.util.scope.ScopeUtil;
import com.ellelia.xtest.cpp.util.tool.ICppTestToolConstants;
import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.SingleLanguageDialectProvider;
import com.ellelia.xtest.flowanalysis.analyser.AggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.analyser.JsonAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.analyzer.FlowAnalysisAnalyzer;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.FatalGraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.result.IGraphCreationResult;
import com.ellelia.xtest.flowanalysis.cfg.utils.UConfiguration;
import com.ellelia.xtest.flowanalysis.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.location.SimpleSourceLocationTranslator;
import com.ellelia.xtest.flowanalysis.cfg.utils.UCfg;
import com.ellelia.xtest.flowanalysis.cfg.utils.UCfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.dumper.PathMapper;
import com.ellelia.xtest.flowanalysis.cfg.processor.json.LanguageElementProcessor;
import com.ellelia.xtest.flowanalysis.cfg.repository.ICfgRepository;
import com.ellelia.xtest.flowanalysis.cfg.repository.IJsonRevisionHandler;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FALoggingOptions;
import com.ellelia.xtest.flowanalysis.configuration.preferences.UProperties;
import com.ellelia.xtest.flowanalysis.checker.EngineInitializer;
import com.ellelia.xtest.flowanalysis.checker.IGraphIteratorObserver;
import com.ellelia.xtest.flowanalysis.checker.ProductionEngineInitializer;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;
import com.ellelia.xtest.flowanalysis.checker.standards.RuleEnforcingTrackerFactory;
import com.ellelia.xtest.flowanalysis.common.IterableUtil;
import com.ellelia.xtest.flowanalysis.common.Parallelizer;
import com.ellelia.xtest.flowanalysis.common.dev.UTLoggerWrapper;
import com.ellelia.xtest.flowanalysis.common.nls.ExternalNLS;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.flowanalysis.incremental.CachesCompactor;
import com.ellelia.xtest.flowanalysis.incremental.CompactClassSerializationPolicy;
import com.ellelia.xtest.flowanalysis.incremental.DummyLanguageSerializationPolicy;
import com.ellelia.xtest.flowanalysis.incremental.IIncrementalAnalysisDataBundle;
import com.ellelia.xtest.flowanalysis.incremental.IPersistentStorage;
import com.ellelia.xtest.flowanalysis.incremental.IncrementalAnalysisManager;
import com.ellelia.xtest.flowanalysis.incremental.PersistentClassSerializationPolicy;
import com.ellelia.xtest.flowanalysis.lang.cpp.CppStringMethods;
import com.ellelia.xtest.flowanalysis.lang.cpp.symbolic.CppSimulatorExtension;
import com.ellelia.xtest.flowanalysis.lang.cpp.symbolic.PlainMemoryGarbageCollector;
import com.ellelia.xtest.flowanalysis.license.UFALicense;
import com.ellelia.xtest.flowanalysis.precondition.io.PreConditionWriter;
import com.ellelia.xtest.flowanalysis.precondition.io.output.controller.PreconditionResultsControllerFactory;
import com.ellelia.xtest.flowanalysis.repository.CfgRepositoryFactory;
import com.ellelia.xtest.flowanalysis.repository.CfgRepositoryManager;
import com.ellelia.xtest.flowanalysis.repository.CfgSerializationPolicy;
import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.flowanalysis.repository.GraphsRepository;
import com.ellelia.xtest.flowanalysis.repository.ScopedMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.util.DotCfgDumper;
import com.ellelia.xtest.flowanalysis.util.FASetupProblem;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.ILanguageModelProvider;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.api.IRepository;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.InMemoryRepository;
import com.ellelia.xtest.repository.impl.SoftReferenceRepository;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.scope.api.ScopeAttributes;
import com.ellelia.xtest.services.api.IBundleInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IServicesProvider;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.IParasoftLicensedService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CPP Static flow analyzer service.
 */
public class CppFlowAnalyzer implements IAnalyzerService, IParasoftLicensedService, ISharedCodeAnalyzerClient {

  /**
   * Preference keys.
   */
  private static final String _GENERATE_THIRD_PARTY_IL_DATA_KEY = "cpptest.analyzer.flow.analyze.third.party.code";
  /**
   * The multiprocess keys are read with UProperties.getBoolean and default to false. The
   * predicates below also force them off whenever FAGlobalProperties reports UTA as enabled.
   */
  private static final String _MP_ANALYSIS_KEY = "cpptest.analyzer.flow.multiprocess.analysis";
  private static final String _MP_GRAPH_BUILDING_KEY = "cpptest.analyzer.flow.multiprocess.graph.building";
  private static final String _MP_ANALYSIS_USE_SOCKET_KEY = "cpptest.analyzer.flow.multiprocess.analysis.using.socket";
  /**
   * The multithread keys default to true in performAnalysisImpl, performGraphBuildingPhase and
   * readGraphs, so work runs through a Parallelizer unless a preference sets them to false.
   */
  private static final String _MT_ANALYSIS_KEY = "cpptest.analyzer.flow.multithread.analysis";
  private static final String _MT_GRAPH_BUILDING_KEY = "cpptest.analyzer.flow.multithread.graph.building";
  private static final String _MT_GRAPH_READING_KEY = "cpptest.analyzer.flow.multithread.graph.reading";

  /**
   * The package name serves as the data-storage id. IL data files live under this id, and graph
   * identifier files live under this id plus ".cfg", each keyed by the source file element id.
   */
  private static final String _STORAGE_ID = CppFlowAnalyzer.class.getPackage().getName();
  /**
   * isEnabled treats the analyzer as enabled only when this preference equals "true", ignoring
   * case. A missing value counts as disabled.
   */
  public static final String ENABLED_KEY = "cpptest.analyzer.flow.enabled"; //$NON-NLS-1$

  /**
   * A single static descriptor shared by getAnalyzerInfo and by the statistics result that
   * attachAnalyzer appends, so both report the same id and message.
   */
  public static final IAnalyzerInfo FLOW_ANALYZER_INFO = new IAnalyzerInfo() {

    public String[] getAnalysisTypes() {

      return ParasoftConstants.STATIC_ANALYIS;
    }

    @Override
    public String getId() {

      return "com.ellelia.xtest.cpp.analyzer.static.flow";
    }


    @Override
    public String getMessage() {

      // No message is supplied. The statistics result built in attachAnalyzer forwards this same
      // null.
      return null;
    }

    @Override
    public String getName() {

      return Messages.CppFlowAnalyzer_FA_ANALYZER_NAME;
    }

    public String getShortName() {

      return getName();
    }

    @Override
    public String getVersion() {

      // The version is resolved again on every call through getVersionImpl rather than being
      // cached in the descriptor.
      return getVersionImpl();
    }
  };

  /**
   * Builds the option lines that apply to the whole build. Full-scope IL data is switched off, the
   * third-party flag is copied from the preference (default "false"), and then one line is added
   * for each item ThirdPartyMethods lists to analyze and one for each item to include, in that
   * order. For example, two items to analyze and one to include give 2 + 2 + 1 = 5 lines.
   */
  private static List<String> getGlobalFAOptionsForCpptestCC(ITestConfigurationServiceContext context) {
    final List<String> configEntries = new ArrayList<String>();
    final Properties preferences = context.getPreferences();
    configEntries.add(IFlowAnalyzerConsts.OPT_FA_GENERATE_FULL_SCOPE_IL_DATA.getPsrcFormat(new String[] { "false" }));
    configEntries.add(IFlowAnalyzerConsts.OPT_FA_GENERATE_THIRD_PARTY_IL_DATA
        .getPsrcFormat(new String[] { preferences.getProperty(_GENERATE_THIRD_PARTY_IL_DATA_KEY, "false") }));
    for (ThirdPartyMethods.Item item : ThirdPartyMethods.getItemsToAnalyze()) {
      configEntries.add(IFlowAnalyzerConsts.OPT_FA_THIRD_PARTY_TO_ANALYZE
          .getPsrcFormat(new String[] { item.getEngineRepresentation() }));
    }
    for (ThirdPartyMethods.Item item : ThirdPartyMethods.getItemsToInclude()) {
      configEntries.add(IFlowAnalyzerConsts.OPT_FA_THIRD_PARTY_TO_INCLUDE
          .getPsrcFormat(new String[] { item.getEngineRepresentation() }));
    }
    return configEntries;
  }

  /**
   * Builds the option lines for one source file. They name the IL output file, turn IL data off
   * for every file and then exempt the listed paths, tag each exempted path with extra info, and
   * decide whether includes processing must run. The list ends with the "<ppro>" line.
   */
  private List<String> getFAOptionsForCpptestCC(ISourceFileScope sourceFile,
      ITestConfigurationServiceContext context,
      File ilDataFile) {
    final Properties preferences = context.getPreferences();
    final File iproFile = IncludesProcessor.getDataFile(sourceFile, preferences);
    final boolean bIproUpToDate = IncludesProcessor.isIncludesDataUpToDate(sourceFile, preferences);
    final List<String> configEntries = new ArrayList<String>();
    Collection<IHeaderFileScope> headerFiles = sourceFile.getHeaderFiles();
    // Every exempted path is tagged with the same extra-info id, "1", whether it is the source
    // file, a header or a globally configured file.
    final String workspaceFileExtraInfoId = Integer.toString(1);

    configEntries.add(IFlowAnalyzerConsts.OPT_FA_IL_DATA_OUTPUT_FILE
        .getPsrcFormat(new String[] { ilDataFile.getAbsolutePath() }));
    // The "+*" pattern is added before any "-" entry. Each later "-" entry names one path, so IL
    // data is kept for the source file, its accepted headers and the files from
    // FAGlobalProperties.
    configEntries
        .add(IFlowAnalyzerConsts.OPT_FA_IGNORE_IL_DATA_FROM_FILE.getPsrcFormat(new String[] { "+*" }));
    configEntries
        .add(IFlowAnalyzerConsts.OPT_FA_IGNORE_IL_DATA_FROM_FILE.getPsrcFormat(new String[] { "-" + sourceFile
            .getFileLocation().getAbsolutePath() }));
    configEntries.add(IFlowAnalyzerConsts.OPT_FA_IL_DATA_EXTRA_INFO.getPsrcFormat(new String[] {
        workspaceFileExtraInfoId,
        sourceFile.getFileLocation().getAbsolutePath() }));

    // The header collection may be null, in which case no headers are exempted. Only headers
    // passing ScopeAttributes.isAccepted get the pair of entries.
    if (headerFiles != null) {
      for (IHeaderFileScope headerFile : headerFiles) {
        if (ScopeAttributes.isAccepted(headerFile)) {
          configEntries.add(IFlowAnalyzerConsts.OPT_FA_IGNORE_IL_DATA_FROM_FILE.getPsrcFormat(new String[] { "-"
              + headerFile.getFileLocation().getAbsolutePath() }));
          configEntries.add(IFlowAnalyzerConsts.OPT_FA_IL_DATA_EXTRA_INFO.getPsrcFormat(new String[] {
              workspaceFileExtraInfoId, headerFile.getFileLocation().getAbsolutePath() }));
        }
      }
    }

    // Files from the global generate-CFGs property get the same pair of entries as headers, but
    // their strings are used as given rather than converted to absolute paths.
    final List<String> generateCfgsForFiles = FAGlobalProperties.INSTANCE.getGenerateCfgsForFiles();
    for (String sGenerateCfgForFile : generateCfgsForFiles) {
      configEntries.add(IFlowAnalyzerConsts.OPT_FA_IGNORE_IL_DATA_FROM_FILE.getPsrcFormat(new String[] { "-"
          + sGenerateCfgForFile }));
      configEntries.add(IFlowAnalyzerConsts.OPT_FA_IL_DATA_EXTRA_INFO.getPsrcFormat(new String[] {
          workspaceFileExtraInfoId, sGenerateCfgForFile }));
    }

    // When includes data is current, includes processing is switched off. Otherwise its output
    // file is named first and then processing is switched on, so stale data is rewritten to the
    // same file that getDataFile returns.
    if (bIproUpToDate) {
      configEntries.add(IFlowAnalyzerConsts.OPT_RUN_IPRO.getPsrcFormat(false));
    } else {
      configEntries.add(IFlowAnalyzerConsts.OPT_IPRO_OUTPUT_FILE.getPsrcFormat(iproFile));
      configEntries.add(IFlowAnalyzerConsts.OPT_RUN_IPRO.getPsrcFormat(true));
    }

    configEntries.add("<ppro>"); //$NON-NLS-1$

    return configEntries;
  }


  /**
   * Collects every "cfg_ids.dat" found at any depth under the ".cfg" storage root.
   * compactIncrementalCache uses the result to learn which graph identifiers are still referenced.
   */
  private static File[] getAllGraphsIdentifiersFiles(Properties config) {
    final File rootDir = ConfigurationUtil.getDataStorage(config, _STORAGE_ID + ".cfg"); //$NON-NLS-1$
    final List<File> allFiles = new ArrayList<File>();
    fillAllGraphsIdentifiersFiles(rootDir, allFiles);
    return allFiles.toArray(new File[allFiles.size()]);
  }


  /**
   * The recursion is depth-first. A null directory, or one whose listing returns null because it
   * is missing or unreadable, adds nothing instead of failing.
   */
  private static void fillAllGraphsIdentifiersFiles(File dir, List<File> allFiles) {
    if (dir == null) {
      return;
    }
    final File[] listFiles = dir.listFiles();
    if (listFiles == null) {
      return;
    }
    for (File fileEntry : listFiles) {
      if (fileEntry.isDirectory()) {
        fillAllGraphsIdentifiersFiles(fileEntry, allFiles); // recur
      } else {
        if ("cfg_ids.dat".equals(fileEntry.getName())) { //$NON-NLS-1$
          allFiles.add(fileEntry);
        }
      }
    }
  }


  /**
   * Gives the per-source path of the serialized identifier array, under the ".cfg" storage keyed
   * by the source element id. It uses the same file name that fillAllGraphsIdentifiersFiles
   * searches for.
   */
  private static File getGraphsIdentifiersFile(ISourceFileScope source, Properties config) {
    final File fileDataDir = ConfigurationUtil.getDataStorage(
        config, _STORAGE_ID + ".cfg", ConfigurationUtil.getSourceFileElementId(source)); //$NON-NLS-1$
    return new File(fileDataDir, "cfg_ids.dat"); //$NON-NLS-1$
  }


  /**
   * il.data and il.data.info share one per-source directory under the plain storage id.
   * PrepareGraphsJob compares the modification time of this file with cfg_ids.dat.
   */
  private static File getIlDataFile(ISourceFileScope source, Properties config) {
    final File fileDataDir = ConfigurationUtil
        .getDataStorage(config, _STORAGE_ID, ConfigurationUtil.getSourceFileElementId(source));
    return new File(fileDataDir, "il.data"); //$NON-NLS-1$
  }


  private static File getIlDataInfoFile(ISourceFileScope source, Properties config) {
    final File fileDataDir = ConfigurationUtil
        .getDataStorage(config, _STORAGE_ID, ConfigurationUtil.getSourceFileElementId(source));
    return new File(fileDataDir, "il.data.info"); //$NON-NLS-1$
  }

  private static File getMacrosDataFile(ISourceFileScope source, Properties config) {
    return MacrosProcessorUtil.getDataFile(source, config);
  }


  /**
   * Reads the bundle version through the services provider. A fixed fallback string is returned
   * when the provider, the bundle info or the version is null.
   */
  private static String getVersionImpl() {
    String sVersion = null;
    final IServicesProvider servicesProvider = ServiceUtil.getServicesProvider();
    if (servicesProvider != null) {
      final IBundleInfo bundleInfo = servicesProvider.getBundleInfo(CppFlowAnalyzer.class);
      if (bundleInfo != null) {
        sVersion = bundleInfo.getVersion();
      }
    }
    return sVersion == null ? "10.0.0.0B1" : sVersion; //$NON-NLS-1$
  }


  /**
   * The three repository predicates chain: UTA forces each of them false, multiprocess analysis
   * implies incremental, and incremental implies disk. For example, with UTA off, swapping off,
   * incremental off and the multiprocess preference true, all three are true. With only swapping
   * on, the repository is on disk but not incremental.
   */
  private static boolean isDiskGraphsRepository(Properties properties) {
    return !FAGlobalProperties.INSTANCE.isUtaEnabled() && (FAGlobalProperties.INSTANCE.isGraphSwappingEnabled()
        || isIncrementalGraphsRepository(properties));
  }


  private static boolean isIncrementalGraphsRepository(Properties properties) {
    return !FAGlobalProperties.INSTANCE.isUtaEnabled() && (FAGlobalProperties.INSTANCE.isIncrementalAnalysisEnabled()
        || isMultiprocessAnalysis(properties));
  }


  /**
   * Multiprocess analysis needs the preference to be explicitly true and UTA to be off.
   * performAnalysisPhase branches on this, and so does the default setup in initProperties.
   */
  private static boolean isMultiprocessAnalysis(Properties properties) {
    return !FAGlobalProperties.INSTANCE.isUtaEnabled()
        && UProperties.getBoolean(properties, _MP_ANALYSIS_KEY, false);
  }

  /**
   * Chooses between the socket-driven worker loop and one job per source file in
   * performAnalysisPhase. It only matters when multiprocess analysis is on.
   */
  private static boolean isMultiprocessAnalysisUseSocket(Properties properties) {
    return !FAGlobalProperties.INSTANCE.isUtaEnabled()
        && UProperties.getBoolean(properties, _MP_ANALYSIS_USE_SOCKET_KEY, false);
  }


  /**
   * Picks MultiprocessCppGraphFactory over LocalCppGraphFactory in initializeAnalyzer.
   */
  private static boolean isMultiprocessGraphBuildingEnabled(Properties properties) {
    return !FAGlobalProperties.INSTANCE.isUtaEnabled()
        && UProperties.getBoolean(properties, _MP_GRAPH_BUILDING_KEY, false);
  }


  /**
   * Adds global settings that affect graph building to the IL data signature. Changing the errno
   * regex or the array initializer limit therefore makes isILDataUpdateNeeded see a mismatch and
   * regenerate IL data.
   */
  private static void appendConfigurationChangesNeededForGraphRebuilt(StringBuilder builder) {
    builder.append(FAGlobalProperties.INSTANCE.getErrnoFunctionRegex());
    builder.append("|"); //$NON-NLS-1$
    builder.append(FAGlobalProperties.INSTANCE.getMaximumNumberOfArrayElementsInInitializer());
    builder.append("|"); //$NON-NLS-1$
  }


  /**
   * Builds the '|'-separated signature stored in il.data.info. Its fields are tool version,
   * third-party flag, generate-CFGs list, third-party analyze items, the two graph settings, one
   * field per accepted header path, the includes identifier, and a closing '|'. With no accepted
   * headers and a null includes identifier, the text ends with the array limit followed by "||".
   * notifyCodeAnalyzerFinished writes this string and isILDataUpdateNeeded compares against it.
   */
  private static String prepareILDataInfo(ISourceFileScope sourceFile, Properties preferences) {
    final StringBuilder sbInfo = new StringBuilder();
    sbInfo.append(ICppTestToolConstants.CPPTEST_TOOL_VERSION);
    sbInfo.append("|"); //$NON-NLS-1$
    // Boolean.valueOf maps "TRUE" and "true" to the same text. Any other value becomes false, so
    // equivalent spellings do not force regeneration.
    sbInfo.append(Boolean.valueOf(preferences.getProperty(_GENERATE_THIRD_PARTY_IL_DATA_KEY, "false"))); //$NON-NLS-1$
    sbInfo.append("|"); //$NON-NLS-1$
    sbInfo.append(FAGlobalProperties.INSTANCE.getGenerateCfgsForFiles().toString());
    sbInfo.append("|"); //$NON-NLS-1$
    sbInfo.append(ThirdPartyMethods.getItemsStringRepresentation(ThirdPartyMethods.getItemsToAnalyze()));
    sbInfo.append("|"); //$NON-NLS-1$
    appendConfigurationChangesNeededForGraphRebuilt(sbInfo);
    Collection<IHeaderFileScope> headerFiles = sourceFile.getHeaderFiles();
    for (IHeaderFileScope headerFile : headerFiles) {
      if (ScopeAttributes.isAccepted(headerFile)) {
        sbInfo.append(headerFile.getFileLocation().getAbsolutePath()).append("|"); //$NON-NLS-1$
      }
    }
    final String sIproUpToDateIdentifier = IncludesProcessor.getUpToDateIdentifier(sourceFile, preferences);
    if (sIproUpToDateIdentifier != null) {
      sbInfo.append(sIproUpToDateIdentifier);
    }
    sbInfo.append("|"); //$NON-NLS-1$
    return sbInfo.toString();
  }


  /**
   * Keeps only accepted ISourceFileScope inputs, in scope order. Headers and other testables are
   * dropped, and the result is a new list that callers may keep.
   */
  public static Collection<ISourceFileScope> prepareSourceFilesCollection(
      Iterable<? extends ITestableInput> scope) {
    Collection<ISourceFileScope> sourceFiles = new ArrayList<ISourceFileScope>();
    for (ITestableInput input : scope) {
      if (input instanceof ISourceFileScope && ScopeAttributes.isAccepted(input)) {
        sourceFiles.add((ISourceFileScope) input);
      }
    }
    return sourceFiles;
  }


  /**
   * Reads one serialized ICfgIdentifier array with Java object serialization. Both failure types
   * are logged and rethrown, so PrepareGraphsJob can fall back to building the graphs while
   * ReadGraphsJob just logs and skips the file.
   */
  private static ICfgIdentifier[] readGraphIdentifiers(File file)
      throws IOException,
      ClassNotFoundException {
    InputStream stream = null;
    ObjectInput input = null;
    try {
      stream = new BufferedInputStream(new FileInputStream(file));
      input = new ObjectInputStream(stream);
      final ICfgIdentifier[] aIdentifiers = (ICfgIdentifier[])input.readObject();
      return aIdentifiers;
    } catch (IOException ex) {
      Logger.getLogger().error("Cannot read graph identifiers from " + file.getAbsolutePath(), ex); //$NON-NLS-1$
      throw ex;
    } catch (ClassNotFoundException ex) {
      Logger.getLogger().error("Cannot read graph identifiers from " + file.getAbsolutePath(), ex); //$NON-NLS-1$
      throw ex;
    } finally {
      IOUtil.close(stream);
      IOUtil.close(input);
    }
  }


  /**
   * Writes the identifier array as a single object. An IOException is only logged, and a file that
   * cannot be read back later makes PrepareGraphsJob rebuild the graphs for that source.
   */
  private static void storeGraphIdentifiers(File file, ICfgIdentifier[] aIdentifiers) {
    OutputStream stream = null;
    ObjectOutput output = null;
    try {
      stream = new BufferedOutputStream(new FileOutputStream(file));
      output = new ObjectOutputStream(stream);
      output.writeObject(aIdentifiers);
    } catch (IOException ex) {
      Logger.getLogger().error("Cannot store graph identifiers into " + file.getAbsolutePath(), ex); //$NON-NLS-1$
    } finally {
      IOUtil.close(stream);
      IOUtil.close(output);
    }
  }

  /**
   * Preference key whose value becomes the main directory for ExternalNLS resources in
   * initProperties.
   */
  private static final String RES_ROOT_LOCATION = "flowanalysis.res.root.dir"; //$NON-NLS-1$

  /**
   * Set at the end of initProperties. Because that method is synchronized and returns early once
   * this is true, its setup runs once per instance.
   */
  private boolean _bInitialized = false;
  /**
   * Set only by initializeMultiprocessSlaveAnalyzer before initializeAnalyzer runs.
   * getGraphsRepository then passes null as the third argument of
   * PersistentClassSerializationPolicy.
   */
  private boolean _bIsMultiprocessSlave = false;
  private IConsole _console = null;
  private Iterable<IFileTestableInput> _filteredScope = null;
  private ICppGraphFactory _graphFactory = null;
  private IAggregatedGraphsRepository _graphsRepository = null;
  /**
   * Maps files to their testable inputs. It is filled in initializeAnalyzer and shared with the
   * language factory, the location translator, the graph factory and the master runners.
   */
  private Map<File, IFileTestableInput> _inputsMap = null;

  /**
   * Set only by getGraphsRepository on the disk path. When CFG storage is enabled or the
   * repository is in memory, it stays null, and that null value is what storeGraphPrescanData
   * receives.
   */
  private ISerializationPolicy _languagePolicy = null;
  /**
   * Holds a CppLanguagePersistentCache on the incremental disk path, or a
   * CppJsonLanguagePersistentCache when CFG storage and incremental mode are both on. It is closed
   * and nulled by clearRepositories or by the multiprocess branch of performAnalysisPhase.
   */
  private IPersistentStorage _languageStorage = null;
  private Properties _preferences = null;
  /**
   * Root directory for cfg_cache, fa_cache, compact.info and the data handed to worker processes.
   */
  private File _sessionDataDir = null;
  private Collection<ISourceFileScope> _sourceFiles = null;
  private Properties _testConfigProperties = null;
  /**
   * Created in initializeAnalyzer and filled with every disk repository directory.
   * finalizeAnalyzer deletes them when the repository is not incremental.
   */
  private Collection<File> _usedGraphDataDirs = null;
  /**
   * Created once by initializeCfgRepos and then reused by isILDataUpdateNeeded, graph building and
   * additional-data loading.
   */
  private CfgRepositoryManager _repoManager = null;
  /**
   * Set when graph building throws a non-fatal Throwable or when incremental analysis reports an
   * error. It triggers a setup problem report and the deletion of both caches in finalizeAnalyzer.
   */
  private boolean _shouldRemoveCache = false;

  /**
   * The first license answer is cached for the life of the instance. The test-config answer is
   * computed with the rules and console of its first caller.
   */
  private Boolean _bLicenseEnabled = null;
  private Boolean _bTestConfigLicenseEnabled = null;

  /**
   * Order matters here: _sessionDataDir must be set before getFACacheDir resolves fa_cache, and
   * FAGlobalProperties is initialized last with defaults that include that cache path and the
   * multiprocess flag.
   */
  private synchronized void initProperties(ITestConfigurationServiceContext context) {
    if (_bInitialized) {
      return;
    }

    // Set service properties
    setConsole(ConsoleServiceUtil.getConsoleSafe(context));
    _preferences = context.getPreferences();
    _testConfigProperties = context.getTestConfiguration().getProperties();
    _sessionDataDir = ConfigurationUtil.getDataStorage(context.getPreferences(), getClass().getPackage().getName());

    // Initialize NLS
    ExternalNLS.setResourcesMainDirectory(_preferences.getProperty(RES_ROOT_LOCATION));

    // Initialize FAGlobalProperties
    File faCacheDir = getFACacheDir();
    FAGlobalProperties.initialize(context,
        new CppDefaultsProvider(getVersionImpl(), faCacheDir.getAbsolutePath(), isMultiprocessAnalysis(_preferences)));

    _bInitialized = true;
  }


  /**
   * Returns null when no rule is enabled, and also when the test configuration is not licensed.
   * finalizeAnalyzer still runs in the second case. On success, the list holds the analysis
   * results followed by one statistics entry whose time covers everything from initialization to
   * the end of analysis.
   */
  @Override
  public Iterable<IResult> attachAnalyzer(Iterable<ITestableInput> scope,
      IResultsServiceContext context,
      IProgressMonitor progress) {
    List<IResult> results = null;
    Logger.getLogger().info("Starting FlowAnalyzer..."); //$NON-NLS-1$
    final long startTime = System.currentTimeMillis();
    // initializeAnalyzer calls initProperties, so _console is set before it is used below.
    Rule[] enabledRules = initializeAnalyzer(scope, context);
    FAGlobalProperties.INSTANCE.debugDumpConfiguration(context);
    if (enabledRules.length > 0) {
      if (isTestConfigLicenseEnabled(context, enabledRules, _console)) {
        _console.writeln(UFormat.format(Messages.CppFlowAnalyzer_FA_STARTING,
            context.getTestConfiguration().getName()));
        _console.writeln(getAnalyzerInfo().getName() + " " + getAnalyzerInfo().getVersion()); //$NON-NLS-1$
        Logger.getLogger().info("Cpp FlowAnalyzer: " + enabledRules.length + " rules enabled ..."); //$NON-NLS-1$ //$NON-NLS-2$
        UTLoggerWrapper.info(Logger.getLogger(), "Starting FlowAnalyzer GraphBuilding phase..."); //$NON-NLS-1$
        final long graphsStartTime = System.currentTimeMillis();
        // Graph building must finish before analysis, because the analysis phase reads graphs only
        // from _graphsRepository.
        performGraphBuildingPhase(_sourceFiles, context);
        // Cleans the IL reader's string pool once graph building is over, before the repository
        // sizes are logged and analysis starts.
        ILDataReader.STRING_POOL.enforceClean();
        UTLoggerWrapper.info(Logger.getLogger(), "Language repository size: " + LanguageModelRepository.getSize()); //$NON-NLS-1$
        UTLoggerWrapper.info(Logger.getLogger(),
            "Graphs repository size: " + _graphsRepository.retrieveIdentifiers().length); //$NON-NLS-1$
        UTLoggerWrapper.info(Logger.getLogger(),
            "FlowAnalyzer GraphBuilding finished [" + (System.currentTimeMillis() - graphsStartTime) + " ms]"); //$NON-NLS-1$ //$NON-NLS-2$
        Logger.getLogger().info("Starting FlowAnalyzer Analysis phase..."); //$NON-NLS-1$
        final long analyseStartTime = System.currentTimeMillis();
        results = new ArrayList<IResult>();
        results.addAll(performAnalysisPhase(context, enabledRules, _sourceFiles));
        Logger.getLogger()
            .info("FlowAnalyzer Analysis finished [" + (System.currentTimeMillis() - analyseStartTime) + " ms]"); //$NON-NLS-1$ //$NON-NLS-2$
        _console.writeln(
            UFormat.format(Messages.CppFlowAnalyzer_FA_FINISHED, context.getTestConfiguration().getName()));
        final long analysisTime = System.currentTimeMillis() - startTime;
        Logger.getLogger().info("FlowAnalyzer finished [" + analysisTime + " ms]"); //$NON-NLS-1$ //$NON-NLS-2$
        ((List) results).add(new IAnalyzerStatisticsResult() {

          @Override
          public String getAnalysisType() {

            return "static"; //$NON-NLS-1$
          }

          @Override
          public String getId() {

            return FLOW_ANALYZER_INFO.getId();
          }

          @Override
          public String getMessage() {

            return FLOW_ANALYZER_INFO.getMessage();
          }

          @Override
          public long getTime() {

            return analysisTime;
          }
        });
      }

      // Reached whenever at least one rule is enabled, whether or not the test-config license
      // check passed, so repositories opened by initializeAnalyzer are closed in both cases.
      finalizeAnalyzer();
    }
    return results;
  }


  /**
   * Wires the C++ language pieces into a FlowAnalysisAnalyzer over the current graphs repository
   * and input map. Rule tracking is parallelized per graph only when bParallel is true and
   * FAGlobalProperties.parallelizeByGraphs also allows it.
   */
  public FlowAnalysisAnalyzer createFlowAnalysisAnalyzer(IResultsServiceContext context,
      Rule[] enabledRules,
      EngineInitializer engineInitializer,
      boolean bParallel) {
    final boolean parallelizeOnGraphs = bParallel && FAGlobalProperties.INSTANCE.parallelizeByGraphs();
    return new FlowAnalysisAnalyzer(_graphsRepository, getGraphIteratorObservers(),
        enabledRules, context,
        new CppFlowAnalysisLanguageFactory(_inputsMap),
        new CppIncrementalAnalysisToolsFactory(_graphsRepository, _languageStorage),
        new CppStringMethods(),
        new CppCfgLanguageTools(),
        new CppSimulatorExtension(),
        new PlainMemoryGarbageCollector(),
        new RuleEnforcingTrackerFactory(CppLanguage.get(), parallelizeOnGraphs),
        new ConsoleProgressMonitor(_console),
        new SimpleSourceLocationTranslator(_inputsMap),
        bParallel,
        engineInitializer,
        new SingleLanguageDialectProvider(CppLanguage.get()));
  }

  /**
   * Under UTA a single precondition results controller observes graph iteration. Otherwise the
   * array is empty.
   */
  private IGraphIteratorObserver[] getGraphIteratorObservers() {
    if (FAGlobalProperties.INSTANCE.isUtaEnabled()) {
      return new IGraphIteratorObserver[] { PreconditionResultsControllerFactory.INSTANCE.getController() };
    } else {
      return new IGraphIteratorObserver[0];
    }
  }


  /**
   * Registers the stored identifiers for the source file in the repository. When forced, it also
   * retrieves each identifier so the graphs are loaded now. Read and deserialization errors
   * propagate to the caller.
   */
  private void doReadGraphs(ISourceFileScope sourceFile,
      File graphsIdentifiersFile,
      boolean bForceReadGraphs)
          throws IOException,
          ClassNotFoundException {
    Logger.getLogger()
    .debug("Reading existing incremental analysis graphs for " + ScopeUtil.getSourceFileDisplayName(sourceFile)); //$NON-NLS-1$
    _console.writeln(UFormat.format(Messages.CppFlowAnalyzer_LOADING_INC_ANALYSIS_DATA,
        ScopeUtil.getSourceFileDisplayName(sourceFile)));
    final ICfgIdentifier[] aIdentifiers = readGraphIdentifiers(graphsIdentifiersFile);
    _graphsRepository.setIdentifiers(sourceFile, aIdentifiers);
    if (bForceReadGraphs) {
      for (ICfgIdentifier identifier : aIdentifiers) {
        _graphsRepository.retrieve(identifier);
      }
    }
  }


  /**
   * Repositories are closed first, so no storage is held open while directories are deleted. An
   * incremental setup is compacted. Any other setup has its JCS directories and FA cache removed.
   * The scoped method info provider and FAGlobalProperties are cleaned up last.
   */
  public void finalizeAnalyzer() {
    clearRepositories();

    if (_shouldRemoveCache) {
      // Drops both caches after a graph-building Throwable or an incremental-analysis error, so
      // the next run cannot reuse them.
      IOUtils.recursivelyRemove(getGraphsCacheDir());
      IOUtils.recursivelyRemove(getFACacheDir());
    }

    if (isIncrementalGraphsRepository(_preferences)) {
      compactIncrementalCache();
    } else {
      // remove JCS graph repositories
      if (_usedGraphDataDirs != null) {
        for (File graphDataDir : _usedGraphDataDirs) {
          com.ellelia.xtest.flowanalysis.common.IOUtil.recursivelyRemove(graphDataDir);
        }
      }

      // remove FA cache
      File faCacheDir = getFACacheDir();
      if (faCacheDir != null) {
        com.ellelia.xtest.flowanalysis.common.IOUtil.recursivelyRemove(faCacheDir);
      }
    }

    // remove scopedMethodInfo repository
    if (Configuration.getScopedMethodInfoProvider() != null) {
      Configuration.getScopedMethodInfoProvider().finalizeProvider(EmptyProgressMonitor.getInstance(), false);
    }

    FAGlobalProperties.cleanUp();
  }


  /**
   * Runs only when CachesCompactor decides from compact.info that compaction is due. Every
   * identifier file is read into a map keyed by absolute path, in directory-walk order. Unreadable
   * files are logged and left out. The caches are then compacted from the cfg_cache bundle into a
   * ".tmp"-suffixed bundle in the same directory. Any Throwable is logged, not rethrown.
   */
  private void compactIncrementalCache() {
    if (CachesCompactor.isCompactCachesRequired(new File(_sessionDataDir, "compact.info"))) { //$NON-NLS-1$
      Logger.getLogger().debug("Caches compactization started."); //$NON-NLS-1$
      final long startTime = System.currentTimeMillis();
      final File[] allCfgFiles = getAllGraphsIdentifiersFiles(_preferences);
      final Map<String, ICfgIdentifier[]> allCfgIds = new LinkedHashMap<String, ICfgIdentifier[]>();
      for (File cfgFile : allCfgFiles) {
        try {
          allCfgIds.put(cfgFile.getAbsolutePath(), readGraphIdentifiers(cfgFile));
        } catch (Exception e) {
          Logger.getLogger().error(e);
        }
      }
      try {
        final File readGraphsCacheDir = getGraphsCacheDir();
        final IIncrementalAnalysisDataBundle readBundle =
            new CppIncrementalAnalysisBundle(readGraphsCacheDir, null, _graphsRepository);
        final IIncrementalAnalysisDataBundle writeBundle =
            new CppIncrementalAnalysisBundle(readGraphsCacheDir, ".tmp", _graphsRepository); //$NON-NLS-1$
        IncrementalAnalysisManager.getInstance().compactCaches(
            readBundle,
            writeBundle,
            CppFlowAnalyzer.class.getClassLoader(),
            _console,
            allCfgIds);
      } catch (Throwable t) {
        Logger.getLogger().error(t);
      }
      Logger.getLogger().info("Caches compactization finished [" + (System.currentTimeMillis() - startTime) + //$NON-NLS-1$
          " ms]"); //$NON-NLS-1$
    }
  }


  /**
   * Each field is nulled after close, so a second call, such as from finalizeAnalyzer after the
   * multiprocess branch has already closed the storage, does nothing.
   */
  private void clearRepositories() {
    if (_graphsRepository != null) {
      _graphsRepository.close();
      _graphsRepository = null;
    }
    if (_languageStorage != null) {
      _languageStorage.close();
      _languageStorage = null;
    }
  }

  @Override
  public IAnalyzerInfo getAnalyzerInfo() {
    return FLOW_ANALYZER_INFO;
  }


  /**
   * Returning null tells the caller to skip IL generation for this file. The checks run in order:
   * license, enabled rules, test-config license, then whether existing data is still valid.
   * initializeCfgRepos has to run before isILDataUpdateNeeded, because that method reads
   * _repoManager when CFG storage is enabled.
   */
  @Override
  public List<String> getConfigurationForSource(ISourceFileScope sourceFile,
      ITestConfigurationServiceContext context) {
    initProperties(context);

    // disable FlowAnalyzer if not licensed
    if (!isLicenseEnabled(context)) {
      Logger.getLogger().info(
          getAnalyzerInfo().getName() + " is not licensed in getConfigurationForSource() for " + //$NON-NLS-1$
              sourceFile.getName());
      return null;
    }

    // disable FlowAnalyzer if no rules are enabled
    Rule[] enabledRules = UCppFlowAnalysis.getEnabledRules(context);
    if (enabledRules.length == 0) {
      return null;
    }

    // disable FlowAnalyzer if the related test configuration is not licensed
    if (!isTestConfigLicenseEnabled(context, enabledRules, null)) {
      Logger.getLogger().info(
          getAnalyzerInfo().getName() +
              " (test config) is not licensed in getConfigurationForSource() for " + sourceFile.getName()); //$NON-NLS-1$
      return null;
    }

    if (FAGlobalProperties.INSTANCE.isCfgStorageEnabled()) {
      initializeCfgRepos(context);
    }

    // The same prepareILDataInfo call builds the string that notifyCodeAnalyzerFinished writes, so
    // a freshly written signature matches here on the next run.
    final String sILDataInfo = prepareILDataInfo(sourceFile, context.getPreferences());
    if (!isILDataUpdateNeeded(sourceFile, context.getPreferences(), context.getTestConfiguration().getProperties(),
        sILDataInfo)) {
      return null; //no changes - skip this cpptest stage
    }

    return getFAOptionsForCpptestCC(sourceFile, context, getIlDataFile(sourceFile, context.getPreferences()));
  }

  /**
   * Applies the same licensing and rule gating as getConfigurationForSource, then returns the
   * build-wide options.
   */
  @Override
  public List<String> getGlobalConfiguration(ITestConfigurationServiceContext context) {
    initProperties(context);

    // disable FlowAnalyzer if not licensed
    if (!isLicenseEnabled(context)) {
      Logger.getLogger().info(getAnalyzerInfo().getName() + " is not licensed in getGlobalConfiguration()"); //$NON-NLS-1$
      return null;
    }

    // disable FlowAnalyzer if no rules are enabled
    Rule[] enabledRules = UCppFlowAnalysis.getEnabledRules(context);
    if (enabledRules.length == 0) {
      return null;
    }

    // disable FlowAnalyzer if the related test configuration is not licensed
    if (!isTestConfigLicenseEnabled(context, enabledRules, null)) {
      Logger.getLogger()
      .info(getAnalyzerInfo().getName() + " (test config) is not licensed in getGlobalConfiguration()"); //$NON-NLS-1$
      return null;
    }

    return getGlobalFAOptionsForCpptestCC(context);
  }

  /**
   * Runs after the external analyzer finishes one file. The signature and macros cache are updated
   * only when shouldUpdateUpToDateCache accepts the exit code. Otherwise the old or missing
   * il.data.info keeps forcing regeneration.
   */
  @Override
  public void notifyCodeAnalyzerFinished(ISourceFileScope sourceFile,
      ITestConfigurationServiceContext context,
      int exitCode) {
    if (IncrementalAnalysisUtil.shouldUpdateUpToDateCache(exitCode, context)) {
      final String sILDataInfo = prepareILDataInfo(sourceFile, context.getPreferences());
      final File ilDataInfoFile = getIlDataInfoFile(sourceFile, context.getPreferences());
      IOUtil.writeFile(ilDataInfoFile, sILDataInfo.getBytes());

      MacrosProcessorUtil.updateCache(sourceFile, context.getPreferences());
    }
  }

  /**
   * Checks in order. A matching JSON repository revision means no update. Then a missing il.data
   * or il.data.info, includes data older than il.data, macros data needing an update, or a
   * signature that differs after trimming each mean an update. For example, if both files exist
   * and only the errno regex changed, the last check finds a mismatch and returns true.
   */
  private boolean isILDataUpdateNeeded(ISourceFileScope sourceFile, Properties preferences, Properties testConfig,
      String sILDataInfo) {
    final String sSourceFile = ScopeUtil.getSourceFileDisplayName(sourceFile);
    if (FAGlobalProperties.INSTANCE.isCfgStorageEnabled()) {
      // _repoManager is non-null here because getConfigurationForSource calls initializeCfgRepos
      // under the same isCfgStorageEnabled condition before calling this method.
      List<ICfgRepository> repositories = _repoManager.getReadRepositories();
      for (ICfgRepository repository : repositories) {
        if (repository.isRepositoryFileRevisionMatching(sourceFile)) {
          Logger.getLogger().debug("No need for il_data file (JSONs are up-to-date) for " + sSourceFile); //$NON-NLS-1$
          return false;
        }
      }
    }

    final File ilDataFile = getIlDataFile(sourceFile, preferences);
    final File ilDataInfoFile = getIlDataInfoFile(sourceFile, preferences);
    if (!ilDataFile.exists() || !ilDataInfoFile.exists()) {
      UTLoggerWrapper.debug(Logger.getLogger(),
          "Will regenerate il_data file (non-existing file(s)) for " + sSourceFile); //$NON-NLS-1$
      return true;
    }

    // Passing il.data's modification time makes includes data that changed after the IL file was
    // written count as out of date.
    final boolean bIproUpToDate = IncludesProcessor.isIncludesDataUpToDate(sourceFile, preferences,
        ilDataFile.lastModified());
    if (!bIproUpToDate) {
      Logger.getLogger().debug("Will regenerate il_data file (ipro data is out-of-date) for " + sSourceFile); //$NON-NLS-1$
      return true;
    }

    final boolean bIsPproDataUpdateNeeded = MacrosProcessorUtil.isPproDataUpdateNeeded(sourceFile, preferences);
    if (bIsPproDataUpdateNeeded) {
      Logger.getLogger().debug("Will regenerate il_data file (ppro needs to be regenerated) for " + sSourceFile); //$NON-NLS-1$
      return true;
    }

    final String sOldILDataInfo = IOUtil.readFile(ilDataInfoFile);
    if ((sOldILDataInfo == null) || !sOldILDataInfo.trim().equals(sILDataInfo.trim())) {
      Logger.getLogger().debug("Will regenerate il_data file (il.data.info is out-of-date) for " + sSourceFile); //$NON-NLS-1$
      return true;
    }

    Logger.getLogger().debug("Will reuse existing il_data file for " + sSourceFile); //$NON-NLS-1$
    return false;
  }

  public IAggregatedGraphsRepository getGraphsRepository() {
    return _graphsRepository;
  }


  /**
   * On the disk path this opens a JCS group in the given directory, wiping it first unless the
   * repository is incremental. Incremental mode uses a persistent class policy and a language
   * cache on the same group, while non-incremental mode uses compact and dummy policies. Graphs
   * are read through a SoftReferenceRepository over the disk repository. When the disk path is off
   * or an IOException occurs, an in-memory repository is returned.
   */
  private GraphsRepository getGraphsRepository(File graphsDataDir, Properties properties) {
    boolean bIsDiskRepository = isDiskGraphsRepository(properties);
    boolean bIsIncrementalRepository = isIncrementalGraphsRepository(properties);
    GraphsRepository graphsRepository = null;
    if (bIsDiskRepository) {
      try {
        if (!bIsIncrementalRepository) {
          com.ellelia.xtest.flowanalysis.common.IOUtil.recursivelyRemove(graphsDataDir);
        }
        Logger.getLogger().debug("Creating disk graphs repository in: " + graphsDataDir.getAbsolutePath()); //$NON-NLS-1$
        Logger.getLogger().debug("  isIncrementalRepository=" + bIsIncrementalRepository); //$NON-NLS-1$
        final JcsRepositoryGroup repositoryGroup =
            new JcsRepositoryGroup("c++test", ICppTestToolConstants.CPPTEST_TOOL_VERSION, graphsDataDir); //$NON-NLS-1$
        IClassSerializationPolicy classPolicy;
        if (bIsIncrementalRepository) {
          classPolicy = new PersistentClassSerializationPolicy(CppFlowAnalyzer.class.getClassLoader(),
              repositoryGroup, _bIsMultiprocessSlave ? null : repositoryGroup);
          _languageStorage = new CppLanguagePersistentCache(repositoryGroup, classPolicy);
          _languagePolicy = _languageStorage.getSerializationPolicy();
        } else {
          classPolicy = new CompactClassSerializationPolicy(CppFlowAnalyzer.class.getClassLoader());
          _languagePolicy = new DummyLanguageSerializationPolicy();
        }
        ElementSerializer serializer = new ElementSerializer(new CfgSerializationPolicy(_languagePolicy),
            classPolicy);
        IRepository persistentRepository = repositoryGroup.createRepository("graphs", 0, serializer); //$NON-NLS-1$
        IRepository repository = new SoftReferenceRepository(persistentRepository);
        graphsRepository = new GraphsRepository(repository);
        // Recorded so finalizeAnalyzer can delete the directory when the repository is not
        // incremental.
        _usedGraphDataDirs.add(graphsDataDir);
      } catch (IOException e) {
        Logger.getLogger().warn(e);
      }
    }
    if (graphsRepository == null) {
      // Backed by a ConcurrentHashMap because graph building may store graphs from several
      // Parallelizer threads at once.
      graphsRepository = new GraphsRepository(new InMemoryRepository(new ConcurrentHashMap<>()));
    }
    return graphsRepository;
  }


  public Map<File, IFileTestableInput> getInputsMap() {
    return _inputsMap;
  }


  public ISerializationPolicy getLanguagePolicy() {
    return _languagePolicy;
  }


  /**
   * The flag must be set before initializeAnalyzer, because getGraphsRepository reads it while
   * building the class serialization policy.
   */
  public Rule[] initializeMultiprocessSlaveAnalyzer(Iterable<? extends ITestableInput> scope,
      IResultsServiceContext context) {
    _bIsMultiprocessSlave = true;
    return initializeAnalyzer(scope, context);
  }


  /**
   * Both language model providers are registered even when no rule is enabled. With rules enabled,
   * it sets global identifier and type factories, derives the filtered scope, input map and source
   * list, picks a JSON-backed or graph-store-backed aggregated repository, picks a graph factory,
   * clears its caches and registers model files. Callers test the returned array's length before
   * continuing.
   */
  public Rule[] initializeAnalyzer(Iterable<? extends ITestableInput> scope, IResultsServiceContext context) {
    initProperties(context);
    final Collection<ILanguageModelProvider> models = new ArrayList<ILanguageModelProvider>();
    models.add(new CppLanguageModelProvider());
    models.add(new com.ellelia.xtest.cpp.flowanalyzer.analysis.CppLanguageModelProvider());
    for (ILanguageModelProvider model : models) {
      UModels.registerModelProvider(model);
    }
    Rule[] enabledRules = UCppFlowAnalysis.getEnabledRules(context);
    if (enabledRules.length > 0) {
      // prepare models
      UConfiguration.setTypeInfoProvider(CppTypeInfoProvider.INSTANCE);
      UCfgIdentifier.setCfgIdentifierFactory(DefaultCfgIdentifierFactory.INSTANCE);
      _usedGraphDataDirs = new HashSet<File>();
      _filteredScope = UCppFlowAnalysis.filterScope(scope);
      _inputsMap = UCppFlowAnalysis.prepareTestablesMap(scope);
      _sourceFiles = prepareSourceFilesCollection(scope);
      if (FAGlobalProperties.INSTANCE.isCfgStorageEnabled()) {
        initializeCfgRepos(context);
        // With CFG storage, graphs come from the JSON repositories through _repoManager, and a
        // language cache is created only in incremental mode.
        _graphsRepository = new JsonAggregatedGraphsRepository(_sourceFiles, _repoManager, CppJsonLangReader.INSTANCE);
        if (isIncrementalGraphsRepository(_preferences)) {
          _languageStorage = new CppJsonLanguagePersistentCache();
        }
      } else {
        File graphsCacheDir = getGraphsCacheDir();
        GraphsRepository graphsRepository = getGraphsRepository(graphsCacheDir, context.getPreferences());
        _graphsRepository = new AggregatedGraphsRepository(_sourceFiles, graphsRepository);
      }
      _graphFactory = isMultiprocessGraphBuildingEnabled(context.getPreferences())
          ? new MultiprocessCppGraphFactory(_sessionDataDir, _inputsMap.values(), context.getPreferences())
          : new LocalCppGraphFactory(_inputsMap);
      _graphFactory.clearCaches(true);

      // register models
      final Map<String, IFileTestableInput> idsToTestablesMap = UCppFlowAnalysis.prepareIdsToTestablesMap(scope);
      CppModelFileFactory.initialize(idsToTestablesMap);
    }
    return enabledRules;
  }


  private File getGraphsCacheDir() {
    return new File(_sessionDataDir, "cfg_cache"); //$NON-NLS-1$
  }

  private File getFACacheDir() {
    return new File(_sessionDataDir, "fa_cache"); //$NON-NLS-1$
  }

  /**
   * Sets things up once per instance and requires an IResultsServiceContext. FAGlobalProperties is
   * initialized again with no cache directory and with the multiprocess flag read from the test
   * configuration properties. A read-write main repository is placed at the custom location when
   * that path is valid, otherwise in "fa.cfg" storage. Read-only repositories are added for the
   * additional locations, and the manager is opened last.
   */
  private synchronized void initializeCfgRepos(final ITestConfigurationServiceContext context) {
    if (_repoManager != null) {
      return;
    }

    if (!(context instanceof IResultsServiceContext)) {
      throw new IllegalArgumentException("Cannot initialize CFG repo, IResultServiceContext expected"); //$NON-NLS-1$
    }
    if (_console == null) {
      setConsole(ConsoleServiceUtil.getConsoleSafe(context));
    }

    FAGlobalProperties.initialize(context,
        new CppDefaultsProvider(getVersionImpl(), null, isMultiprocessAnalysis(context.getTestConfiguration().getProperties())));

    _repoManager = new CfgRepositoryManager();
    final String sMappings = UProperties
        .getString(context.getPreferences(), "flowanalysis.storage.path.mappings", null, null); //$NON-NLS-1$
    PathMapper.initializeMappings(_console, sMappings);
    final CppJsonRevisionHandler handler = new CppJsonRevisionHandler((IResultsServiceContext)context);

    final String sRepositoryStorageDirectory =
        UProperties.getString(context.getPreferences(), "flowanalysis.storage.custom.location", "", null); //$NON-NLS-1$ //$NON-NLS-2$
    final String sToolId = "c++test"; //$NON-NLS-1$
    final String sToolVersion = getVersionImpl();
    final File repositoryStorageDirectory =
        com.ellelia.xtest.flowanalysis.common.IOUtil
        .isPathValid(sRepositoryStorageDirectory)
        ? new File(sRepositoryStorageDirectory) : ConfigurationUtil
        .getDataStorage(context.getPreferences(), "fa.cfg"); //$NON-NLS-1$
    final ICfgRepository repo = CfgRepositoryFactory.instance().getMainRepository(
        repositoryStorageDirectory,
        CppLanguageElementProcessor.FACTORY,
        (IJsonRevisionHandler)(Object)handler,
        sToolId,
        sToolVersion);
    _repoManager.addReadWriteRepository(repo);

    // The locations are split on ';' and blank entries are skipped. For example, "a;;b" yields
    // "a", "" and "b", so two repositories are considered. A missing location gets a high-severity
    // console message and is not added. An empty repository is reported but still added.
    final String[] asRepoLocations = UProperties.getString(context.getPreferences(),
        "flowanalysis.storage.additional.locations", "", null).split(";"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    for (String sLocation : asRepoLocations) {
      if (UString.isNonEmptyTrimmed(sLocation)) {
        Logger.getLogger().debug("Adding CFG repo: " + sLocation); //$NON-NLS-1$
        final File repoLocation = new File(sLocation);

        if (repoLocation.exists()) {
          final File localRepositoriesRoot =
              ConfigurationUtil.getDataStorage(context.getPreferences(), "fa.cfg.local"); //$NON-NLS-1$
          final ICfgRepository cfgRepository = CfgRepositoryFactory.instance().getAdditionalRepository(
              repoLocation,
              localRepositoriesRoot,
              LanguageElementProcessor.FACTORY,
              (IJsonRevisionHandler)(Object)handler,
              sToolId,
              sToolVersion);
          if (cfgRepository.isEmpty(context)) {
            _console.writeln(UFormat.format(Messages.CppFlowAnalyzer_EMPTY_REPOSITORY,
                "flowanalysis.storage.additional.locations", sLocation), MessageSeverity.HIGH); //$NON-NLS-1$
          }
          _repoManager.addReadRepository(cfgRepository);
        } else {
          _console.writeln(
              UFormat.format(Messages.CppFlowAnalyzer_STORAGE_ADDITIONAL_LOCATION_DOES_NOT_EXISTS,
                  "flowanalysis.storage.additional.locations", sLocation), MessageSeverity.HIGH); //$NON-NLS-1$
        }
      }
    }

    _repoManager.open();
  }


  /**
   * Both checks always run and each logs its own reason. A missing enable preference disables the
   * analyzer, but the test-config property disables it only when it is explicitly "false".
   */
  @Override
  public boolean isEnabled(ITestConfigurationServiceContext context, IConsole console) {
    boolean bEnabled = true;
    if (!"true".equalsIgnoreCase(context.getPreferences().getProperty(ENABLED_KEY))) { //$NON-NLS-1$
      Logger.getLogger().info("FlowAnalyzer disabled in localsettings (" + ENABLED_KEY + "=true to enable)"); //$NON-NLS-1$//$NON-NLS-2$
      bEnabled = false;
    }
    if ("false".equalsIgnoreCase(context.getTestConfiguration().getProperties() //$NON-NLS-1$
        .getProperty("com.ellelia.xtest.standards.api.enabled"))) { //$NON-NLS-1$
      Logger.getLogger().info(
          "FlowAnalyzer disabled in test config (com.ellelia.xtest.standards.api.enabled=true to enable)"); //$NON-NLS-1$
      bEnabled = false;
    }

    return bEnabled;
  }

  @Override
  public synchronized boolean isLicenseEnabled(IParasoftServiceContext context) {
    if (_bLicenseEnabled == null) {
      _bLicenseEnabled = UFALicense.isFlowAnalysisServiceLicensed(context);
    }
    return _bLicenseEnabled;
  }

  private synchronized boolean isTestConfigLicenseEnabled(ITestConfigurationServiceContext context,
      Rule[] enabledRules, IConsole console) {
    if (_bTestConfigLicenseEnabled == null) {
      _bTestConfigLicenseEnabled = UFALicense.isFlowAnalysisConfigurationLicensed(context, console,
          getAnalyzerInfo().getName(), Arrays.asList(enabledRules));
    }
    return _bTestConfigLicenseEnabled;
  }

  /**
   * Returns true for any file and context.
   */
  public boolean isPproDataNeeded(ISourceFileScope sourceFileToAnalyze, ITestConfigurationServiceContext context) {
    return true;
  }

  /**
   * In multiprocess mode the master first runs a prescan over the complete graphs repository,
   * stores preferences, test config, scope, prescan data and rules through the master data
   * provider, and only then closes the repositories and clears caches before handing files to
   * worker jobs. Results are gathered into one shared list. Otherwise performAnalysisImpl runs in
   * this process and its results are copied into a new list.
   */
  public List<IResult> performAnalysisPhase(IResultsServiceContext context,
      Rule[] enabledRules,
      Collection<ISourceFileScope> inputsToAnalyze) {
    List<IResult> results = null;
    if (isMultiprocessAnalysis(_preferences)) {
      Logger.getLogger().debug("[MP] Graph prescanning started"); //$NON-NLS-1$
      FAExtensions.initialize(
          new CppStringMethods(),
          new CppIncrementalAnalysisToolsFactory(_graphsRepository, _languageStorage),
          new CppCfgLanguageTools(),
          new CppSimulatorExtension(),
          new PlainMemoryGarbageCollector(),
          new SingleLanguageDialectProvider(CppLanguage.get()));
      IncrementalAnalysisManager.setGraphsRepository(_graphsRepository);
      IncrementalAnalysisManager.initialize();
      // run prescanning of all files => now we have fully created _graphsRepository
      EngineInitializer initializer = new ProductionEngineInitializer(
          new CppFlowAnalysisLanguageFactory(_inputsMap), FAGlobalProperties.INSTANCE);
      ScopedMethodInfoProvider smiProvider = Configuration.getScopedMethodInfoProvider();
      smiProvider.initialize(_graphsRepository);
      initializer.performPreanalysis(context, new ConsoleProgressMonitor(_console),
          _graphsRepository);
      Logger.getLogger().debug("[MP] Graph prescanning finished"); //$NON-NLS-1$
      CppFlowAnalysisMasterDataProvider masterDataProvider =
          new CppFlowAnalysisMasterDataProvider(_sessionDataDir);
      masterDataProvider.storePreferences(_preferences);
      Logger.getLogger().debug("[MP] Preferences stored."); //$NON-NLS-1$
      masterDataProvider.storeTestConfigProperties(_testConfigProperties);
      Logger.getLogger().debug("[MP] Test config stored"); //$NON-NLS-1$
      masterDataProvider.storeScope(_filteredScope);
      Logger.getLogger().debug("[MP] Scope stored"); //$NON-NLS-1$
      masterDataProvider.storeGraphPrescanData(initializer, _languagePolicy);
      Logger.getLogger().debug("[MP] Prescan data stored"); //$NON-NLS-1$
      masterDataProvider.storeRules(enabledRules);
      Logger.getLogger().debug("[MP] Rules data stored"); //$NON-NLS-1$
      // Now we can close storage
      _graphsRepository.close();
      _languageStorage.close();
      _graphsRepository = null;
      _languageStorage = null;
      Logger.getLogger().debug("[MP] Repositories closed"); //$NON-NLS-1$
      Configuration.getScopedMethodInfoProvider().finalizeProvider(EmptyProgressMonitor.getInstance(), false);
      EngineInitializer.cleanGlobalCaches();
      initializer.cleanSessionCaches(EmptyProgressMonitor.getInstance());
      initializer = null;
      Logger.getLogger().debug("[MP] Engine initializer finalized"); //$NON-NLS-1$
      _console.writeln(Messages.CppFlowAnalyzer_CHECKING_RULES);
      List<IResult> resultsList = new ArrayList<IResult>();
      if (isMultiprocessAnalysisUseSocket(_preferences)) {
        final FilesToTestProvider provider = new FilesToTestProvider(inputsToAnalyze);
        RunAnalysisSlaveJobSocket jobRunner = new RunAnalysisSlaveJobSocket(masterDataProvider, provider,
            resultsList);
        // next returns the shared provider itself rather than a file. Each worker then pulls files
        // from it inside performAnalysisSocket, and iteration ends once the provider reports no
        // more files. Both methods are synchronized on the iterator.
        Parallelizer parallelizer = new Parallelizer(new Iterator<Object>() {

          @Override
          public synchronized boolean hasNext() {
            return provider.hasNext();
          }


          @Override
          public synchronized Object next() {
            if (hasNext()) {
              return provider;
            } else {
              throw new NoSuchElementException();
            }
          }


          @Override
          public void remove() {
          }
        }, jobRunner, context);
        parallelizer.run();
      } else {
        RunAnalysisSlaveJob jobRunner = new RunAnalysisSlaveJob(masterDataProvider, resultsList);
        // Here each source file becomes one Parallelizer job handled by RunAnalysisSlaveJob.
        Parallelizer parallelizer = new Parallelizer(new IterableUtil.IteratorAdapter(
            inputsToAnalyze.iterator()), jobRunner, context);
        parallelizer.run();
      }
      results = resultsList;
    } else {
      results = new ArrayList<IResult>();
      for (IResult result : performAnalysisImpl(context, enabledRules, inputsToAnalyze, null)) {
        results.add(result);
      }
    }
    return results;
  }


  /**
   * Multithreaded analysis defaults to true. The inputs are copied into a fresh list, used both to
   * initialize the analyzer and to analyze. The finally block runs even if analysis throws: it
   * flags cache removal after an incremental-analysis error, when that option is on, and then
   * finalizes the analyzer.
   */
  public Iterable<IResult> performAnalysisImpl(
      IResultsServiceContext context,
      Rule[] enabledRules,
      Collection<? extends ITestableInput> inputsToAnalyze,
      EngineInitializer engineInitializer) {
    final boolean bParallel = UProperties.getBoolean(context.getPreferences(), _MT_ANALYSIS_KEY, true);
    FlowAnalysisAnalyzer analyzer = createFlowAnalysisAnalyzer(context, enabledRules, engineInitializer, bParallel);
    final Collection<ITestableInput> inputs = new ArrayList<ITestableInput>(inputsToAnalyze);
    try {
      analyzer.initialize(FAGlobalProperties.INSTANCE, inputs);
      _console.writeln(Messages.CppFlowAnalyzer_CHECKING_RULES);
      return analyzer.analyze(inputs);
    } finally {
      if (FAGlobalProperties.INSTANCE.shouldClearJcsStorageWhenJcsExceptionOccurs()
          && analyzer.foundErrorDuringIncrementalAnalysis()) {
        _shouldRemoveCache = true;
      }
      analyzer.finalizeAnalyzer();
    }
  }


  /**
   * Each source file goes to PrepareGraphsJob, either in parallel or one by one in scope order.
   * Afterwards, failed methods are reported only when the global option allows it, failed files
   * whenever there are any, and a store-data problem when cache removal was flagged. With CFG
   * storage on, additional repository data is loaded when the read pattern is non-blank.
   */
  public void performGraphBuildingPhase(Collection<ISourceFileScope> scope, IResultsServiceContext context) {
    final Properties preferences = context.getPreferences();
    PrepareGraphsJob jobRunner = new PrepareGraphsJob(_graphFactory, _repoManager);
    if (UProperties.getBoolean(preferences, _MT_GRAPH_BUILDING_KEY, true)) {
      Parallelizer parallelizer = new Parallelizer(new IterableUtil.IteratorAdapter(
          scope.iterator()), jobRunner, context);
      parallelizer.run();
    } else {
      for (ITestableInput input : scope) {
        jobRunner.doJob(input, ""); //$NON-NLS-1$
      }
    }
    if (FAGlobalProperties.INSTANCE.showGraphFailsAsSetupProblems() && jobRunner.failedMethods.size() > 0) {
      context.reportSetupResult(FASetupProblem.buildSetupProblemForFailedGraphs(jobRunner.failedMethods));
    }
    if (jobRunner.failedFiles.size() > 0) {
      context.reportSetupResult(FASetupProblem.buildSetupProblemForFailedFiles(jobRunner.failedFiles));
    }
    if (_shouldRemoveCache) {
      context.reportSetupResult(FASetupProblem.buildSetupProblemForStoreData(
          FAGlobalProperties.INSTANCE.isIncrementalAnalysisEnabled()));
    }
    if (FAGlobalProperties.INSTANCE.isCfgStorageEnabled()) {
      // read data from additional repositories
      final String sPattern = UProperties.getString(preferences, "flowanalysis.storage.read.additional.data", //$NON-NLS-1$
          null, null);
      if (!UString.isEmptyTrimmed(sPattern)) {
        Logger.getLogger().debug("Loading additional data enabled: " + sPattern); //$NON-NLS-1$
        // Additional data is read on one thread exactly when multithreaded graph building is
        // switched off.
        final boolean singleThread = !UProperties.getBoolean(context.getPreferences(), _MT_GRAPH_BUILDING_KEY, true);
        _repoManager.readAdditionalRepositoriesData(_sourceFiles, context, singleThread, sPattern, _graphsRepository,
            _console);
      } else {
        Logger.getLogger().debug("Loading additional data disabled"); //$NON-NLS-1$
      }
    }
  }

  /**
   * Uses the _sourceFiles list built by initializeAnalyzer, so that method must run first.
   */
  public void prepareGraphs(IResultsServiceContext context) {
    performGraphBuildingPhase(_sourceFiles, context);
  }

  /**
   * A null scope does nothing. Each file's errors are logged at debug level and skipped, so one
   * bad identifier file does not stop the others.
   */
  public void readGraphs(Collection<ISourceFileScope> scope,
      ITestConfigurationServiceContext context,
      boolean bForceReadGraphs) {
    if (scope == null) {
      return;
    }
    final Properties preferences = context.getPreferences();
    ReadGraphsJob jobRunner = new ReadGraphsJob(bForceReadGraphs);
    if (UProperties.getBoolean(preferences, _MT_GRAPH_READING_KEY, true)) {
      Parallelizer parallelizer = new Parallelizer(new IterableUtil.IteratorAdapter(
          scope.iterator()), jobRunner, context);
      parallelizer.run();
    } else {
      for (ITestableInput input : scope) {
        jobRunner.doJob(input, ""); //$NON-NLS-1$
      }
    }
  }

  public void readGraphs(ITestConfigurationServiceContext context, boolean bForceReadGraphs) {
    readGraphs(_sourceFiles, context, bForceReadGraphs);
  }

  public void setConsole(IConsole console) {
    _console = console;
  }

  /**
   * Builds or reloads the graphs of one source file per job and records which methods or files
   * failed. Each worker shares the outer repository, graph factory and preferences.
   */
  private class PrepareGraphsJob implements Parallelizer.IWorker {

    private final ICppGraphFactory _graphFactory;
    private final CfgRepositoryManager _repoManager;
    /**
     * These lists are synchronized ArrayLists, filled by the jobs run through the Parallelizer.
     */
    private final List<IModelMethod> failedMethods = Collections.synchronizedList(new ArrayList<IModelMethod>());
    private final List<String> failedFiles = Collections.synchronizedList(new ArrayList<String>());


    public PrepareGraphsJob(ICppGraphFactory graphFactory, CfgRepositoryManager repoManager) {
      _graphFactory = graphFactory;
      _repoManager = repoManager;
    }


    /**
     * Jobs that are not source files are ignored. Stored graphs are reused only when CFG storage
     * is off, the repository is incremental, both files exist and il.data is not newer than
     * cfg_ids.dat. For example, il.data at time 100 and cfg_ids.dat at 120 means the graphs are
     * read, while il.data at 130 means they are rebuilt. A failed read falls back to building the
     * graphs.
     */
    @Override
    public void doJob(Object job, String sWorkerId) {
      if (job instanceof ISourceFileScope) {
        final ISourceFileScope sourceFile = (ISourceFileScope)job;
        try {
          final File ilDataFile = getIlDataFile(sourceFile, _preferences);
          final File macrosDataFile = getMacrosDataFile(sourceFile, _preferences);
          final File graphsIdentifiersFile = getGraphsIdentifiersFile(sourceFile, _preferences);
          final boolean bUseIncrementalGraphsData = isIncrementalGraphsRepository(_preferences);
          if (!FAGlobalProperties.INSTANCE.isCfgStorageEnabled()
              && bUseIncrementalGraphsData
              && graphsIdentifiersFile.exists() && ilDataFile.exists() &&
              ilDataFile.lastModified() <= graphsIdentifiersFile.lastModified()) {
            try {
              doReadGraphs(sourceFile, graphsIdentifiersFile, true);
            } catch (Exception e) {
              Logger.getLogger().debug(e);
              doPrepareGraphs(bUseIncrementalGraphsData, sourceFile, ilDataFile, macrosDataFile,
                  graphsIdentifiersFile);
            }
          } else {
            doPrepareGraphs(bUseIncrementalGraphsData, sourceFile, ilDataFile, macrosDataFile,
                graphsIdentifiersFile);
          }
        } catch (FatalGraphCreationException e) {
          // A fatal graph creation error only marks this file as failed. Any other Throwable flags
          // removal of the caches.
          failedFiles.add(ScopeUtil.getSourceFileDisplayName(sourceFile));
          Logger.getLogger().error(e);
        } catch (Throwable e) {
          _shouldRemoveCache = true;
          Logger.getLogger().error(e);
        }
      }
    }


    /**
     * Loads compact graph data from a JSON repository that holds data for this input. If there is
     * none, it builds graphs from the IL and macros files, computes their identifiers, stores
     * them, dumps successful graphs and logs failures. Finally it writes cfg_ids.dat in
     * incremental mode, or deletes it otherwise so a stale file cannot trigger reuse.
     */
    private void doPrepareGraphs(boolean bUseIncrementalGraphsData,
        ISourceFileScope sourceFile,
        File ilDataFile,
        File macrosDataFile,
        File graphsIdentifiersFile)
            throws FatalGraphCreationException {
      final boolean bUseJsonCfgs = FAGlobalProperties.INSTANCE.isCfgStorageEnabled();
      ICfgRepository cfgRepository = null;
      if (bUseJsonCfgs) {
        cfgRepository = _repoManager.getRepositoryWithDataForInput(sourceFile, ilDataFile);
      }

      if (bUseJsonCfgs && cfgRepository != null) {
        Logger.getLogger().debug("Reading JSON graphs for " + ScopeUtil.getSourceFileDisplayName(sourceFile)); //$NON-NLS-1$
        _console.writeln(UFormat.format(Messages.CppFlowAnalyzer_LOADING_ANALYSIS_DATA,
            ScopeUtil.getSourceFileDisplayName(sourceFile)));

        cfgRepository.readCompactData(sourceFile, _graphsRepository);
      } else {
        Logger.getLogger().debug("Building graphs for " + ScopeUtil.getSourceFileDisplayName(sourceFile)); //$NON-NLS-1$
        _console.writeln(UFormat.format(Messages.CppFlowAnalyzer_BUILDING_ANALYSIS_DATA,
            ScopeUtil.getSourceFileDisplayName(sourceFile)));
        IGraphCreationResult[] aGraphs = _graphFactory.create(sourceFile, ilDataFile, macrosDataFile);
        // Identifiers are computed before store, so the repository holds graphs that already carry
        // them and retrieveIdentifiers can return them below.
        UCfg.calculateIdentifiers(aGraphs);

        _graphsRepository.store(sourceFile, UCfg.toCollection(aGraphs));
        int graphsCreated = 0;
        for (IGraphCreationResult result : aGraphs) {
          if (result.isSuccessful()) {
            graphsCreated++;
            DotCfgDumper.tryToDumpGraph(sourceFile.getName(), result, new char[0]);
          } else {
            Logger.getLogger().warn(com.ellelia.xtest.flowanalysis.api.Messages.CANNOT_CREATE_GRAPH_MESSAGE
                + result.getMethod());
            if (result.getException() != null) {
              Logger.getLogger().warn(FALoggingOptions.INSTANCE.isDebugVerboseLogging()
                  ? result.getException()
                      : result.getException().getMessage());
            }
            // Failed methods go into the synchronized list, because several workers may add to it
            // at the same time.
            failedMethods.add(result.getMethod());
          }
        }
        String sMessage = NLS.getFormatted(com.ellelia.xtest.flowanalysis.api.Messages.CREATED_GRAPHS,
            new Object[] { graphsCreated, sourceFile.getName() });
        _console.writeln(sMessage, MessageSeverity.LOW);
      }

      if (bUseIncrementalGraphsData) {
        // The identifiers written are those the repository now holds for this file, which
        // doReadGraphs registers again on a later run.
        storeGraphIdentifiers(graphsIdentifiersFile, _graphsRepository.retrieveIdentifiers(sourceFile));
      } else {
        graphsIdentifiersFile.delete();
      }
    }

  }

  /**
   * Registers stored identifiers for each source file and, when forced, loads its graphs. It
   * writes nothing to disk.
   */
  private class ReadGraphsJob implements Parallelizer.IWorker {

    private final boolean _bForceReadGraphs;


    public ReadGraphsJob(boolean bForceReadGraphs) {
      _bForceReadGraphs = bForceReadGraphs;
    }


    @Override
    public void doJob(Object job, String sWorkerId) {
      if (job instanceof ISourceFileScope) {
        final ISourceFileScope sourceFile = (ISourceFileScope)job;
        final File graphsIdentifiersFile = getGraphsIdentifiersFile(sourceFile, _preferences);
        try {
          doReadGraphs(sourceFile, graphsIdentifiersFile, _bForceReadGraphs);
        } catch (Exception e) {
          Logger.getLogger().debug(e);
        }
      }
    }

  }

  /**
   * Creates one master runner per source file, keyed by its element id, and analyzes just that
   * file. Results from concurrent jobs are appended while holding the shared list's lock.
   */
  private class RunAnalysisSlaveJob implements Parallelizer.IWorker {

    private final CppFlowAnalysisMasterDataProvider _dataProvider;
    private final List<IResult> _results;


    public RunAnalysisSlaveJob(CppFlowAnalysisMasterDataProvider dataProvider, List<IResult> results) {
      _dataProvider = dataProvider;
      _results = results;
    }


    @Override
    public void doJob(Object job, String sWorkerId) {
      if (job instanceof ISourceFileScope) {
        final ISourceFileScope sourceFile = (ISourceFileScope)job;
        _console.writeln(NLS.bind(Messages.CppFlowAnalyzer_CHECKING, ScopeUtil.getSourceFileDisplayName(sourceFile)));

        final CppFlowAnalysisMasterRunner masterRunner =
            new CppFlowAnalysisMasterRunner(_dataProvider, _inputsMap, _preferences,
                ConfigurationUtil.getSourceFileElementId(sourceFile));
        final List<IResult> results = masterRunner.performAnalysis(Collections.singleton(sourceFile));
        synchronized (_results) {
          _results.addAll(results);
        }
      }
    }

  }

  /**
   * Each job creates one master runner with no element id, which keeps taking files from the
   * shared FilesToTestProvider through performAnalysisSocket. A null result list adds nothing.
   */
  private class RunAnalysisSlaveJobSocket implements Parallelizer.IWorker {

    private final CppFlowAnalysisMasterDataProvider _dataProvider;
    private final FilesToTestProvider _filesToTest;
    private final List<IResult> _results;


    public RunAnalysisSlaveJobSocket(
        CppFlowAnalysisMasterDataProvider dataProvider,
        FilesToTestProvider filesToTest,
        List<IResult> results) {
      _dataProvider = dataProvider;
      _filesToTest = filesToTest;
      _results = results;
    }


    @Override
    public void doJob(Object job, String sWorkerId) {
      final CppFlowAnalysisMasterRunner masterRunner =
          new CppFlowAnalysisMasterRunner(_dataProvider, _inputsMap, _preferences, null);
      final List<IResult> results = masterRunner.performAnalysisSocket(_filesToTest, _console);
      if (results != null) {
        synchronized (_results) {
          _results.addAll(results);
        }
      }
    }

  }
}
