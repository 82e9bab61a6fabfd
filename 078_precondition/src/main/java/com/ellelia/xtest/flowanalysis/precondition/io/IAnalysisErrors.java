package com.ellelia.xtest.flowanalysis.precondition.io;

/**
 * String codes written to the output to report why an analysis stopped early.
 */
public class IAnalysisErrors {

   /** timeout limit reached */
   public static final String TIMEOUT = "TIMEOUT";
   /** errors during symbolic execution */
   public static final String SIMULATION_ERRORS = "SIMULATION_ERRORS";
   /** analysis paths limit reached */
   public static final String PATH_LIMITS = "PATH_LIMITS";
}
