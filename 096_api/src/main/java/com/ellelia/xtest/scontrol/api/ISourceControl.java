package com.ellelia.xtest.scontrol.api;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Interface for accessing source control repositories.
 * <p>
 * File objects used in {@link ISourceControl} as method parameters must exist and this method does not accept deleted files.
 * As result {@link #getStatus(File)} will throw {@link SourceControlException} if parameter does not exist.
 */
public interface ISourceControl 
{
  /**
   * Returns description used to construct the source control interface
   * 
   * @return description used to construct the source control interface
   */
  public RepositoryDescription getRepositoryDescription();
  
  /**
   * Tests whether connection to the source control is available.
   * 
   * @throws SourceControlException if the connection could not be established for whatever reason.
   */
  public void checkConnection() throws SourceControlException;
  
  /**
   * Tests whether repository path entry exists in the repository.
   * @param entry
   * @return true if the entry exists in repository
   * @throws SourceControlException
   */
  public boolean exists( IRepositoryPath entry ) throws SourceControlException;
  
  /**
   * Determines the status of a file from the repository.
   * 
   * @param file local file to examine.
   * @return status of the file.
   * @throws SourceControlException in the event the file does not exist in the repository, the local file could not be found
   */
  public IFileStatus getStatus( File file ) throws SourceControlException;
  
  /**
   * Gets the {@link FilesStatuses} for given files.
   * Directories are not supported.
   *
   * @param files the local files to examine.
   * @param monitor progress monitor to notify about cancellation
   * @return newly constructed status a collection of status of files given in parameter
   * @throws InterruptedException if monitor was cancelled during source control operation
   * @throws SourceControlException 
   */
  public FilesStatuses getStatus( File[] files, IProgressMonitor monitor ) throws SourceControlException, InterruptedException;
  
  /**
   * Gets the {@link FilesStatuses} for given files.
   * Directories are not supported.
   *
   * @param files the local files to examine.
   * @param monitor progress monitor to notify about cancellation
   * @param bAdditionalValidation - use adittional validation in the source control
   * , used to decrease the number of fake positive results of the status operation. May be slower.
   * @return newly constructed status a collection of status of files given in parameter
   * @throws SourceControlException
   * @throws InterruptedException if monitor was cancelled during source control operation
   */
  public FilesStatuses getStatus( File[] files, boolean bAdditionalValidation, IProgressMonitor monitor ) throws InterruptedException, SourceControlException;

  /**
   * Retrieves current the "working revision" (i.e., most recent revision) of the given
   * source control entry.
   * 
   * @param file source control entry (file or directory) whose working revision is to be retrieved
   * @return the working revision string
   * @throws SourceControlException in the event the working revision could not be retrieved
   */
  public String getWorkingRevision( File file ) throws SourceControlException;
  
  /**
   * Determines if a file is editable.
   * 
   * @param file file to examine
   * @return {@code true} if file is editable, false otherwise.
   * @throws SourceControlException if the editability of the file could not be determined
   */
  @SuppressWarnings("nls")
  public boolean isEditable( File file ) throws SourceControlException;
  
  /**
   * Tries to mark the given file as editable.
   * Some systems require to call a <code>checkout</code> command.
   * Others do not require any action.
   * @param file file to edit
   * @param sComment User comment for the operation.
   */
  @SuppressWarnings("nls")
  public void setEditable(File file, String sComment) throws SourceControlException;
  
  /**
   * Filter out ignored files.
   * @param files
   * @return files excluding ignored, in the same order
   * @throws SourceControlException if there is a problem during filtering
   */
  public File[] excludeIgnored(File[] files, IProgressMonitor monitor) throws SourceControlException, InterruptedException;
  
  /**
   * Obtains corresponding repository path from file from local file system
   * @param file
   * @return path located at repository
   */
  public IRepositoryPath getRepositoryPath( File file ) throws SourceControlException;
  
  /**
   * Lists paths of files in the repository contained in the given directory.
   * 
   * @param dir the remote directory to list the contents of
   * @param bRecursive indicates whether the listing is recursive (<code>true</code>) or
   * flat (<code>false</code>).
   * @return a list of files/directories contained in the specified path 
   * @throws SourceControlException
   */
  public IRepositoryPath[] listFiles( IRepositoryPath dir, boolean bRecursive ) throws SourceControlException;
  
  /**
   * Retrieves the differences between a local file and the file on the repository.
   * See {@link #diff(File, Revision)}.
   * @param file local file to compare to its corresponding repository file
   * @return list of line differences
   * @throws SourceControlException if the file does not exist on the source control
   * repository or if the differences cannot be retrieved
   * @see #diff(File, Revision)
   */
  public List<Difference> diff( File file ) throws SourceControlException;
  
  /**
   * Batch version of {@link #diff(File)}.
   * <p>
   * Interface clients in some cases should assume that performance of this method is close to
   * {@code files.length * diff(File)}.
   *     
   * @param files local files to compare to their corresponding repository files
   * @param monitor progress monitor to notify about cancellation
   * @return map <file> -> differences between local file and the file in repository
   * @throws InterruptedException if monitor was cancelled during source control operation
   * @throws SourceControlException 
   */
  public Map<File,List<Difference>> diff( File[] files, IProgressMonitor monitor ) throws SourceControlException, InterruptedException;
  
  /**
   * Retrieves the differences between a local file and an earlier revision of this file.
   * If the source control system supports the <code>diff</code> command,
   * implementations may invoke the <code>diff</code> program and parse its output
   * to retrieve the differences. If this command is not supported, implementations
   * are free to implement the diff function internally if the functionality exists.
   * Otherwise, this method my return an empty list.
   * 
   * @param file local file to compare differences
   * @param revision earlier revision to compare differences
   * @return list of line differences
   * @throws SourceControlException if a difference command could not be executed with the specified arguments,
   * or if an appropriate diff utility could not be found.
   */
  public List<Difference> diff( File file, Revision revision ) throws SourceControlException; 
  
  /**
   * Retrieves the differences between two revisions of a local file.
   * If the source control system supports the <code>diff</code> command,
   * implementations may invoke the <code>diff</code> program and parse its output
   * to retrieve the differences. If this command is not supported, implementations
   * are free to implement the diff function internally if the functionality
   * exists. Otherwise, this method may return an empty list.
   * 
   * @param file local file whose revisions are to be compared
   * @param revision1 first revision to compare with
   * @param revision2 second revision to compare with
   * @return list of line differences
   * @throws SourceControlException if a difference command could not be executed with the specified arguments,
   * or an appropriate diff utility could not be found.
   */
  public List<Difference> diff( File file, Revision revision1, Revision revision2 ) throws SourceControlException;
  
  /**
   * Retrieves the differences between two revisions of a repository entry.
   * If the source control system supports other than local file paths 
   * implementations are free to implement the diff function internally 
   * if the functionality exists.
   * Otherwise, this method may return an empty list.
   * 
   * @param revisionedRepPath repository path whose revisions are to be compared
   * @param revision1 first revision to compare with
   * @param revision2 second revision to compare with
   * @return list of line differences
   * @throws SourceControlException if a difference command could not be executed with the specified arguments,
   * or an appropriate diff utility could not be found.
   */
  public List<Difference> diff( IRepositoryPath revisionedRepPath, Revision revision1, Revision revision2 ) throws SourceControlException;
 
  /**
   * Retrieves the revision history of a specific source control file resource.
   * 
   * @param file the local file who's revision history is to be retrieved
   * @return {@link HistoryTree} representing the revisions of the specified file
   * @throws SourceControlException in the event the revision history cannot be retrieved
   */
  public HistoryTree getHistory( File file ) throws SourceControlException;
  
  /**
   * Retrieves the revision history of a specific source control entry.
   * 
   * @param entry source control entry whose revision history is to be retrieved
   * @return {@link HistoryTree} representing the revisions of the specified source control entry
   * @throws SourceControlException in the event the revision history could not be retrieved
   */
  public HistoryTree getHistory( IRepositoryPath entry ) throws SourceControlException;
  
  /** 
   * Batch version of {@link #getHistory(File)}.
   * 
   * @param files the local files whose revision history is to be retrieved
   * @param monitor progress monitor to notify about cancellation
   * @return {@link Map} of <code>file</code> to a {@link HistoryTree} representing the specific resource
   * @throws InterruptedException if monitor was cancelled during source control operation.
   * @throws SourceControlException in the event the revision history could not be retrieved.
   */
  public Map<File, HistoryTree> getHistory( File[] files, IProgressMonitor monitor ) throws SourceControlException, InterruptedException;
  
  /** 
   * Batch version of {@link #getHistory(IRepositoryPath)}.
   * 
   * @param entries the source control entries whose revision history is to be retrieved.
   * @param monitor progress monitor to notify about cancellation.
   * @return {@link Map} of <code>entry</code> to {@link HistoryTree} representing the specified source control entry.
   * @throws InterruptedException if monitor was cancelled during source control operation.
   * @throws SourceControlException in the event the revision history could not be retrieved.
   */
  public Map<IRepositoryPath, HistoryTree> getHistory( IRepositoryPath[] entries, IProgressMonitor monitor ) throws SourceControlException, InterruptedException;
  
  /**
   * Retrieves the line-by-line history of a local file.
   * 
   * @param file the local file whose history annotations are to be retrieved
   * @return line-by-line annotations of the file
   * @throws SourceControlException if the annotations could not be retrieved
   */
  public FileAnnotations getAnnotations( File file ) throws SourceControlException;
  
  /**
   * Retrieves the author of the most recent revision for a particular file.
   * 
   * @param file local file whose author is to be retrieved
   * @return author of the most recent revision for a particular file
   * @throws SourceControlException if the author for a particular file could not be retrieved
   */
  public String getLastAuthor( File file ) throws SourceControlException;
  
  /**
   * Retrieves content of a file from the provided repository path
   * @param revisionedFile file path with id (version or an id, name)
   * @param out
   * @exception SourceControlException
   */ 
  public void getContent( IRepositoryPath revisionedFile, OutputStream out ) throws SourceControlException;

  /**
   * Retrieves content of a file in the given revision.
   * @param file a file path
   * @param revisionId revision, tag, id, version, ...
   * @param out
   * @throws SourceControlException
   */
  public void getContent( IRepositoryPath file,
                          String revisionId,
                          OutputStream out ) throws SourceControlException;
  
  /**
   * Retrieves the name of the branch (or a source control equivalent) where the given file is being changed on.
   * 
   * @param file file for which the branch name is to be determined
   * @return branch name or null if the file is not being changed on any branch
   * @throws SourceControlException if the branch could not be determined or the source control command to
   * determine the branch could not be executed
   */
  public String getBranchName( File file ) throws SourceControlException;
  
  /**
   * Retrieves the change set information providing information about files modified in this change set.
   * 
   * @param changeSetId Change set identification, cannot be null.
   * @return Retrieved {@link ChangeSet}, or null if cannot be found.
   * @throws SourceControlException
   */
  public ChangeSet getChangeSet( String changeSetId ) throws SourceControlException; 
  
  /**
   * Returns the helper for this source control system, which converts between listing entries,
   * branch markers and display names for repository paths.
   */
  public ISourceControlHelper getHelper();

  /**
   * Resets internal cache of source control entries statuses if any. This method should be called only when some files
   * have changed from the user perspective otherwise may lead to perform too many source control operations.
   */
  public void resetCache();
  
}
