/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.persistence;

import java.io.File;

/** A directory in which the SDK keeps its files. */
public class FilesystemPersistenceStore {

  private final File _dir;

  public FilesystemPersistenceStore( File dir ) {
    _dir = dir;
  }

  public File getStoreFile() {
    return _dir;
  }

  /** @return the store of the given subdirectory */
  public FilesystemPersistenceStore getChildStore( String sName ) {
    return new FilesystemPersistenceStore( new File( _dir, sName ) );
  }

  @Override
  public boolean equals( Object obj ) {
    return obj instanceof FilesystemPersistenceStore && _dir.equals( ((FilesystemPersistenceStore)obj)._dir );
  }

  @Override
  public int hashCode() {
    return _dir.hashCode();
  }
}
