package com.ellelia.xtest.flowanalysis.analyser;

/**
 * Validator of arbitrary path
 * 
 * @see IPathLengthValidator
 */
public interface IPathValidator {

  /**
   * Indicates whether path is valid or not.
   * 
   * @param path to validate
   * @return true if path is valid
   */
  boolean isPathValid( FlowPath path );
}
