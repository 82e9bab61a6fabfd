package com.ellelia.xtest.scontrol.api;

/**
 * Utilities for repository paths of one source control system that need no connection to the
 * repository.
 */
public interface ISourceControlHelper
{
  /**
   * Token used to refer to the current revision of a file
   */
  public static final String HEAD = "HEAD"; //$NON-NLS-1$
  
  /**
   * Tells whether the file has to be checked out before it can be edited
   * in the client workspace.
   */
  public boolean needsCheckoutBeforeEdit();
 
  /**
   * Tells whether line annotations come from an annotate calculator.
   */
  public boolean isUsingAnnotateCalculator();
  
  /**
   * Source control provider can change branch. This method should implement this functionality.
   * @param path
   * @return branch name for a given file path
   */
  public String getBranchName( String path );
  
  /**
   * Some source control does not support names for the files so some additional workarounds
   * must be created to show text descriptions for them. This method serves such functionality.
   * @param path for a single file to be processed. May be bound by branch marker too
   * @return display name, cannot be null
   */
  public String getDisplayName( String path ); 
  
  /**
   * Obtains appropriate repository path basing on entry path obtained from <code>ls</code> operation
   * And passes this appropriate path to other operations processing entry to retrieve all required 
   * information from source control system
   * @param lsEntryFromStatus
   * @return appropriate path basing on one obtained from {@link ISourceControl#listFiles(IRepositoryPath, boolean)}
   * @throws IllegalArgumentException 
   */
  public IRepositoryPath toRepositoryPath( String lsEntryFromStatus ) throws IllegalArgumentException;
}
