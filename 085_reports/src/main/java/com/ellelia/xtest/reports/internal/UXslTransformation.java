/*
 * Keeps shared per-session lookups: file URIs, branches and revisions keyed by location ref, plus
 * a cache of rule documentation locations keyed by analyzer and rule id. initialize builds fresh
 * maps and a RuleDocumentationProvider, cleanup sets all of them to null, and getters return an
 * empty string while that state is unset. getRuleDoc is the only method that reaches outside,
 * through the provider and a rules client found via IDtpServiceRegistry.
 */
package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.dtp.XRestRulesClient;
import com.ellelia.xtest.configuration.rules.RuleDocumentationHelper;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.util.HashMap;
import java.util.Map;

public class UXslTransformation {

  /**
   * Non-null only between initialize and cleanup; getRuleDoc uses it as the sign that a session is
   * active.
   */
  private static RuleDocumentationProvider _docProvider = null;

  private static Map<String,String> _uris            = null; // Contains file URI mappings for location-refs
  private static Map<String,String> _branches        = null; // Contains project version branch for location-refs
  private static Map<String,String> _revisions       = null; // Contains project version revision for location-refs
  private static Map<Pair<String,String>, String> _ruleDocs   = null;

  private UXslTransformation() {}

  /**
   * Calling this again discards every stored mapping and cached rule doc.
   */
  public static void initialize(IParasoftServiceContext context) {
    _docProvider = new RuleDocumentationProvider(context);

    _uris      = new HashMap<String, String>();
    _branches  = new HashMap<String, String>();
    _revisions = new HashMap<String, String>();
    _ruleDocs = new HashMap<Pair<String,String>, String>();
  }

  public static void cleanup() {
    _docProvider = null;

    _uris = null;
    _branches = null;
    _revisions = null;
    _ruleDocs = null;
  }

  // The following methods use static maps that are filled between initialize() and cleanup()
  public static String getUri(String locRef) {
    if (_uris == null) {
      return "";
    }
    // An unknown locRef returns null here, unlike the empty string returned when uninitialized.
    return _uris.get(locRef);
  }

  public static String setUri(String locRef, String uri) {
    if (_uris != null) {
      _uris.put(locRef, uri);
    }
    return uri;
  }

  public static String getBranch(String locRef) {
    if (_branches == null) {
      return "";
    }
    return _branches.get(locRef);
  }

  public static String setBranch(String locRef, String branch) {
    if (_branches != null) {
      _branches.put(locRef, branch);
    }
    return branch;
  }

  public static String getRevision(String locRef) {
    if (_revisions == null) {
      return "";
    }
    return _revisions.get(locRef);
  }

  public static String setRevision(String locRef, String revision) {
    if (_revisions != null) {
      _revisions.put(locRef, revision);
    }
    return revision;
  }

  // Rule documentation locations are cached per analyzer and rule id
  public static String getRuleDoc(String analyzer, String ruleId) {
    if (_docProvider == null) {
      return "";
    }
    Pair<String, String> key = new Pair<String, String>(analyzer, ruleId);
    String ruleDocLocation =  _ruleDocs  != null ? _ruleDocs.get(key) : null;
    if (ruleDocLocation != null) {
      return ruleDocLocation;
    }

    ruleDocLocation = _docProvider.getRuleDocLocation(analyzer, ruleId);
    // Null or empty lookups are turned into an empty string and cached too, so a rule without
    // documentation is not looked up again in the same session.
    if (UString.isEmpty(ruleDocLocation))
      ruleDocLocation = "";

    if (_ruleDocs != null) {
      _ruleDocs.put(key, ruleDocLocation);
    }

    return ruleDocLocation;
  }

  /**
   * Same encoding as USast.calculateResultId: base-36 hash text with '-' turned into 'M'.
   */
  public static String calculateResultId(String resultIdStr) {
    return Long.toString(UString.hash64(resultIdStr), 36).replace('-', 'M');
  }

  private static class RuleDocumentationProvider {
    private final IParasoftServiceContext _context;
    private final XRestRulesClient _client;

    public RuleDocumentationProvider(IParasoftServiceContext context) {
      _context = context;
      _client = getRuleClient(_context);
    }

    /**
     * Builds a new RuleDocumentationHelper on every call; getRuleDoc reaches this only on a cache
     * miss.
     */
    public String getRuleDocLocation(String analyzer, String ruleId) {
      RuleDocumentationHelper ruleDocHelper = new RuleDocumentationHelper(ruleId,analyzer,_client, _context);
      return ruleDocHelper.getNetworkRuleDocLocation();
    }

    /**
     * Returns null without logging when no IDtpServiceRegistry is registered, and null with an
     * info message when the client cannot be created; the provider keeps the null client and
     * passes it on to each helper.
     */
    private static XRestRulesClient getRuleClient(IParasoftServiceContext context) {
      IDtpServiceRegistry registry = ServiceUtil.getService(IDtpServiceRegistry.class, context );
      if( registry == null )
        return null;

      XRestRulesClient rulesClient = XRestRulesClient.create(registry, context);
      if( rulesClient == null ) {
        Logger.getLogger().info( "Rules service client could not be created." );
      }
      return rulesClient;
    }
  }
}
