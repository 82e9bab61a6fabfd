package com.ellelia.xtest.cpp.flowanalyzer;

import com.ellelia.xtest.cpp.util.tool.ICppTestToolConstants;
import com.ellelia.xtest.flowanalysis.configuration.preferences.DefaultsProvider;

/**
 * The defaults of the flow analysis settings in the C/C++ tool: the cache directory of the
 * session, the tool name and version, and incremental analysis when graphs are analyzed in slave
 * processes (they read the graphs from the persistent caches).
 */
public class CppDefaultsProvider extends DefaultsProvider {

  private final String _sCacheDirectory;
  private final boolean _bMultiprocessAnalysis;

  /**
   * @param sFAVersion version of the flow analysis
   * @param sCacheDirectory the cache directory of the session, null for the default one
   * @param bMultiprocessAnalysis whether graphs are analyzed in slave processes
   */
  public CppDefaultsProvider( String sFAVersion, String sCacheDirectory, boolean bMultiprocessAnalysis ) {
    // The flow analysis version goes to the base class; the tool version comes from a constant
    // instead.
    super( sFAVersion );
    _sCacheDirectory = sCacheDirectory;
    _bMultiprocessAnalysis = bMultiprocessAnalysis;
  }

  @Override
  public String getBdCacheDirectoryDefault() {
    // A null cache directory falls back to the default of the base class.
    return _sCacheDirectory != null ? _sCacheDirectory : super.getBdCacheDirectoryDefault();
  }

  @Override
  public String getToolName() {
    return "c++test"; //$NON-NLS-1$
  }

  @Override
  public String getToolVersion() {
    return ICppTestToolConstants.CPPTEST_TOOL_VERSION;
  }

  @Override
  public boolean isIncrementalAnalysisEnabled() {
    // Slave processes read graphs from the persistent caches, so multiprocess analysis turns
    // incremental analysis on whatever the base setting says.
    return _bMultiprocessAnalysis || super.isIncrementalAnalysisEnabled();
  }
}
