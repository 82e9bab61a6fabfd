/*
 * Callback that receives each violation reported to it.
 */
package com.ellelia.xtest.flowanalysis.ruleengine;

public interface IViolationReporter {

  void reportViolation( IViolation violation );

}
