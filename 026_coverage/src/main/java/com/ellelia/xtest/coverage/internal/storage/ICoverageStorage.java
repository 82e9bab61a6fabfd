package com.ellelia.xtest.coverage.internal.storage;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.coverage.LocationCoverageData;
import com.ellelia.xtest.coverage.calculators.ICoverageCalculator;
import com.ellelia.xtest.coverage.internal.CoverageException;
import com.ellelia.xtest.coverage.internal.xml.LocRefKey;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.Collection;
import java.util.Set;

/**
 * Access to Parasoft's coverage storages.
 *
 */
public interface ICoverageStorage {

  /**
   * Initialize metadata.
   */
  public void initializeMetadata();

  /**
   * Initialize statistics.
   */
  public void initializeStatistics();

  /**
   * @return set of stored {@link LocRefKey}
   */
  public Set<LocRefKey> getStoredLocationRefKeys();

  /**
   * @param refs - location references
   * @param monitor - monitor
   * @return coverage data stored within given location references
   */
  public ICoverageData getCoverageData(Collection<LocRefKey> refs, IProgressMonitor monitor);

  /**
   * Removes coverage data stored within given location references from storage.
   * @param refs - location references
   */
  public void removeCoverage(Collection<LocRefKey> refs);

  /**
   * Stores coverage data within given location reference.
   * @param coverageCalculator - coverage data calculator
   * @param covLocMetadata - coverage data metadata
   * @param coveringTests - encoded test case identifiers
   * @throws CoverageException
   */
  public void storeCoverage(
      ICoverageCalculator coverageCalculator,
      LocationCoverageData covLocMetadata,
      Set<String> coveringTests) throws CoverageException;

  /**
   * Clear storage.
   */
  public void clearStorage();

  /**
   * @param fileLocationName file location name
   * @param fileName file name
   * @return location refences corresponding to file name and its location name
   */
  public Collection<String> getLocationRefs(String fileLocationName, final String fileName);

  /**
   * Check if tests metadata contains session tag for given session.
   * @param sessionId
   * @return <b>true</b> if coverage data storage contains test metadata
   *         from given session, <b>false</b> otherwise.
   */
  public boolean hasSessionTag(final String sessionId);

  /**
   * @return all test cases
   */
  public Collection<TestCaseIdentifier> getTestCaseIds() throws CoverageException;

  /**
   * @param locRefs Collection(LocRefKey)
   * @return Collection(TestCaseIdentifier)
   */
  public Collection<TestCaseIdentifier> getTestCaseIds(Collection<LocRefKey> locRefs)
      throws CoverageException;

  /**
   * @param exportInfo - helper class providing data required by coverage storage exporter
   * @return new {@link ICoverageStorageExporter}
   */
  public ICoverageStorageExporter createExporter(ICoverageExportInfo exportInfo)
      throws CoverageException;

  /**
   * Flush item from internal caches.
   */
  public void flush();

  /**
   * Coverage data exporter for storage.
   *
   */
  public interface ICoverageStorageExporter {

    /**
     * Method export storage data to external report.
     * @param locRefKey   - location reference key to be exported
     * @param systemId    - location (short) system identifier e.g. {@code a/b/x.java}
     * @throws CoverageException
     */
    public void exportStorageData(LocRefKey locRefKey, String systemId) throws CoverageException;
  }
}
