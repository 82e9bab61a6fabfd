package com.ellelia.xtest.scontrol.internal.svn;

import com.ellelia.xtest.scontrol.FileRevisionStatus;

/**
 * Subversion file status; ignored files are always uncontrolled.
 */
public final class SVNFileStatus extends FileRevisionStatus {

  // PUBLIC

  /**
   * Creates the uncontrolled SVN status.
   */
  public static SVNFileStatus createUncontrolled() {
    return new SVNFileStatus( false, false, null );
  }

  /**
   * Creates the normal status i.e. without modification.
   */
  public static SVNFileStatus createNormal( String sWorkingRevision ) {
    return new SVNFileStatus( true, false, sWorkingRevision );
  }

  /**
   * Creates the modified SVN status.
   */
  public static SVNFileStatus createModified( String sWorkingRevision ) {
    return new SVNFileStatus( true, true, sWorkingRevision );
  }
  
  /**
   * Creates the ignored SVN status.
   */
  public static SVNFileStatus createIgnored() {
    // Built from the uncontrolled status, so it has no working revision and is never modified.
    final SVNFileStatus status = createUncontrolled();
    status.setIgnored(true);
    return status;
  }

  /**
   * @return Returns the _ignored.
   */
  public boolean isIgnored() {
    return _bIgnored;
  }
  
  // PRIVATE

  private static final long serialVersionUID = 7451555889682166690L;

  private SVNFileStatus( boolean bControlled,
                         boolean bModified,
                         String sWorkingRevision ) {
    super( bControlled, bModified, sWorkingRevision );
  }

  /**
   * @param ignored The _ignored to set.
   */
  private void setIgnored(boolean ignored) {
    this._bIgnored = ignored;
  }
  
  /**
   * Only createIgnored sets this, and only before the status is returned.
   */
  private boolean _bIgnored = false;

}
