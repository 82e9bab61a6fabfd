/*
 * Collects the ids of the tests that touched one operation in a sorted, duplicate-free set. merge
 * adds another node's ids to this set.
 */
package com.ellelia.xtest.reports.xml.apicoverage;

import com.ellelia.xtest.coverage.api.webservice.IServiceCoverageData;

import java.util.Set;
import java.util.TreeSet;

public class OperationNode {

	private Set<String> _testIds = new TreeSet<>();

	public boolean addData(IServiceCoverageData coverageData) {
		_testIds.add(coverageData.getTestId());
		return true;
	}

	public void merge(OperationNode node) {
		_testIds.addAll(node.getTestIds());
	}

	public Set<String> getTestIds() {
		return _testIds;
	}
}
