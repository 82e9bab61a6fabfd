/*
 * Holds the parsed report's existing resources, tests, suites and report entries for later impact
 * processing. Every field starts as an empty mutable list, and each setter replaces its field with
 * an unmodifiable view of the list passed in. The view blocks changes through the getters, but
 * changes made through the caller's own reference still show. The tests-info list and the project
 * list have no setter here, so their getters hand out the mutable default list itself.
 */
package com.ellelia.xtest.testimpact.dto;

import com.ellelia.xtest.testimpact.api.ITestInfo;
import com.ellelia.xtest.testimpact.api.ITestProjectInfo;
import com.ellelia.xtest.testimpact.reports.resource.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReportDTO implements IReportDTO {

  private List<Resource> _cExistingResources = new ArrayList<Resource>();
  private List<Resource> _existingTests = new ArrayList<Resource>();
  private List<Resource> _existingSuites = new ArrayList<Resource>();
  private List<ITestInfo> _hExistingReportTestsInfo = new ArrayList<ITestInfo>();
  private List<ITestProjectInfo> _testProjects = new ArrayList<ITestProjectInfo>();
  private List<ITestData> _hExistingReportTests = new ArrayList<ITestData>();
  private List<ISuiteData> _hExistingReportSuites = new ArrayList<ISuiteData>();


  @Override
  public List<Resource> getExistingResources() {
    return _cExistingResources;
  }

  public void setExistingResources( List<Resource> cExistingResources ) {
    // Collections.unmodifiableList throws NullPointerException for null, so none of these setters
    // accept a null list.
    _cExistingResources = Collections.unmodifiableList( cExistingResources );
  }

  @Override
  public List<Resource> getExistingTestResources() {
    return _existingTests;
  }

  public void setExistingTestResources( List<Resource> existingTestResources ) {
    _existingTests = Collections.unmodifiableList( existingTestResources );
  }

  @Override
  public List<Resource> getExistingSuiteResources() {
    return _existingSuites;
  }

  public void setExistingSuiteResources( List<Resource> existingSuites ) {
    _existingSuites = Collections.unmodifiableList( existingSuites );
  }

  public List<ITestInfo> getExistingReportTestsInfo() {
    return _hExistingReportTestsInfo;
  }

  @Override
  public List<ITestProjectInfo> getTestData() {
    return _testProjects;
  }

  @Override
  public List<ITestData> getExistingReportTests() {
    return _hExistingReportTests;
  }

  /**
   * Collections.unmodifiableList accepts a list of a subtype, which is how a List<TestData>
   * becomes the List<ITestData> field without copying.
   */
  public void setExistingReportTests( List<TestData> hExistingReportTests ) {
    _hExistingReportTests = Collections.unmodifiableList( hExistingReportTests );
  }

  @Override
  public List<ISuiteData> getExistingReportSuites() {
    return _hExistingReportSuites;
  }

  public void setExistingReportSuites( List<SuiteData> hExistingReportSuites ) {
    _hExistingReportSuites = Collections.unmodifiableList( hExistingReportSuites );
  }

}
