/*
 * Builds a log string lazily: the message and path are stored, and are joined only when build
 * runs, with "Path: " as the default prefix.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.logging.LogStringBuilder;

public final class DeferredPathDump extends LogStringBuilder {
	
	private final FlowPath _path;
	private final String _message;
	
	public DeferredPathDump(FlowPath path ) {
		this( "Path: ", path );
	}

	public DeferredPathDump(String message, FlowPath path ) {
		_message = message;
		_path = path;
	}

	protected String build() {
		return _message + _path;
	}

}
