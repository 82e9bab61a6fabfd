package com.ellelia.xtest.flowanalysis.checker.dev;

/**
 * Interface to collect path info.
 *
 */
public interface IPathInfoCollector {
    /**
     * Called when a path finishes, with the name of the rule that was checking it.
     */
    public void pathFinish(String rule);
}
