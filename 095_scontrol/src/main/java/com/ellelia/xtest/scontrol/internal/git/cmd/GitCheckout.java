package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.git.GitSourceControl;

import java.util.List;

/**
 * Updates all or specific files in the working tree to match the version in either the index or specific tag in the tree.
 **/
public class GitCheckout extends GitCommand{

  private final String _sRevision;
  private static final String CMD = "checkout";
  

  /**
   * Constructs new instance of GitCheckout command
   * @param preferences props of source control
   * @param sWorkspace working directory
   * @param sRevision revision name
   * @param sLocalPath local path to the resource under source control
   */
  public GitCheckout(IScmPreferences preferences,String sWorkspace, String sRevision, String sLocalPath) {
    super(preferences, sWorkspace,GitSourceControl.getLocalFile(sLocalPath, sWorkspace));
    _sRevision = sRevision;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.git.cmd.GitCommand#getCommand()
   */
  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    //specify revision
    if(_sRevision != null){
      cmds.add(_sRevision);
    }
    //specify file to process
    String path = getPath();
    if (!UString.isEmptyTrimmed(path)) {
      // "--" keeps git from reading the path as a revision name.
      cmds.add("--");
      cmds.add(path);
    }else{
      // With no path, checkout is forced, which discards local changes to tracked files in the
      // whole tree.
      cmds.add("-f");
    }
    return cmds.toArray(UString.EMPTY);
  }
 
  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.git.cmd.GitCommand#getId()
   */
  @Override
  protected String getId() {
    return CMD;
  }

}
