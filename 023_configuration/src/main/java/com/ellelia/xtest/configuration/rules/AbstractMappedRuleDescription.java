package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.configuration.api.ConfigurationException;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionBody;
import com.ellelia.xtest.configuration.internal.rules.RuleDescriptionWrapper;
import com.ellelia.xtest.configuration.rules.util.RuleUtil;

import java.util.Collections;
import java.util.Map;

/**
 * Wraps an existing rule description under a new id, header, severity and default parameter
 * values; each override falls back to the original rule when left unset.
 */
public abstract class AbstractMappedRuleDescription extends RuleDescriptionWrapper {

  protected final String   _sRuleId;
  protected final String   _sHeader;
  protected final int      _severity;
  protected IRuleDescriptionBody _body;
  private Map<String, String> _parameters = null;
  private final Map<String, String> _overridenDefaultParameters;

  /**
   * Standard constructor in case when mapping description keep the same parameters defaults as
   * original rule description.
   *
   * @param rule original rule description
   * @param sId new rule id
   * @param sHeader new rule header, if null or empty using header from original rule
   * @param severity new rule severity, if &lt;0 using severity from original rule
   */
  protected AbstractMappedRuleDescription( IRuleDescription rule, String sId, String sHeader,
      int severity ) {
    this( rule, sId, sHeader, severity, null );
  }

  /**
   * Constructor where new parameters default values can be additionally specified.
   * @param rule original rule description
   * @param sId new rule id
   * @param sHeader new rule header, if null or empty using header from original rule
   * @param severity new rule severity, if &lt;0 using severity from original rule
   * @param overridenDefaultParameters map containing (new)default param values for this rule.
   * Valid only for mapped and clonned rules
   */
  protected AbstractMappedRuleDescription( IRuleDescription rule, String sId, String sHeader,
      int severity, Map<String, String> overridenDefaultParameters ) {
    super( rule );
    _sRuleId = sId;
    _sHeader = sHeader;
    _severity = severity;
    _body = null;
    // A null map becomes an empty one so body copying and the getter never have to handle null.
    _overridenDefaultParameters = (overridenDefaultParameters == null)
        ? Collections.emptyMap()
        : overridenDefaultParameters;
  }

  /**
   * Gets original rule description.
   *
   * @return Rule description
   */
  public IRuleDescription getOriginal() {
    return _rule;
  }

  @Override
  public String getRuleId() {
    // A null or empty id means the mapping keeps the original rule's id.
    return UString.isNonEmpty( _sRuleId )
        ? _sRuleId
        : _rule.getRuleId();
  }

  @Override
  public String getCategoryId() {
    final String sRuleId = getRuleId();
    // The category is the id's parent under the separator; an id with no parent yields "UNKNOWN"
    // rather than null.
    final String sCategoryId = RuleUtil.getParentId( sRuleId, getSeparator() );
    if( sCategoryId == null ) {
      return new String( "UNKNOWN" );
    }
    return sCategoryId;
  }

  @Override
  public String getHeader() {
    return UString.isNonEmpty( _sHeader )
        ? _sHeader
        : _rule.getHeader();
  }

  @Override
  public int getSeverity() {
    // Any negative severity, not only -1, means the original rule's severity is used.
    return (_severity >= 0)
        ? _severity
        : _rule.getSeverity();
  }

  @Override
  public synchronized IRuleDescriptionBody getBody() {
    // The body is copied once, under the new id and with overridden defaults applied, and cached;
    // it stays null while the original has no body, so the copy is retried on later calls.
    if( _body == null && _rule.getBody() != null ) {
      try {
        _body = RuleParametersUtil.copyBodyAndApplyNewDefaultParamValues( _rule, getRuleId(),
            _overridenDefaultParameters );
      } catch( ConfigurationException cex ) {
        Logger.getLogger().error( "Error when trying to copy body of rule: " + _rule.getRuleId() +
            "New rule id: " + getRuleId(), cex );
      }
    }
    // A failed copy leaves the cache empty, so the original body is returned and the copy is
    // attempted again on the next call.
    return (_body != null)
        ? _body
        : _rule.getBody(); //if copy failed use original body
  }

  @Override
  public synchronized Map<String, String> getDefaultParameters() {
    if( _parameters == null ) {
      try {
        // Defaults are collected from this wrapper, so they reflect the copied body with its
        // overridden values, and are cached after the first call.
        _parameters = RuleParametersUtil.collectRuleDefaultParameters( this );
      } catch( ConfigurationException e ) {
        Logger.getLogger().error( e );
        // On failure an empty map is cached, so the collection is not retried.
        _parameters = Collections.emptyMap();
      }
    }

    return _parameters;
  }

  /**
   * Gets (new)default param values for this rule overriden in constructor.
   */
  public Map<String, String> getOverridenDefaultParameters() {
    return _overridenDefaultParameters;
  }
}
