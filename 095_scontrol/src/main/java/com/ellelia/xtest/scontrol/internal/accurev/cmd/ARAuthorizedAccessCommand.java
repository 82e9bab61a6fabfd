package com.ellelia.xtest.scontrol.internal.accurev.cmd;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.accurev.ARSourceControl;

/**
 * Command executed on AccuRev server requiring authorized access.
 */
public abstract class ARAuthorizedAccessCommand extends ARCommand {

  /**
   * Creates new command for repository registered in SCM.
   * 
   * @param scontrol scm implementation
   */
  protected ARAuthorizedAccessCommand(ARSourceControl scontrol) {
    super(scontrol);
  }

  protected ARAuthorizedAccessCommand(RepositoryDescription desc, IScmPreferences prefs) {
    super(desc, prefs);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int executeCommand() throws SourceControlException {
    int result = 0;

    try {
      result = super.executeCommand();

    } catch (SourceControlException e) {
      RepositoryDescription desc = getDescription();
      // A retry happens only when a description exists and the login check succeeds; otherwise the
      // original exception is rethrown.
      if (desc == null || !ARLoginStatus.checkLogin(desc, getPreferences())) {
        throw e;
      }
      // The second attempt runs once only, and its exception propagates unchanged.
      result = super.executeCommand(); // Try again after check login.
    }

    return result;
  }

}
