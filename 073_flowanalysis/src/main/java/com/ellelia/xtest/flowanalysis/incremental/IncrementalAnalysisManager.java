/*
 * Holds one process-wide incremental analysis manager, chosen by initialize from global flow
 * analysis properties, and a shared aggregated graphs repository. Analyzer threads call
 * getIncrementalAnalysisEnvironment, which creates one environment per thread on first use through
 * the subclass factory method and reuses it afterwards. analysisFinished closes every environment,
 * clears the map and the model ID factory, and drops the graphs repository. Constructing a
 * non-dummy manager can wipe the cache directory, either when the clear flag is set or when the
 * preferences detector reports a change. Subclasses decide which environments to build and may
 * override the start, compaction and imitator hooks.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.analyser.IExceptionsFinder;
import com.ellelia.xtest.flowanalysis.analyser.IHandlersMap;
import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.ITerminatorsMap;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.common.IOUtil;
import com.ellelia.xtest.flowanalysis.common.dev.UTLoggerWrapper;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcer;
import com.ellelia.xtest.language.api.models.ModelIdFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

public abstract class IncrementalAnalysisManager
{
  /**
   * Starts as a dummy manager with no swapping directory and swapping disabled, so getInstance is
   * non-null before initialize runs.
   */
  protected static IncrementalAnalysisManager _INSTANCE = new DummyIncrementalAnalysisManager(
      null, false);
  /**
   * Static and shared by all managers: setGraphsRepository sets it, and getGraphsRepository
   * returns null until it is set and again after analysisFinished.
   */
  protected static IAggregatedGraphsRepository _GRAPHS_REPOSITORY = null;
  private final boolean _graphsSwappingEnabled;

  /**
   * Environments are kept per thread.
   */
  private final Map<Thread, IIncrementalAnalysisEnvironment> _threadsToEnvironmentsMap = new IdentityHashMap<Thread, IIncrementalAnalysisEnvironment>();
  /**
   * Read once when the class loads. When USystem.isPropOrEnv reports BDCACHE_CLEAR, every
   * non-dummy manager constructed with a cache directory wipes that directory.
   */
  private final static boolean _BDCACHE_CLEAR_FLAG = USystem.isPropOrEnv("BDCACHE_CLEAR");

  protected IncrementalAnalysisManager(boolean graphsSwappingEnabled_, boolean isDummy_)
  {
    _graphsSwappingEnabled = graphsSwappingEnabled_;
    if( isDummy_ || getBdCacheDirectory() == null ) {
      return; // no caches handling for dummy manager or missing cache directory
    }
    if( _BDCACHE_CLEAR_FLAG ) {
      clearCaches();
    }
    // check if FA preferences was changed and clear existing hot spots cache in case of changes
    if( UFAPreferencesChangesDetector.checkChanged() ) {
      Logger.INSTANCE.debug(
          "FA global preferences changed, clearing hot spots repository");
      clearCaches();
      // Storing the current preferences after clearing means the next construction detects no
      // change and keeps the cache.
      UFAPreferencesChangesDetector.store();
    }
  }

  public static void clearCaches( )
  {
    // The constructor calls this only after checking that getBdCacheDirectory is non-null.
    IOUtil.recursivelyRemove(getBdCacheDirectory());
  }

  public static File getBdCacheDirectory( )
  {
    String bdCacheDir_ = FAGlobalProperties.INSTANCE.getBdCacheDirectory();
    return bdCacheDir_ == null ? null : new File(bdCacheDir_);
  }

  public void analysisStarted(IParasoftServiceContext ctx_, Collection<ITestableInput> inputs_)
  {
    // noop
  }

  /**
   * Closes all per-thread environments and clears caches.
   */
  public void analysisFinished(boolean success_, IProgressMonitor monitor)
  {
    this.closeEnvironmentsAndClearCache();
  }

  /**
   * Gives the imitator an enforcer filters the elements it enforces on with. No hot spot data is
   * kept for such enforcers, so nothing is filtered out: the enforcer processes every element.
   */
  public IRuleEnforcerImitator createImitator( RuleEnforcer enforcer )
  {
    return EmptyRuleEnforcerImitator.INSTANCE;
  }

  public boolean isGraphsSwappingEnabled( )
  {
    return _graphsSwappingEnabled;
  }

  protected abstract IIncrementalAnalysisEnvironment createIncrementalAnalysisEnvironment(
      IMethodCallGraph methodCallGraph, ITerminatorsMap terminatorsMap, IHandlersMap handlersMap,
      IExceptionsFinder exceptionsFinder);

  /**
   * Synchronized so threads cannot race on the identity map. Each thread gets exactly one
   * environment, created on its first call. Arguments passed on that thread's later calls are
   * ignored, because the cached environment is returned as is.
   */
  public final synchronized IIncrementalAnalysisEnvironment getIncrementalAnalysisEnvironment(
      IMethodCallGraph methodCallGraph_, ITerminatorsMap terminatorsMap_, IHandlersMap handlersMap_,
      IExceptionsFinder exceptionsFinder_)
  {
    Thread currentThread = Thread.currentThread();
    IIncrementalAnalysisEnvironment result = _threadsToEnvironmentsMap.get(currentThread);
    if( result == null ) {
      result = createIncrementalAnalysisEnvironment(methodCallGraph_, terminatorsMap_, handlersMap_,
          exceptionsFinder_);
      _threadsToEnvironmentsMap.put(currentThread, result);
    }
    return result;
  }

  /**
   * Called only from analysisFinished. It closes the environments of all threads, not just the
   * caller's, so it has to run after every analyzer thread is done with its environment.
   */
  private void closeEnvironmentsAndClearCache( )
  {
    for( IIncrementalAnalysisEnvironment environment_ : _threadsToEnvironmentsMap.values() ) {
      environment_.close();
    }
    _threadsToEnvironmentsMap.clear();
    // Runs on every finish, whether or not the analysis succeeded, since analysisFinished ignores
    // its success flag.
    ModelIdFactory.clear();
    // release the graphs repository after the analysis is done
    _GRAPHS_REPOSITORY = null;
  }

  /**
   * Method is not synchronized.
   */
  public boolean foundErrorDuringIncrementalAnalysis( )
  {
    // Only IncrementalAnalysisEnvironment instances carry the coverage-reading error flag, so
    // other environment types never count as an error. Returns false when no environments exist,
    // including after analysisFinished has cleared the map.
    for( IIncrementalAnalysisEnvironment environment_ : _threadsToEnvironmentsMap.values() ) {
      if( environment_ instanceof IncrementalAnalysisEnvironment ) {
        if( ((IncrementalAnalysisEnvironment)environment_).isErrorDuringCfgCoverageReading() ) {
          return true;
        }
      }
    }
    return false;
  }

  public void compactCaches(
      // @formatter:off
      IIncrementalAnalysisDataBundle readDataBundle_,
      IIncrementalAnalysisDataBundle writeDataBundle_,
      ClassLoader classLoader_,
      IConsole console_,
      Map<String, ICfgIdentifier[]> cfgIdentifiersMap_) {} // @formatter:on

  /**
   * Compacts the caches after a successful analysis when it is due; by default there is nothing to
   * compact.
   */
  public void compactCachesIfNeeded(IProgressMonitor monitor) {}

  /**
   * Chooses from three global settings. With incremental analysis off, it builds a dummy manager
   * that also gets the swapping directory. With it on and per-file caching on, it builds a
   * per-file manager; with per-file caching off, a JCS-backed manager. For example, enabled=true
   * and perFile=false yields JcsIncrementalAnalysisManager.
   */
  public static void initialize( )
  {
    final boolean isIncrementalAnalysisEnabled = FAGlobalProperties.INSTANCE
        .isIncrementalAnalysisEnabled();
    final boolean isIncrementalCachePerFileEnabled = FAGlobalProperties.INSTANCE
        .isIncrementalCachePerFileEnabled();
    final String graphsSwappingPath = FAGlobalProperties.INSTANCE.graphSwappingPath();
    // Creating the File does not check the path; whether the location exists is only logged below.
    final File graphSwappingDirectory = new File(graphsSwappingPath);
    final boolean isGraphsSwappingEnabled = FAGlobalProperties.INSTANCE.isGraphSwappingEnabled();

    UTLoggerWrapper.debug(Logger.INSTANCE,
        "Incremental analysis enabled: " + isIncrementalAnalysisEnabled);
    UTLoggerWrapper.debug(Logger.INSTANCE,
        "Incremental caches per file: " + isIncrementalCachePerFileEnabled);
    UTLoggerWrapper.debug(Logger.INSTANCE, "Graphs swapping enabled: " + isGraphsSwappingEnabled);
    UTLoggerWrapper.debug(Logger.INSTANCE,
        "Graphs swapping location exists: " + graphSwappingDirectory.exists());
    UTLoggerWrapper.debug(Logger.INSTANCE, "Graphs swapping location: " + graphsSwappingPath);

    IncrementalAnalysisManager manager;

    if( isIncrementalAnalysisEnabled ) {
      if( isIncrementalCachePerFileEnabled ) {
        manager = new PerFileIncrementalAnalysisManager(isGraphsSwappingEnabled);
      } else {
        manager = new JcsIncrementalAnalysisManager(isGraphsSwappingEnabled);
      } // end of if()
    } else {
      manager = new DummyIncrementalAnalysisManager(graphSwappingDirectory,
          isGraphsSwappingEnabled);
    }
    setInstance(manager);
  }

  public static IncrementalAnalysisManager getInstance( )
  {
    return _INSTANCE;
  }

  public static void setInstance(IncrementalAnalysisManager manager_)
  {
    _INSTANCE = manager_;
  }

  public static void setGraphsRepository(
      IAggregatedGraphsRepository aggregatedGraphsRepository_)
  {
    _GRAPHS_REPOSITORY = aggregatedGraphsRepository_;
  }

  /**
   * An instance method that returns the static field, so every manager sees the same repository.
   */
  public final IAggregatedGraphsRepository getGraphsRepository( )
  {
    return _GRAPHS_REPOSITORY;
  }
}
