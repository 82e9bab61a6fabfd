/*
 * Builds a StaticAnalysisFinding from one JSON violation object: violation fields come from the
 * top level, finding fields from its nested finding object, and the violation is then attached to
 * the finding. The finding side pulls in flow-analysis paths and code duplicates through the v1.7
 * parsers, and resources, regions and analyzers through the v1.6 ones. Most string fields use
 * optString without a default and become empty strings when missing; a rule's description and the
 * metadata due date become null instead.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_7.staticanalysis;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.Rule;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.StaticAnalysisFinding;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.StaticAnalysisViolation;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.analyzer.AnalyzerParserV1_6;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource.ResourceParserV1_6;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource.ResourceRegionParserV1_6;

import org.json.JSONObject;

public final class StaticAnalysisViolationParserV1_7 {  
  
  /**
   * Returns null only for a null input; a missing id or a missing finding object throws
   * JSONException from getString or getJSONObject instead.
   */
  public static StaticAnalysisFinding parseViolationFinding (JSONObject obj) {
    
    if (obj == null) {
      return null;
    }
    
    final StaticAnalysisViolation viol = parseViolation(obj);
    final StaticAnalysisFinding finding = parseFinding(obj.getJSONObject("finding"));
    // The violation is read from the outer object, not from finding, and is set on the finding
    // last so the returned object carries both.
    finding.violation = viol;
    return finding;
  }
  
  /**
   * No null check is needed, as the only caller has already ruled out null.
   */
  private static StaticAnalysisViolation parseViolation (JSONObject obj) {
    
    StaticAnalysisViolation viol = new StaticAnalysisViolation();
    
    viol.id = obj.getString("id");
    viol.rule = parseRule(obj.optJSONObject("rule"));
    // An absent description becomes an empty string, so missing and empty descriptions look the
    // same.
    viol.description = obj.optString("description"); 

    viol.analysisType = obj.optString("analysisType");
    viol.severity = obj.optString("severity");
    
    viol.metadata = parseMetadata(obj.optJSONObject("metadata"));
    
    return viol;
  }
  
  /**
   * Receives the object returned by getJSONObject, which is never null, so this method has no null
   * guard.
   */
  private static StaticAnalysisFinding parseFinding (JSONObject obj) {
    
    final StaticAnalysisFinding finding = new StaticAnalysisFinding();
    
    finding.id = obj.optString("id");
    finding.author = obj.optString("author");

    finding.resource = ResourceParserV1_6.parseResource(obj.optJSONObject("resource"));
    finding.resourceRegion = ResourceRegionParserV1_6.parseResourceRegion(obj.optJSONObject("region"));    
    
    finding.status = obj.optString("status");
    // Finding-level suppression is a different type from the metadata suppression below: it
    // records a type where that one records a date.
    finding.suppression = parseFindingSuppression(obj.optJSONObject("suppression"));

    // Missing arrays leave these lists null; a present flow array is parsed recursively into
    // nested path elements.
    finding.flowAnalysisPathElements = FlowAnalysisParserV1_7.parseFlowAnalysisElements(obj.optJSONArray("flowAnalysisPathElements"));

    finding.codeDuplicates = CodeDuplicateParserV1_7.parseCodeDuplicates(obj.optJSONArray("codeDuplicates"));
    
    return finding;
  }
  
  private static StaticAnalysisFinding.Suppression parseFindingSuppression (JSONObject obj) {
    
    if (obj == null) {
      return null;
    }
    
    final StaticAnalysisFinding.Suppression sup = new StaticAnalysisFinding.Suppression();
    
    sup.reason = obj.optString("reason");
    sup.author = obj.optString("author");
    sup.type = obj.optString("type");
    
    return sup;
  }

  /**
   * Public and null-safe: a null object yields null, and a missing analyzer or category leaves
   * that field null.
   */
  public static Rule parseRule (JSONObject obj) {
    
    if (obj == null) {
      return null;
    }
    
    final Rule rule = new Rule();
    
    rule.id = obj.optString("id");
    rule.analyzer = AnalyzerParserV1_6.parseAnalyzer(obj.optJSONObject("analyzer"));
    rule.category = parseCategory(obj.optJSONObject("category"));
    // description keeps null for a missing key, while id falls back to an empty string.
    rule.description = obj.optString("description", null);
    
    return rule;
  }

  private static Rule.Category parseCategory (JSONObject obj) {
    
    if (obj == null) {
      return null;
    }
    
    final Rule.Category cat = new Rule.Category();
    
    cat.id = obj.optString("id");
    cat.description = obj.optString("description");
    
    return cat;
  }
  
  private static StaticAnalysisViolation.Metadata parseMetadata (JSONObject obj) {
    
    if (obj == null) {
      return null;
    }
    
    final StaticAnalysisViolation.Metadata metadata = new StaticAnalysisViolation.Metadata();
    
    metadata.assignee = obj.optString("assignee");
    metadata.classification = obj.optString("classification");
    // dueDate is the only metadata field that stays null when missing; the other string fields
    // become empty strings.
    metadata.dueDate = obj.optString("dueDate", null);
    metadata.priority = obj.optString("priority");
    metadata.violationAction = obj.optString("violationAction");

    metadata.suppression = parseMetadataSuppression(obj.optJSONObject("suppression"));
    
    return metadata;
  }  

  private static StaticAnalysisViolation.Metadata.Suppression parseMetadataSuppression (JSONObject obj) {
    
    if (obj == null) {
      return null;
    }
    
    final StaticAnalysisViolation.Metadata.Suppression suppression = new StaticAnalysisViolation.Metadata.Suppression();
    
    suppression.reason = obj.optString("reason");
    suppression.author = obj.optString("author");
    suppression.date = obj.optString("date");
    
    return suppression;
  }
}
