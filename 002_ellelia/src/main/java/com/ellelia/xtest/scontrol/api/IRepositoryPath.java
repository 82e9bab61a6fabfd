package com.ellelia.xtest.scontrol.api;

import java.io.Serializable;

/**
 * A path of a file or directory in a source control repository.
 * <p>
 * The external form is the one stored and given back to the source control
 * (see {@link ISourceControl#getRepositoryPath(java.io.File)}), the display
 * form is the one shown to users.
 */
public interface IRepositoryPath extends Serializable {

  /**
   * @return the form of this path that the source control understands
   */
  String toExternalForm();

  /**
   * @return the form of this path shown to users
   */
  String toDisplayForm();

  /**
   * @return the last segment of this path
   */
  String getFileName();

  /**
   * @return <code>true</code> when the given path denotes the same repository element
   */
  boolean equalsPath( IRepositoryPath path );
}
