package com.ellelia.xtest.common.api.inputs;

import java.util.List;

/**
 * Settings needed to compile a Java source.
 */
public interface ICompilationData
{

  /**
   * Path lists that a Java compiler needs for this source.
   */
  List<String> getSourcepath();

  List<String> getBinarypath();

  List<String> getClasspath();

  List<String> getBootpath();

  String getEncoding();

  String getSourcelevel();

}
