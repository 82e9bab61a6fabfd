package com.ellelia.xtest.common.controller;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.services.api.IBundleInfo;

/**
 * Info for producers of various analyzer results such as coverage, 
 * structure or static analysis.
 */
public abstract class AbstractAnalyzerInfo implements IAnalyzerInfo {
  private final String _sAnalyzerId;
  private final String _sAnalyzerName;
  private final String _sDefaultVersion;
  private       String _sVersion = null;
  
  /** The scope analyzer id. */
  public static final String SCOPE_ANALYZER_ID = "com.ellelia.xtest.scope.analyzer";

  protected AbstractAnalyzerInfo(String sAnalyzerId, String sAnalyzerName, String sDefaultVersion) {
    _sAnalyzerId = sAnalyzerId;
    _sAnalyzerName = sAnalyzerName;
    _sDefaultVersion = sDefaultVersion;
  }

  //===========================================================================
  // IAnalyzerInfo interface implementation
  //===========================================================================

  /**
   * @see IAnalyzerInfo#getId
   */
  public String getId(){
    return _sAnalyzerId;
  }

  /**
   * @see IAnalyzerInfo#getMessage
   */
  public String getMessage(){
    // The message defaults to the analyzer name.
    return getName();
  }

  /**
   * @see IAnalyzerInfo#getName
   */
  public String getName(){
    return _sAnalyzerName;
  }
  
  /**
   * @see IAnalyzerInfo#getShortName
   */
  public String getShortName(){
    return _sAnalyzerName; // by default same as analyzer name
  }

  /**
   * @see IAnalyzerInfo#getVersion
   */
  public String getVersion(){
    // The bundle version is looked up until one is found and then cached; a null bundle or version
    // falls back to the default on every call.
    if (_sVersion == null){
      IBundleInfo bundleInfo = getBundleInfo();
      if (bundleInfo != null){
        _sVersion = bundleInfo.getVersion();
      }
    }
    // The default version is only used while no bundle version is known, and is never cached.
    return _sVersion == null ? _sDefaultVersion : _sVersion;
  }

  /**
   * @see IAnalyzerInfo#getAnalysisTypes
   */
  public String[] getAnalysisTypes() {
    return ParasoftConstants.STATIC_ANALYIS;
  }
  
  /**
   * Returns the bundle info for the analyzer.
   */
  protected abstract IBundleInfo getBundleInfo();

}
