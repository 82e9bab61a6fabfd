/*
 * Listener callbacks signalling the start and the finish of a coverage import.
 */
package com.ellelia.xtest.coverage;

public interface ICoverageImportListener {
    
    void coverageImportStarted();
    
    void coverageImportFinished();

}
