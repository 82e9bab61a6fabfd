package com.ellelia.xtest.testimpact.dto;

import com.ellelia.xtest.testimpact.api.IResourceData;
import com.ellelia.xtest.testimpact.api.ITestArtifactInfo;
import com.ellelia.xtest.testimpact.api.ITestProjectInfo;
import com.ellelia.xtest.testimpact.api.ITestSuiteInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Map test suites from report xml to the special test info used in test relation
 * builder
 * 
 */
public class TestSuiteInfo implements ITestSuiteInfo {

  /**
   * Suite node in the test tree. The parent link is what lets the report parser climb back up when
   * a TestSuite element closes.
   */
  private String _sId;
  private IResourceData _resource;
  private ITestProjectInfo _project;
  private List<ITestArtifactInfo> _children = new ArrayList<ITestArtifactInfo>();
  private ITestSuiteInfo _parent;

  /**
   * Creates empty instance of test suite model for testing relations
   * 
   * @param sId -- identifier of test suite from coverage xml file
   * @param resource -- resource of the suite
   * @param parent -- parent suite, {@code null} if the suite is placed directly in a project
   * @param project -- project to which the suite belongs
   */
  public TestSuiteInfo( String sId, IResourceData resource, ITestSuiteInfo parent,
                        ITestProjectInfo project ) {
    _sId = sId;
    _resource = resource;
    // The parent is only linked here. Adding this suite to the parent's children is up to the
    // caller.
    _parent = parent;
    _project = project;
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
  public ITestProjectInfo getProject() {
    return _project;
  }

  @Override
  public List<ITestArtifactInfo> getChildren() {
    return _children;
  }

  @Override
  public ITestSuiteInfo getParentSuite() {
    return _parent;
  }

}
