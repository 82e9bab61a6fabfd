package com.ellelia.xtest.cpp.flowanalyzer.analysis.incremental;

import com.ellelia.xtest.cpp.flowanalyzer.analysis.CppIncrementalAnalysisToolsFactory;
import com.ellelia.xtest.cpp.util.tool.ICppTestToolConstants;
import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.incremental.IIncrementalAnalysisDataBundle;
import com.ellelia.xtest.flowanalysis.incremental.IIncrementalAnalysisToolsFactory;
import com.ellelia.xtest.flowanalysis.incremental.PersistentClassSerializationPolicy;
import com.ellelia.xtest.flowanalysis.repository.CfgSerializationPolicy;
import com.ellelia.xtest.flowanalysis.repository.GraphsRepository;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.api.IRepository;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

import java.io.File;
import java.io.IOException;

/**
 * The incremental analysis data of C/C++ in one cache directory (or in its copy with a suffix,
 * written when the caches are compacted): the graphs with their language elements, and the flow
 * analysis data.
 */
public class CppIncrementalAnalysisBundle implements IIncrementalAnalysisDataBundle {

  private final File _graphsCacheDir;
  private final String _sSuffix;
  private final IAggregatedGraphsRepository _analysisGraphsRepository;

  private JcsRepositoryGroup _graphsGroup;
  private JcsRepositoryGroup _faGroup;
  private IClassSerializationPolicy _classPolicy;
  private CppLanguagePersistentCache _languageCache;
  private GraphsRepository _graphsRepository;

  /**
   * @param graphsCacheDir directory of the graphs cache
   * @param sSuffix suffix of the directories of this bundle, null for the caches themselves
   * @param analysisGraphsRepository the graphs of the analysis
   */
  public CppIncrementalAnalysisBundle( File graphsCacheDir, String sSuffix, IAggregatedGraphsRepository analysisGraphsRepository ) {
    _graphsCacheDir = graphsCacheDir;
    _sSuffix = sSuffix;
    _analysisGraphsRepository = analysisGraphsRepository;
  }

  /**
   * Without a suffix, names are used as they are; with a suffix "_new", for example, "fa" becomes
   * "fa_new".
   */
  private String suffixed( String sName ) {
    return _sSuffix == null ? sName : sName + _sSuffix;
  }

  @Override
  public synchronized JcsRepositoryGroup getGraphsRepositoryGroup() {
    if( _graphsGroup == null ) {
      // The group is created on first use in a sibling directory named after the graphs cache
      // directory plus the suffix.
      _graphsGroup = new JcsRepositoryGroup( "c++test", ICppTestToolConstants.CPPTEST_TOOL_VERSION, //$NON-NLS-1$
                                             new File( _graphsCacheDir.getParentFile(), suffixed( _graphsCacheDir.getName() ) ) );
    }
    return _graphsGroup;
  }

  @Override
  public synchronized IClassSerializationPolicy getClassSerializationPolicy() {
    if( _classPolicy == null ) {
      // The graphs group is passed for both group arguments.
      _classPolicy = new PersistentClassSerializationPolicy( CppIncrementalAnalysisBundle.class.getClassLoader(),
                                                             getGraphsRepositoryGroup(), getGraphsRepositoryGroup() );
    }
    return _classPolicy;
  }

  /**
   * An IOException while creating the cache is rethrown unchecked as IllegalStateException, as in
   * getGraphsRepository.
   */
  private synchronized CppLanguagePersistentCache getLanguageCache() {
    if( _languageCache == null ) {
      try {
        _languageCache = new CppLanguagePersistentCache( getGraphsRepositoryGroup(), getClassSerializationPolicy() );
      } catch( IOException e ) {
        throw new IllegalStateException( e );
      }
    }
    return _languageCache;
  }

  @Override
  public synchronized GraphsRepository getGraphsRepository() {
    if( _graphsRepository == null ) {
      try {
        // The serializer builds on the language cache's serialization policy, so the language
        // cache is created first.
        ElementSerializer serializer = new ElementSerializer( new CfgSerializationPolicy( getLanguageCache().getSerializationPolicy() ),
                                                              getClassSerializationPolicy() );
        IRepository repository = getGraphsRepositoryGroup().createRepository( "graphs", 0, serializer ); //$NON-NLS-1$
        _graphsRepository = new GraphsRepository( repository );
      } catch( IOException e ) {
        throw new IllegalStateException( e );
      }
    }
    return _graphsRepository;
  }

  @Override
  public synchronized JcsRepositoryGroup getFARepositoryGroup() {
    if( _faGroup == null ) {
      // Flow analysis data go under the configured cache directory when one is set, otherwise
      // beside the graphs cache directory, in "fa" plus the suffix.
      String sCacheDirectory = FAGlobalProperties.INSTANCE.getBdCacheDirectory();
      File root = sCacheDirectory == null ? _graphsCacheDir.getParentFile() : new File( sCacheDirectory );
      _faGroup = new JcsRepositoryGroup( FAGlobalProperties.INSTANCE.getToolId(), FAGlobalProperties.INSTANCE.getToolVersion(),
                                         new File( root, suffixed( "fa" ) ) ); //$NON-NLS-1$
    }
    return _faGroup;
  }

  @Override
  public IIncrementalAnalysisToolsFactory getIncrementalAnalysisToolsFactory() {
    // Each call creates a new factory that shares this bundle's language cache and suffix.
    return new CppIncrementalAnalysisToolsFactory( _analysisGraphsRepository, getLanguageCache(), _sSuffix );
  }
}
