package com.ellelia.xtest.flowanalysis.cfg.expression;

/**
 * Interface for all possible L values with no parenting.
 */
public interface ISimpleLValue extends ILValue {

}
