/*
 * Event tying a coverage data file id to a MapUniqueId; the file id is stored as the base event
 * id.
 */
package com.ellelia.xtest.cpp.coverage.clog;

import com.ellelia.xtest.cpp.coverage.map.MapUniqueId;

import java.util.Properties;

/**
 * Represents the map id.
 */
public class CoverageDataFileIdEvent extends Event {

	private final MapUniqueId _uniqueId;
	
	public CoverageDataFileIdEvent(final int pid, final int coverageDataFileId, final MapUniqueId uniqueId) {
		super(coverageDataFileId, pid);
		_uniqueId = uniqueId;
	}
	
	/**
	 * Returns the unique id.
	 * 
	 * @return the unique id
	 */
	public MapUniqueId getUniqueId() {
		return _uniqueId;
	}
	
	@Override
	protected void debugGetFields(final Properties fields) {
		super.debugGetFields(fields);
		// String.valueOf prints null rather than throwing when no unique id was given.
		fields.setProperty("MAP_GLOBAL_ID", String.valueOf(_uniqueId));
	}
}
