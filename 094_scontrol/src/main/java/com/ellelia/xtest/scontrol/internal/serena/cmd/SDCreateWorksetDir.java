/*
 * Creates a directory in a workset with a CWSD command whose argument is the normalized
 * workset-relative path, followed by the workset argument. The directory is given either as a
 * relative path or as a local directory, which the first constructor maps to its workset-relative
 * path using the repository description and preferences.
 */
package com.ellelia.xtest.scontrol.internal.serena.cmd;

import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.serena.SDSourceControl;
import com.ellelia.xtest.scontrol.internal.serena.SDUtil;
import com.ellelia.xtest.scontrol.internal.serena.SDWorkset;

import java.io.File;

public class SDCreateWorksetDir extends AbstractSDExecCommand {

  public SDCreateWorksetDir( SDSourceControl scontrol, SDWorkset wsInfo, File localDir ) throws SourceControlException {
    this( scontrol, wsInfo, SDUtil.getWorksetRelativePath(
        scontrol.getRepositoryDescription(), scontrol.getPreferences(), localDir ) );
  }

  public SDCreateWorksetDir( SDSourceControl scontrol, SDWorkset wsInfo, String sRelativePath ) {
    super( scontrol );
    _wsInfo = wsInfo;
    // Holds the relative path of the directory passed in, not of its parent.
    _sParentRelativePath = sRelativePath;
  }

  /*
   * @see AbstractSDExecCommand#getId()
   */
  protected String getId() {
    return CWSD;
  }

  /*
   * @see com.ellelia.xtest.scontrol.internal.serena.cmd.AbstractSDExecCommand#getCliCommand()
   */
  protected String getCliCommand() throws SourceControlException {
    final StringBuffer sbResult = new StringBuffer();
    sbResult  .append( CWSD )
              .append( ' ' )
              .append( quote( SDUtil.normalizeWorksetPath( _sParentRelativePath ) ) );
    appendWorksetArg( sbResult, _wsInfo );
    return sbResult.toString();
  }
  
  // PRIVATE DATA
  
  private final String _sParentRelativePath;
  private final SDWorkset _wsInfo;
  
  private static final String CWSD = "CWSD";

}
