/*
 * Marks values as tracked when their variable or field name matches a configured pattern, or when
 * a configured sensitive method affects them. The base class decides what tracked values lead to.
 * The constructor turns two parameter lists into a method matcher and one regular expression, both
 * built once and shared by every detector this enforcer creates. The nested detector lets the base
 * class handle each path element first, then adds three sources of tracked values: definitions,
 * return statements and method exits.
 */
package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.INamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.flowanalysis.rules.util.AbstractAffectedElementListener;
import com.ellelia.xtest.flowanalysis.rules.util.UAffectedElement;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UElementInfo;

import java.util.List;
import java.util.regex.Pattern;

/**
 * @see AbstractSecuritySensitiveDataRuleEnforcer
 */
public class SecuritySensitiveLogRuleEnforcer extends AbstractSecuritySensitiveDataRuleEnforcer {

  /**
   * Parameter key for the list of method descriptors whose affected values are tracked in
   * findSuspiciousValues(MethodExit).
   */
  public final static String SENSITIVE_METHODS = "sensitiveFunctions"; //$NON-NLS-1$
  /**
   * Parameter key for the list of name patterns; each entry's "name" property may use * as a
   * wildcard.
   */
  public final static String SENSITIVE_VARAIBLE_NAMES = "sensitiveVariableNames"; //$NON-NLS-1$

  /**
   * Built once from the SENSITIVE_METHODS list and read only by the detector's method-exit
   * handling.
   */
  private final AbstractMethodMatcher<IMethodDescriptor> _sensitiveMethodMatcher;
  /**
   * Never null, because an empty configuration still yields a compiled pattern.
   */
  private final Pattern _fieldAndVarNamesMatcher;

  public SecuritySensitiveLogRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor,
                                           AbstractMethodMatcher<IMethodDescriptor> validatingMethodMatcher,
                                           AbstractMethodMatcher<IMethodDescriptor> dangerousMethodMatcher,
                                           ITypeMatcher<IModelType> typeToPropagateMatcher ) {
    super( parameters, descriptor, validatingMethodMatcher, dangerousMethodMatcher, typeToPropagateMatcher );
    List<IElementInfo> sensitiveMethods = parameters.getListValue( SENSITIVE_METHODS );
    // The configured list is composed under the dangerous-method model aspect, using the element
    // factory from FAExtensions.
    _sensitiveMethodMatcher = UElementInfo.composeMethodMatcher( ModelAspectId.DANGEROUS_METHOD_MODEL, sensitiveMethods, null, "", //$NON-NLS-1$
                                                            FAExtensions.getXmlModelElementFactory() );
    _fieldAndVarNamesMatcher = createTaintedNamesMatcher( parameters );
  }

  /**
   * Regular expression to handle wildcards (*)
   */
  private Pattern createTaintedNamesMatcher( ParameterizableMap params ) {
    // Entries are read in list order, which only sets the order of the alternatives in the
    // pattern.
    List<IElementInfo> userFieldNames = params.getListValue( SENSITIVE_VARAIBLE_NAMES );
    if( userFieldNames.isEmpty() ) {
      // Returning a compiled pattern here keeps _fieldAndVarNamesMatcher non-null, so isSuspicious
      // needs no null check.
      return Pattern.compile( "" ); // it only avoids NULLs //$NON-NLS-1$
    }
    // Example: names "password" and "*Token" build "(password|*Token|". Dropping the trailing bar
    // gives "(password|*Token)", and the wildcard step gives "(password|.*Token)". Names are
    // inserted as given, so any other regex characters in them keep their regex meaning.
    StringBuilder stringBuidler = new StringBuilder( "(" ); //$NON-NLS-1$
    for( IElementInfo element : userFieldNames ) {
      stringBuidler.append( element.getProperty( "name" ).getRawValue() ); //$NON-NLS-1$
      stringBuidler.append( "|" ); //$NON-NLS-1$
    }
    // remove last "|"
    String string = stringBuidler.substring( 0, stringBuidler.length() - 1 ) + ")"; //$NON-NLS-1$
    
    // handle wildcard
    string = string.replaceAll( "\\*", ".*" );  //$NON-NLS-1$//$NON-NLS-2$

    return Pattern.compile( string );
  }

  @Override
  protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState state ) {
    // Each rule state gets its own detector, which reads the enclosing enforcer's matchers.
    return new SecuritySensitiveLogVD( state );
  }

  /**
   * Detector that keeps the base tracking and adds name-based and sensitive-method-based sources
   * of tracked values.
   */
  private class SecuritySensitiveLogVD extends AbstractSecuritySensitiveDataVD {

    protected SecuritySensitiveLogVD( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      super( ruleState );
    }

    /**
     * Returning false for every region means no region ever exempts a value whose name matched.
     */
    @Override
    protected boolean isSafeRegion( Region region ) {
      // no region is considered safe, so all tainted names (matching variable/field matcher) are suspicious
      return false;
    }

    private boolean isSuspicious( String sName ) {
      // matches() requires the whole name to fit. With "(password|.*Token)", "userPassword" fails
      // while "accessToken" succeeds, because matching is case-sensitive.
      return _fieldAndVarNamesMatcher.matcher( sName ).matches();
    }

    @Override
    protected boolean isDangerousValue( ILValue value ) {
      // Named variables are checked by their presentation text for the current path, and fields by
      // their bare field name. Array elements are checked through their array, so secrets[i]
      // counts if secrets matches. A null value or any other lvalue kind gives false.
      if( value instanceof INamedVariable ) {
        String name = UExpressionDumper.getPresentationForExpression( getPath(), value );
        return isSuspicious( name );
      }
      else if( value instanceof FieldAccess ) {
        FieldAccess fieldAccess = (FieldAccess)value;
        String sName = fieldAccess.getField().getName();
        return isSuspicious( sName );
      }
      else if( value instanceof ArrayElementAccess ) {
        ArrayElementAccess arrayElementAccess = (ArrayElementAccess)value;
        // The recursion ends once the array operand is no longer an array element access.
        return isDangerousValue( arrayElementAccess.getArray() );
      }
      return false;
    }

    private ILValue getSuspiciousValueFromExpression( IExpression expression ) {
      // Only an address-of expression with exactly one lvalue operand yields a candidate; for
      // example, p = &password gives password. Every other defining expression yields null.
      if( expression instanceof UnaryOperatorExpression ) {
        UnaryOperatorExpression unaryOperatorExpression = (UnaryOperatorExpression)expression;
        if( unaryOperatorExpression.getOperator().equals( UnaryOperator.ADDRESS ) ) {
          ISimpleExpression[] values = expression.getValues();
          if( values.length == 1 ) {
            if( values[0] instanceof ILValue ) {
              return (ILValue)values[0];
            }
          }
        }
      }

      return null;
    }

    private void findSuspiciousValues( ISingleDefinition definition ) {
      IExpression expression = definition.getDefiningExpression();
      ILValue suspiciousValue = getSuspiciousValueFromExpression( expression );
      // A null candidate fails every instanceof test in isDangerousValue, so nothing is tracked.
      // The isTracked check avoids tracking the same value again on later definitions.
      if( isDangerousValue( suspiciousValue ) && !isTracked( suspiciousValue ) ) {
        track( suspiciousValue );
      }
    }

    private void findSuspiciousValues( IReturnStatement returnStatement ) {
      ISimpleExpression retunedValue = returnStatement.getReturnedValue();
      // Only a returned lvalue whose name matches is tracked; constants and other simple
      // expressions are skipped.
      if( retunedValue instanceof ILValue && isDangerousValue( (ILValue)retunedValue ) ) {
        track( (ILValue)retunedValue );
      }
    }

    /**
     * Tracks values affected by calls to sensitive methods.
     */
    private void findSuspiciousValues( MethodExit methodExit ) {
      IMethodCall methodCall = methodExit.getMethodCall();
      // Values the sensitive method affects are tracked whatever their names, unlike in the other
      // two handlers.
      UAffectedElement.invokeActionOnAffectedElement( _sensitiveMethodMatcher,
                                                      methodCall,
                                                      getState(),
                                                      new AbstractAffectedElementListener() {
                                      
                                                        @Override
                                                        public void performAction( ILValue value, Region region ) {
                                                          track( value, region );
                                                          // Only a ScalarRegion can report a by-ref type; any
                                                          // other kind of region counts as not by-ref.
                                                          boolean isByRef = region instanceof ScalarRegion
                                                                                ? ((ScalarRegion)region).getType()
                                                                                                        .isByRef()
                                                                                    : false;
                                      
                                                          // Looked up in the simulation state of the current
                                                          // path, and may be null when the region has no
                                                          // reference target.
                                                          Region refRegion = USimulationStateReading.getReferenceTarget( getPath()
                                                                                                                        .getSimulationState(),
                                                                                                                         region );
                                      
                                                          // For a by-ref region, the referenced target is
                                                          // tracked too, under the same value, so data reached
                                                          // through the reference is followed. A target that
                                                          // is already tracked is left alone.
                                                          if( isByRef && (refRegion != null) && !isTracked( refRegion ) ) {
                                                            track( value, refRegion );
                                                          }
                                                        }
                                                      } );
    }

    @Override
    protected void findSuspiciousValues( IPathElement element ) {
      // Base handling runs first for every element. The dispatch below adds the three source
      // kinds, and elements of any other type get only the base handling.
      super.findSuspiciousValues( element );

      if( element instanceof ISingleDefinition ) {
        findSuspiciousValues( (ISingleDefinition)element );
      }
      else if( element instanceof IReturnStatement ) {
        findSuspiciousValues( (IReturnStatement)element );
      }
      else if( element instanceof MethodExit ) {
        findSuspiciousValues( (MethodExit)element );
      }
    }
  }
}
