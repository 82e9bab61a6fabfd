/*
 * Base for tainted-data rules that build a TaintedDataMatchersBundle from the rule's parameters
 * and a model factory supplied by each subclass. getRuleParametersMap lets subclasses add default
 * security parameters. getMatchersBundle caches one bundle per parameter map, so creating
 * enforcers repeatedly with equal parameters reuses it.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.rules.security.TaintedDataMatchersBundle;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.security.AbstractTaintedDataModelFactory;

public abstract class AbstractSecurityRule extends Rule {

  /**
   * Both fields are read and written only inside the synchronized getMatchersBundle, and they are
   * replaced together.
   */
  private TaintedDataMatchersBundle _cachedMatchersBundle = null;
  private ParameterizableMap _cachedParameters = null;
  
  protected AbstractSecurityRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }
  
  protected abstract AbstractTaintedDataModelFactory getFactory();
  
  @Override
  protected ParameterizableMap getRuleParametersMap() {
    ParameterizableMap result = super.getRuleParametersMap();
    
    setDefaultSecurityParameters( result );
    return result;
  }
  
  /**
   * Sets default parameters for {@link TaintedDataMatchersBundle}
   * @param result parameterizable map of a rule
   */
  abstract protected void setDefaultSecurityParameters( ParameterizableMap result);

  protected final synchronized TaintedDataMatchersBundle getMatchersBundle( ParameterizableMap params ) {
    // The cache is keyed by equals, not identity. On the first call the cached map is null, so a
    // bundle is built. A later call with an equal map returns the same bundle, and a different map
    // replaces both fields.
    if( !params.equals( _cachedParameters ) ) {
     AbstractTaintedDataModelFactory factory = getFactory();
     if( factory == null ) {
       Logger.INSTANCE.warn( "Tainted data model factory is null, using dummy instance!" );
       factory = AbstractTaintedDataModelFactory.DUMMY_INSTANCE;
     }
     boolean bLegacyMessage = FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled( getRuleDescription().getRuleId() );
     _cachedMatchersBundle = new TaintedDataMatchersBundle( params, factory, bLegacyMessage );
     _cachedParameters = params;
    }
    return _cachedMatchersBundle;
  }
}
