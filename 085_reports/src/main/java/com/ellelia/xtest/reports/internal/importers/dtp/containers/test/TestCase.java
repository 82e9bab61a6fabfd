package com.ellelia.xtest.reports.internal.importers.dtp.containers.test;

/**
 * Plain holder for one test case; test, finding and metadata are null when their JSON objects are
 * absent.
 */
public final class TestCase {
   /**
    * Workflow fields for a test case, kept as raw strings.
    */
   public static final class Metadata{
      /** The assignee ID */
      public String assignee;
      /** The classification ID */
      public String classification;
      /** The due date timestamp */
      public String dueDate;
      /** The priority ID */
      public String priority;
      /** The test action ID */
      public String testAction;
   }

   /** The test case ID */
   public String id;
   /** The display name of test case */
   public String name;
   /** The original ID of test case */
   public String originalId;
   /** Source test details */
   public Test test;
   /** The finding details */
   public TestCaseFinding finding;
   /** The metadata details */
   public Metadata metadata;
}
