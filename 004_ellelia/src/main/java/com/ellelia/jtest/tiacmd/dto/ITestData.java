/*
 * Test entry that adds outcome flags, a class id, enclosing suites and a similarity check.
 */
package com.ellelia.jtest.tiacmd.dto;

import java.util.List;

public interface ITestData extends IData, IStamp
{

  String getClassId();
  boolean isFail();
  boolean isIncomplete();
  List<ISuiteData> getParentSuites();

  boolean isSimilarTo(List<ITestData> modifiedTests);
}
