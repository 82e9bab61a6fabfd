/*
 * Holds coverage for one service: resource nodes keyed by resource id, or by raw endpoint for the
 * UNKNOWN service, plus endpoint templates that map recorded URLs to declared resources. A node
 * built from a service declares all of its resources up front; a node built from null has type
 * UNKNOWN and grows as data arrives. addData routes a result to a resource and prefers a template
 * match. addResource lets the collector move UNKNOWN resources into this service.
 */
package com.ellelia.xtest.reports.xml.apicoverage;

import com.ellelia.xtest.coverage.api.webservice.ICoverableResource;
import com.ellelia.xtest.coverage.api.webservice.ICoverableService;
import com.ellelia.xtest.coverage.api.webservice.IServiceCoverageData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ServiceNode {

    private ICoverableService.ServiceType _type;
    /**
     * One entry per declared resource that has a base URL; each entry shares its ResourceNode with
     * _resourceMap.
     */
    private List<EndpointToResource> _endpointToResource;
    private Map<String, ResourceNode> _resourceMap;

    public ServiceNode(ICoverableService service) {
        _endpointToResource = new ArrayList<>();
        _resourceMap = new TreeMap<String, ResourceNode>();

        if (service != null) {
            this._type = service.getType();

            for (ICoverableResource resource : service.getResources()) {
                populateEndpointToResource(service, resource);
            }
        }
        else {
            this._type = ICoverableService.ServiceType.UNKNOWN;
        }
    }

    public ICoverableService.ServiceType getType() {
        return _type;
    }

    public Map<String, ResourceNode> getResources() {
        return _resourceMap;
    }

    public boolean addData(IServiceCoverageData coverageData) {
        ResourceNode resourceNode = null;
        String endpoint = coverageData.getEndpoint();

        if (endpoint != null) {

            EndpointToResource toResource = findEndpointToResource(endpoint);
            if (toResource != null) {
                resourceNode = toResource.getResourceNode();
            } else {
                // Without a template match, the endpoint is tried as a resource id, which is the
                // only route to resources that got no template.
                resourceNode = _resourceMap.get(endpoint);
            }

            if (resourceNode == null && this._type == ICoverableService.ServiceType.UNKNOWN) {
                resourceNode = new ResourceNode();
                _resourceMap.put(endpoint, resourceNode);
            }
        }
        // False means no resource or operation took the data, and the collector then files it
        // under UNKNOWN.
        if (resourceNode != null && resourceNode.addData(coverageData, this._type)) {
            return true;
        }

        return false;
    }

    /**
     * @see APICoverageCollector#processUnknownServices()
     */
    public boolean addResource(String resourceUrl, ResourceNode nodeToAdd) {
        ResourceNode existingNode = null;

        // Only templates are consulted here, so an unknown resource cannot join a resource that
        // has no template.
        EndpointToResource toResource = findEndpointToResource(resourceUrl);
        if (toResource != null) {
            existingNode = toResource.getResourceNode();
        }

        return existingNode != null ? existingNode.merge(nodeToAdd) : false;
    }

    private EndpointToResource findEndpointToResource(String endpoint) {
        EndpointToResource ret = null;

        boolean foundExactMatch = false;
        Iterator<EndpointToResource> iterator = _endpointToResource.iterator();
        int lowestParamCount = Integer.MAX_VALUE;
        while (!foundExactMatch && iterator.hasNext()) {
            EndpointToResource toResource = iterator.next();

            if (toResource.matchesExactly(endpoint)) {
                if (!foundExactMatch) {
                    foundExactMatch = true;
                }

                ret = toResource;
            }

            int paramCount = toResource.getParamCount();
            if (!foundExactMatch && paramCount <= lowestParamCount && toResource.matches(endpoint)) {
                ret = toResource;
                lowestParamCount = paramCount;
            }
        }

        return ret;
    }

    private void populateEndpointToResource(ICoverableService service, ICoverableResource resource) {
        String resourceId = resource.getId();
        ResourceNode node = new ResourceNode(resource);
        EndpointToResource toResource = EndpointToResource.create(service, resource, node);

        // The resource is registered by id even when no template could be built.
        this._resourceMap.put(resourceId, node);

        if (toResource != null) {
            this._endpointToResource.add(toResource);
        }

    }
}
