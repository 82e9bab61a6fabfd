/*
 * Keeps, for each coverage location key, the array of test case identifiers that covered it,
 * alongside the encoded test ids stored by the base class. setTestMappings fills both from
 * version-2 location metadata, and removal and clear keep them in step. Queries merge the arrays
 * into sets ordered by TestCaseIdComparator, timing each query with a profiler meter.
 */
package com.ellelia.xtest.coverage.internal.storage.v2;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.coverage.internal.CoverageException;
import com.ellelia.xtest.coverage.internal.CoverageProfiler;
import com.ellelia.xtest.coverage.internal.storage.TestsMetadata;
import com.ellelia.xtest.coverage.internal.xml.CoveredLocMetadata;
import com.ellelia.xtest.coverage.internal.xml.CvgXmlUtil;
import com.ellelia.xtest.coverage.internal.xml.LocRefKey;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Extending <code>TestsMetadata</code> to collect mapping of tests to location for second version of 
 * coverage format.
 */
public class TestsMetadataV2 extends TestsMetadata
{

  /**
   * One array per location; setting the same key again replaces the whole array.
   */
  private final Map<LocRefKey, TestCaseIdentifier[]> _tcIds = new HashMap<>();

  TestsMetadataV2() {
    super();
  }

  @Override
  public Set<TestCaseIdentifier> getAllTestCaseIds() {

    // A TreeSet uses the comparator for equality, so identifiers that compare as 0 across
    // locations are counted once.
    Set<TestCaseIdentifier> result = new TreeSet<>(new TestCaseIdComparator());

    PerformanceMeter fullMeter = CoverageProfiler.getMeter(TestsMetadataV2.class, "getAllTestCaseIds_V2"); //$NON-NLS-1$

    fullMeter.start();
    try {
      TestCaseIdentifier[] idsForLocation;
      for (Iterator<TestCaseIdentifier[]> iter = _tcIds.values().iterator(); iter.hasNext();) {
        for (TestCaseIdentifier idForLocation : idsForLocation = iter.next()) {
          result.add(idForLocation);
        }
      }
    } finally {
      // Stopped in finally so that the meter is closed even if iteration throws.
      fullMeter.stop();
    }

    return result;
  }

  @Override
  public Collection<TestCaseIdentifier> getTestCaseIds(Collection<LocRefKey> locRefKeys) throws CoverageException {

    Set<TestCaseIdentifier> result = new TreeSet<>(new TestCaseIdComparator());
    PerformanceMeter fullMeter = CoverageProfiler.getMeter(TestsMetadataV2.class, "getTestCaseIds_V2"); //$NON-NLS-1$

    fullMeter.start();

    try {
      for (LocRefKey locRefKey : locRefKeys) {
        TestCaseIdentifier[] idsForLocation = _tcIds.get(locRefKey);
        // Keys with no recorded mapping add nothing rather than failing, and an empty key
        // collection gives an empty set.
        if (idsForLocation != null) {
          for (TestCaseIdentifier idForLocation : idsForLocation) {
            result.add(idForLocation);
          }
        }
      }
    } finally {
      fullMeter.stop();
    }
    return result;
  }
  
  @Override
  protected Set<String> getOldEncodedTestIds(LocRefKey key) {
    TestCaseIdentifier[] testCaseIdentifiers = _tcIds.get(key);
    if (testCaseIdentifiers == null) {
      // Returning null rather than an empty set tells an unknown key apart from a known location
      // with no tests.
      return null;
    }
    else {
      Set<String> oldEncodedTestIds = new HashSet<>(testCaseIdentifiers.length);
      for (TestCaseIdentifier testCaseIdentifier : testCaseIdentifiers) {
        // Only the test id is encoded, so identifiers that differ only in test case or properties
        // collapse into one string.
        oldEncodedTestIds.add(CvgXmlUtil.encodeAttrForMetadata(testCaseIdentifier.getTestId()));
      }
      return oldEncodedTestIds;
    }
  }

  @Override
  public void setTestMappings(LocRefKey key, CoveredLocMetadata locMetadata) {
    // The cast needs version-2 metadata; any other CoveredLocMetadata type fails here with
    // ClassCastException.
    Set<TestCaseIdentifier> tcIds = 
        ((CoveredLocMetadataV2)locMetadata).getTestCaseIds();
    Set<String> encodedTestIds = new HashSet<>();
    for (TestCaseIdentifier tcId : tcIds) {
      encodedTestIds.add(CvgXmlUtil.encodeAttrForMetadata(tcId.getTestId()));
    }
    super.setTestMappings(key, encodedTestIds);
    // toArray copies the identifiers, so later changes to the metadata's map do not alter this
    // entry.
    _tcIds.put(key, tcIds.toArray(new TestCaseIdentifier[tcIds.size()]));
  }

  @Override
  public void cvgFileRemoved(LocRefKey key) {
    // This map and the base class data are removed together so that both views of the key stay
    // consistent.
    _tcIds.remove(key);
    super.cvgFileRemoved(key);
  }

  @Override
  public void clear() {
    _tcIds.clear();
    super.clear();
  }

}
