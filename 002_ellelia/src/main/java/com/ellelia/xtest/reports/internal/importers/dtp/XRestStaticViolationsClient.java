/*
 * Imports static analysis violations from a DTP server over XREST. create resolves the service
 * URI, using v1.7 when the registry supports it and v1.6 otherwise. The constructor then registers
 * request parameters from the import preferences. Each response passes through transformResponse,
 * which parses every violation, replaces its rule description with the one from the build's rule
 * list, and reserializes the result as an object holding a count and the violations array. The
 * rule map is built on the first transformResponse call and cached in _ruleIdToRuleMap for the
 * life of the client.
 */
package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.dtp.XRestBuildsClient;
import com.ellelia.xtest.common.locations.IImportLocationMatcher;
import com.ellelia.xtest.common.text.StringUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.Rule;
import com.ellelia.xtest.reports.internal.importers.dtp.containers.staticanalysis.StaticAnalysisFinding;
import com.ellelia.xtest.reports.internal.importers.dtp.parse.v1_7.staticanalysis.StaticAnalysisViolationParserV1_7;
import com.ellelia.xtest.reports.internal.importers.dtp.serialize.canonical.staticanalysis.StaticAnalysisViolationSerializer;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  Client for DTP static analysis violations using the XREST protocol.
 */
public class XRestStaticViolationsClient extends AbstractXRestViolationsClient {
  /**
   * Supplies the build's rules for the description lookup. A null provider makes the lookup throw
   * inside createBuildRuleIdToRuleMap, where the catch turns it into an empty map.
   */
  private final IRulesForBuildProvider _rulesForBuildProvider;

  /**
   * Null until the first transformResponse call. After that it holds the cached map, even if it is
   * empty after a failed lookup, so a failed lookup is never retried.
   */
  private Map<String, Rule> _ruleIdToRuleMap = null;

  private static final String ASSIGNEE_PARAM = "assignee";
  private static final String SEVERITY_PARAM = "severity";
  /**
   * Serves both as the service ID passed to the registry in create and as the key of the
   * violations array in the transformed response.
   */
  private static final String VIOLATIONS_ARRAY_KEY = "staticAnalysisViolations";

  /**
   * Creates a client using the provided endpoint URI for connection
   * @param endpointURI the endpoint URI to be used for connecting to the service
   * @param registry used to look up info for constructing the request, e.g. project metadata ID
   * @param prefs used to look up preferences for constructing the request
   * @param rulesForBuildProvider resolves the right rules for build
   * @throws DtpException
   */
  protected XRestStaticViolationsClient( URI endpointURI,
                                         IDtpServiceRegistry registry,
                                         IImportPreferences prefs,
                                         IRulesForBuildProvider rulesForBuildProvider )
    throws DtpException {
    super( endpointURI, registry, prefs );
    // Must follow the super call because it reads _importPrefs and _registry. It runs before
    // _rulesForBuildProvider is assigned, which it does not use.
    addImportParameters();

    _rulesForBuildProvider = rulesForBuildProvider;
  }

  /**
   * Creates a client using the provided service registry. Uses the latest version of the service available.
   *
   * @param registry     the service registry for the target DTP server
   * @param prefs        used to look up importer preferences
   * @param rulesForBuildProvider resolves the right rules for build, optional
   * @return the client
   * @throws DtpException in case we cannot resolve a URI for the service
   */
  public static XRestStaticViolationsClient create( IDtpServiceRegistry registry, IImportPreferences prefs,
                                                    IRulesForBuildProvider rulesForBuildProvider ) throws DtpException {

    String serviceId = VIOLATIONS_ARRAY_KEY;
    // The v1.6 URI is the default and is replaced only when v1.7 is supported. If the v1.7 lookup
    // returns null, that null is kept rather than the v1.6 URI.
    URI serviceURI = registry.getServiceURI( serviceId, "v1.6" );
    if( registry.isVersionSupported( "v1.7" ) ) {
      serviceURI = registry.getServiceURI( serviceId, "v1.7" );
    }

    // Returns null instead of throwing, so callers must check the result.
    if( serviceURI == null ) {
      Logger.getLogger().warn( "No " + serviceId + " service URI available, cannot import results from DTP" );
      return null;
    }
    return new XRestStaticViolationsClient( serviceURI, registry, prefs, rulesForBuildProvider );
  }

  private void addImportParameters() throws DtpException {
    addFilterParam();
    addBuildParam( XRestBuildsClient.RunType.STATIC_ANALYSIS );
    addSeverityParam();
    addPriorityParam();
    // Requests failed and suppressed statuses only when suppressions are enabled. Otherwise this
    // method adds no status parameter.
    if( _importPrefs.isSuppressionsEnabled() ) {
      addStatusesParam( "failed", "suppressed" );
    }
    if( UString.isNonEmpty( _importPrefs.getAuthor() ) ) {
      addMandatoryParam( ASSIGNEE_PARAM, _importPrefs.getAuthor() );
    }
    addFieldsParam();
  }

  private void addFieldsParam() throws DtpException {
    List<String> fields = new ArrayList<String>();
    fields.add( "finding.codeDuplicates" );
    fields.add( "finding.flowAnalysisPathElements" );
    // Annotations are requested only from v1.7 servers. On v1.7 the joined value is
    // "finding.codeDuplicates,finding.flowAnalysisPathElements,finding.flowAnalysisPathElements.flowAnalysisAnnotations".
    if( _registry.isVersionSupported( "v1.7" ) ) {
      fields.add( "finding.flowAnalysisPathElements.flowAnalysisAnnotations" );
    }

    String fieldsCsv = StringUtil.join( fields, "," );
    addMandatoryParam( "fields", fieldsCsv );
  }

  private void addSeverityParam() {
    int[] severities = _importPrefs.getSeverities();
    if( UArrays.isEmpty( severities ) ) {
      return;
    }
    // Each severity becomes its own repeated parameter, so severities {1, 2} add two severity
    // parameters with values "1" and "2". A null or empty array adds none.
    for( int severity : severities ) {
      addMandatoryParam( SEVERITY_PARAM, String.valueOf( severity ) );
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  protected String transformResponse( String json ) throws IOException,
                                                         URISyntaxException {
    // The raw response must be a top-level JSON array of violation objects.
    JSONArray violationsArray = new JSONArray( json );

    JSONArray transformedViolationsArray = new JSONArray();
    Map<String, Rule> ruleIdToRule = getBuildRuleIdToRuleMap();

    for( Object object : violationsArray ) {
      JSONObject violationObj = (JSONObject)object;
      if( violationObj != null ) {
        StaticAnalysisFinding finding = StaticAnalysisViolationParserV1_7.parseViolationFinding( violationObj );
        // The parsed description is kept when the rule ID is missing from the build map, which
        // includes the case where the map is empty.
        Rule ruleFromBuild = ruleIdToRule.get( finding.violation.rule.id );
        if( ruleFromBuild != null ) {
          finding.violation.rule.description = ruleFromBuild.description;
        }
        JSONObject transformedViolationObj = StaticAnalysisViolationSerializer.serializeFindingToViolation( finding );
        transformedViolationsArray.put( transformedViolationObj );
      }
    }

    JSONObject result = new JSONObject();
    // The count covers only the serialized violations, so null entries that were skipped are not
    // counted.
    result.put( "count", transformedViolationsArray.length() );
    result.put( getViolArrayKey(), transformedViolationsArray );

    return result.toString();
  }

  private Map<String, Rule> getBuildRuleIdToRuleMap() {
    if( _ruleIdToRuleMap == null ) {
      _ruleIdToRuleMap = createBuildRuleIdToRuleMap();
    }
    return _ruleIdToRuleMap;
  }

  private Map<String, Rule> createBuildRuleIdToRuleMap() {
    Map<String, Rule> ruleIdToRule = new HashMap<String, Rule>();
    try {
      String buildId = getBuildId( XRestBuildsClient.RunType.STATIC_ANALYSIS );
      int filterId = getFilterId();
      // Any exception while resolving the build ID, the filter ID or the rules is logged and
      // yields an empty map, so descriptions stay as parsed.
      List<Rule> rules = _rulesForBuildProvider.findRulesForBuild( buildId, filterId );
      for( Rule rule : rules ) {
        ruleIdToRule.put( rule.id, rule );
      }
      return ruleIdToRule;
    }
    catch( Exception e ) {
      Logger.getLogger().warn( "No staticAnalysisRules service available", e );
    }
    return ruleIdToRule;
  }

  /**
   *
   * @inheritDoc
   */
  @Override
  public boolean isActive() {
    // This client reports itself active whatever parameters were added.
    return true;
  }

  @Override
  public boolean supportPackageReading() {
    return true;
  }

  @Override
  public String getViolArrayKey() {
    return VIOLATIONS_ARRAY_KEY;
  }

  @Override
  public IViolationJSONParser getJSONParser( IParasoftServiceContext context,
                                             IImportPreferences prefs,
                                             IImportLocationMatcher locationMatcher ) {
    // The parser receives the same filter ID that was sent as this client's filter parameter.
    return new StaticViolationsJSONParser( context, prefs, locationMatcher, _registry, getFilterId() );
  }
}
