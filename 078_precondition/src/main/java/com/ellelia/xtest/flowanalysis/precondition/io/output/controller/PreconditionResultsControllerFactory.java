/*
 * Picks the results controller from global properties: a configured output file wins over an
 * output directory, and with neither set all results go to the no-op controller.
 */
package com.ellelia.xtest.flowanalysis.precondition.io.output.controller;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;

public class PreconditionResultsControllerFactory {

	private PreconditionResultsControllerFactory() {}

	public IPreconditionResultsController getController() {
		if (FAGlobalProperties.INSTANCE.getUtaOutputFile() != null) {
			return SinglePreconditionResultsController.INSTANCE;
		} else if (FAGlobalProperties.INSTANCE.getUtaOutputDir() != null) {
			return PreconditionResultsPerInputController.INSTANCE;
		} else {
			return IPreconditionResultsController.DUMMY_CONTROLLER;
		}
	}

	public static final PreconditionResultsControllerFactory INSTANCE = new PreconditionResultsControllerFactory();

}
