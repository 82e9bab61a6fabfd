package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.IExceptionsFinder;
import com.ellelia.xtest.flowanalysis.analyser.IHandlersMap;
import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.ITerminatorsMap;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Incremental analysis with all stored data in one set of persistent caches in the cache
 * directory. The language that runs the analysis may supply the repository group (with a policy
 * that persists its language elements) through {@link #setToolsFactory}; without it the language
 * elements are only known within the running process, so stored data is reused within one run.
 */
public class JcsIncrementalAnalysisManager extends IncrementalAnalysisManager {

  static final String CACHE_DIRECTORY_NAME = "fa"; //$NON-NLS-1$
  static final String RULE_IDS_FILE_NAME = "ruleids.properties"; //$NON-NLS-1$
  static final String COMPACT_INFO_FILE_NAME = "compact.info"; //$NON-NLS-1$

  /**
   * Static, so it applies to every manager in the process. It is read when a manager opens its
   * caches in createRepositoryGroup.
   */
  private static IIncrementalAnalysisToolsFactory _TOOLS_FACTORY = null;

  private RepositoryGroup _repositoryGroup = null;
  private JcsRepositoryFactory _repositoryFactory = null;
  private RuleIdentifiersProvider _ruleIdentifiersProvider = null;
  private IClassSerializationPolicy _classSerializationPolicy = null;

  public JcsIncrementalAnalysisManager( boolean bGraphsSwappingEnabled ) {
    super( bGraphsSwappingEnabled, false );
  }

  /**
   * Sets the tools used by the managers created later; <code>null</code> restores the defaults.
   */
  public static void setToolsFactory( IIncrementalAnalysisToolsFactory factory ) {
    _TOOLS_FACTORY = factory;
  }

  protected static IIncrementalAnalysisToolsFactory getToolsFactory() {
    return _TOOLS_FACTORY;
  }

  /**
   * @return directory of the caches, or <code>null</code> when no cache directory is set
   */
  protected File getCacheDirectory() {
    File bdCacheDirectory = getBdCacheDirectory();
    return bdCacheDirectory == null ? null : new File( bdCacheDirectory, CACHE_DIRECTORY_NAME );
  }

  /**
   * Synchronized together with the block in analysisFinished, so the caches are opened only once
   * and are not closed while an environment is being built from them.
   */
  @Override
  protected synchronized IIncrementalAnalysisEnvironment createIncrementalAnalysisEnvironment( IMethodCallGraph methodCallGraph,
                                                                                               ITerminatorsMap terminatorsMap,
                                                                                               IHandlersMap handlersMap,
                                                                                               IExceptionsFinder exceptionsFinder ) {
    // Without a cache directory the analysis still runs, but nothing is stored or reused.
    if( !open() ) {
      return new DummyIncrementalAnalysisEnvironment( methodCallGraph, handlersMap, exceptionsFinder );
    }
    return new JcsIncrementalAnalysisEnvironment( _repositoryGroup, _repositoryFactory, _ruleIdentifiersProvider,
                                                  _classSerializationPolicy, methodCallGraph, terminatorsMap,
                                                  handlersMap, exceptionsFinder );
  }

  /**
   * Opens the caches once.
   *
   * @return <code>false</code> when there is no cache directory
   */
  private boolean open() {
    // The caches, once open, serve every later environment until analysisFinished clears these
    // fields.
    if( _repositoryFactory != null ) {
      return true;
    }
    File directory = getCacheDirectory();
    if( directory == null ) {
      return false;
    }
    _repositoryGroup = createRepositoryGroup( directory );
    JcsRepositoryGroup group = _repositoryGroup.getGroup();
    _repositoryFactory = new JcsRepositoryFactory( group );
    // The rule identifiers file lives in the group's directory, which can differ from
    // getCacheDirectory when a tools factory supplies the group.
    _ruleIdentifiersProvider = new RuleIdentifiersProvider( new File( group.getDirectory(), RULE_IDS_FILE_NAME ) );
    _classSerializationPolicy = new CompactClassSerializationPolicy( JcsIncrementalAnalysisManager.class.getClassLoader() );
    return true;
  }

  protected RepositoryGroup createRepositoryGroup( File directory ) {
    IIncrementalAnalysisToolsFactory tools = getToolsFactory();
    if( tools != null ) {
      return tools.createRepositoryGroup();
    }
    JcsRepositoryGroup group = new JcsRepositoryGroup( FAGlobalProperties.INSTANCE.getToolId(),
                                                       FAGlobalProperties.INSTANCE.getToolVersion(), directory );
    // The default group uses the dummy language policy, so language elements are not kept across
    // runs.
    return new RepositoryGroup( group, new DummyLanguageSerializationPolicy(), null, null );
  }

  @Override
  public void analysisFinished( boolean bSuccess, IProgressMonitor monitor ) {
    // The superclass runs first. The caches are then closed under the same lock that
    // createIncrementalAnalysisEnvironment holds.
    super.analysisFinished( bSuccess, monitor );
    synchronized( this ) {
      if( _classSerializationPolicy != null ) {
        _classSerializationPolicy.save();
      }
      if( _repositoryGroup != null ) {
        _repositoryGroup.close();
      }
      // Cleared so that the next environment opens the caches again instead of using closed ones.
      _repositoryGroup = null;
      _repositoryFactory = null;
      _ruleIdentifiersProvider = null;
      _classSerializationPolicy = null;
    }
  }

  @Override
  public void compactCachesIfNeeded( IProgressMonitor monitor ) {
    File directory = getCacheDirectory();
    // isCompactCachesRequired also records the time, so the caches are reported as due only once
    // per period.
    if( directory != null && CachesCompactor.isCompactCachesRequired( new File( directory, COMPACT_INFO_FILE_NAME ) ) ) {
      // The stored data is copied by the language, which knows the graphs of the inputs
      // (compactCaches); here the caches are only marked as due.
      Logger.INSTANCE.debug( "Incremental caches are due for compaction" ); //$NON-NLS-1$
    }
  }

  /**
   * Copies the stored data of the given graphs, and the properties it refers to, from the read
   * bundle into the write bundle.
   */
  @Override
  public void compactCaches( IIncrementalAnalysisDataBundle readDataBundle, IIncrementalAnalysisDataBundle writeDataBundle,
                             ClassLoader classLoader, IConsole console, Map<String, ICfgIdentifier[]> cfgIdentifiersMap ) {
    // Each bundle creates its own group through its own tools factory, so the read and write
    // caches can be different.
    RepositoryGroup readGroup = readDataBundle.getIncrementalAnalysisToolsFactory().createRepositoryGroup();
    RepositoryGroup writeGroup = writeDataBundle.getIncrementalAnalysisToolsFactory().createRepositoryGroup();
    IClassSerializationPolicy readClassPolicy = readDataBundle.getClassSerializationPolicy();
    IClassSerializationPolicy writeClassPolicy = writeDataBundle.getClassSerializationPolicy();
    JcsRepositoryFactory readFactory = new JcsRepositoryFactory( readDataBundle.getFARepositoryGroup() );
    JcsRepositoryFactory writeFactory = new JcsRepositoryFactory( writeDataBundle.getFARepositoryGroup() );
    // A single provider is shared by the source and the target repositories.
    RuleIdentifiersProvider ruleIds = new RuleIdentifiersProvider();
    JcsCfgDataRepository source = null;
    JcsCfgDataRepository target = null;
    try {
      source = new JcsCfgDataRepository( new ElementSerializer( readGroup.getLanguageSerializationPolicy(), readClassPolicy ),
                                         ruleIds, readFactory,
                                         new PathElementsSerializer( readGroup.getGraphsRepository(), readClassPolicy ) );
      target = new JcsCfgDataRepository( new ElementSerializer( writeGroup.getLanguageSerializationPolicy(),
                                                                writeClassPolicy ),
                                         ruleIds, writeFactory,
                                         new PathElementsSerializer( writeGroup.getGraphsRepository(), writeClassPolicy ) );
      CompositePropertiesStorageCompactor propertiesCompactor = new CompositePropertiesStorageCompactor( readGroup,
                                                                                                         writeGroup );
      CachesCompactor compactor = new CachesCompactor( propertiesCompactor );
      // Shared across all entries of the map, so each call to compact sees the graphs handled for
      // the earlier entries.
      Set<ICfgIdentifier> iteratedGraphs = new HashSet<ICfgIdentifier>();
      for( Map.Entry<String, ICfgIdentifier[]> entry : cfgIdentifiersMap.entrySet() ) {
        JcsCfgDataRepository.compact( entry.getKey(), entry.getValue(), source, target, iteratedGraphs, compactor );
      }
      // Saved only after every graph was compacted, because the compactor collects the properties
      // from the coverage of each graph.
      propertiesCompactor.save( readDataBundle.getFARepositoryGroup(), writeDataBundle.getFARepositoryGroup(),
                                readGroup.getLanguageSerializationPolicy(), writeGroup.getLanguageSerializationPolicy(),
                                writeClassPolicy );
      if( writeClassPolicy != null ) {
        // The write class policy is saved last, after everything written through it.
        writeClassPolicy.save();
      }
    } catch( IOException e ) {
      // An I/O failure stops the compaction and is only logged; the finally block still closes the
      // repositories.
      Logger.INSTANCE.warn( e );
    } finally {
      // Either repository may be null when its constructor threw.
      if( source != null ) {
        source.close();
      }
      if( target != null ) {
        target.close();
      }
    }
  }
}
