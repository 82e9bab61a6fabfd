/*
 * Chooses which on-disk coverage storage format a session uses and builds the matching storage
 * object. createStorage asks getStorageVersion for a version, which tries a system property first,
 * then an existing storage directory for the session, and otherwise falls back to V2. The two
 * builders differ only in the directory name and the storage class they create; both take the
 * factories manager and location references from the coverage manager. StorageVersion ties each
 * version to an id string and the directory name that the lookup and the builders share.
 */
package com.ellelia.xtest.coverage.internal.storage;

import com.ellelia.xtest.common.locations.IModifiableLocationsReferences;
import com.ellelia.xtest.coverage.CoverageUtil;
import com.ellelia.xtest.coverage.ICoverageManager;
import com.ellelia.xtest.coverage.internal.storage.v1.CoverageStorageV1;
import com.ellelia.xtest.coverage.internal.storage.v2.CoverageStorageV2;
import com.ellelia.xtest.coverage.internal.xml.CoverageFactoriesManager;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;

/**
 * Factory class creating coverage data storage.
 *
 */
public final class CoverageStorageFactory {

  /**
   * These evaluate to "1" and "2", the ids that valueOfVersionId matches against.
   */
  private static final String COVERAGE_STORAGE_VER1 = Integer.toString(1);
  private static final String COVERAGE_STORAGE_VER2 = Integer.toString(2);

  /**
   * Create coverage data storage.
   * @param coverageManager - associated coverage manager
   * @param context - parasoft service context
   * @return {@link ICoverageStorage}
   */
  public static ICoverageStorage createStorage(
      final ICoverageManager coverageManager, final IParasoftServiceContext context) {
    final StorageVersion storageVersion = getStorageVersion(coverageManager.getSessionId(), context);

    ICoverageStorage result = null;
    // getStorageVersion never returns null, so the switch cannot fail on a null version.
    switch (storageVersion) {
      case V2:
        result = doCreateV2Storage(coverageManager, context);
        break;
      case V1:
      // Any constant without its own case falls through to V1 storage.
      default:
        result = doCreateV1Storage(coverageManager, context);
        break;
    }
    // The log names the concrete storage class, which shows which branch was taken.
    Logger.getLogger().debug(
        "Returning new coverage storage for version "
            + storageVersion.name()
            + ", session "
            + coverageManager.getSessionId()
            + ": "
            + result.getClass().getName());
    return result;
  }

  /**
   * @param sessionId - coverage session id
   * @param context - parasoft service context
   * @return {@link StorageVersion}
   */
  public static StorageVersion getStorageVersion(
      final String sessionId,
      final IParasoftServiceContext context) {
    // first use value from properties
    StorageVersion result = getSystemPropertyStorageVersion();
    if (result != null) {
      Logger.getLogger().debug("Using proprety based coverage storage version: " + result);
      return result;
    }

    // then use version of storage based on existence
    result = getExistingStorageVersion(context, sessionId);
    if (result != null) {
      Logger.getLogger().debug(
          "Using coverage storage version that already exists for session " + sessionId + ": "
              + result);
      return result;
    }

    // use default version
    result = StorageVersion.V2;
    Logger.getLogger().debug("Using default coverage storage version: " + result);
    return result;
  }

  private static StorageVersion getSystemPropertyStorageVersion() {
    // The property is matched by enum constant name, so "V2" selects V2, while the id string "2"
    // is rejected.
    final String versionStr = System.getProperty("parasoft.coverage.storage.version");
    if (versionStr != null) {
      try {
        final StorageVersion result = StorageVersion.valueOf(versionStr);
        return result;
      } catch (IllegalArgumentException iae) {
        // A bad value is only logged, and getStorageVersion then goes on to the directory check as
        // if the property were unset.
        Logger.getLogger().warn(
            "Unrecognized coverage internal storage version in system property: " + versionStr);
      }
    }
    return null;
  }

  private static StorageVersion getExistingStorageVersion(
      final IParasoftServiceContext context,
      final String sessionId) {
    final StorageVersion[] versions = StorageVersion.values();
    // Walking the constants from last to first prefers the newer format, so a session with both
    // ".coverage" and the V2 directory uses V2.
    for (int i = versions.length - 1; i >= 0; --i) {
      final StorageVersion storageVersion = versions[i];
      final File storageDir = CoverageUtil.getStorageDir(context, sessionId, storageVersion.directoryName);
      // A missing path, or a regular file with that name, does not count as existing storage.
      if (storageDir.isDirectory()) {
        return storageVersion;
      }
    }
    return null;
  }

  private static ICoverageStorage doCreateV1Storage(
      final ICoverageManager coverageManager,
      final IParasoftServiceContext context) {
    final CoverageFactoriesManager factoriesManager = coverageManager.getFactoriesManager();
    final IModifiableLocationsReferences locationsReferences =
        coverageManager.getLocationsReferences();
    final File storageDir = CoverageUtil.getStorageDir(
        context,
        coverageManager.getSessionId(),
        StorageVersion.V1.directoryName);

    return new CoverageStorageV1(
        context,
        coverageManager,
        storageDir,
        factoriesManager,
        locationsReferences);
  }

  private static ICoverageStorage doCreateV2Storage(
      final ICoverageManager coverageManager,
      final IParasoftServiceContext context) {
    final CoverageFactoriesManager factoriesManager = coverageManager.getFactoriesManager();
    final IModifiableLocationsReferences locationsReferences =
        coverageManager.getLocationsReferences();
    final File storageDir = CoverageUtil.getStorageDir(
        context,
        coverageManager.getSessionId(),
        StorageVersion.V2.directoryName);
    return new CoverageStorageV2(
        context,
        coverageManager,
        storageDir,
        factoriesManager,
        locationsReferences);
  }

  /**
   * Enumeration of coverage storage versions.
   *
   */
  public static enum StorageVersion {
    V1(COVERAGE_STORAGE_VER1, ".coverage"),
    V2(COVERAGE_STORAGE_VER2, "com.ellelia.xtest.coverage");

    public final String versionId;

    public final String directoryName;

    private StorageVersion(
        final String versionId,
        final String directoryName) {
      this.versionId = versionId;
      this.directoryName = directoryName;
    }

    /**
     * Maps an id string back to its version, for example "1" to V1; an unknown id, or null, throws
     * IllegalArgumentException.
     */
    public static StorageVersion valueOfVersionId(final String versionId) {
      for (final StorageVersion version : StorageVersion.values()) {
        if (version.versionId.equals(versionId)) {
          return version;
        }
      }
      throw new IllegalArgumentException("Unable to adapt from version id " + versionId);
    }
  }

}
