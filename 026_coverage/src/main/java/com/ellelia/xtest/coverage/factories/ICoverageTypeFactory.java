package com.ellelia.xtest.coverage.factories;

import com.ellelia.xtest.coverage.ICoverageManager;
import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.coverage.calculators.ICoverageCalculator;
import com.ellelia.xtest.coverage.internal.IVersioned;
import com.ellelia.xtest.coverage.internal.markers.ICoverageMessageProvider;
import com.ellelia.xtest.coverage.internal.storage.CoverageStorageFactory;
import com.ellelia.xtest.services.api.IParasoftService;

/**
 * Coverage type factory interface. Version in report, storage and coverage type ID should be the same. This is to avoid 
 * two or three versions for different purposes for only one coverage type version.
 */
public interface ICoverageTypeFactory extends IVersioned, IParasoftService {

  /**
   * Get ID of coverage type (for example line coverage has ID 'LC'). Should be constant. 
   */
  String getId();

  /**
   * @return full name of coverage type.
   */
  String getDisplayName();

  /**
   * @return short name of coverage type.
   */
  String getShortDisplayName();

  /**
   * @return calculator for this coverage type.
   */
  ICoverageCalculator getCalculator( ICoverageManager manager );

  /**
   * @return marker message provider for this coverage type.
   */
  ICoverageMessageProvider getMessageProvider( ICoverageManager manager );

  /**
   * Get storage for dynamic part of this coverage in specified storage version.
   */
  ICoverageInfoXmlStorage<IDynamicCoverageInfo> getDynamicInfoStorage( CoverageStorageFactory.StorageVersion storageVersion );

  /**
   * Get storage for dynamic part of this coverage in specified report version.
   */
  ICoverageInfoXmlStorage<IDynamicCoverageInfo> getDynamicInfoStorage( String reportVersion );
  
  /**
   * Get storage for static part of this coverage in specified storage version.
   */
  ICoverageInfoXmlStorage<IStaticCoverageInfo> getStaticInfoStorage( CoverageStorageFactory.StorageVersion storageVersion );

  /**
   * Get storage for static part of this coverage in specified report version.
   */
  ICoverageInfoXmlStorage<IStaticCoverageInfo> getStaticInfoStorage( String reportVersion );
  
  /**
   * @return true if this coverage type has TestCaseId captured in dynamic info.
   */
  boolean supportsTestcaseIds();
}
