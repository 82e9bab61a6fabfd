package com.ellelia.xtest.reports.internal.importers.dtp.containers.test;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.analyzer.Analyzer;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.Resource;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.ResourceRegion;

import java.util.List;

/**
 * Plain holder for one failure reported for a test case.
 */
public final class TestCaseFailure {
   /**
    * Failure category, given by ID and name; it differs from Rule.Category, which holds a
    * description.
    */
   public static final class Category {
      /** The category ID */
      public String id;
      /** The category name */
      public String name;
   }

   /** The analyzer details */
   public Analyzer analyzer;
   /** The category details */
   public Category category;
   /** The owner details */
   public String owner;
   /** The resource details */
   public Resource resource;
   /** The resource region details */
   public ResourceRegion region;
   /** The list of exceptions */
   public List<TestCaseFailureException> exceptions;

   /** The message information */
   public String message;
   /** The functional test info */
   public FunctionalTestInfo functionalTestInfo;

}
