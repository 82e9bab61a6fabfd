package com.ellelia.xtest.cpp.flowanalyzer.analysis;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.incremental.DummyLanguageSerializationPolicy;
import com.ellelia.xtest.flowanalysis.incremental.IIncrementalAnalysisToolsFactory;
import com.ellelia.xtest.flowanalysis.incremental.IPersistentStorage;
import com.ellelia.xtest.flowanalysis.incremental.RepositoryGroup;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

import java.io.File;

/**
 * Supplies the caches of incremental analysis of C/C++: the flow analysis data is kept in the
 * "fa" directory of the cache directory, with the language elements of the graphs repository; a
 * file gets a cache directory of its own under "fa-perfile".
 */
public class CppIncrementalAnalysisToolsFactory implements IIncrementalAnalysisToolsFactory {

  private static final String _CACHE_DIRECTORY_NAME = "fa"; //$NON-NLS-1$
  private static final String _PER_FILE_CACHE_DIRECTORY_NAME = "fa-perfile"; //$NON-NLS-1$

  private final IAggregatedGraphsRepository _graphsRepository;
  private final IPersistentStorage _languageStorage;
  private final String _sSuffix;

  /**
   * Without a suffix the cache directory is plain "fa".
   */
  public CppIncrementalAnalysisToolsFactory( IAggregatedGraphsRepository graphsRepository, IPersistentStorage languageStorage ) {
    this( graphsRepository, languageStorage, null );
  }

  /**
   * @param sSuffix suffix of the cache directory (the copy written while caches are compacted)
   */
  public CppIncrementalAnalysisToolsFactory( IAggregatedGraphsRepository graphsRepository, IPersistentStorage languageStorage,
                                             String sSuffix ) {
    _graphsRepository = graphsRepository;
    _languageStorage = languageStorage;
    _sSuffix = sSuffix;
  }

  private static File getCacheRoot() {
    String sDirectory = FAGlobalProperties.INSTANCE.getBdCacheDirectory();
    // Without a configured cache directory, the system temporary directory is used.
    return sDirectory == null ? new File( System.getProperty( "java.io.tmpdir" ) ) : new File( sDirectory ); //$NON-NLS-1$
  }

  @Override
  public File getPerFileCacheDir( ITestableInput testableInput ) {
    // The absolute path of the file names the directory when it is known; otherwise the name of
    // the input does.
    String sName = testableInput instanceof IFileTestableInput && ((IFileTestableInput)testableInput).getFileLocation() != null
                   ? ((IFileTestableInput)testableInput).getFileLocation().getAbsolutePath()
                   : testableInput.getName();
    // one directory per file, named after the file and the hash of its path
    String sDirectory = new File( sName ).getName() + '_' + Integer.toHexString( sName.hashCode() );
    // For example, "/src/a.c" gets "fa-perfile/a.c_" followed by the hex hash of that path. Files
    // of the same name in different directories then get different directories.
    return new File( new File( getCacheRoot(), _PER_FILE_CACHE_DIRECTORY_NAME ), sDirectory );
  }

  @Override
  public RepositoryGroup createRepositoryGroup() {
    // The suffix follows "fa", so a copy written during compaction lies beside the directory in
    // use.
    File directory = new File( getCacheRoot(), _CACHE_DIRECTORY_NAME + ( _sSuffix == null ? "" : _sSuffix ) ); //$NON-NLS-1$
    JcsRepositoryGroup group = new JcsRepositoryGroup( FAGlobalProperties.INSTANCE.getToolId(),
                                                       FAGlobalProperties.INSTANCE.getToolVersion(), directory );
    // Without language storage, a dummy policy stands in for the language elements.
    ISerializationPolicy languagePolicy = _languageStorage != null ? _languageStorage.getSerializationPolicy()
                                                                   : new DummyLanguageSerializationPolicy();
    return new RepositoryGroup( group, languagePolicy, null, _graphsRepository );
  }
}
