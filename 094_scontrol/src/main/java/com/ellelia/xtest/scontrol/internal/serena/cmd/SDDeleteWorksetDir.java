/*
 * Removes a directory from a workset with a DWSD command. A local directory is mapped to both its
 * workset and its workset-relative path through the repository description and preferences, or
 * both are given directly. Building the command line also empties the directory UID cache kept by
 * SDQueryItem.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd;

import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;
import com.ellelia.xtest.scontrol.internal.serena.SDUtil;
import com.ellelia.xtest.scontrol.internal.serena.SDWorkset;

import java.io.File;

public class SDDeleteWorksetDir extends AbstractSDExecCommand {

  public SDDeleteWorksetDir( SDSourceControl scontrol, File localDir ) throws SourceControlException {
    this( scontrol,
          SDUtil.getWSInfo( scontrol.getRepositoryDescription(), scontrol.getPreferences(), localDir ),
          SDUtil.getWorksetRelativePath( scontrol.getRepositoryDescription(), scontrol.getPreferences(), localDir ) );
  }

  public SDDeleteWorksetDir( SDSourceControl scontrol, SDWorkset wsInfo, String sRelativePath ) {
    super( scontrol );
    _wsInfo = wsInfo;
    _sParentRelativePath = sRelativePath;
  }

  /*
   * @see com.ellelia.xtest.scontrol.internal.serena.cmd.AbstractSDExecCommand#getId()
   */
  protected String getId() {
    return DWSD;
  }

  /*
   * @see com.ellelia.xtest.scontrol.internal.serena.cmd.AbstractSDExecCommand#getCliCommand()
   */
  protected String getCliCommand() throws SourceControlException {
    StringBuffer sbResult = new StringBuffer();
    // Unlike the create command, this quotes the relative path as passed in, without normalizing
    // it.
    sbResult.append( DWSD ).append( ' ' ).append( quote( _sParentRelativePath ) );
    appendWorksetArg( sbResult, _wsInfo );
    // The cache is cleared each time the line is built, so no id of the removed directory is
    // served from it afterwards.
    SDQueryItem.DirUIDCache.resetCache();
    return sbResult.toString();
  }

  // PRIVATE DATA
  
  private final String _sParentRelativePath;
  private final SDWorkset _wsInfo;

  private static final String  DWSD = "DWSD";
}
