package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.configuration.dtp.XRestRulesClient;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Finds the documentation of one rule of an analyzer.
 */
public class RuleDocumentationHelper {

  private final String _sRuleId;
  private final String _sAnalyzerId;
  /**
   * May be null; getNetworkRuleDocLocation then returns null instead of calling it.
   */
  private final XRestRulesClient _client;
  private final IParasoftServiceContext _context;

  /**
   * @param client client of the report server rules service, <code>null</code> when there is none
   */
  public RuleDocumentationHelper( String sRuleId, String sAnalyzerId, XRestRulesClient client,
    IParasoftServiceContext context ) {
    _sRuleId = sRuleId;
    _sAnalyzerId = sAnalyzerId;
    _client = client;
    _context = context;
  }

  /**
   * @return the location of the rule documentation published on the report server,
   *         <code>null</code> when there is no report server rules service
   */
  public String getNetworkRuleDocLocation() {
    // A missing rule id also gives null, so the client is only asked when both the client and the
    // rule id are present.
    if( (_client == null) || (_sRuleId == null) ) {
      return null;
    }
    return _client.getRuleDocLocation( _sAnalyzerId, _sRuleId );
  }

}
