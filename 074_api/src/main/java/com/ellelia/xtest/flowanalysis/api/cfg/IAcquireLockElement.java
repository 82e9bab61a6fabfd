package com.ellelia.xtest.flowanalysis.api.cfg;

/**
 * Control flow element representing semantics of acquiring/taking/obtaining an exclusive lock on shared resource by a thread.
 */
public interface IAcquireLockElement extends ISynchElement {

}
