package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.ExplainedSourceControlException;
import com.ellelia.xtest.scontrol.internal.git.GitRepositoryProperties;

import java.util.List;

/**
 * Clones a repository into a newly created directory
 **/
public class GitClone extends GitCommand{
  
  private final GitRepositoryProperties _props;
  private final String _dest;
  private static final String CMD = "clone";
  
  private static final String LOGIN_MISSING_URL = "Missing git repository url.";
  
  /**
   * Constructs new instance of GitClone command
   * @param props props of source control
   * @param preferences props of source control
   * @param destination directory where to clone repository
   */
  public GitClone(GitRepositoryProperties props, IScmPreferences preferences, String destination) {
    // Clone has no workspace yet, so no run directory is set here.
    super(preferences);
    _props = props;
    _dest = destination;
  }
          
  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.git.cmd.GitCommand#getCommand()
   */
  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> cmds = getBaseCommand();
    String url = _props.getURL();
    // A null URL is rejected before any process is started.
    if (url == null) {
        throw new ExplainedSourceControlException(LOGIN_MISSING_URL);
    }
    cmds.add(url);
    // With no destination, git derives the directory name from the URL.
    if(_dest != null){
      cmds.add(_dest);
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
