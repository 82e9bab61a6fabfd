/*
 * Singleton that gathers every precondition output into one shared list, ignoring the identifier
 * passed with it, for the controller that writes all results to a single file.
 */
package com.ellelia.xtest.flowanalysis.precondition.io.output;

import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;

import java.util.ArrayList;
import java.util.List;

public class SinglePreconditionOutputsCollector extends PreconditionOutputsCollector {

	public static final SinglePreconditionOutputsCollector INSTANCE = new SinglePreconditionOutputsCollector();

	private List<PreconditionOutput> _outputs = new ArrayList<>();

	private SinglePreconditionOutputsCollector() {}

	@Override
	public synchronized void appendOutput(final ICfgIdentifier identifier, final PreconditionOutput preconditionOutput) {
		_outputs.add(preconditionOutput);
	}

	/**
	 * Returns the live list; clearOutputs empties that same list.
	 */
	public List<PreconditionOutput> getOutputs() {
		return _outputs;
	}

	public void clearOutputs() {
		_outputs.clear();
	}

}
