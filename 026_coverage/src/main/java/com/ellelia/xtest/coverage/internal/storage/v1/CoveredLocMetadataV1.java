/*
 * Extends covered location metadata with the set of encoded test ids read from or written to a V1
 * Tests element.
 */
package com.ellelia.xtest.coverage.internal.storage.v1;

import com.ellelia.xtest.coverage.internal.xml.CoveredLocMetadata;
import com.ellelia.xtest.coverage.internal.xml.ReadLocation;

import java.util.Set;

/**
 * Covered location metadata which additionally keeps the encoded test ids.
 */
public class CoveredLocMetadataV1 extends CoveredLocMetadata {

  /**
   * Kept as given without a copy, and may be null when a reader builds metadata before meeting a
   * Tests element.
   */
  private final Set<String> _testIds;

  public CoveredLocMetadataV1( String sCvgTypeId , ReadLocation readLocation , Set<String> testIds , Set<String> affectingSessions ) {
    super( sCvgTypeId , readLocation , affectingSessions );
    _testIds = testIds;
  }

  /**
   * Copies type id, read location and affecting sessions from the given metadata and adds the test
   * ids.
   */
  public CoveredLocMetadataV1( CoveredLocMetadata coveredLocMetadata, Set<String> testIds ) {
    this ( coveredLocMetadata.getCvgTypeId() , coveredLocMetadata.getReadLocation() , testIds , coveredLocMetadata.getAffectingSessions() );
  }

  /**
   * @return encoded testIds
   */
  public Set<String> getEncodedTestIds() {
    return _testIds;
  }


}
