package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.factories.ICoverageInfoXmlStorage;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Map;

/**
 * Factory for coverage data reader. Creates instance of proper reader depending on coverage report version.
 */
public class CoverageReadersFactory
{
  private final String _sCvgTypeVer;
  private final ITestIdentifierService.ITestIdentifierAdapter _testIdentifierAdapter;
  private final ICoverageInfoXmlStorage<IStaticCoverageInfo> _staticStorage;
  private final ICoverageInfoXmlStorage<IDynamicCoverageInfo> _dynamicStorage;

  /**
   * Constructor.
   * @param sCvgTypeVer coverage type version.
   * @param testIdentifierAdapter adapter that generates test reference.
   * @param staticStorage the coverage static storage, may be null.
   * @param dynamicStorage the coverage dynamic storage, may be null.
   */
  public CoverageReadersFactory( String sCvgTypeVer, ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter,
      ICoverageInfoXmlStorage<IStaticCoverageInfo> staticStorage, ICoverageInfoXmlStorage<IDynamicCoverageInfo> dynamicStorage )
  {
    _sCvgTypeVer = sCvgTypeVer;
    _testIdentifierAdapter = testIdentifierAdapter;
    _staticStorage = staticStorage;
    _dynamicStorage = dynamicStorage;
  }

  /**
   * Checks if factory is initialized.
   * @return true if initialized, otherwise false.
   */
  public boolean isInitialized()
  {
    // Both storages must be present; a factory missing either one creates no readers.
    if (_staticStorage == null || _dynamicStorage == null) {
      return false;
    }

    return true;
  }

  /**
   * Creates new instance of coverage data reader. The exact type of reader (v1, v2)
   * depends on specified report version.
   * @param locationData location data container.
   * @param sReportVersion the coverage xml storage version used to save coverage data.
   * @param testsReferences map with references of tests, may be null.
   * @return new coverage data reader of proper version.
   */
  public CoverageDataReader createReader( ReadLocation locationData, Map<String,TestCaseIdentifier> testsReferences,
      String sReportVersion )
  {
    if (!isInitialized()) {
      // A factory that is not initialized returns null instead of throwing, so callers must check
      // the result.
      return null;
    }

    // Only the two known report versions are accepted; any other value, including null, leads to
    // the exception below.
    if (ICoverageSessionManager.COVERAGE_REPORT_VER1.equals( sReportVersion )) {
      return new CoverageDataReaderV1( _sCvgTypeVer, locationData, _staticStorage,
          _dynamicStorage, testsReferences, _testIdentifierAdapter );
    } else if (ICoverageSessionManager.COVERAGE_REPORT_VER2.equals( sReportVersion )) {
      return new CoverageDataReaderV2( _sCvgTypeVer, locationData, _staticStorage,
          _dynamicStorage, testsReferences, _testIdentifierAdapter );
    }

    // An unrecognized report version is a caller error and is reported with the offending value.
    throw new IllegalArgumentException( "Invalid report version: " + sReportVersion );
  }
}
