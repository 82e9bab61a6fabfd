package com.ellelia.xtest.suppressions.share;

import com.ellelia.xtest.common.path.IPathContext;

/**
 * Filter used during view input selection.
 */
public interface IPathContextFilter {

  /**
   * Checks if given context can be accepted.
   * 
   * @param context  context to check
   * @return <code>true</code> if given context can be accepted or <code>false</code> otherwise
   */
  public boolean accept( final IPathContext context );
}
