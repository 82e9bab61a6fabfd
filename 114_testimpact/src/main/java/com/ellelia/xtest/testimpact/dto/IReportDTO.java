package com.ellelia.xtest.testimpact.dto;

import com.ellelia.xtest.testimpact.reports.resource.Resource;

import java.util.List;

public interface IReportDTO extends com.ellelia.xtest.testimpact.api.IReportDTO
{
	/**
	 * @return all resources that were found in report
	 */
	List<Resource> getExistingResources();
	
	/**
	 * @return all resources that were found in report and were test related
	 */
	List<Resource> getExistingTestResources();
	
	/**
	 * @return all resources that were found in report and were suite related
	 */
	List<Resource> getExistingSuiteResources();
	
	/**
	 * Test entries parsed from the report, one per test record.
	 */
	List<ITestData> getExistingReportTests();
	
	/**
	 * Suite entries parsed from the report, without duplicates.
	 */
	List<ISuiteData> getExistingReportSuites();
}
