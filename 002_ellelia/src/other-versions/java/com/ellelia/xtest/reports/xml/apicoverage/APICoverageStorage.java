/*
 * Writes API coverage data as nested XML elements. Each service becomes a service element holding
 * resource elements, each resource holds operation elements, and each operation holds test-ref
 * elements carrying test ids. storeItems drives the walk, and each helper writes one level before
 * handing its child map to the next. Each helper rethrows XMLStreamException wrapped in
 * ReportException.
 */
package com.ellelia.xtest.reports.xml.apicoverage;

import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.coverage.api.webservice.ICoverableService;
import com.ellelia.xtest.reports.ReportException;

import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class APICoverageStorage {

	public void storeItems(XMLStreamWriter writer, Map<String, ServiceNode> definitionToService) throws ReportException {
		// An empty map writes no elements at all.
		if (definitionToService.isEmpty()) {
			return;
		}

		// the unknown service is removed here so that it is always written last, without a definition uri
		ServiceNode unknownService = definitionToService.remove(ICoverableService.ServiceType.UNKNOWN.toString());
		// The other services are written in the map's own iteration order. The unknown entry has
		// been removed from the caller's map, so that key is gone after this method returns.
		for (Map.Entry<String, ServiceNode> entry : definitionToService.entrySet()) {
			storeServiceItem(writer, entry.getValue(), entry.getKey());
		}
		if (unknownService != null) {
			storeServiceItem(writer, unknownService, null);
		}
	}

	/**
	 * A null node writes nothing. A null serviceUri only omits the definition-uri attribute, which
	 * is how the unknown service is written.
	 */
	private void storeServiceItem(XMLStreamWriter writer, ServiceNode serviceNode, String serviceUri)
		throws ReportException {
		if (serviceNode == null) {
			return;
		}

		try {
			writer.writeStartElement("service");
			XMLUtil.setAttribute(writer, "type", serviceNode.getType()
					.toString());
			if (serviceUri != null) {
				XMLUtil.setAttribute(writer, "definition-uri", serviceUri);
			}
			storeResourceItems(writer, serviceNode);
			writer.writeEndElement();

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
			// Each map key becomes the resource id attribute, and each value supplies that
			// resource's operations.
			for (Map.Entry<String, ResourceNode> entry : resourcesMap.entrySet()) {
				writer.writeStartElement("resource");
				XMLUtil.setAttribute(writer, "id", entry.getKey());
				storeOperationElements(writer, entry.getValue());
				writer.writeEndElement();
			}
		} catch (XMLStreamException xmlse) {
			throw new ReportException(xmlse);
		}
	}

	private static void storeOperationElements(XMLStreamWriter writer, ResourceNode resourceNode)
		throws ReportException {
		Map<String, OperationNode> operationsMap = resourceNode.getOperations();
		if (operationsMap == null) {
			return;
		}

		try {
			for (Map.Entry<String, OperationNode> entry : operationsMap.entrySet()) {
				writer.writeStartElement("operation");
				XMLUtil.setAttribute(writer, "name", entry.getKey());
				// The test ids come from the operation's set, so each id appears once.
				storeTestIdElements(writer, entry.getValue().getTestIds());
				writer.writeEndElement();
			}

		} catch (XMLStreamException xmlse) {
			throw new ReportException(xmlse);
		}
	}

	/**
	 * A null set or an empty set leaves the operation element with no children.
	 */
	private static void storeTestIdElements(XMLStreamWriter writer, Set<String> testIds) throws ReportException {
		if (testIds == null) {
			return;
		}

		try {
			for (String testId : testIds) {
				writer.writeStartElement("test-ref");
				XMLUtil.setAttribute(writer, "id", testId);
				writer.writeEndElement();
			}

		} catch (XMLStreamException xmlse) {
			throw new ReportException(xmlse);
		}
	}
}
