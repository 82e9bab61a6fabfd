package com.ellelia.xtest.scontrol.api.extensions;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.io.File;

/**
 * Source control that also changes the repository and the local workspace.
 */
public interface IEditableSourceControl extends ISourceControl2 {

  /**
   * Puts the given file under source control.
   */
  void add( File file, String sComment ) throws SourceControlException;

  /**
   * Puts the given directory (with its content when <code>bRecursive</code>) under source control.
   */
  void addDir( File dir, String sComment, boolean bRecursive ) throws SourceControlException;

  /**
   * Removes the given file from source control.
   */
  void remove( File file, String sComment ) throws SourceControlException;

  /**
   * Updates the given local file or directory from the repository.
   */
  void update( File file, boolean bOverwriteLocalModifications, IProgressMonitor progress )
    throws SourceControlException;

  /**
   * Drops the local modifications of the given file.
   */
  void revert( File file ) throws SourceControlException;

  /**
   * Commits the local modifications of the given file.
   */
  void checkin( File file, String sComment ) throws SourceControlException;
}
