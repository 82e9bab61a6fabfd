package com.ellelia.xtest.coverage.internal.calculators;

import com.ellelia.xtest.coverage.ICoverageManager;

/**
 * Calculates Line Coverage of the analyzed elements.
 */

public class LineCoverageCalculator extends DefaultCoverageCalculator {

	/**
	 * The "LC" key selects line coverage data from the manager for every lookup in the base class.
	 */
	public LineCoverageCalculator(ICoverageManager manager) {
		super(manager, "LC");
	}
}
