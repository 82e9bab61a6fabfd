/*
 * Keeps a reverse index from encoded test ids to the location reference keys those tests cover.
 * Subclasses decide how a key's previous test ids are read and how test case identifiers are
 * produced. They call setTestMappings with a key and its new test ids; it uses
 * getOldEncodedTestIds to unlink the key from tests that no longer cover it, then links it to each
 * new test. cvgFileRemoved unlinks one key from every test, and both paths drop sets that become
 * empty. The index therefore holds only tests with at least one key.
 */
package com.ellelia.xtest.coverage.internal.storage;

import com.ellelia.xtest.coverage.internal.CoverageException;
import com.ellelia.xtest.coverage.internal.xml.CoveredLocMetadata;
import com.ellelia.xtest.coverage.internal.xml.LocRefKey;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class TestsMetadata {

  /**
   * Storage keys by encoded test id.
   */
  private final Map<String, Set<LocRefKey>> _testIdsToStorageKeys = new HashMap<String, Set<LocRefKey>>();

  /**
   * Returns null for a test with no keys, and returns the internal set itself rather than a copy.
   */
  public Set<LocRefKey> getStorageKeys(String sEncodedTestId) {
    return _testIdsToStorageKeys.get(sEncodedTestId);
  }

  public abstract void setTestMappings(LocRefKey key, CoveredLocMetadata metaData);

  public abstract Collection<TestCaseIdentifier> getAllTestCaseIds() throws CoverageException;

  public abstract Collection<TestCaseIdentifier> getTestCaseIds(final Collection<LocRefKey> refs)
      throws CoverageException;

  protected void setTestMappings(LocRefKey key, Set<String> encodedTestIds) {
    // The subclass must still report the key's previous ids at this point; if it recorded the new
    // ids first, stale links would never be removed.
    Set<String> oldEncodedTestsIds = getOldEncodedTestIds(key);

    if (null != oldEncodedTestsIds) {
      for (String oldEncodedTestId : oldEncodedTestsIds) {
        if (!encodedTestIds.contains(oldEncodedTestId)) {
          // This relies on the index holding an entry for every old id the subclass reports.
          Set<LocRefKey> storageKeys = _testIdsToStorageKeys.get(oldEncodedTestId);
          storageKeys.remove(key);
          if (storageKeys.isEmpty()) {
            _testIdsToStorageKeys.remove(oldEncodedTestId);
          }
        }
      }
    }

    // Example: key K with old {a, b} and new {b, c} leaves K under b and c and removes it from a,
    // dropping a if it has no other keys.
    for (String encodedTestId : encodedTestIds) {
      Set<LocRefKey> testStorageKeys = _testIdsToStorageKeys.get(encodedTestId);
      if (null == testStorageKeys) {
        testStorageKeys = new HashSet<LocRefKey>();
        _testIdsToStorageKeys.put(encodedTestId, testStorageKeys);
      }
      testStorageKeys.add(key);
    }
  }

  protected abstract Set<String> getOldEncodedTestIds(LocRefKey key);

  /**
   * Scans every test's set, because the index has no map from key to tests.
   */
  public void cvgFileRemoved(LocRefKey key) {
    Iterator<Map.Entry<String, Set<LocRefKey>>> storageKeysByTest =
        _testIdsToStorageKeys.entrySet().iterator();
    while (storageKeysByTest.hasNext()) {
      Map.Entry<String, Set<LocRefKey>> entry = storageKeysByTest.next();
      Set<LocRefKey> storageKeys = entry.getValue();
      storageKeys.remove(key);
      if (storageKeys.isEmpty()) {
        storageKeysByTest.remove();
      }
    }
  }

  public void clear() {
    _testIdsToStorageKeys.clear();
  }

  /**
   * Orders identifiers by test id, then test case id, then test properties, with nulls in the last
   * two sorting first.
   */
  public class TestCaseIdComparator implements Comparator<TestCaseIdentifier> {

    public int compare(TestCaseIdentifier o1, TestCaseIdentifier o2) {
      int result;

      result = o1.getTestId().compareTo(o2.getTestId());
      if (result != 0) {
        return result;
      }

      result = compareNullable(o1.getTestCaseId(), o2.getTestCaseId());
      if (result != 0) {
        return result;
      }

      result = compareNullable(o1.getTestProperties(), o2.getTestProperties());
      if (result != 0) {
        return result;
      }

      return 0;
    }

  }

  private static int compareNullable(String str1, String str2) {
    // Identity covers the case where both values are null, so they compare equal.
    if (str1 == str2) {
      return 0;
    }
    if (str1 == null) {
      return -1;
    }
    if (str2 == null) {
      return 1;
    }
    return str1.compareTo(str2);
  }
}
