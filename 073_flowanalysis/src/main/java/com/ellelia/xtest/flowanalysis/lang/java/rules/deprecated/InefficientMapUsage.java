/*
 * Base for rules about map usage, with default state "valid". Assertion matches a call accepted by
 * its matcher whose first argument is an lvalue, and asserts that key is valid. Initialization
 * matches the exit of a matched call and sets the invalid state on the variable the call defines.
 * Both fragments pin the shared _ruleContext to the first target object they see, so later calls
 * on another object do not match. reset clears the context, and getErrorMessage puts it into the
 * message.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * The abstract class for rules corresponding to inefficient usages
 * of {@link java.util.Map} interfaces in Java
 */
public abstract class InefficientMapUsage extends FlowAnalysisRule
{

  /**
   * Shared by both inner fragments; it is null until the first match. getErrorMessage needs it set
   * unless the context is a this reference.
   */
  private ITyped _ruleContext = null;

  /**
   * Creates new instance of this rule
   * @param parameters
   */
  protected InefficientMapUsage( ParameterizableMap parameters )
  {
    super( "valid", parameters );
  }

  /**
   * Creates assertion instance of rule fragment.
   */
  protected final class Assertion extends ValidatingAssertionRuleFragment
  {

    private final IMethodCallMatcher _method;

    public Assertion( final String sMessage, IMethodCallMatcher method )
    {
      super( sMessage );
      _method = method;
    }

    @Override
    public synchronized boolean match( Object object, FlowPath path )
    {
      object = RulesUtil.getElement( object );
      if( !(object instanceof IMethodCall) ) {
        return false;
      }
      IMethodCall methodCall = (IMethodCall)object;
      if( !_method.match( methodCall, methodCall.getSourceDescriptor().getTargetMethod() ) ) {
        return false;
      }
      // The matched call must have at least one argument; a key that is not an lvalue, such as a
      // constant, does not match.
      ISimpleExpression keyValue = methodCall.getBinaryDescriptor().getParameters()[0];
      if( !(keyValue instanceof ILValue) ) {
        return false;
      }
      // The first match fixes the map; a call on a different target object returns false.
      if( _ruleContext == null ) {
        _ruleContext = methodCall.getBinaryDescriptor().getTargetObject();
      }
      else if( !methodCall.getBinaryDescriptor().getTargetObject().equals(
                                                                           _ruleContext ) ) {
        return false;
      }
      // The key argument is asserted valid against the default state "valid".
      assertValid( keyValue );
      return true;
    }
  }

  /**
   * Initialization rule fragment
   */
  protected final class Initialization extends ValidInvalidInitializationRuleFragment
  {

    private final IMethodCallMatcher _method;

    public Initialization( final String sMessage, IMethodCallMatcher method )
    {
      super( sMessage );
      _method = method;
    }

    @Override
    public synchronized boolean match( Object object, FlowPath path )
    {
      object = RulesUtil.getElement( object );
      if( !(object instanceof MethodExit) ) {
        return false;
      }
      final MethodExit methodCallExit = (MethodExit)object;
      final IMethodCall methodCall = methodCallExit.getMethodCall();
      // The exit's own target method is passed to the matcher, unlike Assertion, which uses the
      // source descriptor.
      if( !_method.match( methodCall, methodCallExit.getTargetMethod() ) ) {
        return false;
      }
      if( _ruleContext == null ) {
        _ruleContext = methodCall.getBinaryDescriptor().getTargetObject();
      }
      else if( !methodCall.getBinaryDescriptor().getTargetObject().equals(
                                                                           _ruleContext ) ) {
        return false;
      }
      // The variable defined at the call exit receives the invalid state.
      setInvalidState( methodCallExit.getDefinedVariable() );
      return true;
    }
  }

  @Override
  public boolean usesSlices()
  {
    return true;
  }

  @Override
  public void reset()
  {
    // The shared context is cleared before the fragments are reset, so the next analysis can pin a
    // new map.
    _ruleContext = null;
    super.reset();
  }

  @Override
  public String getErrorMessage( IViolation violation, String pointTrackedVariables )
  {
    String mapName;
    // A this reference uses a fixed message name; any other context is quoted, so a map held in m
    // appears as "m". This name is the only argument passed to the message pattern.
    if( _ruleContext instanceof ThisReference ) {
      mapName = Messages.InefficientMapUsage_THIS_MAP_NAME;
    }
    else {
      mapName = '"' + _ruleContext.toString() + '"';
    }
    return (getErrorMessage( violation, new Object[] { mapName } ));
  }
}
