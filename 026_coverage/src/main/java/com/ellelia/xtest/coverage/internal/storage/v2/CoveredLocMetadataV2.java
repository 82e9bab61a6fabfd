package com.ellelia.xtest.coverage.internal.storage.v2;

import com.ellelia.xtest.coverage.internal.xml.CoveredLocMetadata;
import com.ellelia.xtest.coverage.internal.xml.ReadLocation;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Map;
import java.util.Set;

/**
 * Extending <code>CoveredLocMetadata</code> to hold also tests references mapping for given coverage type.
 * Intended for handling format version 2.
 */
public class CoveredLocMetadataV2 extends CoveredLocMetadata
{

  /**
   * Test identifier to its testRef string within one location's file.
   */
  private final Map<TestCaseIdentifier, String> _testCaseIds;

  CoveredLocMetadataV2(String sCvgTypeId, ReadLocation readLocation,
      Map<TestCaseIdentifier, String> testCaseIds, Set<String> affectingSessions) {

    super(sCvgTypeId, readLocation, affectingSessions);
    
    // The map is kept, not copied; later changes by the owner show through.
    _testCaseIds = testCaseIds;
  }

  /**
   * Constructor.
   * @param coveredLocMetadata -  Reference to metadata for which tests metadata will be added.
   * @param testCaseIds - Identifiers of tests providing coverage the location.
   */
  public CoveredLocMetadataV2(CoveredLocMetadata coveredLocMetadata,
      Map<TestCaseIdentifier, String> testCaseIds) {
    this(coveredLocMetadata.getCvgTypeId(), coveredLocMetadata.getReadLocation(), testCaseIds,
        coveredLocMetadata.getAffectingSessions());
  }

  /**
   * @return Identifiers of tests providing coverage the location.
   */
  public Set<TestCaseIdentifier> getTestCaseIds() {

    // A key-set view; it changes with the backing map.
    return _testCaseIds.keySet();
  }

  /**
   * @param tcIdentifier - Test case identifier.
   * @return The reference of specified test case identifier.
   */
  public String getTestCaseRef(TestCaseIdentifier tcIdentifier) {

    // Returns null for a test that has no ref at this location.
    return _testCaseIds.get(tcIdentifier);
  }

}
