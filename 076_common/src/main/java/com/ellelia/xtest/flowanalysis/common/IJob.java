/*
 * A unit of work with no input and no result, run through execute.
 */
package com.ellelia.xtest.flowanalysis.common;

public interface IJob {
    void execute();
}
