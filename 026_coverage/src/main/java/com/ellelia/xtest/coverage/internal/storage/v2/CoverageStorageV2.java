package com.ellelia.xtest.coverage.internal.storage.v2;

import com.ellelia.xtest.common.locations.IModifiableLocationsReferences;
import com.ellelia.xtest.coverage.internal.storage.CoverageStorageFactory;
import com.ellelia.xtest.coverage.internal.storage.IStatsInitListener;
import com.ellelia.xtest.coverage.internal.storage.TestsMetadata;
import com.ellelia.xtest.coverage.internal.xml.CoverageFactoriesManager;
import com.ellelia.xtest.coverage.internal.xml.CoverageReader;
import com.ellelia.xtest.coverage.internal.xml.CoverageXmlStorage;
import com.ellelia.xtest.coverage.internal.xml.CoverageXmlWriter;
import com.ellelia.xtest.coverage.internal.xml.CoveredLocMetadata;
import com.ellelia.xtest.coverage.internal.xml.CvgStatisticsReader;
import com.ellelia.xtest.coverage.internal.xml.LocRefKey;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;

/**
 * Implementation of storage using second version of format of coverage ".cvg" xml file.
 */
public class CoverageStorageV2 extends CoverageXmlStorage
{

  /**
   * Constructor.
   * @param rs - Reference to xTest common services context.
   * @param statsInitListener - Reference to the listener which enables to react when stats are initialized.
   * @param dir - Coverage storage directory.
   * @param factoriesManager - Reference to coverage factories manager.
   * @param locationsReferences - Reference to locations references.
   */
  public CoverageStorageV2(IParasoftServiceContext rs, IStatsInitListener statsInitListener, File dir,
      CoverageFactoriesManager factoriesManager, IModifiableLocationsReferences locationsReferences) {

    // Construction is left to the base class; this type only selects the V2 writer, readers and
    // metadata.
    super(rs, statsInitListener, dir, factoriesManager, locationsReferences);
  }
  
  @Override
  protected CoverageStorageFactory.StorageVersion getVersion() {
    
    return CoverageStorageFactory.StorageVersion.V2;
  }
  
  @Override
  protected TestsMetadata createTestsMetadata() {
    
    // V2 metadata keeps full test identifiers per location, not only encoded ids.
    return new TestsMetadataV2();
  }
  
  @Override
  protected CoverageXmlWriter createWriter(
      IParasoftServiceContext rs, CoverageFactoriesManager factoriesManager) {
    
    return new CoverageWriterV2(rs, factoriesManager);
  }
  
  @Override
  protected CvgStatisticsReader createStatisticsReader(
      CoverageFactoriesManager factoriesManager, CoveredLocMetadata metadata) {
    
    // Used when metadata is already known, so only statistics need reading.
    return new CvgStatisticsReaderV2(factoriesManager, metadata);
  }
  
  @Override
  protected CvgStatisticsReader createStatisticsReader(
      CoverageFactoriesManager factoriesManager, boolean bReadMetadataOnly) {
    
    // With bReadMetadataOnly set, the reader may stop once the location and test list are read.
    return new CvgStatisticsReaderV2(factoriesManager, bReadMetadataOnly);
  }
  
  @Override
  protected CoverageReader createReader(CoverageFactoriesManager factoriesManager, LocRefKey locRef) {
    
    // locRef is unused here; the reader gets the location from the file contents.
    return new CoverageReaderV2(factoriesManager);
  }
}
