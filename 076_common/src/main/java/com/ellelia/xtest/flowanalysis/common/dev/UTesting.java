/*
 * Holds process-wide static test state: a unit-testing switch that UTLoggerWrapper reads to mute
 * logging, a simulation-error flag and a root test directory path.
 */
package com.ellelia.xtest.flowanalysis.common.dev;

public class UTesting {

   private static boolean _UNIT_TESTING = false;
   private static boolean _SIMULATION_ERROR_OCCURED = false;
   private static String _ROOT_TEST_DIR_PATH;

   /**
    * There is no reset, so once set the flag stays true for the JVM's lifetime.
    */
   public static final void setUnitTesting() {
      _UNIT_TESTING = true;
   }

   public static final boolean isUnitTesting() {
      return _UNIT_TESTING;
   }

   public static void setSimulationErrorOccured(boolean bValue) {
      _SIMULATION_ERROR_OCCURED = bValue;
   }

   public static boolean hasSimulationErrorOccured() {
      return _SIMULATION_ERROR_OCCURED;
   }

   public static void setRootTestDirPath(String sPath) {
      _ROOT_TEST_DIR_PATH = sPath;
   }

   public static String getRootTestDirPath() {
      return _ROOT_TEST_DIR_PATH;
   }

}
