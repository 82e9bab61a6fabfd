/*
 * Tracks coverage for one resource as a sorted map from operation name to OperationNode. A node
 * built from a declared resource starts with an empty entry per declared operation and accepts
 * data only for those names. A node under the UNKNOWN service starts empty and adds operations as
 * data arrives. merge moves an unknown node's test ids into a declared node during
 * APICoverageCollector's unknown-service pass.
 */
package com.ellelia.xtest.reports.xml.apicoverage;

import com.ellelia.xtest.coverage.api.webservice.ICoverableOperation;
import com.ellelia.xtest.coverage.api.webservice.ICoverableResource;
import com.ellelia.xtest.coverage.api.webservice.ICoverableService;
import com.ellelia.xtest.coverage.api.webservice.IServiceCoverageData;

import java.util.Map;
import java.util.TreeMap;

public class ResourceNode {

    private Map<String, OperationNode> _operationMap;

    public ResourceNode() {
        _operationMap = new TreeMap<String, OperationNode>();
    }

    public ResourceNode(ICoverableResource resource) {
        this();
        for (ICoverableOperation operation : resource.getOperations()) {
            _operationMap.put(operation.getName(), new OperationNode());
        }
    }

    public boolean addData(IServiceCoverageData coverageData, ICoverableService.ServiceType type) {
        OperationNode operationNode = null;
        String operation = coverageData.getOperation();
        if (operation != null) {
            operationNode = _operationMap.get(operation);
            // Only UNKNOWN services add new operations; a known service returns false for an
            // undeclared or null operation, and the collector then sends the data to the UNKNOWN
            // node.
            if (operationNode == null && type == ICoverableService.ServiceType.UNKNOWN) {
                operationNode = new OperationNode();
                _operationMap.put(operation, operationNode);
            }
        }
        if (operationNode != null && operationNode.addData(coverageData)) {
            return true;
        }

        return false;
    }

    public Map<String, OperationNode> getOperations() {
        return _operationMap;
    }

    /**
     * @see APICoverageCollector#processUnknownServices()
     */
    public boolean merge(ResourceNode node) {
        // All-or-nothing: if any incoming operation is undeclared here, nothing is merged. An
        // incoming node with no operations matches and returns true.
        if (!match(node)) {
            return false;
        }

        for (Map.Entry<String, OperationNode> entry : node.getOperations().entrySet()) {
            OperationNode operationNode = _operationMap.get(entry.getKey());
            if (operationNode != null) {
                operationNode.merge(entry.getValue());
            }
        }
        return true;
    }

    private boolean match(ResourceNode node) {
        for (String key : node.getOperations().keySet()) {
            if (!_operationMap.containsKey(key)) {
                return false;
            }
        }
        return true;
    }
}
