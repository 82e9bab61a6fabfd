package com.ellelia.xtest.reports.internal.importers.dtp.containers.test;

/**
 * Plain holder for the test suite of a test.
 */
public final class TestSuite {
   /** The test suite ID */
   public String id;
   /** The test suite original ID */
   public String originalId;
   /** The test suite name */
   public String name;
}
