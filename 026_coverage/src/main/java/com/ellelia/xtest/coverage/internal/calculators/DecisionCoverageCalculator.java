package com.ellelia.xtest.coverage.internal.calculators;

import com.ellelia.xtest.coverage.ICoverageManager;

/**
 * Calculates Decision Coverage of the analyzed elements.
 */

public class DecisionCoverageCalculator extends DefaultCoverageCalculator {

    /**
     * The "DC" key selects this calculator's static and dynamic info and structure handler from
     * the manager.
     */
    public DecisionCoverageCalculator(ICoverageManager manager) {
        super(manager, "DC");
    }  
}
