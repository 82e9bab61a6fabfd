package com.ellelia.xtest.scontrol.api;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.io.File;
import java.util.List;

/**
 * Source control service: finds the source control of local files.
 */
public interface IScmService extends IParasoftService {

  /**
   * @return <code>true</code> when at least one source control is enabled
   */
  boolean isEnabled();

  /**
   * @return the source control settings
   */
  IScmPreferences getPreferences();

  /**
   * Clears the cached source control instances and statuses.
   */
  void resetCaches();

  /**
   * @return the source control of the given file or <code>null</code> if it is not controlled
   */
  ISourceControl getSourceControl( File file ) throws SourceControlException;

  /**
   * @return the source control of the given file of the given project or <code>null</code> if it
   *         is not controlled
   */
  ISourceControl getSourceControl( File file, File projectDir ) throws SourceControlException;

  /**
   * @param bCached whether a cached instance may be given back
   * @return the source control of the given file of the given project or <code>null</code> if it
   *         is not controlled
   */
  ISourceControl getSourceControl( File file, File projectDir, boolean bCached ) throws SourceControlException;

  /**
   * @return the source control of a defined repository that matches the given properties or
   *         <code>null</code>
   */
  ISourceControl getSourceControl( IRepositoryProperties properties, boolean bShowDialog );

  /**
   * @return the source control of the given repository
   */
  ISourceControl getSourceControl( RepositoryDescription description );

  /**
   * @return the source control of the given repository
   */
  ISourceControl getSourceControl( RepositoryDescription description, boolean bCached );

  /**
   * @return the repository of the given file or <code>null</code> if none is recognized
   */
  RepositoryDescription recognizeRepository( File file, File projectDir ) throws SourceControlException;

  /**
   * @return the descriptors of all the supported source controls
   */
  List<SourceControlDescriptor> getAllDescriptors();

  /**
   * @return the descriptor of the source control with the given key or <code>null</code>
   */
  SourceControlDescriptor getDescriptor( String sVendorId );

  /**
   * Factory of the service.
   */
  public interface Factory
    extends IParasoftServiceFactory<IScmService, IParasoftServiceContext>
  {
  }
}
