/*
 * Binds the XML coverage storage to the V1 format: the version it reports and the tests metadata,
 * writer, reader and statistics readers it creates are all V1 variants from this package. The base
 * storage decides when these factory methods run. Because each one is overridden here, data
 * written by CoverageWriterV1 is read back by CvgStatisticsReaderV1 with the same Tests element
 * layout.
 */
package com.ellelia.xtest.coverage.internal.storage.v1;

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
 * See {@link CoverageXmlStorage}
 */
public class CoverageStorageV1 extends CoverageXmlStorage {

  public CoverageStorageV1( IParasoftServiceContext serviceContext, IStatsInitListener initListener, File workspaceDir, CoverageFactoriesManager factoriesManager,
                            IModifiableLocationsReferences locToRefKeyMap ) {
    super( serviceContext, initListener, workspaceDir, factoriesManager, locToRefKeyMap );
  }

  @Override
  protected CoverageStorageFactory.StorageVersion getVersion() {
    return CoverageStorageFactory.StorageVersion.V1;
  }

  /**
   * The metadata gets this storage so it can later find the stored data files and rescan them for
   * test case ids.
   */
  @Override
  protected TestsMetadata createTestsMetadata() {
    return new TestsMetadataV1( this );
  }

  @Override
  protected CoverageXmlWriter createWriter( IParasoftServiceContext serviceContext, CoverageFactoriesManager factoriesManager ) {
    return new CoverageWriterV1( serviceContext, factoriesManager );
  }

  /**
   * The location key is not passed on; the V1 reader is built from the factories manager alone.
   */
  @Override
  protected CoverageReader createReader( CoverageFactoriesManager factoriesManager, LocRefKey locRef ) {
    return new CoverageReaderV1( factoriesManager );
  }

  /**
   * Reads the statistics of a location whose metadata is already known.
   */
  @Override
  protected CvgStatisticsReader createStatisticsReader( CoverageFactoriesManager factoriesManager, CoveredLocMetadata metadata ) {
    return new CvgStatisticsReaderV1( factoriesManager, metadata );
  }

  /**
   * Variant driven by a flag; when the flag is true, the reader is asked to read only the
   * metadata.
   */
  @Override
  protected CvgStatisticsReader createStatisticsReader( CoverageFactoriesManager factoriesManager, boolean bReadMetadataOnly ) {
    return new CvgStatisticsReaderV1( factoriesManager, bReadMetadataOnly );
  }

}
