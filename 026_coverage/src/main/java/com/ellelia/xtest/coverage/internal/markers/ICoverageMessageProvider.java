package com.ellelia.xtest.coverage.internal.markers;

import com.ellelia.xtest.coverage.api.results.IDynamicCoverageInfo;
import com.ellelia.xtest.coverage.api.results.IStaticCoverageInfo;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.util.List;

/**
 * Interface for interpretation of results of the coverage
 * calculator. Transforms results for the markers. 
 *
 */
public interface ICoverageMessageProvider{
	
	/**
	 * @param staticCoverageInfo
	 * @param dynamicCoverageInfo if null no dynamic info filtering
	 * @param testCaseIds if null no test case information
	 * @return list of CoverableElementStatus
	 */
	public List<CoverableElementStatus> getCoverage( IStaticCoverageInfo staticCoverageInfo,
			IDynamicCoverageInfo dynamicCoverageInfo,
			List<TestCaseIdentifier> testCaseIds);
	
	/**
	 * @return name of the coverable elements of which coverage
	 * is presented by implementation of this interface.
	 */
	public String getCoverableElementsName();
}
