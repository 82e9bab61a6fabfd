package com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.Resource;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.ResourceRegion;

import java.util.List;

/**
 * Plain holder for one static analysis finding. The location sits here, while rule and metadata
 * sit under violation; any reference may be null.
 */
public final class StaticAnalysisFinding {

   /**
    * Suppression recorded on the finding itself; Metadata.Suppression on the violation is a
    * separate type.
    */
   public static final class Suppression {
      /** the reason for the suppression */
      public String reason;
      /** the author of the suppression */
      public String author;
      /** the type of the suppression */
      public String type;
   }

   /** The finding ID */
   public String id;
   /** The author ID */
   public String author;
   /** The suppression information */
   public Suppression suppression;
   /** The resource reference */
   public Resource resource;
   /** The resource region */
   public ResourceRegion resourceRegion;
   /** The violation details */
   public StaticAnalysisViolation violation;

   /** The flow analysis path elements */
   public List<FlowAnalysisPathElement> flowAnalysisPathElements;
   /** The code duplicates */
   public List<CodeDuplicate> codeDuplicates;
   /** The finding status */
   public String status;
}
