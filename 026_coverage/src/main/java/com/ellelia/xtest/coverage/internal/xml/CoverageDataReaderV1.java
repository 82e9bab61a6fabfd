/*
 * Parses version 1 coverage reports with the base reading logic unchanged. Its only addition is
 * reporting the version 1 format constant.
 */
package com.ellelia.xtest.coverage.internal.xml;

import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.factories.ICoverageInfoXmlStorage;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Map;

/**
 *  A handler for SAX parser that parses the read part of the coverage database.
 */
public class CoverageDataReaderV1  extends CoverageDataReader {

  /**
   *  Creates a new instance of the reader.
   */
  public CoverageDataReaderV1( String sCvgTypeVersion,
                               ReadLocation locationData,
                               ICoverageInfoXmlStorage<IStaticCoverageInfo> staticInfoStorage,
                               ICoverageInfoXmlStorage<IDynamicCoverageInfo> dynamicInfoStorage,
                               Map<String, TestCaseIdentifier> testReferences,
                               ITestIdentifierService.ITestIdentifierAdapter testIdentifierAdapter ) {
    // All arguments pass straight to the base reader, which keeps them for creating the section
    // readers.
    super( sCvgTypeVersion, locationData, staticInfoStorage,
           dynamicInfoStorage, testReferences, testIdentifierAdapter );
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected String getReportVersion() {
    // Names the version 1 report format this reader stands for.
    return ICoverageSessionManager.COVERAGE_REPORT_VER1;
  }
}
