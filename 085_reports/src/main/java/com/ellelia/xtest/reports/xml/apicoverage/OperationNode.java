/*
 * Records which test ids covered one operation and each one's pen-test flag, in test-id order. A
 * repeated test id keeps the latest flag, and merge lets the other node's flags win.
 */
package com.ellelia.xtest.reports.xml.apicoverage;

import com.ellelia.xtest.coverage.api.webservice.IServiceCoverageData;

import java.util.Map;
import java.util.TreeMap;

public class OperationNode {
    private Map<String, Boolean> _testIds;

    public OperationNode() {
        _testIds = new TreeMap<String, Boolean>();
    }

    public boolean addData(IServiceCoverageData coverageData) {
        _testIds.put(coverageData.getTestId(), coverageData.isPenTestToolRun());
        return true;
    }

    public void merge(OperationNode node) {
       _testIds.putAll(node.getTestIds());
    }

    public Map<String, Boolean> getTestIds() {
        return _testIds;
    }
}
