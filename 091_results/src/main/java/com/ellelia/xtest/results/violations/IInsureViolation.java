package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.IRuleViolation;

/**
 *  An Insure violation is a functional rule violation from Parasoft Insure.
 */
public interface IInsureViolation extends IRuleViolation, ILegacyViolation {

    /**
     * {@link String} identifier for this type of {@link IResult}s.
     */
    public static final String RESULT_ID = "InsureViolation";
    
    /** 
     * Returns the number of bytes allocated that were leaked.
     */
    public int getLeakBytes();

    /**
     * Returns the number of leaks corresponding to each leak byte.
     */
    public int getLeakChunks();

    /**
     * Returns the type name of the leak.
     */
    public String getFullTypeName();

}
