/*
 * Describes a violation as public mutable fields: its rule, severity and analysis type, triage
 * metadata with its own suppression, and label-and-probability predictions for action and
 * assignee.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis;

public final class StaticAnalysisViolation {

  public String id;
  public Rule rule;
  public String description;
  public String analysisType;
  public String severity;
  public Metadata metadata;
  public ViolationActionPrediction violationActionPrediction;
  public AssigneePrediction assigneePrediction;
  /**
   * This probability and those in the prediction classes are held as strings, not numbers, so any
   * numeric use needs parsing first.
   */
  public String vulnerabilityProbability;

  public static final class Metadata {
    public String assignee;
    public String classification;
    public String dueDate;
    public String priority;
    public String violationAction;
    public Suppression suppression;

    public static final class Suppression {
      public String reason;
      public String author;
      public String date;
    }
  }

  public static final class ViolationActionPrediction {
    public String label;
    public String probability;
  }

  public static final class AssigneePrediction {
    public String label;
    public String probability;
  }
}
