package com.ellelia.xtest.coverage.internal.markers;

import com.ellelia.xtest.coverage.api.ICoverageMarker;

/**
 * Common interface for line and element markers.
 *
 */
public interface ICoverableElementMarker extends ICoverageMarker{
	
	/** 
	 * @param marker to be checked
	 * @return true only if given marker and instance can be merged - e.g. can be one increased hit count marker. 
	 */
	public boolean canMerge( ICoverableElementMarker marker);
	
	/** 
	 * @param marker to be checked
	 * @return true if "given marker" is placed inside "this" marker.
	 */
	public boolean canInclude( ICoverableElementMarker marker);
}
