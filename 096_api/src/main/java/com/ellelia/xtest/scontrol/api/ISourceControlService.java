package com.ellelia.xtest.scontrol.api;

import com.ellelia.xtest.services.api.IParasoftService;

/**
 * Service providing the {@link SourceControlDescriptor} of a source control system.
 */
public interface ISourceControlService extends IParasoftService
{
 
  /**
   * Service property specifying in which operating system environment the source control service 
   * is available.
   */
  String OS_PROPERTY = "os";
  
  /**
   * Service property specifying in which IDE environment the source control service
   * is available.
   */
  String IDE_PROPERTY = "ide";
  
  /**
   * Retrieves descriptor of the source control extension object.
   * 
   * @return the descriptor of the source control extension object
   */
  public SourceControlDescriptor getDescriptor();
}
