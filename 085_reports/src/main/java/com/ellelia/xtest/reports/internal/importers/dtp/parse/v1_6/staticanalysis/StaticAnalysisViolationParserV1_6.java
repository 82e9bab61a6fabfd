/*
 * Builds a StaticAnalysisFinding from one violation JSON object. The outer object supplies the
 * violation's id, rule, severity and metadata, and its nested "finding" object supplies location,
 * status, suppression, flow-analysis paths and code duplicates. The violation is then stored
 * inside the finding. Small private helpers handle each nested piece, and resources, regions,
 * analyzers, flow paths and duplicates go to the other v1_6 parsers.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.staticanalysis;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.Rule;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.StaticAnalysisFinding;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.StaticAnalysisViolation;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.analyzer.AnalyzerParserV1_6;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource.ResourceParserV1_6;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_6.resource.ResourceRegionParserV1_6;

import org.json.JSONObject;

public final class StaticAnalysisViolationParserV1_6 {

  /**
   * Only a null input returns null. The "finding" key is required, because getJSONObject throws
   * JSONException when it is missing.
   */
  public static StaticAnalysisFinding parseViolationFinding( JSONObject obj ) {
    if( obj == null ) {
      return null;
    }
    // The violation is parsed before the finding, so a missing violation id throws before the
    // finding is read. The value returned is the finding, with the violation attached to it.
    final StaticAnalysisViolation viol = parseViolation( obj );
    final StaticAnalysisFinding finding = parseFinding( obj.getJSONObject( "finding" ) );
    finding.violation = viol;
    return finding;
  }


  private static StaticAnalysisViolation parseViolation( JSONObject obj ) {
    final StaticAnalysisViolation viol = new StaticAnalysisViolation();
    viol.id = obj.getString( "id" );
    viol.rule = parseRule( obj.optJSONObject( "rule" ) );
    viol.description = obj.optString( "description" );
    viol.analysisType = obj.optString( "analysisType" );
    viol.severity = obj.optString( "severity" );
    viol.metadata = parseMetadata( obj.optJSONObject( "metadata" ) );
    return viol;
  }


  private static StaticAnalysisFinding parseFinding( JSONObject obj ) {
    final StaticAnalysisFinding finding = new StaticAnalysisFinding();
    // Unlike the violation id, which getString requires, the finding id is optional and defaults
    // to an empty string.
    finding.id = obj.optString( "id" );
    finding.author = obj.optString( "author" );
    finding.resource = ResourceParserV1_6.parseResource( obj.optJSONObject( "resource" ) );
    finding.resourceRegion = ResourceRegionParserV1_6.parseResourceRegion( obj.optJSONObject( "region" ) );
    finding.status = obj.optString( "status" );
    // This finding-level suppression is a different type from the metadata suppression built in
    // parseMetadataSuppression, and it records a type where that one records a date.
    finding.suppression = parseFindingSuppression( obj.optJSONObject( "suppression" ) );
    finding.flowAnalysisPathElements =
      FlowAnalysisParserV1_6.parseFlowAnalysisElements( obj.optJSONArray( "flowAnalysisPathElements" ) );
    finding.codeDuplicates = CodeDuplicateParserV1_6.parseCodeDuplicates( obj.optJSONArray( "codeDuplicates" ) );

    return finding;
  }


  private static StaticAnalysisFinding.Suppression parseFindingSuppression( JSONObject obj ) {
    if( obj == null ) {
      return null;
    }

    final StaticAnalysisFinding.Suppression suppression = new StaticAnalysisFinding.Suppression();
    suppression.reason = obj.optString( "reason" );
    suppression.author = obj.optString( "author" );
    suppression.type = obj.optString( "type" );

    return suppression;
  }


  /**
   * Returns null for an absent rule object; a rule whose JSON has no category object keeps
   * category null.
   */
  public static Rule parseRule( JSONObject obj ) {
    if( obj == null ) {
      return null;
    }

    final Rule rule = new Rule();
    rule.id = obj.optString( "id" );
    rule.analyzer = AnalyzerParserV1_6.parseAnalyzer( obj.optJSONObject( "analyzer" ) );
    rule.category = parseCategory( obj.optJSONObject( "category" ) );
    // The null default keeps a missing description null, unlike the other strings here, which fall
    // back to an empty string; for example {"id":"R1"} gives id "R1" and description null.
    rule.description = obj.optString( "description", null );
    return rule;
  }


  private static Rule.Category parseCategory( JSONObject obj ) {
    if( obj == null ) {
      return null;
    }

    final Rule.Category category = new Rule.Category();
    category.id = obj.optString( "id" );
    category.description = obj.optString( "description" );
    return category;
  }


  private static StaticAnalysisViolation.Metadata parseMetadata( JSONObject obj ) {
    if( obj == null ) {
      return null;
    }

    final StaticAnalysisViolation.Metadata metadata = new StaticAnalysisViolation.Metadata();
    metadata.assignee = obj.optString( "assignee" );
    metadata.classification = obj.optString( "classification" );
    // dueDate also stays null when absent instead of becoming an empty string.
    metadata.dueDate = obj.optString( "dueDate", null );
    metadata.priority = obj.optString( "priority" );
    metadata.violationAction = obj.optString( "violationAction" );
    metadata.suppression = parseMetadataSuppression( obj.optJSONObject( "suppression" ) );

    return metadata;
  }


  private static StaticAnalysisViolation.Metadata.Suppression parseMetadataSuppression( JSONObject obj ) {
    if( obj == null ) {
      return null;
    }

    final StaticAnalysisViolation.Metadata.Suppression suppression = new StaticAnalysisViolation.Metadata.Suppression();
    suppression.reason = obj.optString( "reason" );
    suppression.author = obj.optString( "author" );
    suppression.date = obj.optString( "date" );

    return suppression;
  }

}
