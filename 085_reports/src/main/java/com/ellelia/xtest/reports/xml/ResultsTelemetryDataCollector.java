/*
 * Gathers run statistics from several sources into counters and sends them as one telemetry event.
 * The caller feeds data through the process methods: a DOM walk of the core session document,
 * individual suppressions, setup problems and partial-report timing. report() then reads
 * everything collected so far and sends the event. Rule data from the DOM walk and from
 * suppressions merges into one shared per-rule map. Nothing is reset after reporting, so each
 * instance describes one run.
 */
package com.ellelia.xtest.reports.xml;

import com.ellelia.xtest.common.api.telemetry.TelemetryEvent;
import com.ellelia.xtest.common.collections.CountMap;
import com.ellelia.xtest.common.configs.ConfigurationUrl;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.telemetry.UTelemetry;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.attributes.ISuppressionAttributes;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ResultsTelemetryDataCollector {
  IParasoftServiceContext _context;
  private int _numberOfAuthors = 0;
  private int _numberOfRepositories = 0;
  private int _numberOfMetrics = 0;
  private int _numberOfFiles = 0;
  /**
   * A set, so files from the same project count once toward the project count.
   */
  private final Set<String> _projIds = new HashSet<>();
  private int _totalLines = 0;
  private String _testConfigName = null;
  private String _testConfigPseudoUrl = null;
  /**
   * One map per setup problem, added in arrival order and sent as is when the event is reported.
   */
  private final Collection<Map<String, Object>> _setupProblemsDetails = new ArrayList<>();
  /**
   * Keyed by rule id; an entry is created by either a Rule element or a suppression, whichever
   * arrives first.
   */
  private final Map<String, RuleDetails> _rules = new HashMap<>();
  private final CountMap<String> _suppresionTypes = new CountMap<>();
  private int _totalSuppressed = 0;
  private int _totalViolations = 0;
  private long _staticAnalysisTime = 0;
  private long _executionAnalysisTime = 0;
  private int _executionTestCasesCount = 0;
  private boolean _isStaticAnalysis = false;
  private boolean _isExecutionAnalysis = false;

  public ResultsTelemetryDataCollector(IParasoftServiceContext context) {
    _context = context;
  }

  /**
   * Values not yet collected are reported at their initial zeros or empty forms, so call this
   * after the process methods.
   */
  public void report() {
    TelemetryEvent event = new TelemetryEvent("xtest.test.configuration.run.data");
    event.addMetric("xtest.author.count", _numberOfAuthors);
    event.addMetric("xtest.repository.count", _numberOfRepositories);
    event.addMetric("xtest.metric.count", _numberOfMetrics);
    event.addMetric("xtest.file.count", _numberOfFiles);
    event.addMetric("xtest.project.count", _projIds.size());
    event.addMetric("xtest.source.line.count", _totalLines);
    if (UString.isNonEmpty(_testConfigName)) {
      event.addProperty("xtest.test.config.name", _testConfigName);
    }
    // Only the protocol part of the configuration's pseudo URL is sent, and only when both the URL
    // and its parsed protocol are non-empty.
    if (UString.isNonEmpty(_testConfigPseudoUrl)) {
      String protocol = new ConfigurationUrl(_testConfigPseudoUrl).getProtocol();
      if (UString.isNonEmpty(protocol)) {
        event.addProperty("xtest.test.config.protocol", protocol);
      }
    }
    // The count is always sent, even when it is zero, but the details property appears only when
    // at least one problem was recorded.
    event.addMetric("xtest.setup.problem.count", _setupProblemsDetails.size());
    if (_setupProblemsDetails.size() > 0) {
      event.addProperty("xtest.setup.problem.details", _setupProblemsDetails);
    }

    // The whole static-analysis section depends on a CodingStandards element having been seen
    // during the DOM walk.
    if (_isStaticAnalysis) {
      event.addProperty("xtest.static.analysis.enabled", true);
      event.addMetric("xtest.static.analysis.time", _staticAnalysisTime);

      event.addMetric("xtest.violation.count", _totalViolations);

      event.addMetric("xtest.violation.suppression.count", _totalSuppressed);
      event.addProperty("xtest.violation.suppress.types", _suppresionTypes);

      event.addMetric("xtest.rule.count", _rules.size());
      if (!_rules.isEmpty()) {
        Map<String, Integer> rulesWithViolations = new HashMap<>();
        Map<String, Integer> rulesWithSuppressions = new HashMap<>();
        Collection<String> allRulesIds = new ArrayList<>();
        for (Map.Entry<String, RuleDetails> entry : _rules.entrySet()) {
          RuleDetails ruleDetails = entry.getValue();
          // For example, a rule with a DOM total of 3 and no suppressions appears only in the
          // violations map. A rule seen only through two suppressions has total 0, so it appears
          // in the suppressions map (with 2) and in the all-rules list, but not in the violations
          // map.
          if (ruleDetails.total > 0) {
            rulesWithViolations.put(entry.getKey(), ruleDetails.total);
          }
          if (ruleDetails.suppressed > 0) {
            rulesWithSuppressions.put(entry.getKey(), ruleDetails.suppressed);
          }
          allRulesIds.add(entry.getKey());
        }
        event.addProperty("xtest.rule.violations", rulesWithViolations);
        event.addProperty("xtest.rule.suppressions", rulesWithSuppressions);
        event.addProperty("xtest.rule.all", allRulesIds);
      }
    }

    // Execution data is sent only if an Exec element was seen; the times and count come from
    // processPartialReportGenerationInfo.
    if (_isExecutionAnalysis) {
      event.addProperty("xtest.execution.analysis.enabled", true);
      event.addMetric("xtest.execution.analysis.time", _executionAnalysisTime);
      event.addMetric("xtest.execution.test.cases.count", _executionTestCasesCount);
    }

    UTelemetry.reportEvent(event, _context);
  }

  public void processSetupProblem(ISetupResult iSetupResult) {
    Map<String, Object> setupProblemDetails = new HashMap<>();
    setupProblemDetails.put("type", iSetupResult.getType());
    setupProblemDetails.put("message", iSetupResult.getMessage());
    setupProblemDetails.put("severity", iSetupResult.getSeverity());
    String[] asErrors = iSetupResult.getErrors();
    // A null error array is counted as zero errors.
    int totalErrors = asErrors != null ? asErrors.length : 0;
    setupProblemDetails.put("total.errors", totalErrors);
    _setupProblemsDetails.add(setupProblemDetails);
  }

  public void processSuppression(IViolation violation, ISuppressionAttributes supprAttributes) {
    _suppresionTypes.count(supprAttributes.getType());
    // The suppression type is always counted, but per-rule counts are updated only for rule
    // violations, since only those carry a rule id.
    if (violation instanceof IRuleViolation) {
      String ruleId = ((IRuleViolation)violation).getRuleId();
      getRuleDetails(ruleId).suppressed++;
    }
  }

  public void processCoreSessionData(Document document) {
    // Every element is visited, because visitDomElement always returns true.
    walkDOMElement(document.getDocumentElement(), domElement -> visitDomElement(domElement));
  }

  public void processPartialReportGenerationInfo(PartialReportGenerationInfo partialReportGenerationInfo) {
    // Assigns instead of accumulating, so if this is called more than once the last info object
    // wins.
    _staticAnalysisTime = partialReportGenerationInfo.getTotalTime("static");
    _executionAnalysisTime = partialReportGenerationInfo.getTotalTime("execution");
    _executionTestCasesCount = partialReportGenerationInfo.getExecutionStatistics().getTestCasesCount();
  }

  private static void walkDOMElement(Element domElement, Function<Element, Boolean> visitor) {
    // A false result from the visitor skips the element's whole subtree, not just the element
    // itself.
    if (!visitor.apply(domElement)) {
      return;
    }

    for (Node child = domElement.getFirstChild(); null != child; child = child.getNextSibling()) {
      if (child instanceof Element) {
        walkDOMElement((Element)child, visitor);
      }
    }
  }

  /**
   * Each element is matched by its node name alone, at whatever depth it occurs; the counters for
   * Author, Repository, Metric and Loc grow by one per element found.
   */
  private Boolean visitDomElement(Element element) {
    String elementName = element.getNodeName();
    if ("Author".equals(elementName)) {
      _numberOfAuthors++;
    } else if ("Repository".equals(elementName)) {
      _numberOfRepositories++;
    } else if ("Metric".equals(elementName)) {
      _numberOfMetrics++;
    } else if ("Loc".equals(elementName)) {
      _numberOfFiles++;
      // Each Loc element counts as one file; its totLns value is added to the line total.
      _projIds.add(element.getAttribute("projId"));
      _totalLines += UInteger.parseInt(element.getAttribute("totLns"), 0);
    } else if ("TestConfig".equals(elementName)) {
      // If several TestConfig elements exist, the last one visited overwrites the earlier values.
      _testConfigName = element.getAttribute("name");
      _testConfigPseudoUrl = element.getAttribute("pseudoUrl");
    } else if ("Rule".equals(elementName)) {
      String ruleId = element.getAttribute("id");
      RuleDetails ruleDetails = getRuleDetails(ruleId);
      // Adds rather than replaces, so Rule elements that repeat an id sum their totals.
      ruleDetails.total += UInteger.parseInt(element.getAttribute("total"), 0);
    } else if ("Total".equals(elementName)) {
      // Total elements count only under TestedFilesDetails; Total elements under any other parent
      // are ignored.
      String parentName = element.getParentNode().getNodeName();
      if ("TestedFilesDetails".equals(parentName)) {
        _totalSuppressed += UInteger.parseInt(element.getAttribute("supp"), 0);
        _totalViolations += UInteger.parseInt(element.getAttribute("total"), 0);
      }
    } else if ("CodingStandards".equals(elementName)) {
      // This only sets a flag; the analysis time itself comes from the partial report info.
      _isStaticAnalysis = true;
    } else if ("Exec".equals(elementName)) {
      _isExecutionAnalysis = true;
    }
    return Boolean.TRUE;
  }

  /**
   * Creates the entry on first use, so both the DOM walk and suppressions update the same counters
   * for a rule id.
   */
  private RuleDetails getRuleDetails(String ruleId) {
    RuleDetails ruleDetails = _rules.get(ruleId);
    if (ruleDetails == null) {
      ruleDetails = new RuleDetails();
      _rules.put(ruleId, ruleDetails);
    }
    return ruleDetails;
  }

  private static class RuleDetails {
    public int suppressed = 0;
    public int total = 0;
  }
}
