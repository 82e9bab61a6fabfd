package com.ellelia.xtest.scontrol.internal.vss;

import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.api.extensions.IEditableSourceControl;

/**
 * Interface definition for SourceSafe that supports all editing operations.
 * <p>
 * This is an internal interface. Client extensions should implement {@link IEditableSourceControl}
 * interface instead.
 * 
 * @see VSSSourceControl
 * 
 */
public interface IVSSSourceControl extends IEditableSourceControl
{
  /**
   * Sets label on a given path in VSS repository.
   * @param sPath path in URI notation ($/..../ ) to label.
   * @param sLabel as version label.
   * @param sComment Comment attached to the label.
   */
  public void label( String sPath, String sLabel, String sComment ) throws SourceControlException;

  /**
   * Creates a project in the repository.
   * @param sPath to repository project, that should be created.
   * @param sLocalPath to project root.
   * @param sComment to associate with the command.
   */
  public void createRemoteProject( String sPath, String sLocalPath, String sComment )
    throws SourceControlException;

  /**
   * Performs 'Get' command on given path in repository.
   * @param repositoryPath path to get.
   * @param isOverwriteWritableFileAllowed allow for overwriting local file if it's writable and
   *          not pending checkout.
   */
  public void update( IRepositoryPath repositoryPath, boolean isOverwriteWritableFileAllowed ) throws SourceControlException;

}
