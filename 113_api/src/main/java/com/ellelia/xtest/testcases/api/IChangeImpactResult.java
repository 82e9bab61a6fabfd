package com.ellelia.xtest.testcases.api;

/**
 * The result of a test case affected by a change (change impact analysis).
 */
public interface IChangeImpactResult extends IExecutionResult {

}
