package com.ellelia.xtest.testimpact.dto;

import com.ellelia.xtest.testimpact.api.ITestArtifactInfo;
import com.ellelia.xtest.testimpact.api.ITestProjectInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Map test projects from report xml to the special test info used in test relation
 * builder
 * 
 */
public class TestProjectInfo implements ITestProjectInfo {

  /**
   * Node at the root of the test tree. Suites and tests are attached by adding to the live
   * children list, since no add method exists.
   */
  private String _sId;
  private List<ITestArtifactInfo> _children = new ArrayList<ITestArtifactInfo>();

  /**
   * Creates empty instance of test project model for testing relations
   * 
   * @param sId -- identifier of test project from coverage xml file
   */
  public TestProjectInfo( String sId ) {
    _sId = sId;
  }

  @Override
  public String getId() {
    return _sId;
  }

  @Override
  public List<ITestArtifactInfo> getChildren() {
    // Returns the live list that the report parser appends to while it reads the XML.
    return _children;
  }

}
