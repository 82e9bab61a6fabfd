package com.ellelia.xtest.scontrol.api.extensions;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.scontrol.api.HistoryTree;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.ISourceControl;
import com.ellelia.xtest.scontrol.api.SourceControlException;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Extension of ISourceControl; callers reach these operations only when an instance implements
 * this interface.
 */
public interface ISourceControl2 extends ISourceControl{

  /**
   * <p>Retrieves a full description of the contents of a dir (repositories only)</p>
   * For directory return metadata and content.
   * Warning: do not use this method if you are interested just in direct folder content (no children folders)
   * @param path: Input basic IRepositoryPath
   * @return Detail list information (metadata)
   * @throws SourceControlException
   */
  ListFilesResult[] listFilesFull( IRepositoryPath path ) throws SourceControlException;

  /**
   * Provides a list of deleted files between two dates.<p>
   *
   * <p>Returned items are a map whose keys contain dates in format:<p><br>
   *
   * <p><code>yyyyMMdd:revisionStart,revisionEnd</code></p><br>
   *
   * <p>Also, values are HistoryTree objects, which containing the history for every
   * deleted file found in the interval (startDate-endDate)</p><br>
   *
   * <p>Keys could be ordered using TreeMap.
   * If Integer values are used for yyyyMMDD then it is guaranteed that they will
   * be ordered</p>
   *
   * @param sPath Root path.
   * @param startDate First date to look deleted files between.
   * @param endDate Second date to look deleted files between.
   * @return Map with all the elements found. Keys are strings, and values are HistoryTree objects.
   * @throws SourceControlException on errors or cancellation.
   *
   */
  Map<String, HistoryTree> findDeletedFiles( String sPath, Date startDate, Date endDate ) throws SourceControlException;

  /**
   * Provides a comparison with the given branch for the requested file.
   *
   * @param file The input file to compare
   * @param branch Branch name to compare with
   * @param monitor progress monitor
   * @return List of Change objects representing the commits in this branch.
   * @throws SourceControlException Error interacting with the source control system.
   * @throws InterruptedException If the operation is cancelled.
   */
  List<Change> compareWithBranch( File file, String branch, IProgressMonitor monitor ) throws SourceControlException, InterruptedException; 
  
  

  /**
   * Provides the branch that the branch of the given directory is compared with by default (for
   * example the branch it was created from).
   * @param dir a controlled directory
   * @return the name of the reference branch or <code>null</code> if it cannot be determined
   * @throws SourceControlException
   */
  String getDefaultReferenceBranch( File dir ) throws SourceControlException;
}
