package com.ellelia.xtest.scontrol.api;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Gives access to one source control repository: status, diffs, history, annotations and content.
 */
public interface ISourceControl
{
  /**
   * Describes the repository this instance is bound to.
   */
  RepositoryDescription getRepositoryDescription();

  /**
   * Checks source control settings and connection to server.
   *
   * @throws SourceControlException if source control properties are not
   * properly set or server cannot be connected.
   */
  void checkConnection() throws SourceControlException;

  /**
   * Checks if the specified repository path exists in the repository.
   *
   * @param repositoryPath repository path
   * @throws SourceControlException in case of problem
   */
  boolean exists( IRepositoryPath repositoryPath ) throws SourceControlException;

  /**
   * Creates new instance of file status information for specified file in local
   * file system. This method doesn't contact source control server.
   *
   * @param file local file
   * @return some information about file
   * @throws SourceControlException in case of problem
   */
  IFileStatus getStatus( File file ) throws SourceControlException;

  /**
   * Creates new version of file status information for specified file in local
   * file system. Batch operation - one call for whole array of files - is
   * much faster than one call for each file.
   *
   * @param files local files
   * @param monitor progress monitor
   * @return information about each file specified
   * @throws SourceControlException in case of problem
   * @throws InterruptedException if progress monitor's isCanceled() method
   * returns {@code true}.
   */
  FilesStatuses getStatus( File[] files, IProgressMonitor monitor )
      throws SourceControlException, InterruptedException;

  /**
   * Returns the revision that the local copy of the file is based on.
   */
  String getWorkingRevision( File file ) throws SourceControlException;

  /**
   * Checks if specified file is already read-write.
   *
   * @param file file in local file system
   * @return {@code true} if file is editable.
   * @throws SourceControlException in case of problem
   */
  boolean isEditable( File file ) throws SourceControlException;

  /**
   * Makes the specified file editable.
   *
   * @param file file to be made editable. File must exist and be under source
   * control. Cannot be {@code null}.
   * @param data some user data to be stored in source control.
   * @throws SourceControlException if source control properties are not
   * properly set or server cannot be connected.
   */
  void setEditable( File file, String data ) throws SourceControlException;

  /**
   * Returns array with files which are not ignored by the source control
   * system.
   *
   * @param files files to check
   * @param monitor progress monitor
   * @return array with files which are not ignored
   * @throws SourceControlException in case of problem
   * @throws InterruptedException if progress monitor's isCanceled() method
   * returns {@code true}.
   */
  File[] excludeIgnored( File[] files, IProgressMonitor monitor )
      throws SourceControlException, InterruptedException;

  /**
   * Retrieves repository path for local path.
   *
   * @param file File for which repository path is requested
   * @return Returns repository path or {@code null} when <var>file</var> is
   * on a non-valid location.
   * @throws SourceControlException in case of problem
   */
  IRepositoryPath getRepositoryPath( File file ) throws SourceControlException;

  /**
   * Retrieves an array of repository files that are in passed dir.
   *
   * @param rootPath          a repository path that represents a dir of which
   *                          list of files should be returned. If passed path
   *                          represents an existing file then a corresponding
   *                          one-item array is returned.
   * @param bIncludeSubeprojects if the appropriate source control plug-in
   *                          supports configuration based artifacts then sub
   *                          projects of the root project will be included in
   *                          the result set.
   *
   * @return                  an array of file names which are stored in <var>rootPath</var>.
   *                          If <var>rootPath</var> doesn't represent an existing folder
   *                          then empty array is returned.
   * @throws SourceControlException if source control properties are not
   * properly set, timeout is exceeded or server cannot be connected.
   */
  IRepositoryPath[] listFiles( IRepositoryPath rootPath, boolean bIncludeSubeprojects )
    throws SourceControlException;

  /**
   * Diffs specified file against its current repository version.
   *
   * @param file file that need to be diffed. File must exist and be under source
   * control. Cannot be {@code null}.
   * @return differences against source control repository file. Result list is
   * sorted by range start line numbers, form the first to the last one. Can be
   * empty if there was no difference.
   * @throws SourceControlException if source control properties are not
   * properly set or server cannot be connected.
   */
  List<Difference> diff( File file ) throws SourceControlException;

  /**
   * Diffs given array of files against their current repository versions.
   * Batch operation - one call for whole array of files - is
   * much faster than one call for each file.
   *
   * @param files files and folders that needs to be diffed.
   *        File must exist and be under source control. Cannot be {@code null}.
   * @param monitor progress monitor. Cannot be {@code null}.
   * @return map of differences for files and folders specified. Each
   *         difference list item is sorted by range start line numbers,
   *         form the first to the last one. Each list can be empty if there
   *         was no difference.
   * @throws SourceControlException if source control properties are not
   *         properly set or server cannot be connected.
   * @throws InterruptedException if progress monitor's isCanceled() method
   *         returns {@code true}.
   */
  Map<File, List<Difference>> diff( File[] files, IProgressMonitor monitor )
      throws SourceControlException, InterruptedException;

  /**
   * Diffs specified file against specified revision.
   *
   * @param file file that need to be diffed. File must exist and be under source
   * control. Cannot be {@code null}.
   * @param revision Non null Revision instance
   * @return differences against source control repository file. Result list is
   * sorted by range start line numbers, form the first to the last one. Can be
   * empty if there was no difference.
   * @throws SourceControlException if source control properties are not
   * properly set or server cannot be connected.
   */
  List<Difference> diff( File file, Revision revision ) throws SourceControlException;

  /**
   * Diffs two commits of a file in the repository.
   *
   * @param file      a file to check differences for.
   * @param r1        a revision that represents the version of the file to be compared.
   * @param r2        a revision that represents the version of the file to be compared against.
   * @return          an empty list if no differences found or a list with one
   *                  item for every location where found difference
   * @throws SourceControlException if source control properties are not
   * properly set or server cannot be connected.
   */
  List<Difference> diff( File file, Revision r1, Revision r2 ) throws SourceControlException;

  /**
   * Gets different parts of two revisions of a repository file.
   *
   * @param path      a path of the repository file.
   * @param r1        the first revision
   * @param r2        the second revision
   *
   * @return          an empty list if no differences found or a list with one
   *                  item for every location where found difference
   * @throws SourceControlException if source control properties are not
   * properly set or server cannot be connected.
   */
  List<Difference> diff( IRepositoryPath path, Revision r1, Revision r2 ) throws SourceControlException;

  /**
   * Returns complete history of file revisions from the source control
   * repository.
   *
   * @param file file for which history is retrieved
   * @return history containing all commits stored in source control
   * repository for the file specified
   * @throws SourceControlException in case of problem
   */
  HistoryTree getHistory( File file ) throws SourceControlException;

  /**
   * Returns complete history of file revisions from the source control
   * repository.
   *
   * @param path repository path for which history is retrieved
   * @return history containing all commits stored in source control
   * repository for the path specified
   * @throws SourceControlException in case of problem
   */
  HistoryTree getHistory( IRepositoryPath path ) throws SourceControlException;

  /**
   * Returns revision tree for given array of files.
   *
   * @param files array of files, for which revision tree is returned. Cannot
   * be {@code null}.
   * @param monitor progress monitor. Cannot be {@code null}.
   * @return revision tree for files array specified
   * @throws SourceControlException in case of problem
   * @throws InterruptedException if progress monitor's isCanceled() method
   * returns {@code true}.
   */
  Map<File, HistoryTree> getHistory( File[] files, IProgressMonitor monitor )
      throws SourceControlException, InterruptedException;

  /**
   * Returns complete history of file revisions from the source control
   * repository.
   *
   * @param paths repository paths array for which history is retrieved
   * @param monitor progress monitor
   * @return history containing all commits stored in source control
   * repository for the paths array specified
   * @throws SourceControlException in case of problem
   * @throws InterruptedException if monitor is cancelled
   */
  Map<IRepositoryPath, HistoryTree> getHistory( IRepositoryPath[]
      paths, IProgressMonitor monitor ) throws SourceControlException,
      InterruptedException;

  /**
   * Returns annotations for specified file. Annotations can be applied to any
   * file stored in source control repository and synchronize with local
   * modifications.
   * 
   * @param file file for which annotations are calculated
   * @return annotations file including local modifications. Never {@code null}.
   * @throws SourceControlException in case of problem
   */
  FileAnnotations getAnnotations( File file ) throws SourceControlException;

  /**
   * Gets name of the last author of the specified file.
   *
   * @param file a file whose last author is calculated.
   * @return the last author of the specified file.
   * @throws SourceControlException in case of problem
   */
  String getLastAuthor( File file ) throws SourceControlException;

  /**
   * Gets specified file content.
   *
   * @param sRepositoryPath a repository path to a file
   * @param output a stream to which content will be written.
   * @throws SourceControlException in case of any problem.
   */
  void getContent( IRepositoryPath sRepositoryPath, OutputStream output ) throws SourceControlException;

  /**
   * Gets specified file content for a specified revision.
   *
   * @param sRepositoryPath a repository path to a file
   * @param sRevision revision of the file
   * @param output a stream to which content will be written.
   * @throws SourceControlException in case of any problem.
   */
  void getContent( IRepositoryPath sRepositoryPath, String sRevision, OutputStream output ) throws SourceControlException;

  /**
   * Gets branch name for specified file.
   *
   * @param file file for branch name is needed
   * @return branch name for specified file. If such information is not
   * available or specified file is not under source control, then
   * {@code null} should be returned.
   * @throws SourceControlException in case of problem
   */
  String getBranchName( File file ) throws SourceControlException;

  /**
   * Gets objects with information about change set with specified id.
   *
   * @param sId change set identifier
   * @return an object with information about change set with given id
   * @throws SourceControlException in case of problem
   */
  ChangeSet getChangeSet( String sId ) throws SourceControlException;

  /**
   * Obtains a helper to access repository.
   *
   * @return a helper to access repository
   */
  ISourceControlHelper getHelper();

  /**
   * Clear all data cached from repository and force re-reading it
   */
  void resetCache();
}
