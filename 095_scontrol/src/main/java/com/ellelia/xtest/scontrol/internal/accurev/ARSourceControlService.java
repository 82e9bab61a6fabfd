/*
 * Publishes one static descriptor that ties the display name and key to a shared
 * ARSourceControlFactory.
 */
package com.ellelia.xtest.scontrol.internal.accurev;

import com.ellelia.xtest.scontrol.api.ISourceControlService;
import com.ellelia.xtest.scontrol.api.SourceControlDescriptor;

public class ARSourceControlService implements ISourceControlService {

	public static final String KEY = "accurev";
	
	static final String NAME = "AccuRev";
	
	public SourceControlDescriptor getDescriptor() {
		return DESCRIPTOR;
	}

	/**
	 * Built once when the class initializes, so every getDescriptor call returns this same
	 * instance and factory.
	 */
	static final SourceControlDescriptor DESCRIPTOR = new SourceControlDescriptor(
			NAME, KEY, new ARSourceControlFactory(), "accurev");
	
}
