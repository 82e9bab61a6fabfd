/*
 * Builds the base for rules that check data passed to logging calls. The parameter map gains lists
 * of validating and logging methods and is cached after its first build. getEnforcer hands
 * subclass-built params to SecurityIncorrectLogInputRuleEnforcer. The nested params class routes
 * the validating and dangerous-method keys to those two lists, and replaces name-based
 * sensitive-variable matching with a type matcher for byte and char pointers or arrays.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.matcher.ILValueMatcher;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.security.SecurityIncorrectLogInputRuleEnforcer;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public abstract class AbstractSecurityIncorrectLogInputRule extends AbstractSecuritySensitiveDataRule {
  
  public static final String VALIDATING_METHODS    = "validatingMethods";
  public static final String LOGGING_METHODS       = "loggingMethods";
  
  /**
   * Filled on the first getRuleParametersMap call and returned as is afterwards, so the
   * test-config lists are added to one map only once.
   */
  private ParameterizableMap _paramsMap;
  
  
  public AbstractSecurityIncorrectLogInputRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
    super( sAnalyzerId, ruleDescription );
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    if( _paramsMap != null ) {
      return _paramsMap;
    }
    _paramsMap = super.getRuleParametersMap();
    
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig( this, _paramsMap, VALIDATING_METHODS, false );
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig( this, _paramsMap, LOGGING_METHODS, false );
    return _paramsMap;
  }
  
  @Override
  protected abstract AbstractSecurityIncorrectLogParams getRuleParams( ParameterizableMap params );

  @Override
  public String getDefaultCauseMessage() {
    return Messages.SECURITY_LOG_CAUSE;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.SECURITY_LOG_POINT;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] { Messages.SECURITY_LOG_MESSAGE };
  }
  
  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
    return new SecurityIncorrectLogInputRuleEnforcer( getRuleParams( params ), this );
  }
  
  
  
  protected static abstract class AbstractSecurityIncorrectLogParams extends AbstractSecuritySensParams{
    public AbstractSecurityIncorrectLogParams( ParameterizableMap params ) {
      super( params );
    }

    @Override
    public ILValueMatcher createSensitiveVarNameMatcher() {
      // Overridden so the sensitive-variable-name key is never looked up through this matcher;
      // values are matched by type instead.
      return BYTE_AND_CHAR_TYPE_MATCHER;
    }
    
    @Override
    protected String getValidatingMethodsKey() {
      return VALIDATING_METHODS;
    }
    @Override
    protected String getDangerousMethodsKey() {
      return LOGGING_METHODS;
    }
    @Override
    protected String getSensitiveMethodsKey() {
      // This rule family has no parameter for either sensitive key, so any caller that asks for
      // one, such as createSensitiveMethodMatcher, gets an UnsupportedOperationException.
      throw new UnsupportedOperationException();
    }
    @Override
    protected String getSensitiveVarNameKey() {
      throw new UnsupportedOperationException();
    }
  }

  private static final ILValueMatcher BYTE_AND_CHAR_TYPE_MATCHER = 
      new ILValueMatcher() {
        @Override
        public boolean match( ILValue value ) {
          IModelGeneralType modelGeneralType = value.getType();
          if( modelGeneralType == null ) {
            // for null value, type will be null
            return false;
          }
          // Only pointer or array values can match, and the test is made on the element type;
          // scalars fall through to false.
          if( modelGeneralType.isPointer() || modelGeneralType.isArray() ) {
              modelGeneralType = modelGeneralType.getElementType();
              if( modelGeneralType != null ) {
                IModelGeneralType nonConstType = modelGeneralType.getNonConstType();
                // A byte element matches only when it has no non-const type, and then its own name
                // is tested. A char element is matched by the name of its non-const type instead.
                if ( nonConstType == null && modelGeneralType.getName().equals("byte")) {
                  return true;
                }
                if( nonConstType != null && nonConstType.getName().equals( "char" ) ) {
                  return true;
                }
              }
            }
          // Any other shape, including a null element type or elements of other types, gives
          // false.
          return false;
        }
      };
}
