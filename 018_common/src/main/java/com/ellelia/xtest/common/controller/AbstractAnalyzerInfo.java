package com.ellelia.xtest.common.controller;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.common.ParasoftConstants;
import com.ellelia.xtest.services.api.IBundleInfo;

/**
 * Common implementation of info about analyzer. Details:
 * <ul>
 * <li/>Version is obtained from bundle info but default version is provided in
 * constructor.
 * </ul>
 * 
 * 
 */
public abstract class AbstractAnalyzerInfo implements IAnalyzerInfo {

  /** Id of this analyzer (this is different then short name). */
  private final String _sAnalyzerId;

  /** Name of this analyzer. */
  private final String _sAnalyzerName;

  /**
   * Returned by getVersion whenever the bundle gives no version.
   */
  private final String _sDefaultVersion;

  /** Extracted version of analyzer. */
  private String _sVersion = null;

  /**
   * Creates analyzer info container using some short name. This name is used
   * for getting message for progress/activity backend.
   * 
   * @param sAnalyzerId
   *          id of Jar that containts this analyzer.
   * @param sAnalyzerName
   *          a short name of analyzer short name that can be used to get
   *          properties from Messages.properties file.
   * @param sDefaultVersion
   *          default version of analyzer (if version could not be obtained from
   *          bundle info).
   */
  protected AbstractAnalyzerInfo( String sAnalyzerId, String sAnalyzerName,
    String sDefaultVersion ) {
    _sAnalyzerId = sAnalyzerId;
    _sAnalyzerName = sAnalyzerName;
    _sDefaultVersion = sDefaultVersion;
  }

  /**
   * Returns mandatory bundle info.
   * 
   * @return bundle info that aggregates resources about this analyzer.
   */
  protected abstract IBundleInfo getBundleInfo();

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.analyzers.api.IAnalyzerInfo#getId()
   */
  @Override
  public String getId() {
    return _sAnalyzerId;
  }

  /**
   * Same value as the name.
   */
  public String getMessage() {
    return getName();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.analyzers.api.IAnalyzerInfo#getName()
   */
  @Override
  public String getName() {
    return _sAnalyzerName;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.xtest.analyzers.api.IAnalyzerInfo#getShortName()
   */
  @Override
  public String getShortName() {
    // The short name and the name are the same value.
    return _sAnalyzerName;
  }

  public String getVersion() {
    // The bundle version is cached after the first non-null lookup. While it stays null the bundle
    // is asked again on every call, and the default is returned each time. Not synchronized, so
    // concurrent first calls may each do the lookup.
    if( _sVersion == null ) {
      IBundleInfo bundleInfo = getBundleInfo();
      if( bundleInfo != null ) {
        _sVersion = bundleInfo.getVersion();
      }
    }

    return _sVersion == null ? _sDefaultVersion : _sVersion;
  }

  @Override
  public String[] getAnalysisTypes() {
    return ParasoftConstants.STATIC_ANALYIS;
  }
}
