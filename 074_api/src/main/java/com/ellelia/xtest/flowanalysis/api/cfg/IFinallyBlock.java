package com.ellelia.xtest.flowanalysis.api.cfg;

/**
 * Exception block containing code from finally block of try/catch statement.
 */
public interface IFinallyBlock extends ITrySubordinateBlock {

}
