/*
 * Gathers API coverage results into service, resource and operation nodes keyed by service
 * definition URL, and writes them out as apicoverage.xml. An IServiceCoverableInfo result must
 * arrive first, because it seeds the known services and the useServicesFromTests flag;
 * IServiceCoverageData results are routed only after that. Data that no known service accepts
 * lands under an UNKNOWN service node. getCoverage tries to merge that node into known services
 * before it hands a copy of the map to APICoverageStorage.
 */
package com.ellelia.xtest.reports.xml.apicoverage;

import com.ellelia.xtest.coverage.api.webservice.ICoverableService;
import com.ellelia.xtest.coverage.api.webservice.IServiceCoverableInfo;
import com.ellelia.xtest.coverage.api.webservice.IServiceCoverageData;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.xml.PartialReportGenerationInfo;
import com.ellelia.xtest.reports.xml.ResultsStaxUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class APICoverageCollector {
    /**
     * TreeMap keyed by definition URL or by the UNKNOWN type name; its sorted keys set the order
     * in which services are written.
     */
    private Map<String, ServiceNode> _definitionToService = new TreeMap<String, ServiceNode>();
    /**
     * Cleared by each processResults call, so the next getCoverage merges unknown data again.
     */
    private boolean _isUnknownProcessed = false;
    /**
     * When false, only services from the initializing info take data, and the UNKNOWN entry is
     * left out of getCoverage.
     */
    protected boolean _useServicesFromTests = true;
    private final APICoverageStorage _storage;
    private boolean _isInitialized = false;

    public APICoverageCollector() {
        _storage = new APICoverageStorage();
    }

    /**
     * Processes API Coverage results.
     * If collector is not initialized ({@link IServiceCoverageData} cannot be added),
     * results will be processed in search of {@link IServiceCoverableInfo}.
     */
    public void processResults(IResult[] inputResults) {
        _isUnknownProcessed = false;
        for (IResult result : inputResults) {
            // Coverage data that comes before the info result is dropped with a warning; a second
            // info result only warns.
            if (!_isInitialized) {
                if (result instanceof IServiceCoverableInfo) {
                    initialize((IServiceCoverableInfo)result);
                }
                else if (result instanceof IServiceCoverageData) {
                    Logger.getLogger().warn("APICoverageCollector is not initialized! Skipping ICoverageData.");
                }
            }
            else {
                if (result instanceof IServiceCoverageData) {
                    addData((IServiceCoverageData)result);
                }
                else if (result instanceof IServiceCoverableInfo) {
                    Logger.getLogger().warn("APICoverageCollector is already initialized!");
                }
            }
        }
    }

    /**
     * Initializes collector with provided service info.
     */
    private synchronized void initialize(IServiceCoverableInfo result) {
        if (_isInitialized) {
            return;
        }
        _useServicesFromTests = result.useServicesFromTests();
        List<ICoverableService> services = result.getServices();
        if (services != null) {
            for (ICoverableService service : services) {
                // Called for its side effect of registering a node per definition URL; when URLs
                // repeat the first service wins, and null URLs are skipped.
                getServiceNode(service.getDefinitionUrl(), service);
            }
        }
        _isInitialized = true;
    }

    /**
     * Computes and returns coverage data.
     */
    public Map<String, ServiceNode> getCoverage() {
        // The merge must come before the copy below so that moved resources show up in the result.
        if (!_isUnknownProcessed) {
            processUnknownServices();
            _isUnknownProcessed = true;
        }

        // Shallow copy, so APICoverageStorage can remove entries without touching the collector's
        // map; the ServiceNode values are shared.
        Map<String, ServiceNode> ret = new TreeMap<>(_definitionToService);
        if (!_useServicesFromTests) {
            ret.remove(ICoverableService.ServiceType.UNKNOWN.toString());
        }
        return ret;
    }

    /**
     * Force flush all collected data.
     *
     * @param generationInfo partial report generation data
     * @throws ReportException when report could not be generated properly
     */
    public void forceFlush(PartialReportGenerationInfo generationInfo) throws ReportException {
        IParasoftServiceContext ctx = generationInfo.getContext();
        XMLStreamWriter apiCoverageWriter = null;
        try {
            if (!generationInfo.containsFileStream("apicoverage.xml")) {
                generationInfo.registerFileStream(new ResultsStaxUtil.StaxFileStreamData(ctx, "apicoverage.xml", "apiCoverage", "APICoverage"));
            }

            apiCoverageWriter = generationInfo.getFileStream("apicoverage.xml");
            if (apiCoverageWriter != null) {
                // Each flush writes all coverage collected so far, not only the data added since
                // the last flush.
                _storage.storeItems(apiCoverageWriter, getCoverage());
            } else {
                Logger.getLogger().error("APICoverage data writer not found");
            }

        } catch (IOException e) {
            Logger.getLogger().error(e);
            throw new ReportException(e);
        } catch (XMLStreamException e) {
            Logger.getLogger().error(e);
            throw new ReportException(e);
        }
    }

    /**
     * Adds data to be processed.
     */
    private void addData(IServiceCoverageData coverageData) {
        ICoverableService coverableService = coverageData.getServiceDescriptor();
        String key = coverableService != null ? coverableService.getDefinitionUrl()
                : ICoverableService.ServiceType.UNKNOWN.toString();
        // With useServicesFromTests false, a descriptor whose URL the info did not declare finds
        // no node. Otherwise a node is built from the descriptor on first sight, or an
        // UNKNOWN-type node is built when the descriptor is null.
        ServiceNode serviceNode = !_useServicesFromTests && coverableService != null
                ? _definitionToService.get(key) : getServiceNode(key, coverableService);

        // If there is no node, or the node has no matching resource or operation, the data goes to
        // the UNKNOWN node, which accepts any result whose endpoint and operation are non-null.
        if (serviceNode == null || !serviceNode.addData(coverageData)) {
            serviceNode = getServiceNode(ICoverableService.ServiceType.UNKNOWN.toString(), null);
            if (serviceNode != null) {
                serviceNode.addData(coverageData);
            }
        }
    }

    /**
     * Merges unknown service data into known services, if possible.
     */
    private void processUnknownServices() {
        ServiceNode unknownService = _definitionToService.get(ICoverableService.ServiceType.UNKNOWN.toString());
        if (unknownService != null) {
            Map<String, ResourceNode> unknownResources = unknownService.getResources();
            // Each unknown resource, keyed by its raw endpoint, is offered to every known service
            // and may merge into several; it is removed only if at least one service accepted it.
            for (Iterator<Map.Entry<String, ResourceNode>> it = unknownResources.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, ResourceNode> unknownEntry = it.next();
                String key = unknownEntry.getKey();
                boolean isUnknownProcessed = false;

                for (ServiceNode serviceNode : _definitionToService.values()) {
                    if (serviceNode.getType() != ICoverableService.ServiceType.UNKNOWN) {
                        isUnknownProcessed |= serviceNode.addResource(key, unknownEntry.getValue());
                    }
                }
                if (isUnknownProcessed) {
                    it.remove();
                }
            }
            if (unknownResources.isEmpty()) {
                _definitionToService.remove(ICoverableService.ServiceType.UNKNOWN.toString());
            }
        }
    }

    /**
     * Creates and registers a node on first use of a key; a null key yields null and registers
     * nothing.
     */
    private ServiceNode getServiceNode(String key, ICoverableService coverableService) {
        ServiceNode serviceNode = null;
        if (key != null) {
            serviceNode = _definitionToService.get(key);
            if (serviceNode == null) {
                serviceNode = new ServiceNode(coverableService);
                _definitionToService.put(key, serviceNode);
            }
        }

        return serviceNode;
    }
}
