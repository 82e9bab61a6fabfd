package com.ellelia.xtest.reports.internal.importers.dtp.containers.test;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.Resource;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.ResourceRegion;

import java.util.List;

/**
 * Wrapper whose only content is the details object.
 */
public final class TestCaseFinding {
   /**
    * Author, location and failures of a test case finding.
    */
   public static final class Details {
      /** The finding test author */
      public String author;
      /** The source resource details */
      public Resource resource;
      /** The source resource region details */
      public ResourceRegion region;
      /** The list of failures */
      public List<TestCaseFailure> failures;
   }

   /** The details entity */
   public Details details;
}
