package com.ellelia.xtest.flowanalysis.api.cfg;

/**
 * Exception block is an independent CFG corresponding to try block or
 * block of code guard by finally.
 */
public interface IExceptionBlock extends ICfg, IExceptionBlockElement {

}
