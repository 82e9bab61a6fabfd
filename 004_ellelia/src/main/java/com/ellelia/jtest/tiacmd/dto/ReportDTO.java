/*
 * Holds the report stage's result: all resources, test resources, suite resources, and the parsed
 * test and suite entries.
 */
package com.ellelia.jtest.tiacmd.dto;

import com.ellelia.jtest.tiacmd.reportlayer.resource.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReportDTO implements IReportDTO
{
  /**
   * Until a setter runs, each getter returns an empty modifiable list. After that it returns an
   * unmodifiable view of the caller's list: adding through the getter throws
   * UnsupportedOperationException, while the caller's own later changes still show through. A null
   * argument makes the setter throw NullPointerException.
   */
  private List<Resource> _cExistingResources = new ArrayList<Resource>();
  private List<Resource> _existingTests = new ArrayList<Resource>();
  private List<Resource> _existingSuites = new ArrayList<Resource>();

  private List<ITestData> _hExistingReportTests = new ArrayList<ITestData>();
  private List<ISuiteData> _hExistingReportSuites = new ArrayList<ISuiteData>();

  @Override
  public List<Resource> getExistingResources()
  {
    return _cExistingResources;
  }

  public void setExistingResources(List<Resource> cExistingResources)
  {
    this._cExistingResources = Collections.unmodifiableList(cExistingResources);
  }

  @Override
  public List<Resource> getExistingTestResources(){
    return _existingTests;
  }

  public void setExistingTestResources(List<Resource> existingTestResources){
    this._existingTests = Collections.unmodifiableList(existingTestResources);
  }

  @Override
  public List<Resource> getExistingSuiteResources(){
    return _existingSuites;
  }

  public void setExistingSuiteResources(List<Resource> existingSuites){
    this._existingSuites = Collections.unmodifiableList(existingSuites);
  }

  @Override
  public List<ITestData> getExistingReportTests()
  {
    return _hExistingReportTests;
  }

  /**
   * Wrapping in an unmodifiable view is also what lets a list of TestData be stored as a list of
   * ITestData, since no element can be added through the view.
   */
  public void setExistingReportTests(List<TestData> hExistingReportTests)
  {
    this._hExistingReportTests = Collections.unmodifiableList(hExistingReportTests);
  }

  @Override
  public List<ISuiteData> getExistingReportSuites()
  {
    return _hExistingReportSuites;
  }

  public void setExistingReportSuites(List<SuiteData> hExistingReportSuites)
  {
    this._hExistingReportSuites = Collections.unmodifiableList(hExistingReportSuites);
  }
}
