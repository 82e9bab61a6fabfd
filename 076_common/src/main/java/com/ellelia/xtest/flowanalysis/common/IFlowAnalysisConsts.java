package com.ellelia.xtest.flowanalysis.common;

/**
 * Fixed version string for the analyzer, used when no other version is given.
 */
public interface IFlowAnalysisConsts {
    /** 
     * The default analyzer version.
     */
    String DEFAULT_ANALYZER_VERSION = "10.0.0.0B1";
}
