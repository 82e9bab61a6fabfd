package com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.analyzer.Analyzer;

/**
 * Plain holder for a rule, its category and the analyzer that reports it.
 */
public final class Rule {
   /**
    * Category of a rule, given by its ID and description.
    */
   public static final class Category {
      /** The category ID */
      public String id;
      /** The category description */
      public String description;
   }

   /** The rule ID */
   public String id;
   /** The rule description */
   public String description;
   /** The category details */
   public Category category;

   /** The analyzer details */
   public Analyzer analyzer;
}
