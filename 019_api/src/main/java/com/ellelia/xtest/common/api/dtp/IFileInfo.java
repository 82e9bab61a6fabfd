package com.ellelia.xtest.common.api.dtp;

import java.io.File;

/**
 * Represents basic file info.
 */
public interface IFileInfo
{
  /**
   * File to publish results with.
   * @return file instance
   */
  public File getFile();

  /**
   * Returns DTP name in zip structure that will be used
   * instead of {@code file.getName()}.
   * @return name
   */
  public String getDtpName();
}
