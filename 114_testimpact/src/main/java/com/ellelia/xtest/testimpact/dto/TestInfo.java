package com.ellelia.xtest.testimpact.dto;

import com.ellelia.xtest.testimpact.api.IResourceData;
import com.ellelia.xtest.testimpact.api.ITestInfo;
import com.ellelia.xtest.testimpact.api.ITestProjectInfo;
import com.ellelia.xtest.testimpact.api.ITestSuiteInfo;

/**
 * Represents a container for test info
 * 
 */
public class TestInfo implements ITestInfo {

  private final String _sId;
  private final IResourceData _resource;
  /**
   * Not final, because only the suite constructor sets it. It stays null for a test placed
   * directly in a project.
   */
  private ITestSuiteInfo _suite;
  private final ITestProjectInfo _project;
  private final boolean _bFail;
  private final boolean _bIncomplete;

  /***
   * Creates test info for a test placed directly in a project
   * 
   * @param sId -- id of test represented in {@link TestInfo} instance
   * @param resource -- {@link IResourceData} for test if available, {@code null} otherwise
   * @param project -- {@link ITestProjectInfo} of project to which current test belongs
   * @param bFail -- {@code true} if test was failed, {@code false} otherwise
   * @param bIncomplete -- {@code true} if test was not completed, {@code false}
   *          otherwise
   */
  public TestInfo( String sId, IResourceData resource, ITestProjectInfo project,
                   boolean bFail, boolean bIncomplete ) {
    // The parent suite remains null here, so getParentSuite tells the two placements apart.
    _sId = sId;
    _resource = resource;
    _project = project;
    _bFail = bFail;
    _bIncomplete = bIncomplete;
  }

  /***
   * Creates test info for a test placed in a suite
   * 
   * @param sId -- id of test represented in {@link TestInfo} instance
   * @param resource -- {@link IResourceData} for test if available, {@code null} otherwise
   * @param suite -- {@link ITestSuiteInfo} of suite to which current test belongs
   * @param bFail -- {@code true} if test was failed, {@code false} otherwise
   * @param bIncomplete -- {@code true} if test was not completed, {@code false}
   *          otherwise
   */
  public TestInfo( String sId, IResourceData resource, ITestSuiteInfo suite,
                   boolean bFail, boolean bIncomplete ) {
    // The project is taken from the suite, so a null suite throws a NullPointerException here.
    _sId = sId;
    _resource = resource;
    _suite = suite;
    // Keeps the project consistent with the suite's project, so a test and its suite always report
    // the same project.
    _project = suite.getProject();
    _bFail = bFail;
    _bIncomplete = bIncomplete;
  }


  @Override
  public String getId() {
    return _sId;
  }

  @Override
  public IResourceData getResource() {
    return _resource;
  }

  @Override
  public ITestSuiteInfo getParentSuite() {
    return _suite;
  }

  @Override
  public ITestProjectInfo getProject() {
    return _project;
  }

  @Override
  public boolean isFail() {
    return _bFail;
  }

  @Override
  public boolean isIncomplete() {
    return _bIncomplete;
  }

}
