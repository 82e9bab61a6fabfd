package com.ellelia.xtest.results.api.suppressions.file;

/**
 * Describes possible file types for suppressions.
 */
public enum EFileSuppressionFileType {

  /**
   * For source file suppression file
   */
  SOURCE_FILE,
  /**
   * For source directory suppression file
   */
  SOURCE_DIR,
  /**
   * For project suppression file
   */
  PROJECT,
  /**
   * For static file suppression file
   */
  STATIC_FILE

}
