/*
 * Line coverage type factory, identified by "LC". It provides a line calculator, a message
 * provider wrapping a new calculator, and static and dynamic XML storages picked by
 * storage-version enum or report-version string. V1 inputs give V1 storage classes, V2 inputs give
 * V2 classes, and anything else gives null. It declares the single type version
 * LINE_COVERAGE_STORAGE_VER1, which it treats as compatible with both report versions and both
 * storage versions.
 */
package com.ellelia.xtest.coverage.factories;

import com.ellelia.xtest.coverage.ICoverageConstants;
import com.ellelia.xtest.coverage.ICoverageManager;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.calculators.ICoverageCalculator;
import com.ellelia.xtest.coverage.internal.calculators.LineCoverageCalculator;
import com.ellelia.xtest.coverage.internal.markers.DefaultCoverageMessageProvider;
import com.ellelia.xtest.coverage.internal.markers.ICoverageMessageProvider;
import com.ellelia.xtest.coverage.internal.storage.CoverageStorageFactory;
import com.ellelia.xtest.coverage.internal.xml.DynamicCvgInfoStorageV1;
import com.ellelia.xtest.coverage.internal.xml.DynamicCvgInfoStorageV2;
import com.ellelia.xtest.coverage.internal.xml.LineCvgStaticInfoStorage;
import com.ellelia.xtest.coverage.internal.xml.LineCvgStaticInfoStorageV2;

/**
 * Line coverage factory.
 * Version in report, storage and coverage type ID should be the same. This is to avoid two or
 * three versions for different purposes for only one coverage type version.
 */
public class LineCoverageFactory implements ICoverageTypeFactory {

  @Override
  public String getId() {
    // "LC" is repeated as a literal in the message provider, in the dynamic storages and in the
    // version id methods, so changing the id means changing every occurrence.
    return "LC";
  }

  @Override
  public String getDisplayName() {
    return Messages.LINE_COVERAGE_NAME;
  }

  @Override
  public String getShortDisplayName() {
    return Messages.LINE_COVERAGE_SHORT_NAME;
  }

  @Override
  public ICoverageCalculator getCalculator( ICoverageManager manager ) {
    return new LineCoverageCalculator( manager );
  }

  @Override
  public ICoverageMessageProvider getMessageProvider( ICoverageManager manager ) {
    // The provider gets its own new LineCoverageCalculator, because getCalculator builds one per
    // call.
    ICoverageCalculator calc = getCalculator( manager );
    return new DefaultCoverageMessageProvider( calc, "LC", Messages.LINE_COVERABLE_ELEMENTS_NAME );
  }

  @Override
  public ICoverageInfoXmlStorage<IDynamicCoverageInfo> getDynamicInfoStorage( CoverageStorageFactory.StorageVersion storageVersion ) {
    // Only V1 and V2 are handled, and any other constant returns null. Switching on a null enum
    // throws NullPointerException.
    switch( storageVersion ) {
      case V1:
        // The dynamic storage is the generic class, told which coverage type it serves through the
        // "LC" id.
        return new DynamicCvgInfoStorageV1( "LC" );
      case V2:
        return new DynamicCvgInfoStorageV2( "LC" );
    }
    return null;
  }

  @Override
  public ICoverageInfoXmlStorage<IDynamicCoverageInfo> getDynamicInfoStorage( String reportVersion ) {
    // The constant is on the left of equals, so a null report version matches nothing and returns
    // null rather than throwing.
    if( ICoverageSessionManager.COVERAGE_REPORT_VER1.equals( reportVersion ) ) {
      return new DynamicCvgInfoStorageV1( "LC" );
    } else if( ICoverageSessionManager.COVERAGE_REPORT_VER2.equals( reportVersion ) ) {
      return new DynamicCvgInfoStorageV2( "LC" );
    } else {
      return null;
    }
  }

  @Override
  public ICoverageInfoXmlStorage<IStaticCoverageInfo> getStaticInfoStorage( CoverageStorageFactory.StorageVersion storageVersion ) {
    switch( storageVersion ) {
      case V1:
        // The V1 static storage is the unsuffixed LineCvgStaticInfoStorage, and V2 adds the V2
        // suffix.
        return new LineCvgStaticInfoStorage();
      case V2:
        return new LineCvgStaticInfoStorageV2();
    }
    return null;
  }

  @Override
  public ICoverageInfoXmlStorage<IStaticCoverageInfo> getStaticInfoStorage( String reportVersion ) {
    if( ICoverageSessionManager.COVERAGE_REPORT_VER1.equals( reportVersion ) ) {
      return new LineCvgStaticInfoStorage();
    } else if( ICoverageSessionManager.COVERAGE_REPORT_VER2.equals( reportVersion ) ) {
      return new LineCvgStaticInfoStorageV2();
    } else {
      return null;
    }
  }

  @Override
  public boolean supportsTestcaseIds() {
    // True: line dynamic infos carry test case ids in their result maps.
    return true;
  }

  /**
   * {@inheritDoc}
   * <p>
   * For line coverage the coverage type ID is returned.
   */
  @Override
  public String getVersionIdInReport() {
    // The coverage type id doubles as the version id, as the factory's class comment requires.
    return "LC";
  }

  /**
   * {@inheritDoc}
   * <p>
   * For line coverage 
   * {@link ICoverageConstants#LINE_COVERAGE_STORAGE_VER1} is returned.
   */
  @Override
  public String getVersionInReport() {
    // The same constant as getVersionInStorage, keeping the report version and the storage version
    // equal.
    return ICoverageConstants.LINE_COVERAGE_STORAGE_VER1;
  }

  /**
   * {@inheritDoc}
   * <p>
   * For line coverage the coverage type ID is returned.
   */
  @Override
  public String getVersionIdInStorage() {
    return "LC";
  }

  /**
   * {@inheritDoc}
   * <p>
   * For line coverage 
   * {@link ICoverageConstants#LINE_COVERAGE_STORAGE_VER1} is returned.
   */
  @Override
  public String getVersionInStorage() {
    return ICoverageConstants.LINE_COVERAGE_STORAGE_VER1;
  }

  @Override
  public boolean isReportCompatible( String typeVersion, String reportVersion ) {
    // Both alternatives require LINE_COVERAGE_STORAGE_VER1 as the type version and differ only in
    // the report version. For example, (LINE_COVERAGE_STORAGE_VER1, COVERAGE_REPORT_VER1) gives
    // true, while any other type version gives false whatever the report version.
    if( (ICoverageConstants.LINE_COVERAGE_STORAGE_VER1.equals( typeVersion ) && ICoverageSessionManager.COVERAGE_REPORT_VER1.equals( reportVersion ))
        || (ICoverageConstants.LINE_COVERAGE_STORAGE_VER1.equals( typeVersion ) && ICoverageSessionManager.COVERAGE_REPORT_VER2.equals( reportVersion )) ) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isStorageCompatible( String typeVersion, String storageVersion ) {
    // This mirrors isReportCompatible but compares against the versionId of storage V1 or V2, so
    // both storage formats accept the one line type version.
    if( (ICoverageConstants.LINE_COVERAGE_STORAGE_VER1.equals( typeVersion ) && CoverageStorageFactory.StorageVersion.V1.versionId.equals( storageVersion ) )
        || (ICoverageConstants.LINE_COVERAGE_STORAGE_VER1.equals( typeVersion ) && CoverageStorageFactory.StorageVersion.V2.versionId.equals( storageVersion ) ) ) {
      return true;
    }
    return false;
  }
}
