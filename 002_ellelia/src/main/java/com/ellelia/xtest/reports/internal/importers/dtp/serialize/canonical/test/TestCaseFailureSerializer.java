/*
 * Collects the failures of a list of test cases into one JSON object holding a failures array and
 * its count. Each failure becomes a flat object that combines the failure's own fields with data
 * from its test case. These include identity, resource, region, exceptions with stack traces,
 * category, test and suite, analyzer, metadata and functional-test info. Each append helper takes
 * the object to fill plus a possibly null part and writes nothing when that part is null, so every
 * section is optional.
 */
package com.ellelia.xtest.reports.internal.importers.dtp.serialize.canonical.test;

import com.ellelia.xtest.reports.internal.importers.dtp.containers.analyzer.Analyzer;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.Resource;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.resource.ResourceRegion;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.FunctionalTestInfo;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.Test;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCase;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCaseFailure;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCaseFailureException;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestCaseFinding;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.test.TestSuite;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TestCaseFailureSerializer {

  public static JSONObject serializeTestCaseFailures(List<TestCase> testCases) {
    final JSONObject result = new JSONObject();
    final JSONArray failuresJson = new JSONArray();
    // Test cases with no finding, no details or no failure list are skipped rather than raising an
    // error, and they add nothing to the output.
    for (final TestCase testCase : testCases) {
      if (testCase == null) {
        continue;
      }
      final TestCaseFinding finding = testCase.finding;
      if (finding == null) {
        continue;
      }
      final TestCaseFinding.Details findingDetails = finding.details;
      if (findingDetails == null) {
        continue;
      }
      final List<TestCaseFailure> failures = findingDetails.failures;
      if (failures == null) {
        continue;
      }
      for (final TestCaseFailure failure : failures) {
        final JSONObject failureJson = serializeTestCaseFailure(testCase, failure);
        // This check drops null entries in the failure list, for which serializeTestCaseFailure
        // returns null.
        if (failureJson != null) {
          failuresJson.put(failureJson);
        }
      }
    }
    // The count is taken after filtering. For example, two test cases, one with three failures and
    // one with no finding, give a count of 3.
    result.put("count", failuresJson.length());
    result.put("failures", failuresJson);
    return result;
  }

  private static JSONObject serializeTestCaseFailure(final TestCase testCase,
      final TestCaseFailure failure) {
    if (testCase == null || failure == null) {
      return null;
    }
    final JSONObject json = new JSONObject();
    json.put("message", failure.message);
    json.put("testCaseUuid", testCase.id);
    json.putOpt("testCaseId", testCase.originalId);
    json.putOpt("testCaseName", testCase.name);
    json.putOpt("owner", failure.owner);
    // A failure without its own resource falls back to the resource in the test case's finding
    // details. The chain testCase.finding.details is non-null here because the public method skips
    // test cases lacking it before calling this.
    appendResource(json, failure.resource != null ? failure.resource : testCase.finding.details.resource);
    appendResourceRegion(json, failure.region);
    appendExceptions(json, failure.exceptions);
    appendCategory(json, failure.category);
    // The test's id and name go onto the failure object itself, and its suite is nested from
    // there.
    appendTestData(json, testCase.test);
    appendAnalyzer(json, failure.analyzer);
    appendTestCaseMetadata(json, testCase.metadata);
    appendFunctionalTestInfo(json, failure.functionalTestInfo);
    return json;
  }

  private static void appendFunctionalTestInfo(JSONObject json,
      FunctionalTestInfo functionalTestInfo) {
    if (functionalTestInfo == null) {
      return;
    }
    JSONObject functionalTestInfoObj = new JSONObject();
    // These use put, which adds no key for a null value, so the nested object may hold fewer than
    // three keys.
    functionalTestInfoObj.put("isFatal", functionalTestInfo.isFatal);
    functionalTestInfoObj.put("details", functionalTestInfo.details);
    functionalTestInfoObj.put("trafficId", functionalTestInfo.trafficId);
    json.put("functionalTestInfo", functionalTestInfoObj);
  }

  private static void appendResource(final JSONObject obj, final Resource resource) {
    if (resource == null) {
      return;
    }
    final JSONObject resourceObj = new JSONObject();
    resourceObj.putOpt("scPath", resource.sourceControlPath);
    resourceObj.putOpt("branch", resource.branch);
    // No location key is written here, unlike the resource in TestCaseSerializer. The project
    // keys, including projectResourcePath, appear only when the resource has a module.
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

  private static void appendExceptions(final JSONObject obj,
      final List<TestCaseFailureException> exceptions) {
    if (exceptions == null) {
      return;
    }
    final JSONArray exceptionsArray = new JSONArray();
    // Null exceptions are dropped by appendException, so the array can be shorter than the list.
    // An empty list still yields an empty exceptions array.
    for (final TestCaseFailureException exception : exceptions) {
      appendException(exceptionsArray, exception);
    }
    obj.put("exceptions", exceptionsArray);
  }

  private static void appendException(final JSONArray array,
      final TestCaseFailureException exception) {
    if (exception == null) {
      return;
    }
    final JSONObject exceptionJson = new JSONObject();
    exceptionJson.putOpt("type", exception.type);
    exceptionJson.putOpt("message", exception.message);
    appendTraceElements(exceptionJson, exception.traceElements);
    array.put(exceptionJson);
  }

  private static void appendTraceElements(final JSONObject obj,
      final List<TestCaseFailureException.TraceElement> traceElements) {
    if (traceElements == null) {
      return;
    }
    final JSONArray traceElementsJson = new JSONArray();
    for (final TestCaseFailureException.TraceElement traceElement : traceElements) {
      appendTraceElement(traceElementsJson, traceElement);
    }
    obj.put("traces", traceElementsJson);
  }

  private static void appendTraceElement(final JSONArray array,
      final TestCaseFailureException.TraceElement traceElement) {
    if (traceElement == null) {
      return;
    }
    final JSONObject obj = new JSONObject();
    obj.putOpt("description", traceElement.description);
    // Trace elements reuse the same resource and region helpers, so each trace entry has the same
    // nested shapes as the failure itself.
    appendResource(obj, traceElement.resource);
    appendResourceRegion(obj, traceElement.region);
    array.put(obj);
  }

  private static void appendTestData(final JSONObject obj, final Test test) {
    if (test == null) {
      return;
    }
    obj.put("testId", test.originalId);
    obj.put("testName", test.name);
    appendTestSuiteData(obj, test.testSuite);
  }


  private static void appendTestSuiteData(final JSONObject obj, final TestSuite testSuite) {
    if (testSuite == null) {
      return;
    }
    final JSONObject testSuiteObj = new JSONObject();
    testSuiteObj.putOpt("id", testSuite.originalId);
    testSuiteObj.putOpt("name", testSuite.name);
    // The single suite is wrapped in a one-element array under testSuites.
    final JSONArray testSuitesArray = new JSONArray();
    testSuitesArray.put(testSuiteObj);
    obj.put("testSuites", testSuitesArray);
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

  private static void appendCategory(final JSONObject obj, final TestCaseFailure.Category category) {
    if (category == null) {
      return;
    }
    obj.put("categoryId", category.id);
    obj.put("categoryName", category.name);
  }

  private static void appendAnalyzer(final JSONObject obj, final Analyzer analyzer) {
    if (analyzer == null) {
      return;
    }
    // Only the analyzer's id is written, directly under the key analyzer.
    obj.put("analyzer", analyzer.id);
  }
}
