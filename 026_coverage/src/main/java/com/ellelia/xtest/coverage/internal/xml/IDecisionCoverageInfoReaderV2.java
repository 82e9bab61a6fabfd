package com.ellelia.xtest.coverage.internal.xml;

import java.util.Map;

/**
 * Implemented by coverage readers which use the mapping between element references and element ids.
 */
public interface IDecisionCoverageInfoReaderV2 {

	/**
	 * Sets the map between element references ("elemRef") and element ids used while reading.
	 *
	 * @param elemRefIdMap The map of element refs to element ids.
	 */
	void setElementRefIdMap(final Map<String, String> elemRefIdMap);
}
