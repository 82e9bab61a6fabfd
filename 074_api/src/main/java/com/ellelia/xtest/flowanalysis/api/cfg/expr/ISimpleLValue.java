package com.ellelia.xtest.flowanalysis.api.cfg.expr;

/**
 * Interface for all possible L values with no parenting.
 */
public interface ISimpleLValue extends ILValue {

}
