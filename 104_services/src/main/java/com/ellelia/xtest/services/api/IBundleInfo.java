package com.ellelia.xtest.services.api;

import java.io.File;

/**
 * 
 * A container that exposes information about a bundle.
 * 
 */
public interface IBundleInfo {

  /**
   * Gets the symbolic name.
   */
  String getSymbolicName();

  /**
   * Gets the version.
   */
  String getVersion();

  /**
   * Gets the location in the file system.
   */
  File getLocation();

}
