/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.config.persistence;

import com.microsoft.tfs.core.persistence.FilesystemPersistenceStore;
import com.microsoft.tfs.core.persistence.VersionedVendorFilesystemPersistenceStore;

/** The default stores of the SDK. */
public class DefaultPersistenceStoreProvider implements PersistenceStoreProvider {

  public static final DefaultPersistenceStoreProvider INSTANCE = new DefaultPersistenceStoreProvider();

  private final FilesystemPersistenceStore _base =
    new VersionedVendorFilesystemPersistenceStore( "microsoft", "Team Foundation", "4.0" );

  @Override
  public FilesystemPersistenceStore getCachePersistenceStore() {
    return _base.getChildStore( "Cache" );
  }

  @Override
  public FilesystemPersistenceStore getConfigurationPersistenceStore() {
    return _base.getChildStore( "Configuration" );
  }

  @Override
  public FilesystemPersistenceStore getLogPersistenceStore() {
    return _base.getChildStore( "Logs" );
  }
}
