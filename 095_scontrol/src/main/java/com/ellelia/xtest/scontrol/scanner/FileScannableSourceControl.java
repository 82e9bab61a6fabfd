package com.ellelia.xtest.scontrol.scanner;

import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.util.List;

/**
 * This is a scannable source control that can also enumerate the files under a repository path.
 */
public abstract class FileScannableSourceControl extends ScannableSourceControl {

  /**
   * Lists all files that belong to this source control and are located below
   * the given repository path.
   *
   * @param sRepositoryPath source control repository path
   * @return a list of files that are located below the given repository path
   *         and that belong to this source control
   */
  public abstract List<String> listFiles( String sRepositoryPath ) throws SourceControlException;

}
