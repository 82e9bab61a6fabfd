/*
 * Serializes a list of test cases into one JSON object with a testCases array and its count. Each
 * test case becomes an object with its identifiers, test data and metadata. When the test case has
 * finding details, the object also gets their owner, region and resource. Null test cases are
 * skipped, so the count equals the number of non-null entries in the list.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.serialize.canonical.test;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.Resource;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.ResourceRegion;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.Test;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCase;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCaseFinding;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TestCaseSerializer {

  public static JSONObject serializeTestCases(List<TestCase> testCases) {
    final JSONObject result = new JSONObject();
    final JSONArray testCasesJson = new JSONArray();
    // A null list throws at the loop, and an empty list gives a count of 0 and an empty array.
    for (final TestCase testCase : testCases) {
      final JSONObject testCaseJson = serializeTestCase(testCase);
      if (testCaseJson != null) {
        testCasesJson.put(testCaseJson);
      }
    }
    result.put("count", testCasesJson.length());
    result.put("testCases", testCasesJson);
    return result;
  }

  private static JSONObject serializeTestCase(final TestCase testCase) {
    if (testCase == null) {
      return null;
    }
    final JSONObject obj = new JSONObject();
    // The test case's id field is written under id here, but under testCaseUuid in the failure
    // output.
    obj.put("id", testCase.id);
    obj.putOpt("testCaseId", testCase.originalId);
    obj.putOpt("testCaseName", testCase.name);
    appendTestData(obj, testCase.test);
    appendTestCaseMetadata(obj, testCase.metadata);
    final TestCaseFinding finding = testCase.finding;
    if (finding != null) {
      appendDetails(obj, finding.details);
    }
    return obj;
  }

  /**
   * Unlike the failure serializer, this does not write the test's suite.
   */
  private static void appendTestData(final JSONObject obj, final Test test) {
    if (test == null) {
      return;
    }
    obj.put("testId", test.originalId);
    obj.put("testName", test.name);
  }

  private static void appendTestCaseMetadata(final JSONObject obj, final TestCase.Metadata metadata) {
    if (metadata == null) {
      return;
    }
    obj.putOpt("action", metadata.testAction);
    obj.putOpt("assignee", metadata.assignee);
    obj.putOpt("classification", metadata.classification);
    obj.putOpt("dueDate", metadata.dueDate);
    obj.putOpt("priority", metadata.priority);
  }

  /**
   * A finding without details adds nothing, and the owner key is filled from the details' author
   * field.
   */
  private static void appendDetails(final JSONObject obj, final TestCaseFinding.Details findingDetails) {
    if (findingDetails == null) {
      return;
    }
    obj.putOpt("owner", findingDetails.author);
    appendResourceRegion(obj, findingDetails.region);
    appendResource(obj, findingDetails.resource);
  }

  private static void appendResource(final JSONObject obj, final Resource resource) {
    if (resource == null) {
      return;
    }
    final JSONObject resourceObj = new JSONObject();
    resourceObj.putOpt("scPath", resource.sourceControlPath);
    // This resource form includes location from the resource path, which the failure serializer's
    // resource leaves out. Project keys appear only when a module is set.
    resourceObj.put("location", resource.path);
    resourceObj.putOpt("branch", resource.branch);
    resourceObj.put("uri", resource.uri);
    resourceObj.put("hash", resource.hash);
    if (resource.module != null) {
      resourceObj.put("projectId", resource.module.originalId);
      resourceObj.put("projectName", resource.module.name);
      resourceObj.put("projectPath", resource.module.path);
      resourceObj.put("projectResourcePath", resource.moduleRelativePath);
    }
    obj.put("resource", resourceObj);
  }

  /**
   * Region bounds are nested under region, not flattened as in the static-analysis output.
   */
  private static void appendResourceRegion(final JSONObject obj, final ResourceRegion region) {
    if (region == null) {
      return;
    }
    final JSONObject regionObj = new JSONObject();
    regionObj.putOpt("startLine", region.startLine);
    regionObj.putOpt("endLine", region.endLine);
    regionObj.putOpt("startPos", region.startPos);
    regionObj.putOpt("endPos", region.endPos);
    obj.put("region", regionObj);
  }
}
