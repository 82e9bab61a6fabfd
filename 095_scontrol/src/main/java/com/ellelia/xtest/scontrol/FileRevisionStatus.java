/*
 * File status whose working revision is a plain name given at construction, with no RevisionInfo
 * behind it.
 */
package com.ellelia.xtest.scontrol;

import com.ellelia.xtest.scontrol.api.IFileRevisionStatus;
import com.ellelia.xtest.scontrol.api.RevisionInfo;

/**
 * File with versioning information settable in constructor
 */
public class FileRevisionStatus extends FileStatus implements IFileRevisionStatus
{
  private static final long serialVersionUID = 282434700399109270L;

  private final String _sWorkingRevision;

  public FileRevisionStatus( boolean bControlled, boolean bModified, String sWorkingRevision)
  {
    super( bControlled, bModified);
    _sWorkingRevision = sWorkingRevision;
  } 

  /**
   * Returns name of the working revision
   */
  @Override
  public String getWorkingRevision(){
    return _sWorkingRevision;
  }

  public RevisionInfo getWorkingRevisionInfo()
  {
    // Always null, because only the revision name is stored.
    return null;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    // Uncontrolled files fall back to the FileStatus text "Unknown"; controlled files show the
    // revision name, prefixed with '>' when modified, so a modified revision 1.4 gives ">1.4".
    if( !isControlled()){
      return super.toString();
    }
    return isModified() ? '>' + getWorkingRevision() : getWorkingRevision();
  }   
}
