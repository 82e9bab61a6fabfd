/*
 * Attaches uuid attributes to rule violations. generateUUIDs groups rule violations by analyzer
 * id, rule id and source file, then sorts each group by source position. It converts each
 * violation into a ViolationInfo with rule, project and source-control details and passes the
 * group's list to UuidCalculator. The returned ids are written back by index. A group whose result
 * count differs, or whose calculation throws, is skipped with a warning, and the other groups are
 * unaffected.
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
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.locations.IAttributedLocationOwner;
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
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Utility methods for metadata support.
 */
public final class MetadataUtil
{
  // uuid attribute.
  public static final String UUID_ATTR = "uuid";

  /**
   * Generates UUIDs for rule violations. Returns number of generated
   * UUIDs.
   * 
   */
  public static int generateUUIDs(List<IViolation> results, IParasoftServiceContext context) {
    // groups.get is used below without a null check, so the map must supply an empty list for each
    // new key.
    DefaultMap<GroupId, List<IRuleViolation>> groups = DefaultMap.defaultListMap();
    for (IViolation result : results) {
      if (!(result instanceof IRuleViolation)) {
        continue;
      }
      final IRuleViolation ruleViolation = (IRuleViolation) result;
      // A violation with no result location, or no file for its testable input, is never grouped
      // and never gets a uuid.
      File file = getFile(ruleViolation);
      if(file == null)
      {
        continue;
      }
      String sAnalyzerId = ruleViolation.getAnalyzerId();
      String sRuleId = ruleViolation.getRuleId();
      // The group key uses the violation's own analyzer id. toViolationInfo instead prefers the
      // analyzer id from the rules service, so the two can differ.
      GroupId groupId = new GroupId(sAnalyzerId, sRuleId, file);
      groups.get(groupId).add(ruleViolation);
    }
    
    final Collection<List<IRuleViolation>> groupsViolations = groups.values();
    // Returning here avoids the rules service lookup when no violation qualified.
    if (groupsViolations.isEmpty()) {
      return 0;
    }
    
    final IRulesService rulesService = ServiceUtil.getService(IRulesService.class, context);
    final ViolationsComparator comparator = new ViolationsComparator();
    int count = 0;
    for (List<IRuleViolation> violations : groupsViolations) {
      // Reversing the descending comparator gives ascending source order. The returned uuids are
      // matched to violations by index, so infos must be built in this same order.
      Collections.sort(violations, Collections.reverseOrder(comparator));
      List<ViolationInfo> infos = new ArrayList<ViolationInfo>(violations.size());
      for (IRuleViolation violation: violations) {
        ViolationInfo info = toViolationInfo(rulesService, violation, context);
        infos.add(info);
      }

      try {
        List<String> uuids = calculateViolationUuids(infos);
        // On a count mismatch the whole group is left without uuids, because the index pairing can
        // no longer be relied on.
        if (uuids.size() != violations.size()) {
          Logger.getLogger().warn("Number of uuids differs from violations count: " + uuids.size() + "!=" + violations.size());
          continue;
        }
  
        for (int i = 0; i < uuids.size(); i++) {
          final String uuid = uuids.get(i);
          // An empty uuid is neither attached nor counted.
          if (!UString.isEmpty(uuid)) {
            final IRuleViolation violation = violations.get(i);
            violation.addAttribute(UUID_ATTR,  uuid);
            ++count;
          }
        }
      } catch(Throwable thr)
      {
        // Throwable is caught per group, so one failing calculation leaves only that group's
        // violations without new uuids.
        Logger.getLogger().warn(thr);
      }
    }
    
    // The count is the number of uuid attributes added, which can be lower than the number of rule
    // violations passed in.
    return count;
    
  }
  
  public static List<String> calculateViolationUuids(List<ViolationInfo> infos) {
    return UuidCalculator.calculateViolationUuids(infos);
  }
  
  private static final class ViolationsComparator implements Comparator<IViolation> {
    public int compare(IViolation viol1, IViolation viol2) {
      ISourceRange sourceRange1 = viol1.getResultLocation().getSourceRange();
      ISourceRange sourceRange2 = viol2.getResultLocation().getSourceRange();
      int startLine1 = sourceRange1 == null ? -1 : sourceRange1.getStartLine();
      int startLine2 = sourceRange2 == null ? -1 : sourceRange2.getStartLine();
      if (startLine1 != startLine2) {
        return startLine1 > startLine2 ? -1 : 1;
      } else { 
        int startLineOff1 = sourceRange1 == null ? -1 : sourceRange1.getStartLineOffset();
        int startLineOff2 = sourceRange2 == null ? -1 : sourceRange2.getStartLineOffset();
        // Equal start line and offset yield 0, so the sort keeps such violations in their input
        // order.
        return startLineOff1 > startLineOff2 ? -1 : startLineOff1 == startLineOff2 ? 0 :1;
      }
    }
  }
  
  /**
   * A value key whose equals and hashCode both cover file, rule id and analyzer id. Violations of
   * the same rule from the same analyzer in the same file therefore share one group.
   */
  private static class GroupId 
  {
    private final String _sRuleId;
    private final String _sAnalyzerId;
    private final File _file;

    GroupId(String sAnalyzerId, String sRuleId, File file)
    {
      _sRuleId = sRuleId;
      _sAnalyzerId = sAnalyzerId;
      _file = file;
    }

    public int hashCode()
    {
      int result = _file.hashCode();
      result = 31 * result + _sRuleId.hashCode();
      result = 31 * result + _sAnalyzerId.hashCode();
      return result;
    }

    public boolean equals(Object obj)
    {
      GroupId other = (GroupId) obj;
      if(_file.equals(other._file) && _sRuleId.equals(other._sRuleId) && _sAnalyzerId.equals(other._sAnalyzerId)) {
        return true;
      }
      return false;
    }
  }
  
  private static File getFile(IRuleViolation violation)
  {
    final IResultLocation resultLocation = violation.getResultLocation();
    if(resultLocation == null)
    {
      return null;
    }
    return TestableInputUtil.getFile( resultLocation.getTestableInput() );
  }
  
  /**
   * Prefers the analyzer id from the rule description. It falls back to the violation's own id
   * when there is no rules service or the rule is unknown.
   */
  private static String getAnalyzerId(IRulesService service, IRuleViolation violation)
  {
    if (service != null) {
      final String sRuleId = violation.getRuleId();
      IRuleDescription rule = service.getRule(sRuleId);
      if (rule != null) {
        return rule.getAnalyzerId();
      }
    }

    return violation.getAnalyzerId();
  }

  /**
   * Gathers rule, message, severity and attribute values, plus source-control data when a
   * locations manager exists. The repository type, path, branch and properties stay null unless
   * source-control attributes, and for type and properties a repository description, are found.
   */
  private static ViolationInfo toViolationInfo(IRulesService service, IRuleViolation viol, IParasoftServiceContext context) {
    final String analyzerId = getAnalyzerId(service, viol);
    final String message = viol.getMessage();
    final String ruleId = viol.getRuleId();
    final String ruleCat = ViolationRuleUtil.getRuleCategory(viol);
    final int severity = ViolationRuleUtil.getSeverity(viol);
    final String uri = viol.getAttribute("uri");
    final String projectId = viol.getAttribute("projId");
    final String resProjPath = viol.getAttribute("resProjPath");
    final String lineHash = viol.getAttribute("lnHash");
    
    String repType = null;
    String scPath = null;
    String branch = null;
    TreeMap<String,String> repProps = null;
    final ILocationsManager locationsManager = LocationUtil.getLocationsManager(context);
    if (locationsManager != null) {
      IAttributedLocationOwner owner = ResultLocationUtil.adaptToLocationOwner(viol);
      ILocationAttributes locAttrs = ResultLocationUtil.getLocationAttributes(owner);
      ILocationSourceControlAttributes scAttrs = locationsManager.getLocationSCAttrs(locAttrs);
      if (scAttrs != null) {
        scPath = scAttrs.getRepositoryPath();
        branch = scAttrs.getBranchName();
        RepositoryDescription desc = scAttrs.getRepositoryDescription();
        if (desc != null) {
          Properties properties = RepositoriesReferences.getRepositoryProperties(desc);
          repType = desc.getVendorId();
          // Copying the repository properties into a TreeMap gives the calculator keys in sorted
          // order, whatever the iteration order of Properties.
          repProps = new TreeMap<String, String>();
          for (Object key: properties.keySet()) {
            String sKey = (String)key;
            String sValue = properties.getProperty(sKey);
            repProps.put(sKey, sValue);
          }
        }
      }
    }
        
    final String ruleHash = null;
    final String analysisType = getAnalysisType(viol);
    final ViolationInfo result = new ViolationInfo(analyzerId, ruleId, ruleCat, severity, uri, projectId, resProjPath,
        repType, repProps, scPath, branch, analysisType, lineHash, ruleHash, message, severity);
    
    return result;
  }
  
  /**
   * Returns DC for duplicate-code violations, FA for flow-analysis ones and CS for any other. The
   * duplicate-code check comes first, so a violation implementing both interfaces gets DC.
   */
  private static String getAnalysisType(IRuleViolation viol)
  {
    if (viol instanceof IDupCodeViolation) {
      return "DC";
    } else if (viol instanceof IFlowAnalysisViolation) {
      return "FA";
    } else {
      return "CS";
    }
  }

  private MetadataUtil()
  {}
  
}
