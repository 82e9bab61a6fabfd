/*
 * Common string identity shared by test projects and test artifacts.
 */
package com.ellelia.xtest.testimpact.api;

public interface IDataInfo {

  public String getId();
}
