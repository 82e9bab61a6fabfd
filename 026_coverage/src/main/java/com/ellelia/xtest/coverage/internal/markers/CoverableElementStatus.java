package com.ellelia.xtest.coverage.internal.markers;

import com.ellelia.xtest.coverage.api.ICoverageMarker;
import com.ellelia.xtest.coverage.api.results.ICoverableElement;

/**
 * Represents a coverage element and the status of its coverage.
 * Useful for perparing coverable elements coverage information in memory.
 */

public class CoverableElementStatus {
	
	private ICoverableElement _element = null;
	/**
	 * This default is always overwritten by the constructor, even when null is passed.
	 */
	private ICoverageMarker.CoverageStatus _status = ICoverageMarker.CoverageStatus.NotCovered;
	
	/**
	 * The element and its status are stored as given, with no null checks.
	 */
	public CoverableElementStatus(ICoverableElement element, ICoverageMarker.CoverageStatus status) {
		_element = element;
		_status = status;
	}
	
	public ICoverableElement getElement() {
		return _element;
	}

	public ICoverageMarker.CoverageStatus getStatus() {
		return _status;
	}
	
}
