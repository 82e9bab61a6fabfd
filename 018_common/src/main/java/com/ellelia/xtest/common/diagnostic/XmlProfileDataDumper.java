package com.ellelia.xtest.common.diagnostic;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.PerformanceMeterId;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Used to dump profiling data to XML Dom document.
 */
public class XmlProfileDataDumper {
	private Document _document = null;
	private final Node _root;

	/**
	 * Constructor
	 * @throws XMLException
	 */
	public XmlProfileDataDumper() throws XMLException {
		// Every dumper owns a fresh document whose single root is "profiling_data"; all formatted
		// meters are appended to it, so repeated format calls accumulate rows.
		_document = XMLUtil.getCleanXmlDocument();
		_root = _document.createElement("profiling_data");
		_document.appendChild(_root);

	}

	/**
	 * Formats the performance meters taken from the profiler.
	 * @param profiler containing the performance meters
	 */
	public final void format(Profiler profiler) {
		Collection<PerformanceMeter> meters = profiler.getAllMeters();
		// Copies the meters into an array so formatting works on a fixed snapshot of the
		// collection.
		format(meters.toArray( new PerformanceMeter[meters.size()] ) );
	}

	/**
	 * Formats the passed array of {@link PerformanceMeter}.
	 * @param aMeters meter to format
	 */
	public final void format(PerformanceMeter[] aMeters) {
		for (PerformanceMeter aMeter : aMeters) {
			formatMeter(aMeter);
		}
	}

	/** Used to format an single meter in the profiling results */
	protected void formatMeter(PerformanceMeter meter) {
		Element rowNode = _document.createElement("test");

		// Each meter becomes one "test" element under the root, in the order the meters are given,
		// with its full name as the name attribute.
		_root.appendChild(rowNode);
		// Example: class "Foo" with sub id "run" gives the name "Foo@run".
		appendAttribute(rowNode, "name", createMeterFullName(meter.getId()));
		appendNode(rowNode, "invocations", Integer.toString(meter.getInvocationCount()));
		appendNode(rowNode, "total", Long.toString(meter.getTotalTime()));
		appendNode(rowNode, "minimum", Long.toString(meter.getMinTime()));
		appendNode(rowNode, "maximum", Long.toString(meter.getMaxTime()));
		appendNode(rowNode, "average", Long.toString(meter.getAvgTime()));
	}

	/**
	 * Returns formatted profile data.
	 */
	public Document getResult() {
		return _document;
	}

	private static Element appendNode(Node parentNode, String sTag, String sValue) {
		Document document = parentNode.getOwnerDocument();
		Element node = document.createElement(sTag);
		parentNode.appendChild(node);
		node.appendChild(document.createTextNode(sValue));
		return node;
	}

	private static void appendAttribute(Element parentNode, String sName, String sValue) {
		parentNode.setAttribute(sName, sValue);
	}

	public static String createMeterFullName(PerformanceMeterId meterId){
		return new StringBuilder()
			.append(meterId.getClazz())
			.append('@')
			.append(meterId.getSubId())
			.toString();
	}
}
