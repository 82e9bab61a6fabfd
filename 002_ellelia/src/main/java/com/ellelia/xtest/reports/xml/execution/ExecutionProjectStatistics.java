/*
 * Holds one project's test-case counters and per-category error tallies. readFromTreeStatistics
 * copies in the passed, failed and error counts, while incrementCategoryErrorsCount grows category
 * tallies one violation at a time. The total test-case count is recomputed from the three counters
 * on each call.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.math.UInteger;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores execution statistics of particular project (e.g. number of test cases, number of reported
 * violations).
 */
public class ExecutionProjectStatistics {

	private final String _sProjectName;
	/**
	 * A category with no entry counts as zero errors, so getCategoryErrorsCount returns 0 for an
	 * id that was never incremented.
	 */
	private final Map<String /* sCategoryId */, Integer /* iErrorsCount */> _categoryErrorsCountMap;
	private int _failedTestCasesCount = 0;
	private int _errorTestCasesCount = 0;
	private int _passedTestCasesCount = 0;

	public ExecutionProjectStatistics( String sProjectName ) {
		_categoryErrorsCountMap = new HashMap<>();
		_sProjectName = sProjectName;
	}

	public String getProjectName() {
		return _sProjectName;
	}

	/**
	 * The sum is taken on each call, so 5 passed, 2 failed and 1 error give 8.
	 */
	public int getTestCasesCount() {
		return getPassedTestCasesCount() + getFailedTestCasesCount() + getErrorTestCasesCount();
	}

	public int getPassedTestCasesCount() {
		return _passedTestCasesCount;
	}

	public int getErrorTestCasesCount() {
		return _errorTestCasesCount;
	}

	public int getFailedTestCasesCount() {
		return _failedTestCasesCount;
	}

	public void incrementCategoryErrorsCount( String sCategoryId ) {
		// Starts at 1 so a category's first call stores 1, and a later call stores the previous
		// value plus one, turning 3 into 4.
		int newErrorsCount = 1;
		Integer errorsCountInt = _categoryErrorsCountMap.get( sCategoryId );
		if( errorsCountInt != null ) {
			newErrorsCount += errorsCountInt.intValue();
		}
		_categoryErrorsCountMap.put( sCategoryId, UInteger.get( newErrorsCount ) );
	}

	public int getCategoryErrorsCount( String sCategoryId ) {
		Integer errorsCountInt = _categoryErrorsCountMap.get( sCategoryId );
		return errorsCountInt == null ? 0 : errorsCountInt.intValue();
	}

	public void readFromTreeStatistics( TestStatistics statistics ) {
		// The counts are overwritten rather than added, so a second call keeps only the latest
		// tree's counts.
		_errorTestCasesCount = statistics.getError();
		_failedTestCasesCount = statistics.getFailed();
		_passedTestCasesCount = statistics.getSucceeded();
	}

}
