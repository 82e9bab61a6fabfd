/*
 * Holds the outcome of a coverage import as fixed values: session properties, a count, three
 * resource flags and an optional error message. The two shorter constructors chain into the
 * six-argument one, so the unsupported-resources flag defaults to false and the message to null.
 * getImportResult exposes the same message and session info through a separate IReportImportResult
 * view.
 */
package com.ellelia.xtest.coverage;

import com.ellelia.xtest.coverage.api.ICoverageImportSummary;
import com.ellelia.xtest.results.api.importer.IReportImportResult;

import java.util.Properties;

/**
 * Implementation of ICoverageImportSummary interface.
 */
public class CoverageImportSummary implements ICoverageImportSummary {

  /**
   * Constructor of coverage import summary object.
   */
  public CoverageImportSummary( Properties sessionInfo, int nCount,
                                boolean bModifiedResources, boolean bMissingResources ) {
    this( sessionInfo, nCount, bModifiedResources, bMissingResources, null );
  }

  /**
   * Constructor of coverage import summary object.
   */
  public CoverageImportSummary( Properties sessionInfo, int nCount, boolean bModifiedResources, boolean bMissingResources,
                                String sErrorMsg ) {
    this( sessionInfo, nCount, bModifiedResources, bMissingResources, false, sErrorMsg );
  }

  /**
   * Constructor of coverage import summary object.
   */
  public CoverageImportSummary( Properties sessionInfo, int nCount, boolean bModifiedResources, boolean bMissingResources,
                                boolean bUnsupportedResources, String sErrorMsg ) {
    _sessionInfo = sessionInfo;
    _count = nCount;
    _modifiedResources = bModifiedResources;
    _missingResources = bMissingResources;
    _unsupportedResources = bUnsupportedResources;
    _errorMessage = sErrorMsg;
  }

  @Override
  public IReportImportResult getImportResult() {
    // A new anonymous object is built on each call and reads this summary's fields directly, so
    // its getMessage returns the stored message as is, including null.
    return new IReportImportResult() {

      @Override
      public String getMessage() {
        return _errorMessage;
      }

      @Override
      public Properties getSessionInfo() {
        return _sessionInfo;
      }
    };
  }

  @Override
  public int getCount() {
    return _count;
  }

  @Override
  public boolean modifiedResourcesFound() {
    return _modifiedResources;
  }

  @Override
  public boolean missingResourcesFound() {
    return _missingResources;
  }

  @Override
  public boolean unsupportedResourcesFound() {
    return _unsupportedResources;
  }

  @Override
  public String getErrorMessage() {
    // A null message is turned into an empty string here, so this method never returns null, while
    // getImportResult().getMessage() can.
    return (_errorMessage != null) ? _errorMessage : ""; //$NON-NLS-1$
  }

  private final Properties _sessionInfo;
  private final int _count;
  private final boolean _modifiedResources;
  private final boolean _missingResources;
  private final boolean _unsupportedResources;
  private final String _errorMessage;
}
