package com.ellelia.xtest.reports.internal.importers.dtp.containers.test;

/**
 * Plain holder for the source test of a test case.
 */
public final class Test {
   /** Test ID */
   public String id;
   /** Test original ID */
   public String originalId;
   /** Test display name */
   public String name;
   /** Test suite details */
   public TestSuite testSuite;

   /** The type of analysis */
   public String analysisType;

}
