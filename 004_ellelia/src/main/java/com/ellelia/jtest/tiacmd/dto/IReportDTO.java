package com.ellelia.jtest.tiacmd.dto;

import com.ellelia.jtest.tiacmd.reportlayer.resource.Resource;

import java.util.List;

public interface IReportDTO
{
  /**
   * Lists are read-only once set by ReportDTO.
   */
  List<Resource> getExistingResources();
  // this methods should return list with resources 'test'
  List<Resource> getExistingTestResources();
  // this methods should return list with resources 'suite'
  List<Resource> getExistingSuiteResources();

  List<ITestData> getExistingReportTests();
  List<ISuiteData> getExistingReportSuites();
}
