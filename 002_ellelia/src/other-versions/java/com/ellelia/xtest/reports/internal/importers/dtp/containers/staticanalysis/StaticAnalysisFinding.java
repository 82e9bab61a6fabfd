/*
 * Holds one static analysis finding as public mutable fields with no logic, tying it to a source
 * resource and region, a violation, a suppression, and lists of flow-analysis path elements and
 * code duplicates.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.Resource;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.ResourceRegion;

import java.util.List;

public final class StaticAnalysisFinding {

  public String id;
  public String author;
  public Resource resource;
  public ResourceRegion resourceRegion;
  public StaticAnalysisViolation violation;
  public String status;
  public Suppression suppression;
  public List<FlowAnalysisPathElement> flowAnalysisPathElements;
  public List<CodeDuplicate> codeDuplicates;
  public String context;

  /**
   * Carries a type, whereas the metadata suppression inside StaticAnalysisViolation carries a date
   * instead.
   */
  public static final class Suppression {
    public String reason;
    public String author;
    public String type;
  }
}
