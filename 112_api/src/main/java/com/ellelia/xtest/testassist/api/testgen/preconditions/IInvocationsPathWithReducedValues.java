/*
 * An invocations path that reports how many reductions it holds, as an int.
 */
package com.ellelia.xtest.testassist.api.testgen.preconditions;

public interface IInvocationsPathWithReducedValues extends IInvocationsPath {
	int getReductionCount();
}
