/*
 * Stands in for the TFS SDK for Java (com.microsoft.tfs), which no registry serves. There is no Team Foundation
 * Server here: every call that needs the server fails, so the source control reports the system as unavailable.
 * Only the members that the callers use are offered.
 */
package com.microsoft.tfs.core.persistence;

import java.io.File;

/** The store of a vendor, an application and its version in the home directory of the user. */
public class VersionedVendorFilesystemPersistenceStore extends FilesystemPersistenceStore {

  public VersionedVendorFilesystemPersistenceStore( String sVendor, String sApplication, String sVersion ) {
    this( new File( new File( new File( System.getProperty( "user.home" ), "." + sVendor ), sApplication ), sVersion ) );
  }

  private VersionedVendorFilesystemPersistenceStore( File dir ) {
    super( dir );
  }

  @Override
  public FilesystemPersistenceStore getChildStore( String sName ) {
    return new VersionedVendorFilesystemPersistenceStore( new File( getStoreFile(), sName ) );
  }
}
