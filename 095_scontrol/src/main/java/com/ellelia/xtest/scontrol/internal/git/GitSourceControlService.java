package com.ellelia.xtest.scontrol.internal.git;

import com.ellelia.xtest.scontrol.api.ISourceControlService;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;
import com.ellelia.xtest.scontrol.internal.git.cmd.GitCommand;

/**
 * Source control service for Git.
 */
public class GitSourceControlService implements ISourceControlService {

  /**
   * @return the repository descriptor
   *         never <code>null</code>
   * @php.exclude
   */
  @Override
  public SourceControlDescriptor getDescriptor() {
    return DESCRIPTOR;
  }

  /**
   * Display name, separate from KEY, which stores descriptions in preferences.
   */
  static final String NAME = "Git";
  /**
   * The vendor key of the Git source control.
   */
  public static final String KEY = "git";

  /**
   * Built once when the class loads. The default Git executable is resolved at that moment, not
   * per call.
   */
  final static SourceControlDescriptor DESCRIPTOR = new SourceControlDescriptor( NAME,
                                                                                 KEY,
                                                                                 new GitSourceControlFactory(),
                                                                                 GitCommand.getDefaultExecutable() );
}
