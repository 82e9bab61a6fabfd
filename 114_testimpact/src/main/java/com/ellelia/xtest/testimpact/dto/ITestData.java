/*
 * Test record type: id-derived data, outcome flags, class id, parent suites and stamp.
 */
package com.ellelia.xtest.testimpact.dto;

import java.util.List;

public interface ITestData extends IData, IStamp
{
	String getClassId();
	
	boolean isFail();
	
	boolean isIncomplete();
	
	List<ISuiteData> getParentSuites();
	
	boolean isSimilarTo( List<ITestData> searchTests );
}
