/*
 * Flattens one static-analysis finding and its violation into a single JSON object. Fields come
 * first from the finding's resource, region, local suppression, flow-analysis path and code
 * duplicates. They then come from the violation, its rule and its server-side metadata. Nested
 * parts are delegated to the flow-analysis and code-duplicate serializers, so their shapes follow
 * those classes.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.serialize.canonical.staticanalysis;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.Resource;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.ResourceRegion;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.StaticAnalysisFinding;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.StaticAnalysisViolation;

import org.json.JSONObject;

public final class StaticAnalysisViolationSerializer {

  public static JSONObject serializeFindingToViolation(StaticAnalysisFinding finding) {

    JSONObject obj = new JSONObject();

    obj.put("findingId", finding.id);
    // Here and below, putOpt drops a key whose value is null instead of writing a JSON null.
    obj.putOpt("lastOwner",finding.author);

    Resource resource = finding.resource;
    obj.put("location", resource.path);
    obj.put("fileHash", resource.hash);
    obj.putOpt("projectResourcePath", resource.moduleRelativePath);
    obj.putOpt("sourceControlPath", resource.sourceControlPath);
    obj.putOpt("branch", resource.branch);

    if (resource.module != null) {
      obj.putOpt("projectId", resource.module.originalId);
      obj.putOpt("projectName", resource.module.name);
      obj.putOpt("projectPath", resource.module.path);
    }

    if (finding.resourceRegion != null) {
      ResourceRegion region = finding.resourceRegion;
      obj.putOpt("startLine", region.startLine);
      obj.putOpt("startPos", region.startPos);
      obj.putOpt("endLine", region.endLine);
      obj.putOpt("endPos", region.endPos);
    }

    // Suppression recorded on the finding goes to the supp keys, while suppression in the
    // violation's metadata goes to the serverSupp keys, so both sets can appear in one object.
    if (finding.suppression != null) {
      obj.putOpt("suppReason", finding.suppression.reason);
      obj.putOpt("suppAuthor", finding.suppression.author);
      obj.putOpt("suppType", finding.suppression.type);
    }

    if (finding.flowAnalysisPathElements != null) {
      // The path is stored as an object that wraps an elements array, whereas code duplicates
      // below are stored as a bare array.
      obj.put("flowAnalysisPath",
          FlowAnalysisSerializer.serializeFlowAnalysisElementsToObject(
              finding.flowAnalysisPathElements));
    }

    if (finding.codeDuplicates != null) {
      obj.put("codeDuplicates", CodeDuplicateSerializer
          .serializeCodeDuplicatesToArray(finding.codeDuplicates));
    }

    // The violation, its rule and its metadata are dereferenced without checks, so all three must
    // be non-null. Only the analyzer, the category and the server suppression may be missing.
    StaticAnalysisViolation viol = finding.violation;
    obj.put("analysisType", viol.analysisType);
    obj.putOpt("message", viol.description);
    obj.put("violationId", viol.id);
    obj.put("severity", viol.severity);

    if (viol.rule.analyzer != null) {
      obj.put("analyzerId", viol.rule.analyzer.id);
    }

    if (viol.rule.category != null) {
      obj.put("category", viol.rule.category.id);
      obj.put("categoryName", viol.rule.category.description);
    }

    obj.put("rule", viol.rule.id);
    obj.putOpt("ruleDescription", viol.rule.description);

    obj.putOpt("assignee", viol.metadata.assignee);
    obj.putOpt("classification", viol.metadata.classification);
    obj.putOpt("dueDate", viol.metadata.dueDate);
    obj.putOpt("priority", viol.metadata.priority);
    obj.putOpt("violationAction", viol.metadata.violationAction);

    if (viol.metadata.suppression != null) {
      obj.putOpt("serverSuppReason", viol.metadata.suppression.reason);
      obj.putOpt("serverSuppAuthor", viol.metadata.suppression.author);
      obj.putOpt("serverSuppDate", viol.metadata.suppression.date);
    }

    return obj;
  }
}
