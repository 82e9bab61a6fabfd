package com.ellelia.xtest.scontrol.api;

import java.io.Serializable;

/**
 * Source control status of a local file.
 */
public interface IFileStatus extends Serializable {

  /**
   * @return <code>true</code> if the file is controlled by the source control
   */
  boolean isControlled();

  /**
   * @return <code>true</code> if the file has been modified since its last check in
   */
  boolean isModified();
}
