package com.ellelia.xtest.flowanalysis.precondition;

/**
 * Its message always starts with the PRECONDITION_EXCEPTION prefix.
 */
public class PreconditionException extends Exception {
    private static final long serialVersionUID            = 2878460762583445416L;

    /**
     * Create precondition exception
     * @param sMessage - detail message, prefixed with PRECONDITION_EXCEPTION
     */
    public PreconditionException( String sMessage ) {
        super( "PRECONDITION_EXCEPTION: " + sMessage );
    }
}
