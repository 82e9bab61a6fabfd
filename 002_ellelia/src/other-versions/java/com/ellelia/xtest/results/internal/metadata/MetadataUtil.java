/*
 * Assigns generated ids to rule violations. generateUUIDs buckets violations by analyzer id, rule
 * id and file, and sorts each bucket by source position. It then turns each violation into a
 * ViolationInfo carrying rule, project and source-control data, and hands the bucket's infos to
 * UuidCalculator. Each non-empty id returned is stored on the matching violation under the "uuid"
 * attribute, which XRestMetadataClient later reads. Violations without a resolvable file are
 * skipped, and a failing bucket is logged without stopping the rest.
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

public final class MetadataUtil
{
  /**
   * Attribute key for generated ids; XRestMetadataClient reads violations back by this same key.
   */
  public static final String UUID_ATTR = "uuid";

  /**
   * Returns how many violations received an id. Results that are not IRuleViolation, or whose file
   * cannot be resolved, are never grouped and so never get one.
   */
  public static int generateUUIDs( List<IViolation> results, IParasoftServiceContext context )
  {
    // Relies on get supplying a fresh list for a GroupId not seen before, so the add below can
    // collect each group's violations without a presence check.
    DefaultMap<GroupId, List<IRuleViolation>> groups = DefaultMap.defaultListMap();
    for( IViolation result : results ) {
      if( result instanceof IRuleViolation ) {
        IRuleViolation ruleViolation = (IRuleViolation)result;
        File file = getFile( ruleViolation );
        if( file != null ) {
          String sAnalyzerId = ruleViolation.getAnalyzerId();
          String sRuleId = ruleViolation.getRuleId();
          GroupId groupId = new GroupId( sAnalyzerId, sRuleId, file );
          groups.get( groupId ).add( ruleViolation );
        }
      }
    }

    Collection<List<IRuleViolation>> groupsViolations = groups.values();
    // With nothing grouped, returns 0 before any service lookup.
    if( groupsViolations.isEmpty() ) {
      return 0;
    }

    IRulesService rulesService = ServiceUtil.getService( IRulesService.class, context );
    ViolationsComparator comparator = new ViolationsComparator();
    int count = 0;
    for( List<IRuleViolation> violations : groupsViolations ) {
      Collections.sort( violations, Collections.reverseOrder( comparator ) );

      List<ViolationInfo> infos = new ArrayList<ViolationInfo>( violations.size() );
      for( IRuleViolation violation : violations ) {
        // Building infos happens outside the try below, so an exception thrown here leaves
        // generateUUIDs instead of being logged.
        ViolationInfo info = toViolationInfo( rulesService, violation, context );
        infos.add( info );
      }
      try {
        List<String> uuids = calculateViolationUuids( infos );
        // A size mismatch makes index pairing meaningless, so the whole group is left without ids.
        if( uuids.size() != violations.size() ) {
          Logger.getLogger().warn( "Number of uuids differs from violations count: " + uuids.size() + "!=" + violations.size() );
          continue;
        }
        for( int i = 0; i < uuids.size(); i++ ) {
          String uuid = uuids.get( i );
          // An empty id leaves that violation without the attribute and uncounted.
          if( !UString.isEmpty( uuid ) ) {
            IRuleViolation violation = violations.get( i );
            violation.addAttribute( UUID_ATTR, uuid );
            count++;
          }
        }
      }
      catch( Throwable thr ) {
        // ignore uuid generation
        Logger.getLogger().warn( thr );
      }
    }
    return count;
  }

  /**
   * Public pass-through to UuidCalculator, also usable with infos built elsewhere.
   */
  public static List<String> calculateViolationUuids( List<ViolationInfo> infos )
  {
    return UuidCalculator.calculateViolationUuids( infos );
  }

  /**
   * Null when the violation has no result location; generateUUIDs then leaves it out of every
   * group.
   */
  private static File getFile( IRuleViolation violation )
  {
    IResultLocation resultLocation = violation.getResultLocation();
    if( resultLocation == null ) {
      return null;
    }
    return TestableInputUtil.getFile( resultLocation.getTestableInput() );
  }

  /**
   * Prefers the analyzer id of the rule as registered in the rules service. Falls back to the
   * violation's own id when there is no service or the rule is unknown. Grouping, by contrast,
   * always uses the violation's own id.
   */
  private static String getAnalyzerId( IRulesService service, IRuleViolation violation )
  {
    if( service != null ) {
      String sRuleId = violation.getRuleId();
      IRuleDescription rule = service.getRule( sRuleId );
      if( rule != null ) {
        return rule.getAnalyzerId();
      }
    }
    return violation.getAnalyzerId();
  }

  /**
   * Reads "uri", "projId", "resProjPath" and "lnHash" from the violation's attributes. Repository
   * type, properties, path and branch stay null unless a locations manager and source-control
   * attributes are available. ruleHash is always null, and severity is passed in two argument
   * positions.
   */
  private static ViolationInfo toViolationInfo( IRulesService service, final IRuleViolation viol, IParasoftServiceContext context )
  {
    String analyzerId = getAnalyzerId( service, viol );
    String message = viol.getMessage();
    String ruleId = viol.getRuleId();
    String ruleCat = ViolationRuleUtil.getRuleCategory( viol );
    int severity = ViolationRuleUtil.getSeverity( viol );
    String uri = viol.getAttribute( "uri" );
    String projectId = viol.getAttribute( "projId" );
    String resProjPath = viol.getAttribute( "resProjPath" );
    String lineHash = viol.getAttribute( "lnHash" );
    String repType = null;
    String scPath = null;
    String branch = null;
    TreeMap<String, String> repProps = null;
    ILocationsManager locationsManager = LocationUtil.getLocationsManager( context );
    if( locationsManager != null ) {
      IAttributedLocationOwner owner = ResultLocationUtil.adaptToLocationOwner( viol );
      ILocationAttributes locAttrs = ResultLocationUtil.getLocationAttributes( owner );
      ILocationSourceControlAttributes scAttrs = locationsManager.getLocationSCAttrs( locAttrs );
      if( scAttrs != null ) {
        scPath = scAttrs.getRepositoryPath();
        branch = scAttrs.getBranchName();
        RepositoryDescription desc = scAttrs.getRepositoryDescription();
        if( desc != null ) {
          Properties properties = RepositoriesReferences.getRepositoryProperties( desc );
          repType = desc.getVendorId();
          // Copies the repository properties into a TreeMap so they are ordered by key; each key
          // is cast to String.
          repProps = new TreeMap<String, String>();
          for( Object key : properties.keySet() ) {
            String sKey = (String)key;
            String sValue = properties.getProperty( sKey );
            repProps.put( sKey, sValue );
          }
        }
      }
    }
    String ruleHash = null;

    String analysisType = getAnalysisType( viol );
    ViolationInfo result = new ViolationInfo( analyzerId, ruleId, ruleCat, severity, uri, projectId, resProjPath, repType,
        repProps, scPath, branch, analysisType, lineHash, ruleHash, message, severity );
    return result;
  }

  /**
   * The duplicate-code check comes first, so a violation that is both duplicate-code and
   * flow-analysis is reported as "DC".
   */
  private static String getAnalysisType( IRuleViolation viol )
  {
    if( viol instanceof IDupCodeViolation ) {
      return "DC";
    }
    if( viol instanceof IFlowAnalysisViolation ) {
      return "FA";
    }
    return "CS";
  }

  private MetadataUtil()
  {
  }

  /**
   * Higher start line sorts first, then higher start offset; a missing source range counts as -1.
   * getResultLocation is not null-checked, but every grouped violation has one because getFile
   * returned non-null for it.
   */
  private static final class ViolationsComparator implements Comparator<IViolation>
  {
    @Override
    public int compare( IViolation viol1, IViolation viol2 )
    {
      ISourceRange sourceRange1 = viol1.getResultLocation().getSourceRange();
      ISourceRange sourceRange2 = viol2.getResultLocation().getSourceRange();

      int startLine1 = sourceRange1 == null ? -1 : sourceRange1.getStartLine();
      int startLine2 = sourceRange2 == null ? -1 : sourceRange2.getStartLine();
      if( startLine1 != startLine2 ) {
        return startLine1 > startLine2 ? -1 : 1;
      }

      int startLineOff1 = sourceRange1 == null ? -1 : sourceRange1.getStartLineOffset();
      int startLineOff2 = sourceRange2 == null ? -1 : sourceRange2.getStartLineOffset();

      return startLineOff1 > startLineOff2 ? -1 : startLineOff1 == startLineOff2 ? 0 : 1;

    }
  }

  /**
   * Map key: equal when file, rule id and analyzer id all match, and hashCode mixes the same three
   * fields.
   */
  private static class GroupId
  {
    private final String _sAnalyzerId;
    private final String _sRuleId;
    private final File _file;

    GroupId( String sAnalyzerId, String sRuleId, File file )
    {
      _sRuleId = sRuleId;
      _sAnalyzerId = sAnalyzerId;
      _file = file;
    }

    @Override
    public int hashCode()
    {
      // The file is non-null by the caller's check; the rule and analyzer ids are not checked
      // before hashCode is called on them.
      int result = _file.hashCode();
      result = 31 * result + _sRuleId.hashCode();
      result = 31 * result + _sAnalyzerId.hashCode();
      return result;
    }

    @Override
    public boolean equals( Object obj )
    {
      GroupId other = (GroupId)obj;
      if( _file.equals( other._file ) && _sRuleId.equals( other._sRuleId ) && _sAnalyzerId.equals( other._sAnalyzerId ) ) {
        return true;
      }
      return false;
    }
  }
}
