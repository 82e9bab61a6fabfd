package com.ellelia.xtest.suppressions.share;

import com.ellelia.xtest.common.path.IPathContext;

/**
 * Interface to listen for notications about testable items suppressions changes.
 */
public interface ISuppressionsManagerListener{

  /**
   * Method invoked when testable items suppressions has changed.
   * 
   * @param contexts   contexts for which suppressions has changed or empty-array if no
   *                   items has been changed.
   */
  public void suppressionsChanged( final IPathContext[] contexts );
}
