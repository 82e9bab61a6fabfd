package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.configuration.api.ConfigurationException;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionBody;
import com.ellelia.xtest.configuration.api.rules.RuleScope;
import com.ellelia.xtest.configuration.rules.util.RuleUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Rule description read from a rules file, filled in through its setters.
 */
public class RuleDescription implements IRuleDescription {

  private String _sRuleId = null;
  private String _sProviderId = null;
  private String _sAnalyzerId = null;
  private String _sHeader = null;
  /**
   * Stays -1 when the severity attribute is missing or is not a number.
   */
  private int _severity = -1;
  /**
   * The category id depends on this separator, so it must match the separator used to build the
   * rule id.
   */
  private char _separator = '.';
  private RuleScope _scope = RuleScope.line;
  private boolean _bQuickfix = false;
  /**
   * Keeps attributes in file order; a later value with the same name replaces the earlier one.
   */
  private final Map<String, String> _attributes = new LinkedHashMap<String, String>();
  private IRuleDescriptionBody _body = null;
  private Map<String, String> _parameters = null;

  public RuleDescription() {}

  @Override
  public String getRuleId() {
    return _sRuleId;
  }

  /**
   * @return the id of the category: the rule id without its last component, "UNKNOWN" when the id
   *         has no category
   */
  @Override
  public String getCategoryId() {
    String sCategoryId = RuleUtil.getParentId( _sRuleId, _separator );
    // For example, "a.b.r" gives "a.b", and "r", which has no separator, gives "UNKNOWN".
    return sCategoryId != null ? sCategoryId : "UNKNOWN"; //$NON-NLS-1$
  }

  @Override
  public String getProviderId() {
    return _sProviderId;
  }

  @Override
  public String getAnalyzerId() {
    return _sAnalyzerId;
  }

  @Override
  public String getHeader() {
    return _sHeader;
  }

  @Override
  public int getSeverity() {
    return _severity;
  }

  @Override
  public RuleScope getScope() {
    return _scope;
  }

  @Override
  public boolean hasQuickfix() {
    return _bQuickfix;
  }

  @Override
  public char getSeparator() {
    return _separator;
  }

  @Override
  public Map<String, String> getAttributes() {
    // A read-only view, so it still shows attributes that are added later.
    return Collections.unmodifiableMap( _attributes );
  }

  @Override
  public IRuleDescriptionBody getBody() {
    return _body;
  }

  /**
   * @return the default values of the rule parameters, read from the body
   */
  @Override
  public synchronized Map<String, String> getDefaultParameters() {
    // Read once and cached; synchronized with setBody so that a new body always clears the cache.
    if( _parameters == null ) {
      try {
        _parameters = RuleParametersUtil.collectRuleDefaultParameters( this );
      } catch( ConfigurationException e ) {
        Logger.getLogger().error( e );
        // A failed read caches an empty map, so the error is logged only once for each body.
        _parameters = Collections.emptyMap();
      }
    }
    return _parameters;
  }

  public void setRuleId( String sRuleId ) {
    _sRuleId = sRuleId;
  }

  public void setProviderId( String sProviderId ) {
    _sProviderId = sProviderId;
  }

  public void setAnalyzerId( String sAnalyzerId ) {
    _sAnalyzerId = sAnalyzerId;
  }

  public void setHeader( String sHeader ) {
    _sHeader = sHeader;
  }

  public void setSeverity( int severity ) {
    _severity = severity;
  }

  public void setScope( RuleScope scope ) {
    _scope = scope;
  }

  public void setQuickfix( boolean bQuickfix ) {
    _bQuickfix = bQuickfix;
  }

  public void setSeparator( char separator ) {
    _separator = separator;
  }

  public void addAttribute( String sName, String sValue ) {
    _attributes.put( sName, sValue );
  }

  public synchronized void setBody( IRuleDescriptionBody body ) {
    _body = body;
    // Cleared so that the next call reads the parameters of the new body.
    _parameters = null;
  }

  @Override
  public String toString() {
    return "Rule: " + _sRuleId; //$NON-NLS-1$
  }

}
