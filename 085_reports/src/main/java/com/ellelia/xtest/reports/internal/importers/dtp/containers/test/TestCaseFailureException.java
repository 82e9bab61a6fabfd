package com.ellelia.xtest.reports.internal.importers.dtp.containers.test;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.Resource;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.ResourceRegion;

import java.util.List;

/**
 * Plain holder for an exception, with its trace elements in order.
 */
public final class TestCaseFailureException {
   /**
    * One stack trace entry, given by a description and a location.
    */
   public static final class TraceElement {
      /** The trace element description */
      public String description;
      /** The trace element resource details */
      public Resource resource;
      /** The trace element region details */
      public ResourceRegion region;
   }

   /** The exception type */
   public String type;
   /** The exception message */
   public String message;
   /** The list of trace elements */
   public List<TraceElement> traceElements;
}
