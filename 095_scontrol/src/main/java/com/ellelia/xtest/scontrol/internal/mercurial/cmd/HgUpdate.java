package com.ellelia.xtest.scontrol.internal.mercurial.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;

import java.io.File;
import java.util.List;

/**
 * Builds "hg update" of the repository holding the given local directory, optionally discarding
 * local changes. hg update takes a revision, not paths: the directory only selects where it runs.
 */
public class HgUpdate extends HgCommand {

  private final static String CMD = "update";
  private final boolean _bDiscardLocalChanges;

  public HgUpdate( IScmPreferences prefs, String sWorkspace, File localDir, boolean bDiscardLocalChanges ) {
    super( prefs, sWorkspace, localDir );
    _bDiscardLocalChanges = bDiscardLocalChanges;
  }

  protected String[] getCommand() {
    List<String> cmd = getBaseCommand();
    if( _bDiscardLocalChanges ) {
      // Overwrites uncommitted changes instead of letting the update fail or merge.
      cmd.add( "--clean" );
    }
    return UString.toArray( cmd );
  }

  protected String getId() {
    return CMD;
  }

}
