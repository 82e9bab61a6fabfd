/*
 * Records, from parsed outcome messages, which namespace each function signature belongs to and
 * which class each method signature belongs to, and answers lookups on both. processOutcome parses
 * a message, requires a SIGNATURE value and uses the caller's flag to choose the function branch
 * or the method branch. getMethodsForType inverts the signature-to-class map on demand.
 */
package com.ellelia.xtest.cpp.analyzer.metrics.estimators;

import com.ellelia.xtest.cpp.analyzer.metrics.CWDataUtil;
import com.ellelia.xtest.cpp.util.string.UString;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class FunctionAndMethodsDataCollector implements GlobalCollectorsManager.IDataCollector {
	private Map<String, String> _signature2namespace = new HashMap<String, String>();
	private Map<String, String> _signature2type = new HashMap<String, String>();

	/**
	 * Only a message identical to the one just before it is skipped; the same message arriving
	 * after a different one is processed again.
	 */
	private String _sLastMessage = null;

	public void processOutcome(String sMessage, boolean bIsFunction) {
		if (sMessage.equals(_sLastMessage)) {
			return;
		}
		_sLastMessage = sMessage;

		Map<String, String> cwData = CWDataUtil.parseCWData(sMessage);

		String sSignature = CWDataUtil.getRequiredParameter("SIGNATURE", cwData, sMessage);
		if (sSignature == null) {
			return;
		}

		if (bIsFunction) {
			processFunctionOutcome(sMessage, sSignature, cwData);
		} else {
			processMethodOutcome(sMessage, sSignature, cwData);
		}
	}

	private void processMethodOutcome(String sMessage, String sSignature, Map<String, String> cwData) {
		String sClass = CWDataUtil.getRequiredParameter("CLASS", cwData, sMessage);
		String sTemplateFunc = CWDataUtil.getRequiredParameter("TEMPLATE_FUNC", cwData, sMessage);

		// A non-empty TEMPLATE_CLASS replaces CLASS, so methods of a template are grouped under
		// the template class.
		String sTemplateClass = CWDataUtil.getRequiredParameter("TEMPLATE_CLASS", cwData, sMessage);
		if (!CWDataUtil.isEmptyTemplateValue(sTemplateClass)) {
			sClass = sTemplateClass;
		}

		if (sClass == null) {
			return;
		}

		// Plain methods are keyed by signature, and a clash is logged while the new class replaces
		// the old one. Template methods are keyed by their TEMPLATE_FUNC value instead, with no
		// clash check.
		if (CWDataUtil.isEmptyTemplateValue(sTemplateFunc)) {
			String sOldValue = _signature2type.put(sSignature, sClass);
			if ((sOldValue != null) && (!sClass.equals(sOldValue))) {
				Logger.getLogger().error(
						"Found two different type values for method/function: " + sSignature + " (" + sOldValue + '/'
								+ sClass + ')');
			}
		} else {
			_signature2type.put(sTemplateFunc, sClass);
		}
	}

	private void processFunctionOutcome(String sMessage, String sSignature, Map<String, String> cwData) {
		String sNamespace = CWDataUtil.getRequiredParameter("NAMESPACE", cwData, sMessage);
		String sTemplateFunc = CWDataUtil.getRequiredParameter("TEMPLATE_FUNC", cwData, sMessage);

		if (sNamespace == null) {
			return;
		}

		// A non-blank template function name is given the same namespace as the signature itself.
		if (!UString.isEmptyStringTrimmed(sTemplateFunc)) {
			_signature2namespace.put(sTemplateFunc, sNamespace);
		}

		String sOldValue = _signature2namespace.put(sSignature, sNamespace);
		if ((sOldValue != null) && (!sNamespace.equals(sOldValue))) {
			Logger.getLogger().error(
					"Found two different namespace values for method/function: " + sSignature + " (" + sOldValue + '/'
							+ sNamespace + ')');
		}
	}

	public String getNamespace(String sSignature) {
		return _signature2namespace.get(sSignature);
	}

	public String getType(String sSignature) {
		return _signature2type.get(sSignature);
	}

	/**
	 * Scans every entry, so the cost grows with the number of recorded methods; an unknown type
	 * yields an empty set.
	 */
	public Collection<String> getMethodsForType(String sType) {
		Collection<String> result = new HashSet<String>();
		for (Iterator<Map.Entry<String, String>> methodsIt = _signature2type.entrySet().iterator(); methodsIt.hasNext();) {
			Map.Entry<String, String> methodsEntry = methodsIt.next();
			if (sType.equals(methodsEntry.getValue())) {
				result.add(methodsEntry.getKey());
			}
		}

		return result;
	}

	public void cleanup() {
		_signature2namespace = null;
		_signature2type = null;
	}
}
