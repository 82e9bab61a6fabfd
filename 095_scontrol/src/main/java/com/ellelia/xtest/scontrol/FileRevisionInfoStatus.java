/*
 * File status carrying a full RevisionInfo for the working copy, whose name is reported as the
 * working revision.
 */
package com.ellelia.xtest.scontrol;

import com.ellelia.xtest.scontrol.api.IFileRevisionStatus;
import com.ellelia.xtest.scontrol.api.RevisionInfo;

/**
 * Version of FileStatus exposing RevisionInfo
 */
public class FileRevisionInfoStatus extends FileStatus implements IFileRevisionStatus
{
  private static final long serialVersionUID = 1595949570498081800L;

  final RevisionInfo _workingRevision;

  public FileRevisionInfoStatus( boolean bControlled, boolean bModified, RevisionInfo workingRevision){
    super( bControlled, bModified);
    _workingRevision = workingRevision;
  } 

  /**
   * Returns name of the working revision
   */
  @Override
  public String getWorkingRevision(){
    // Reads the name from the RevisionInfo on each call, so this needs a non-null RevisionInfo
    // from the constructor.
    return _workingRevision.getName();
  }

  public RevisionInfo getWorkingRevisionInfo()
  {
    return _workingRevision;
  }   
}
