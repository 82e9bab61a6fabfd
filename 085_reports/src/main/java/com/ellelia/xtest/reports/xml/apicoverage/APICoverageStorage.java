/*
 * Writes the coverage map as nested XML: one service element per entry with its type and
 * definition URI, and resource, operation and test-ref elements beneath it. Services are written
 * in the map's iteration order, except that the UNKNOWN service always comes last and has no
 * definition-uri attribute. Each level is written by its own method, and any XMLStreamException is
 * wrapped in a ReportException.
 */
package com.ellelia.xtest.reports.xml.apicoverage;

import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.coverage.api.webservice.ICoverableService;
import com.ellelia.xtest.reports.ReportException;

import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Storage class which stores API coverage data in coverage report.
 */
public class APICoverageStorage {
    public void storeItems(XMLStreamWriter writer, Map<String, ServiceNode> definitionToService) throws ReportException {
        // An empty map writes nothing at all.
        if (definitionToService.isEmpty()) {
            return;
        }
        // Removing UNKNOWN from the given map changes the caller's map; APICoverageCollector
        // passes a fresh copy from getCoverage.
        ServiceNode unknownService = definitionToService.remove(ICoverableService.ServiceType.UNKNOWN.toString());
        for (Map.Entry<String, ServiceNode> entry : definitionToService.entrySet()) {
            storeServiceItem(writer, entry.getValue(), entry.getKey());
        }
        if (unknownService != null) {
            storeServiceItem(writer, unknownService, null);
        }
    }

    private void storeServiceItem(XMLStreamWriter writer, ServiceNode serviceNode, String serviceUri) throws ReportException {
        if (serviceNode == null) {
            return;
        }
        try {
            writer.writeStartElement("service");
            XMLUtil.setAttribute(writer, "type", serviceNode.getType().toString());
            if (serviceUri != null) {
                XMLUtil.setAttribute(writer, "definition-uri", serviceUri);
            }
            // The start and end elements bracket the nested writes, so the children land inside
            // this service element.
            storeResourceItems(writer, serviceNode);
            writer.writeEndElement(); // for "service"
        } catch (XMLStreamException xmlse) {
            throw new ReportException(xmlse);
        }
    }

    private static void storeResourceItems(XMLStreamWriter writer, ServiceNode serviceNode) throws ReportException {
        Map<String, ResourceNode> resourcesMap = serviceNode.getResources();
        if (resourcesMap == null) {
            return;
        }
        try {
            for (Map.Entry<String, ResourceNode> entry : resourcesMap.entrySet()) {
                writer.writeStartElement("resource");
                // id is the resource key: a declared resource id for known services, or the raw
                // endpoint under UNKNOWN.
                XMLUtil.setAttribute(writer, "id", entry.getKey());
                storeOperationElements(writer, entry.getValue());
                writer.writeEndElement(); // for "resource"
            }
        } catch (XMLStreamException xmlse) {
            throw new ReportException(xmlse);
        }
    }

    private static void storeOperationElements(XMLStreamWriter writer, ResourceNode resourceNode) throws ReportException {
        Map<String, OperationNode> operationsMap = resourceNode.getOperations();
        if (operationsMap == null) {
            return;
        }
        try {
            for (Map.Entry<String, OperationNode> entry : operationsMap.entrySet()) {
                writer.writeStartElement("operation");
                XMLUtil.setAttribute(writer, "name", entry.getKey());
                // An operation with no test ids still gets an empty element, so declared but
                // untested operations appear in the report.
                storeTestIdElements(writer, entry.getValue().getTestIds());
                writer.writeEndElement(); // for "operation"
            }
        } catch (XMLStreamException xmlse) {
            throw new ReportException(xmlse);
        }
    }

    /**
     * Test ids arrive sorted, because OperationNode keeps them in a TreeMap.
     */
    private static void storeTestIdElements(XMLStreamWriter writer, Map<String, Boolean> testIdsToPentest) throws ReportException {
        if (testIdsToPentest == null) {
            return;
        }
        try {
            for (Map.Entry<String, Boolean> entry : testIdsToPentest.entrySet()) {
                writer.writeStartElement("test-ref");
                XMLUtil.setAttribute(writer, "id", entry.getKey());
                // pentest carries the flag stored from isPenTestToolRun for that test id.
                XMLUtil.setAttribute(writer, "pentest", entry.getValue());
                writer.writeEndElement(); // for "test-ref"
            }
        } catch (XMLStreamException xmlse) {
            throw new ReportException(xmlse);
        }
    }
}
