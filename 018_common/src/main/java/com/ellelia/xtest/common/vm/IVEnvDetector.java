package com.ellelia.xtest.common.vm;

/**
 * One detector per environment; it is consulted only when isAllowed accepts the active strategy.
 */
public interface IVEnvDetector {

    /**
     * Profiler name shared by all detectors so their timings are grouped together.
     */
    String PROFILER_IDENTIFIER = "VM Info Profiler"; //$NON-NLS-1$
    
    /**
     * Check if environment detector is allowed under given environment detecting strategy.
     * @param strategy defines which environment to detect
     * @return true if this environment detector is allowed under given strategy.
     */
    boolean isAllowed( EVMStrategy strategy );
    
    /**
     * Creates virtual machine info if suitable environment was detected.
     * @return <code>null</code> if environment was not detected.
     */
    IVMInfo createVMInfo();
}
