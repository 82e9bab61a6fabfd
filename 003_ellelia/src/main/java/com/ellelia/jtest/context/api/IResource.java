package com.ellelia.jtest.context.api;

import com.ellelia.xtest.common.api.ITestableInput;

import java.io.File;

/**
 * A resource of a tested project: a source or class file, a test result, an xml file or another
 * resource.
 */
public interface IResource extends ITestableInput {

  /**
   * Kind of the resource.
   */
  enum TYPE {
    /** java source file */
    JAVA_SOURCE,
    /** compiled class file */
    CLASS,
    /** xml file */
    XML,
    /** unit test execution result */
    TEST_RESULT,
    /** any other resource */
    RESOURCE
  }

  TYPE getType();

  /**
   * @return the file of this resource
   */
  File getResource();

  String getProjectName();

  /**
   * @return path of this resource relative to its project
   */
  String getProjectRelativePath();
}
