/*
 * Turns one DTP static-analysis violation JSON object into a concrete violation, choosing the
 * violation kind from the object's analysis type. createViolation builds a rule, metrics,
 * flow-analysis or code-duplicate violation, then adds severity, the DTP violation id and, for
 * rules the local rules service does not know, category and description attributes taken from DTP.
 * Flow and duplicate violations first read their path from data embedded in the object. If that
 * yields nothing, they query DTP by finding id through clients built from the registry. Author,
 * classification, location and suppression-filter hooks supply the attributes and filtering that
 * the base parser asks for.
 */
package com.ellelia.xtest.reports.internal.importers.dtp;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.locations.IImportLocationMatcher;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.configuration.api.rules.RuleType;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.results.api.IFlowAnalysisPathElement;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.results.rules.ViolationRuleUtil;
import com.ellelia.xtest.results.violations.DupCodeViolation;
import com.ellelia.xtest.results.violations.FlowAnalysisViolation;
import com.ellelia.xtest.results.violations.MetricsViolation;
import com.ellelia.xtest.results.violations.RuleViolation;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Importer that reads static analysis violations from DTP JSON responses.
 */
public class StaticViolationsJSONParser extends AbstractViolationsJSONParser {

   /**
    * Service registry used to access the flow analysis and code duplicate path query services.
    */
   private final IDtpServiceRegistry _registry;

   // JSON Attribute keys
   static final String VIOLATION_ACTION_ATTR = "violationAction";
   static final String ANALYZER_ID_ATTR = "analyzerId"; // Tool used to generate the violation
   static final String ANALYSIS_TYPE_ATTR = "analysisType"; // Analysis type name corresponding to RuleType values
   static final String RULE_ATTR = "rule";
   static final String VIOLATION_ID_ATTR = "violationId";
   static final String SEVERITY_ATTR = "severity";
   static final String ASSIGNEE_ATTR = "assignee";
   static final String LAST_OWNER_ATTR = "lastOwner";
   static final String FLOW_ANALYSIS_PATH_ATTR = "flowAnalysisPath";
   static final String CATEGORY_NAME_ATTR = "categoryName";
   static final String RULE_DESCRIPTION_ATTR = "ruleDescription";

   /**
    * @param registry
    *        used to query flow analysis and code duplicate paths
    */
   public StaticViolationsJSONParser( IParasoftServiceContext context,
                                      IImportPreferences prefs,
                                      IImportLocationMatcher locationMatcher,
                                      IDtpServiceRegistry registry,
                                      int filterId ) {
      // The registry is kept only for the fallback path queries, which run when a flow or
      // duplicate violation arrives without an embedded path.
      super( context, prefs, locationMatcher, filterId );
      _registry = registry;
   }

   public String getPathComparisonValue( JSONObject object ) {
      // The comparison value is the static location attribute of the object, unlike the test-case
      // parser, which compares on the failure URI.
      return XRestViolationsUtil.getStaticViolLocationAttr( object );
   }

   public String getUnbranchedResourceId( JSONObject object ) throws ReportException {
      return null;
   }

   @Override
   public ResultLocation getLocation( JSONObject object ) throws ReportException {
      // The trailing false is the same path-element flag that TestCaseViolationsJSONParser passes
      // when it resolves a violation's own location.
      return XRestViolationsUtil.getStaticViolLocation( object, _projects, _locationMatcher, false );
   }

   /** 
    * {@inheritDoc}
    * <p>Static analysis results may have an assignee, which we use for the author if present, or the last owner if not.
    */
   @Override
   protected void addAuthorAttrs( IViolation violation,
                                  JSONObject object ) {
      // The assignee is tried first. A null, empty or whitespace-only assignee, such as "  ",
      // falls through to the last owner, and the "auth" attribute is left unset when both are
      // blank.
      String sAuthor = XRestViolationsUtil.getAttr( object, ASSIGNEE_ATTR, false );
      if( UString.isEmptyTrimmed( sAuthor ) ) {
         sAuthor = XRestViolationsUtil.getAttr( object, LAST_OWNER_ATTR );
      }
      if( !UString.isEmptyTrimmed( sAuthor ) ) {
         violation.addAttribute( "auth", sAuthor );
      }
   }

   @Override
   protected void addClassificationAttrs( IViolation violation,
                                          JSONObject object ) {
      // Static violations keep their classification under "violationAction", so that key is passed
      // to the shared base implementation.
      super.addClassificationAttrs( violation, object, VIOLATION_ACTION_ATTR );
   }

   /*
    * @see com.ellelia.xtest.reports.internal.importers.dtp.AbstractViolationsJSONParser#createViolation(com.ellelia.xtest.results.api.ResultLocation,
    *      org.json.JSONObject)
    */
   @Override
   protected IViolation createViolation( ResultLocation location,
                                         JSONObject object )
      throws ReportException {
      String sAnalyzerId = XRestViolationsUtil.getAttr( object, ANALYZER_ID_ATTR );
      String sMessage = XRestViolationsUtil.getAttr( object, "message" );
      String sAnalysisType = XRestViolationsUtil.getAttr( object, ANALYSIS_TYPE_ATTR );
      IViolation violation = null;
      // The switch picks the concrete class, and any analysis type outside the four listed cases
      // still yields a RuleViolation. For example, analysisType text that parses to FlowAnalysis
      // leads to createFlowAnalysisViolation, which may query DTP.
      final RuleType type = RuleType.parseDtpValue( sAnalysisType );
      switch( type ) {
         case CodeDuplication:
            violation = createDupCodeViolation( sMessage, location, sAnalyzerId, object );
            break;
         case CodingStandards:
            violation = createRuleViolation( sMessage, location, sAnalyzerId, object );
            break;
         case FlowAnalysis:
            violation = createFlowAnalysisViolation( sMessage, location, sAnalyzerId, object );
            break;
         case Metrics:
            violation = createMetricsViolation( sMessage, location, sAnalyzerId, object );
            break;
         default:
            // other analysis types are imported as rule violations
            violation = createRuleViolation( sMessage, location, sAnalyzerId, object );
            break;
      }
      // Severity is applied only when the attribute is present; the text is converted with
      // UInteger.parseInt and stored through ViolationRuleUtil.
      String sSeverity = XRestViolationsUtil.getAttr( object, SEVERITY_ATTR );
      if( sSeverity != null ) {
         int severity = UInteger.parseInt( sSeverity );
         ViolationRuleUtil.setSeverity( violation, severity );
      }
      // The DTP id is stored as "dtpViolationId" only when it is non-empty, so absent ids add no
      // attribute.
      String sViolationId = XRestViolationsUtil.getAttr( object, VIOLATION_ID_ATTR );
      if( UString.isNonEmpty( sViolationId ) ) {
         violation.addAttribute( "dtpViolationId", sViolationId );
      }

      // This runs after the violation exists because it only adds attributes, and it returns early
      // for rules the local rules service knows.
      addRuleAttributes( violation, object );
      return violation;
   }

   /**
    * @see AbstractViolationsJSONParser#addLocationAttrs(IViolation, JSONObject)
    * 
    * Adds resource/branch-related attributes to a violation.
    * 
    * @param violation
    *        To-add-to violation
    * @param object
    *        The DTP violation JSON object that is being accessed
    */
   @Override
   protected void addLocationAttrs( IViolation violation,
                                    JSONObject object ) {
      // Static violations carry source-control path and "fileHash" at the top level of the object,
      // whereas test-case violations nest them under "resource" with the key "hash".
      String sRepositoryPath = XRestViolationsUtil.getAttr( object, "sourceControlPath", false );
      String sBranch = XRestViolationsUtil.getBranch( object );
      Integer fileHash = XRestViolationsUtil.getFileHash( object, "fileHash" );
      addLocationAttrs( violation, sRepositoryPath, sBranch, fileHash );
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean checkFilters( IViolation violation ) {
      // When suppressions are disabled in the import preferences, any violation that carries a
      // "suppr.type" attribute is dropped. Otherwise every violation passes this filter.
      if( !_prefs.isSuppressionsEnabled() && (violation.getAttribute( "suppr.type" ) != null) ) {
         return false;
      }
      return true;
   }

   //
   // Instantiate a concrete Violation instance
   //

   private static RuleViolation createRuleViolation( String sMessage,
                                                     ResultLocation location,
                                                     String sAnalyzerId,
                                                     JSONObject object ) {
      // Only the rule id comes from the JSON. Package is null and language is empty for every
      // imported rule violation.
      String sRuleId = XRestViolationsUtil.getAttr( object, RULE_ATTR );
      String sPackage = null;
      String sLanguageId = ""; //$NON-NLS-1$

      return new RuleViolation( sAnalyzerId, sLanguageId, location, sMessage, sRuleId, sPackage );
   }

   private FlowAnalysisViolation createFlowAnalysisViolation( String sMessage,
                                                              ResultLocation location,
                                                              String sAnalyzerId,
                                                              JSONObject object )
      throws ReportException {
      String sLanguageId = "";
      String sRuleId = XRestViolationsUtil.getAttr( object, RULE_ATTR );
      // The embedded "flowAnalysisPath" object is tried first. An empty result triggers a DTP
      // query by "findingId", and any ReportException from that query propagates out of
      // createViolation.
      IFlowAnalysisPathElement[] aPathElements = createFlowPathElementsFromViolation( object );
      if( UArrays.isEmpty( aPathElements ) ) {
         String findingId = XRestViolationsUtil.getAttr( object, "findingId" );
         aPathElements = queryFlowPathElements( findingId );
      }
      // These values are left unset for imported flow violations:
      String sPackage = null;
      ResultLocation causeLocation = null;
      String sCauseMessage = "";
      String sRuleImportantPointMessage = "";
      String sRuleHiddenMessage = "";
      String sPointMessage = "";
      // Only the rule, analyzer, location, message and path come from DTP. The cause location and
      // package are null, and the extra message fields are empty strings.
      return new FlowAnalysisViolation( sRuleId, sAnalyzerId, sLanguageId, location, causeLocation, sMessage,
                                        sPackage, sCauseMessage, sRuleImportantPointMessage, sRuleHiddenMessage,
                                        sPointMessage, aPathElements );
   }

   private DupCodeViolation createDupCodeViolation( String sMessage,
                                                    ResultLocation location,
                                                    String sAnalyzerId,
                                                    JSONObject object )
      throws ReportException {
      String sLanguageId = "";
      String sRuleId = XRestViolationsUtil.getAttr( object, RULE_ATTR );
      // The whole violation object is handed to the duplicate path builder. When it has no
      // "codeDuplicates" array, that builder throws, the error is logged and an empty array is
      // returned, which leads to the findingId query below.
      IPathElement[] aPathElements = createDupCodePathElementsFromViolation( object );
      if( UArrays.isEmpty( aPathElements ) ) {
         String findingId = XRestViolationsUtil.getAttr( object, "findingId" );
         aPathElements = queryCodeDuplicateElements( findingId );
      }
      return new DupCodeViolation( sRuleId, sAnalyzerId, location, sMessage, sLanguageId, aPathElements );
   }

   private static MetricsViolation createMetricsViolation( String sMessage,
                                                           ResultLocation location,
                                                           String sAnalyzerId,
                                                           JSONObject object ) {
      String sLanguageId = "";
      String sRuleId = XRestViolationsUtil.getAttr( object, RULE_ATTR );

      // Metrics violations need nothing beyond rule id, analyzer, location and message, so no path
      // data or queries are involved.
      return new MetricsViolation( sRuleId, sAnalyzerId, location, sMessage, sLanguageId );
   }

   private void addRuleAttributes( IViolation violation,
                                   JSONObject object ) {
      String sRuleId = XRestViolationsUtil.getAttr( object, RULE_ATTR );
      // A missing or empty rule id means there is nothing to look up, so no rule attributes are
      // added.
      if( UString.isEmpty( sRuleId ) ) {
         return;
      }

      // Do not add any attributes for known rule
      IRulesService rulesService = ServiceUtil.getService( IRulesService.class, _context );
      // If the rules service is unavailable, the rule is treated as unknown, and the DTP category
      // and description are copied onto the violation.
      if( rulesService != null ) {
         IRuleDescription ruleDesc = rulesService.getRule( sRuleId );
         if( ruleDesc != null ) {
            return;
         }
      }

      // The category name becomes "rule.subcategory" and the rule description becomes
      // "rule.header"; each is added only when non-empty.
      String sCategoryName = XRestViolationsUtil.getAttr( object, CATEGORY_NAME_ATTR );
      if( UString.isNonEmpty( sCategoryName ) ) {
         violation.addAttribute( "rule.subcategory", sCategoryName );
      }
      String sRuleDesc = XRestViolationsUtil.getAttr( object, RULE_DESCRIPTION_ATTR );
      if( UString.isNonEmpty( sRuleDesc ) ) {
         violation.addAttribute( "rule.header", sRuleDesc );
      }
   }

   //
   // Flow analysis path functionality:
   //

   private static final IFlowAnalysisPathElement[] EMPTY_FLOW_PATH_ELEMENTS = new IFlowAnalysisPathElement[0];

   // used to describe flow violations
   private IFlowAnalysisPathElement[] createFlowPathElementsFromViolation( JSONObject violationObj ) {
      // An object without a "flowAnalysisPath" key returns the empty array directly, and the
      // caller then queries DTP.
      if( !violationObj.has( FLOW_ANALYSIS_PATH_ATTR ) ) {
         return EMPTY_FLOW_PATH_ELEMENTS;
      }
      try {
         JSONObject pathObj = violationObj.getJSONObject( FLOW_ANALYSIS_PATH_ATTR );
         return XRestFlowPathClient.createPathElements( pathObj, _locationMatcher, _projects );
      } catch( JSONException e ) {
         // A malformed path object is logged as a warning instead of failing the import. The empty
         // result then sends the caller to the DTP query.
         Logger.getLogger().warn( e );
      }
      return EMPTY_FLOW_PATH_ELEMENTS;
   }

   private IPathElement[] createDupCodePathElementsFromViolation( JSONObject violationObj ) {
      try {
         return XRestDupCodePathClient.createPathElements( violationObj, _locationMatcher, _projects );
      } catch( JSONException jse ) {
         Logger.getLogger().warn( jse );
      }
      return EMPTY_PATH_ELEMENTS;
   }

   private IFlowAnalysisPathElement[] queryFlowPathElements( String findingId )
      throws ReportException {
      // The empty initial value is what is returned when no flow path client can be created, for
      // example when the registry has no service URI.
      IFlowAnalysisPathElement[] pathElements = new IFlowAnalysisPathElement[0];
      try {
         XRestFlowPathClient flowPathClient = XRestFlowPathClient.create( _registry, _locationMatcher, _projects );
         if( flowPathClient == null ) {
            return pathElements;
         }
         pathElements = flowPathClient.getElementDescriptors( findingId );
      } catch( DtpException dtpe ) {
         // DTP and I/O failures are logged and then wrapped, whereas JSON errors are wrapped
         // without logging. All three abort creation of this violation with a ReportException.
         Logger.getLogger().warn( dtpe );
         throw new ReportException( dtpe );
      } catch( IOException ioe ) {
         Logger.getLogger().warn( ioe );
         throw new ReportException( ioe );
      } catch( JSONException jsone ) {
         throw new ReportException( jsone );
      }
      return pathElements;
   }

   private IPathElement[] queryCodeDuplicateElements( String findingId )
      throws ReportException {
      IPathElement[] pathElements = new IPathElement[0];
      try {
         // The client is built again on every fallback query, using the current registry, location
         // matcher and project info.
         XRestDupCodePathClient client = XRestDupCodePathClient.create( _registry, _locationMatcher, _projects );
         if( client == null ) {
            return pathElements;
         }
         // As with the flow query, a null client yields an empty array quietly, while
         // communication or parse failures become a ReportException.
         pathElements = client.getPathElements( findingId );
      } catch( DtpException dtpe ) {
         Logger.getLogger().warn( dtpe );
         throw new ReportException( dtpe );
      } catch( IOException ioe ) {
         Logger.getLogger().warn( ioe );
         throw new ReportException( ioe );
      } catch( JSONException jsone ) {
         throw new ReportException( jsone );
      }
      return pathElements;
   }

   /**
    * This is initialized during class initialization like the other static fields, so it is ready
    * before any instance method can return it.
    */
   private static final IPathElement[] EMPTY_PATH_ELEMENTS = new IPathElement[0];
}
