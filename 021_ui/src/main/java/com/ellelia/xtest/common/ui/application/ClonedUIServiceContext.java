package com.ellelia.xtest.common.ui.application;

import com.ellelia.xtest.common.services.ClonedStorableConsoleServiceContext;

/**
 * A copy of the user interface context whose preferences and store can be changed without
 * touching the user's settings (e.g. to test a connection with values not yet saved).
 */
public class ClonedUIServiceContext extends ClonedStorableConsoleServiceContext {

  /**
   * Only the user interface context can be copied; changes to the copy leave it untouched.
   */
  public ClonedUIServiceContext( UIServiceContext source ) {
    super( source );
  }
}
