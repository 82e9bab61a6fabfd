/*
 * Supplies TFS SDK persistence stores rooted at a vendor, application and version folder, with
 * cache, configuration and log child stores beneath it. Instances come only from get, which keeps
 * one provider per version string in a static map and creates it under the map's lock. Callers
 * that ask for the same version therefore share one provider and its stores. equals and hashCode
 * are defined over the three child stores.
 */
package com.ellelia.xtest.scontrol.tfs.internal.impl;

import com.microsoft.tfs.core.config.persistence.PersistenceStoreProvider;
import com.microsoft.tfs.core.persistence.FilesystemPersistenceStore;
import com.microsoft.tfs.core.persistence.VersionedVendorFilesystemPersistenceStore;

import java.util.HashMap;
import java.util.Map;

/**
 * TFS persistence stores, one provider per application version.
 */
final class CustomPersistenceStoreProvider implements PersistenceStoreProvider {

  /**
   * The base store is kept only to derive the three child stores in the constructor.
   */
  private final VersionedVendorFilesystemPersistenceStore basePersistenceStore;
  private final VersionedVendorFilesystemPersistenceStore cachePersistenceStore;
  private final VersionedVendorFilesystemPersistenceStore configurationPersistenceStore;
  private final VersionedVendorFilesystemPersistenceStore logPersistenceStore;
  /**
   * Guarded by synchronizing on the map itself; entries are never removed, so each provider lives
   * as long as the class.
   */
  private static final Map<String,CustomPersistenceStoreProvider> PROVIDERS = new HashMap<String,CustomPersistenceStoreProvider>();
  /**
   * Vendor name of the persistence store location.
   */
  static final String VENDOR_NAME = "Microsoft"; // NON-NLS-1
  static final String APPLICATION_NAME = "Team Foundation"; // NON-NLS-1
  static final String CACHE_CHILD_NAME = "Cache"; // NON-NLS-1
  static final String CONFIGURATION_CHILD_NAME = "Configuration"; // NON-NLS-1
  static final String LOG_CHILD_NAME = "Logs"; // NON-NLS-1

  private CustomPersistenceStoreProvider( final String applicationVersion ) {
    basePersistenceStore = new VersionedVendorFilesystemPersistenceStore( VENDOR_NAME, APPLICATION_NAME, applicationVersion );
    // The casts rely on getChildStore of this store type returning the same versioned type.
    cachePersistenceStore = (VersionedVendorFilesystemPersistenceStore)basePersistenceStore.getChildStore( CACHE_CHILD_NAME );
    configurationPersistenceStore = (VersionedVendorFilesystemPersistenceStore)basePersistenceStore.getChildStore( CONFIGURATION_CHILD_NAME );
    logPersistenceStore = (VersionedVendorFilesystemPersistenceStore)basePersistenceStore.getChildStore( LOG_CHILD_NAME );
  }

  public static CustomPersistenceStoreProvider get( String applicationVersion ) {
    // Lookup and insert sit in one synchronized block, so two threads asking for a new version
    // cannot create two providers.
    synchronized( PROVIDERS ) {
      CustomPersistenceStoreProvider provider = PROVIDERS.get( applicationVersion );
      if( provider == null ) {
        provider = new CustomPersistenceStoreProvider( applicationVersion );
        PROVIDERS.put( applicationVersion, provider );
      }

      return provider;
    }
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
  public boolean equals( Object obj ) {
    if( obj == this ) {
      return true;
    }

    if( !( obj instanceof CustomPersistenceStoreProvider ) ) {
      return false;
    }

    CustomPersistenceStoreProvider other = (CustomPersistenceStoreProvider)obj;

    // The base store is not compared; two providers are equal when all three child stores are
    // equal.
    if( getCachePersistenceStore().equals( other.getCachePersistenceStore() )
        && getConfigurationPersistenceStore().equals( other.getConfigurationPersistenceStore() )
        && getLogPersistenceStore().equals( other.getLogPersistenceStore() ) ) {
      return true;
    }

    return false;
  }

  @Override
  public int hashCode() {
    // Combines the same three stores that equals compares, using 17 as the seed and 37 as the
    // multiplier, so equal providers get equal hash codes.
    int result = 17;

    result = ( result * 37 ) + getCachePersistenceStore().hashCode();
    result = ( result * 37 ) + getConfigurationPersistenceStore().hashCode();
    result = ( result * 37 ) + getLogPersistenceStore().hashCode();

    return result;
  }

}
