package com.ellelia.xtest.common.ui.actions;

import java.net.URI;

/**
 * Delivers names of help files and locates them.
 */
public interface ILocalHelpProvider {

  /**
   * Returns the name of the help file to offer by default.
   */
  public String getDefaultHelpFileName();

  /**
   * Locates the specified help file.
   * @param name One of the possible name variants returned by
   * {@link #getDefaultHelpFileName()} and {@link IntlUtil#buildVariants(String)}.
   * @return Location of help file or <code>null</code> if not found.
   */
  public URI locateHelpFile( String name );

}
