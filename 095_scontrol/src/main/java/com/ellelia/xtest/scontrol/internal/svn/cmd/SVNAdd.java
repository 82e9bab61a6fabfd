/*
 * Builds the svn add command line for one path, run quietly and with no user or password passed to
 * the base class; getId reports it as add.
 */
package com.ellelia.xtest.scontrol.internal.svn.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;

/**
 * SVN add command wrapper.
 */
public class SVNAdd extends SVNCommand {

  private boolean _bRecursive = true;

  public SVNAdd( String sPath, boolean bRecursive, IScmPreferences prefs ) {
    super( sPath, null, null, prefs );
    _bRecursive = bRecursive;
  }

  protected String[] getCommand() {
    // Recursive by default; false adds -N so a directory is added without its contents.
    if( _bRecursive ) {
      return new String[] { getSvnExe(), ADD_COMMAND, "-q", quotedPath() };
    } else {
      return new String[] { getSvnExe(), ADD_COMMAND, "-q", "-N", quotedPath() };
    }
  }

  protected String getId() {
    return ADD_COMMAND;
  }

  private static final String ADD_COMMAND = "add";
}
