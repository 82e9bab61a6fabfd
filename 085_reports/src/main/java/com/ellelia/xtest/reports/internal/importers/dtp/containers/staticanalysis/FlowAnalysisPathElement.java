package com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.Resource;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.ResourceRegion;

import java.util.List;

/**
 * Tree node for one flow analysis step. Children nest through flowAnalysisPathElements, so a
 * walker has to recurse and handle a null list.
 */
public final class FlowAnalysisPathElement {

   /**
    * One note attached to a path element, given by its kind and message.
    */
   public static final class Annotation {
      /** the Kind of Annotation e.g. Info, Warning, Taint source, Taint sink */
      public String kind;
      /** the Message describing the Annotation */
      public String message;
   }

   /** The path element resource info */
   public Resource resource;
   /** The path element resource region */
   public ResourceRegion resourceRegion;
   /** The annotations */
   public List<Annotation> annotations;

   /** The type of element */
   public String type;
   /** The description of element */
   public String description;
   /** The path element elements */
   public List<FlowAnalysisPathElement> flowAnalysisPathElements;
}
