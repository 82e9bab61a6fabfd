package com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis;

/**
 * Plain holder for violation details, with nested metadata and rule.
 */
public final class StaticAnalysisViolation {
   /**
    * Workflow fields for the violation, kept as raw strings.
    */
   public static final class Metadata {
      /**
       * Suppression details held in the violation metadata, which carry a date.
       */
      public static final class Suppression {
         /** The suppression reason */
         public String reason;
         /** The suppression author */
         public String author;
         /** The suppression date */
         public String date;
      }

      /** The assignee ID */
      public String assignee;
      /** The classification ID */
      public String classification;
      /** The suppression details */
      public Suppression suppression;
      /** The due date timestamp */
      public String dueDate;
      /** The priority ID */
      public String priority;
      /** The violation action ID */
      public String violationAction;
   }

   /** The static analysis violation ID */
   public String id;
   /** The description */
   public String description;
   /** The violation metadata */
   public Metadata metadata;

   /** the severity of the violation */
   public String severity;
   /** the type of analysis e.g. security */
   public String analysisType;
   /** the rule of the violation */
   public Rule rule;

}
