package com.ellelia.xtest.flowanalysis.api.cfg.expr;




/**
 * Returns the relation of v1 to v2, or null when they cannot be compared.
 */
public interface IValuesComparator {

   /**
    * Argument order matters: the result reads as v1 op v2.
    */
   Operator compare( Value v1, Value v2 );

}
