package com.ellelia.xtest.scontrol.tfs.impl;

import com.microsoft.tfs.core.config.persistence.PersistenceStoreProvider;
import com.microsoft.tfs.core.persistence.FilesystemPersistenceStore;
import com.microsoft.tfs.core.persistence.VersionedVendorFilesystemPersistenceStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Persistence store provider with cache, configuration and log stores placed under
 * a versioned vendor file system store. One instance is kept per product version.
 */
final class CustomPersistenceStoreProvider
  implements PersistenceStoreProvider {

  /**
   * Returns the provider for the given product version, creating it on first use.
   * 
   * @param productVersion
   *        the product version (OS-specific file system names) to place files under
   */
  public static CustomPersistenceStoreProvider get(final String productVersion) {
    // Lookup and creation share one lock, so concurrent callers with the same version get the same
    // instance.
    CustomPersistenceStoreProvider result;
    synchronized (PROVIDERS) {
      result = PROVIDERS.get(productVersion);
      if (result == null) {
        result = new CustomPersistenceStoreProvider(productVersion);
        PROVIDERS.put(productVersion, result);
      }
    }
    return result;
  }

  private CustomPersistenceStoreProvider(final String productVersion) {
    basePersistenceStore =
        new VersionedVendorFilesystemPersistenceStore(VENDOR_NAME, APPLICATION_NAME, productVersion);

    // Child stores are cast back to the versioned type; each lies under the vendor, application
    // and version directories.
    cachePersistenceStore = (VersionedVendorFilesystemPersistenceStore) basePersistenceStore.getChildStore(CACHE_CHILD_NAME);
    configurationPersistenceStore =
        (VersionedVendorFilesystemPersistenceStore) basePersistenceStore.getChildStore(CONFIGURATION_CHILD_NAME);
    logPersistenceStore = (VersionedVendorFilesystemPersistenceStore) basePersistenceStore.getChildStore(LOG_CHILD_NAME);
  }

  @Override
  public FilesystemPersistenceStore getCachePersistenceStore() {
    return cachePersistenceStore;
  }

  @Override
  public FilesystemPersistenceStore getConfigurationPersistenceStore() {
    return configurationPersistenceStore;
  }

  @Override
  public FilesystemPersistenceStore getLogPersistenceStore() {
    return logPersistenceStore;
  }

  @Override
  public boolean equals(Object obj) {
    // Two providers are equal when their cache, configuration and log stores are equal; the base
    // store is not compared.
    if (obj == this)
      return true;
    if (!(obj instanceof CustomPersistenceStoreProvider))
      return false;
    final CustomPersistenceStoreProvider other = (CustomPersistenceStoreProvider) obj;
    if (!getCachePersistenceStore().equals(other.getCachePersistenceStore()))
      return false;
    if (!getConfigurationPersistenceStore().equals(other.getConfigurationPersistenceStore()))
      return false;
    if (!getLogPersistenceStore().equals(other.getLogPersistenceStore()))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Hash combines the same three stores as equals, keeping the two consistent.
    int result = 17;
    result = 37 * result + getCachePersistenceStore().hashCode();
    result = 37 * result + getConfigurationPersistenceStore().hashCode();
    result = 37 * result + getLogPersistenceStore().hashCode();
    return result;
  }

  private final VersionedVendorFilesystemPersistenceStore basePersistenceStore;
  private final VersionedVendorFilesystemPersistenceStore cachePersistenceStore;
  private final VersionedVendorFilesystemPersistenceStore configurationPersistenceStore;
  private final VersionedVendorFilesystemPersistenceStore logPersistenceStore;

  /**
   * Guarded by synchronizing on itself; entries are never removed, one per version string
   * requested.
   */
  private static final Map<String, CustomPersistenceStoreProvider> PROVIDERS = new HashMap<String, CustomPersistenceStoreProvider>();

  /**
   * The vendor name used in file paths.
   */
  static final String VENDOR_NAME = "Microsoft"; //$NON-NLS-1$

  /**
   * The application name used in file paths.
   */
  static final String APPLICATION_NAME = "Team Foundation"; //$NON-NLS-1$

  /**
   * The name of the child store for cache files.
   */
  static final String CACHE_CHILD_NAME = "Cache"; //$NON-NLS-1$

  /**
   * The name of the child store for configuration files.
   */
  static final String CONFIGURATION_CHILD_NAME = "Configuration"; //$NON-NLS-1$

  /**
   * The name of the child store for log files.
   */
  static final String LOG_CHILD_NAME = "Logs"; //$NON-NLS-1$
}
