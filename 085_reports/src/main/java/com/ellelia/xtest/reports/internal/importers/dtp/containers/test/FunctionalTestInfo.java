package com.ellelia.xtest.reports.internal.importers.dtp.containers.test;

/**
 * Plain holder for functional test failure details; isFatal is a primitive, so it cannot tell
 * absent from false.
 */
public class FunctionalTestInfo {
   /** The ID of the traffic related to the failure */
   public String trafficId;

   /** Whether the failure is fatal */
   public boolean isFatal;
   /** Additional details provided by functional tests */
   public String details;
}
