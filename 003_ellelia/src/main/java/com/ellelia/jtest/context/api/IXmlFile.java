package com.ellelia.jtest.context.api;

/**
 * An xml file of a tested project (e.g. a Spring configuration).
 */
public interface IXmlFile extends IFile {

  /**
   * @return id of the project of the file
   */
  String getProjectId();
}
