package com.ellelia.xtest.resource.api;

import com.ellelia.xtest.common.api.IProjectFileTestableInput;

/**
 * Workspace which can handle multiple resource layouts. 
 */
public interface IWorkspaceWithMultipleLayouts extends IWorkspace{

  /**
   * Matches resource from workspace for the given input.
   * 
   * @param input input to match with workspace resource
   * @return workspace resource corresponding to the input
   */
  public abstract IResource matchResource( IProjectFileTestableInput input );
  
}
