/*
 * Supplies the V1 storage version id to the inherited coverage reader and makes no tests reader of
 * its own, so reading logic comes from CoverageReader.
 */
package com.ellelia.xtest.coverage.internal.storage.v1;

import com.ellelia.xtest.coverage.internal.storage.CoverageStorageFactory;
import com.ellelia.xtest.coverage.internal.xml.CoverageFactoriesManager;
import com.ellelia.xtest.coverage.internal.xml.CoverageReader;

/**
 * See {@link CoverageReader}
 */
public class CoverageReaderV1 extends CoverageReader{

  public CoverageReaderV1( CoverageFactoriesManager cvgFactoriesManager) {
    super(cvgFactoriesManager);
  }

  @Override
  protected String getCoverageStorageVersion() {
    return CoverageStorageFactory.StorageVersion.V1.versionId;
  }

  @Override
  protected ITestsReader createTestsReader() {
    return null;
  }

}
