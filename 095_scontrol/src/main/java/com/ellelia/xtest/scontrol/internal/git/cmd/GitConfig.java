package com.ellelia.xtest.scontrol.internal.git.cmd;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.util.List;

/**
 * Executes "git config --get \<key\>" command
 */
public class GitConfig extends GitCommand{

  private final String _sKey;
  private static final String CMD = "config";

  /**
   * Constructs GitConfig with given 
   * @param preferences SCM preferences
   * @param sWorkspace working directory
   * @param key key to be read from configuration
   */
  public GitConfig(IScmPreferences preferences, String sWorkspace, String key) {
    super(preferences,sWorkspace);
    _sKey = key;
  }
  
  /**
   * Executes command
   * @return output of the command, the value of the configuration key
   * @throws SourceControlException
   */
  public String config() throws SourceControlException {
    executeCommand();
    // Output includes the trailing newline, and it is empty if the key is unset.
    return getStdOut();
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.git.cmd.GitCommand#getCommand()
   */
  @Override
  protected String[] getCommand() throws SourceControlException {
    List<String> baseCommand = getBaseCommand();
    baseCommand.add("--get");
    baseCommand.add(_sKey);
    return baseCommand.toArray(UString.EMPTY);
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.scontrol.internal.git.cmd.GitCommand#getId()
   */
  @Override
  protected String getId() {
    return CMD;
  }
}
