/*
 * Computes identifiers for rule violations and stores them on each violation as attributes.
 * generateUUIDs groups rule violations by analyzer id, rule id and file, and sorts each group by
 * source position. It then expands each violation into one ViolationInfo for its own rule plus one
 * per suppression-equivalent rule, and passes these to UuidCalculator. Violations in a group with
 * the same content hash are told apart by an order number that counts earlier ones, so the sort
 * must come before hashing. Results are a per-rule UUID and an all-rules list, plus optional
 * unbranched variants without source-control details.
 */
package com.ellelia.xtest.results.internal.metadata;

import com.ellelia.dtp.shared.UuidCalculator;
import com.ellelia.dtp.shared.UuidCalculator.ViolationInfo;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.collections.DefaultMap;
import com.ellelia.xtest.common.locations.ILocationAttributes;
import com.ellelia.xtest.common.locations.ILocationSourceControlAttributes;
import com.ellelia.xtest.common.locations.ILocationsManager;
import com.ellelia.xtest.common.locations.LocationUtil;
import com.ellelia.xtest.common.locations.RepositoriesReferences;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.results.api.IDupCodeViolation;
import com.ellelia.xtest.results.api.IFlowAnalysisViolation;
import com.ellelia.xtest.results.api.IMetricsViolation;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.locations.ResultLocationUtil;
import com.ellelia.xtest.results.rules.ViolationRuleUtil;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Util class that stores UUID if exists of current violation.
 */
public final class UuidUtil {

  /**
   * Attribute holding the UUID computed for the violation's own rule id.
   */
  public static final String UUID_ATTR = "uuid";
  public static final String UNBRANCHED_UUID_ATTR = "unbranchedUuid";
  /**
   * Attribute holding every rule id with its UUID, written by concatenateUuids as "ruleId:uuid"
   * pairs joined by commas.
   */
  public static final String ALL_UUIDS_ATTR = "allUuids";
  /**
   * Unbranched counterpart of ALL_UUIDS_ATTR; it and UNBRANCHED_UUID_ATTR are set only when
   * generateUUIDs is asked for unbranched UUIDs.
   */
  public static final String ALL_UNBRANCHED_UUIDS_ATTR = "allUnbranchedUuids";

  private UuidUtil() {
  }

  /**
   * Grouping key: two violations share a group when file, rule id and analyzer id are all equal,
   * and order numbers are counted only within one group.
   */
  private static class GroupId {

    private final String _sAnalyzerId;
    private final String _sRuleId;
    private final File _file;

    GroupId(String sAnalyzerId, String sRuleId, File file) {
      _sRuleId = sRuleId;
      _sAnalyzerId = sAnalyzerId;
      _file = file;
    }

    @Override
    public int hashCode() {
      // Combines the same three fields that equals compares, so equal keys give equal hash codes.
      int result = _file.hashCode();
      result = 31 * result + _sRuleId.hashCode();
      result = 31 * result + _sAnalyzerId.hashCode();
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      GroupId other = (GroupId)obj;
      if (_file.equals(other._file) && _sRuleId.equals(other._sRuleId) && _sAnalyzerId.equals(other._sAnalyzerId)) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Calculates UUIDs (branched and unbranched) for specified violations and adds them to violations as attributes.
   * 
   * @param results list of violations to process
   * @param calculateUnbranchedUUIDs if <code>true</code> the unbranched UUIDs are calculated and added
   * @param context context used to obtain service instances
   * @return number of processed results
   */
  public static int generateUUIDs(List<IViolation> results,
                                  boolean calculateUnbranchedUUIDs,
                                  IParasoftServiceContext context) {
    // Each group's list is fetched and appended to in one step, so get is relied on to hand back a
    // list for a key seen for the first time.
    DefaultMap<GroupId, List<IRuleViolation>> groups = DefaultMap.defaultListMap();

    for (IViolation result : results) {
      // Only rule violations get UUIDs; other violation kinds, and rule violations whose location
      // yields no file, are skipped and not counted.
      if (result instanceof IRuleViolation) {
        IRuleViolation ruleViolation = (IRuleViolation)result;
        File file = getFile(ruleViolation);
        if (file != null) {
          String sAnalyzerId = ruleViolation.getAnalyzerId();
          String sRuleId = ruleViolation.getRuleId();
          GroupId groupId = new GroupId(sAnalyzerId, sRuleId, file);
          groups.get(groupId).add(ruleViolation);
        }
      }
    }

    Collection<List<IRuleViolation>> groupsViolations = groups.values();
    // With no groups there is nothing to compute, so the rules service is never looked up.
    if (groupsViolations.isEmpty()) {
      return 0;
    }
    IRulesService rulesService = ServiceUtil.getService(IRulesService.class, context);
    ViolationsComparator comparator = new ViolationsComparator();

    int count = 0;
    for (List<IRuleViolation> violations : groupsViolations) {
      Collections.sort(violations, Collections.reverseOrder(comparator));

      List<List<ViolationInfo>> allInfos = new ArrayList<List<ViolationInfo>>(violations.size());
      for (IRuleViolation violation : violations) {
        // Element 0 of each list describes the violation's own rule; the rest describe its
        // suppression equivalents.
        List<ViolationInfo> infos = toViolationInfos(rulesService, violation, context);
        allInfos.add(infos);
      }

      // A failure is logged and ends only this group; attributes already added to its earlier
      // violations stay, and the next group is still processed.
      try {
        List<Map<String, String>> allUuids = calculateViolationUuids(allInfos);
        List<Map<String, String>> unbranchedAllUuids = null;
        if (calculateUnbranchedUUIDs) {
          unbranchedAllUuids = calculateUnbranchedViolationUuids(allInfos);
        }
        // allUuids, unbranchedAllUuids and violations share indexes, because both calculators
        // return one map per entry of allInfos in input order.
        for (int i = 0; i < allUuids.size(); ++i) {
          Map<String, String> uuids = allUuids.get(i);
          IRuleViolation violation = violations.get(i);
          String myUuid = uuids.get(violation.getRuleId());
          // A violation is tagged and counted only when a UUID exists for its own rule id.
          if (!UString.isEmpty(myUuid)) {
            if (unbranchedAllUuids != null) {
              Map<String, String> unbranchedUuids = unbranchedAllUuids.get(i);
              String myUnbranchedUuid = unbranchedUuids.get(violation.getRuleId());
              // When unbranched UUIDs are requested but missing for this rule, the violation gets
              // no attributes at all, not even the branched ones.
              if (UString.isEmpty(myUnbranchedUuid)) {
                continue;
              }
              violation.addAttribute(UNBRANCHED_UUID_ATTR, myUnbranchedUuid);
              violation.addAttribute(ALL_UNBRANCHED_UUIDS_ATTR, concatenateUuids(unbranchedUuids));
            }
            violation.addAttribute(UUID_ATTR, myUuid);

            violation.addAttribute(ALL_UUIDS_ATTR, concatenateUuids(uuids));
            ++count;
          }
        }
      } catch (Throwable thr) {
        Logger.getLogger().warn(thr);
      }
    }
    return count;
  }

  /**
   * Builds "ruleId:uuid" pairs joined by commas in map iteration order, e.g. {A-1=u1, B-2=u2}
   * gives "A-1:u1,B-2:u2"; XRestMetadataClient splits this back on commas and on the last colon.
   */
  private static String concatenateUuids(Map<String, String> uuids) {
    StringBuilder sbResult = new StringBuilder();
    boolean first = true;
    for (Entry<String, String> entry : uuids.entrySet()) {
      if (!first) {
        sbResult.append(',');
      }
      sbResult.append(entry.getKey()).append(':').append(entry.getValue());
      first = false;
    }
    return sbResult.toString();
  }

  /**
   * Returns one map per violation, from rule id to UUID, in input order. The order number is taken
   * from the main info only, so a violation and all its equivalents share it. The first violation
   * with a given hash gets 0, the next 1, and so on. The counter map lives for one call, which
   * generateUUIDs makes per group.
   */
  private static List<Map<String, String>> calculateViolationUuids(List<List<ViolationInfo>> allViolations) {
    List<Map<String, String>> res = new ArrayList<Map<String, String>>();
    Map<String, Integer> violationHashToOrder = new HashMap<String, Integer>();
    for (List<ViolationInfo> violations : allViolations) {
      ViolationInfo mainViolation = violations.get(0);
      String violationHash = calculateViolationHash(mainViolation);
      int order = 0;
      if (violationHashToOrder.containsKey(violationHash)) {
        order = violationHashToOrder.get(violationHash);
      }
      violationHashToOrder.put(violationHash, order + 1);

      // Insertion order keeps the violation's own rule first, both in this map and in the
      // concatenated attribute.
      Map<String, String> violationUuids = new LinkedHashMap<String, String>();
      for (ViolationInfo vi : violations) {
        violationUuids.put(vi.getRuleId(), UuidCalculator.calculateViolationUuid(
            vi.getAnalyzerName(),
            vi.getRuleId(),
            vi.getRuleCategory(),
            vi.getRuleSeverity(),
            vi.getUri(),
            vi.getProjectId(),
            vi.getResProjPath(),
            vi.getRepositoryType(),
            vi.getRepositoryProperties(),
            vi.getScPath(),
            vi.getBranch(),
            vi.getAnalysisType(),
            vi.getLineHash(),
            vi.getRuleHash(),
            vi.getMessage(),
            vi.getSeverity(),
            order));
      }
      res.add(violationUuids);
    }
    return res;
  }

  /**
   * Mirrors calculateViolationUuids, order counting included, but builds each UUID from a server
   * hash and resource fields that leave out repository type, repository properties, source-control
   * path and branch.
   */
  private static List<Map<String, String>> calculateUnbranchedViolationUuids(List<List<ViolationInfo>> allViolations) {
    List<Map<String, String>> res = new ArrayList<Map<String, String>>();
    Map<String, Integer> violationHashToOrder = new HashMap<String, Integer>();
    for (List<ViolationInfo> violations : allViolations) {
      ViolationInfo mainViolation = violations.get(0);
      String violationHash = calculateViolationHash(mainViolation);
      int order = 0;
      if (violationHashToOrder.containsKey(violationHash)) {
        order = violationHashToOrder.get(violationHash);
      }
      violationHashToOrder.put(violationHash, order + 1);

      Map<String, String> violationUuids = new LinkedHashMap<String, String>();
      for (ViolationInfo vi : violations) {
        // The server hash covers content fields only: analysis type, line hash, rule hash,
        // message, severity and order.
        String serverHash = UuidCalculator.calculateViolationServerHash(
            vi.getAnalysisType(),
            vi.getLineHash(),
            vi.getRuleHash(),
            vi.getMessage(),
            vi.getSeverity(),
            order);
        violationUuids.put(vi.getRuleId(), UuidCalculator.calculateUnbranchedViolationUuid(
            vi.getAnalyzerName(),
            vi.getRuleId(),
            vi.getRuleCategory(),
            vi.getRuleSeverity(),
            vi.getUri(),
            vi.getProjectId(),
            vi.getResProjPath(),
            serverHash));
      }
      res.add(violationUuids);
    }
    return res;
  }

  /**
   * Content hash that decides whether two violations in a group look alike: it joins analysis
   * type, canonical rule and resource UUIDs, line hash, rule hash, message and severity. It leaves
   * out start line and offset, so such violations are separated only by their order number.
   */
  private static String calculateViolationHash(ViolationInfo vi) {
    return com.ellelia.dtp.shared.UuidUtil.getUuid(new String[] {
        vi.getAnalysisType(),
        UuidCalculator.calculateCanonicalRuleUuid(vi.getAnalyzerName(), vi.getRuleId(), vi.getRuleCategory(), vi.getRuleSeverity()),
        UuidCalculator.calculateCanonicalResourceUuid(vi.getUri(), vi.getProjectId(), vi.getResProjPath(), vi.getRepositoryType(), vi
            .getRepositoryProperties(), vi.getScPath(), vi.getBranch()),
        vi.getLineHash(),
        vi.getRuleHash(),
        vi.getMessage(),
        String.valueOf(vi.getSeverity())});
  }

  /**
   * Orders violations by descending start line, then by descending start line offset.
   */
  private static final class ViolationsComparator implements Comparator<IViolation> {

    /**
     * A missing location or source range counts as line -1 and offset -1, so such violations sort
     * after located ones here and before them once reversed. Equal line and offset give 0, and
     * Collections.sort is stable, so ties keep their incoming order.
     */
    @Override
    public int compare(IViolation viol1, IViolation viol2) {
      IResultLocation resultLocation1 = viol1.getResultLocation();
      IResultLocation resultLocation2 = viol2.getResultLocation();
      ISourceRange sourceRange1 = resultLocation1 != null ? resultLocation1.getSourceRange() : null;
      ISourceRange sourceRange2 = resultLocation2 != null ? resultLocation2.getSourceRange() : null;
      int startLine1 = sourceRange1 == null ? -1 : sourceRange1.getStartLine();
      int startLine2 = sourceRange2 == null ? -1 : sourceRange2.getStartLine();
      if (startLine1 != startLine2) {
        return (startLine1 > startLine2) ? -1 : 1;
      }
      int startLineOff1 = sourceRange1 == null ? -1 : sourceRange1.getStartLineOffset();
      int startLineOff2 = sourceRange2 == null ? -1 : sourceRange2.getStartLineOffset();
      return (startLineOff1 > startLineOff2) ? -1 : ((startLineOff1 == startLineOff2) ? 0 : 1);
    }
  }

  /**
   * Returns null when the violation has no result location, and generateUUIDs then leaves the
   * violation out.
   */
  private static File getFile(IRuleViolation violation) {
    IResultLocation resultLocation = violation.getResultLocation();
    if (resultLocation == null) {
      return null;
    }
    return TestableInputUtil.getFile(resultLocation.getTestableInput());
  }

  /**
   * Prefers the analyzer id from the rule service's description of the rule, and falls back to the
   * violation's own when there is no service or no such rule.
   */
  private static String getAnalyzerId(IRulesService service, IRuleViolation violation) {
    if (service != null) {
      String sRuleId = violation.getRuleId();
      IRuleDescription rule = service.getRule(sRuleId);
      if (rule != null) {
        return rule.getAnalyzerId();
      }
    }
    return violation.getAnalyzerId();
  }

  /**
   * One info is built for the violation's own rule, then one per suppression-equivalent rule; all
   * of them share the location, source-control, message and line-hash values.
   */
  private static List<ViolationInfo> toViolationInfos(IRulesService service,
                                                      IRuleViolation viol,
                                                      IParasoftServiceContext context) {
    String analyzerId = getAnalyzerId(service, viol);
    String message = viol.getMessage();
    String ruleId = viol.getRuleId();
    String ruleCat = ViolationRuleUtil.getRuleCategory(viol);
    int severity = ViolationRuleUtil.getSeverity(viol);
    String uri = viol.getAttribute("uri");
    String projectId = viol.getAttribute("projId");
    String resProjPath = viol.getAttribute("resProjPath");
    String lineHash = viol.getAttribute("lnHash");
    // Source-control fields stay null when there is no locations manager, no source-control
    // attributes or no repository description.
    String repType = null;
    String scPath = null;
    String branch = null;
    TreeMap<String, String> repProps = null;
    ILocationsManager locationsManager = LocationUtil.getLocationsManager(context);
    if (locationsManager != null) {
      ILocationAttributes locAttrs = ResultLocationUtil.adoptToLocationAttributes(viol);
      ILocationSourceControlAttributes scAttrs = locationsManager.getLocationSCAttrs(locAttrs);
      if (scAttrs != null) {
        scPath = scAttrs.getRepositoryPath();
        branch = scAttrs.getBranchName();
        RepositoryDescription desc = scAttrs.getRepositoryDescription();
        if (desc != null) {
          Properties properties = RepositoriesReferences.getRepositoryProperties(desc);
          repType = desc.getVendorId();
          // A TreeMap keeps repository properties sorted by key, so equal properties always
          // iterate in the same order.
          repProps = new TreeMap<String, String>();
          for (Object key : properties.keySet()) {
            String sKey = (String)key;
            String sValue = properties.getProperty(sKey);
            repProps.put(sKey, sValue);
          }
        }
      }
    }
    // No rule hash is taken from the violation, so every info gets null here.
    String ruleHash = null;
    String analysisType = getAnalysisType(viol);

    List<ViolationInfo> infos = new ArrayList<ViolationInfo>();
    // Severity is passed both as the rule severity and as the violation severity.
    infos.add(new ViolationInfo(analyzerId, ruleId, ruleCat, severity, uri, projectId, resProjPath, repType, repProps, scPath, branch,
        analysisType, lineHash, ruleHash, message, severity));

    if (service != null) {
      IRuleDescription rule = service.getRule(ruleId);
      List<String> equivalents = service.getSuppressionEquivalents(ruleId);
      for (String equivalentId : equivalents) {
        IRuleDescription equivalentRule = service.getRule(equivalentId);
        if (equivalentRule != null) {
          // A known equivalent rule supplies its own analyzer, category and severity.
          infos.add(new ViolationInfo(equivalentRule.getAnalyzerId(), equivalentId, equivalentRule.getCategoryId(), equivalentRule
              .getSeverity(), uri, projectId, resProjPath, repType, repProps, scPath, branch, analysisType, lineHash, ruleHash,
              message, equivalentRule.getSeverity()));
        } else {
          // For an unknown equivalent, the category is the id up to the original rule's last
          // separator, e.g. separator "-" turns "PB.NP-1" into "PB.NP". Without the original rule
          // or the separator, the violation's own category is kept.
          String eqRuleCat = ruleCat;
          if (rule != null) {
            int catEndPos = equivalentId.lastIndexOf(rule.getSeparator());
            if (catEndPos != -1) {
              eqRuleCat = equivalentId.substring(0, catEndPos);
            }
          }
          infos
              .add(new ViolationInfo(analyzerId, equivalentId, eqRuleCat, severity, uri, projectId, resProjPath, repType, repProps,
                  scPath, branch, analysisType, lineHash, ruleHash, message, severity));
        }
      }
    }
    return infos;
  }

  /**
   * Checks run in this order, so a violation implementing several of these types gets the first
   * match; any other rule violation is "CS".
   */
  private static String getAnalysisType(IRuleViolation viol) {
    if (viol instanceof IDupCodeViolation) {
      return "DC";
    }
    if (viol instanceof IFlowAnalysisViolation) {
      return "FA";
    }
    if (viol instanceof IMetricsViolation) {
      return "MA";
    }
    return "CS";
  }

}
