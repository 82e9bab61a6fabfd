package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.SymbolicSimulationException;

/**
 * SimulationException which signalize that an logically impossible facts was generated and therefore
 * simulation should be stopped.
 **/
public class ErroneousFactException extends SymbolicSimulationException {

	private static final long serialVersionUID = 1679814461007207441L;

	public ErroneousFactException(String message) {
		super(message);
	}

	public ErroneousFactException(String constantMessage, Object additionalInfo) {
		super(constantMessage, additionalInfo);
	}
	
}
