/*
 * Rule fragment that, when a call matching a method template exits, takes the call's receiver as
 * the source and the variable the call defines as the destination of the "invalid" state.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;

public class PropagationFromTargetObjectToDefinedVariable extends PropagationRuleFragment {

  private final IMethodCallMatcher _methodTemplate;

  public PropagationFromTargetObjectToDefinedVariable(String sMessage, IMethodCallMatcher method) {
    super( sMessage, new GetStateController( "invalid" ), new SetStateController( "invalid" ) );
    _methodTemplate = method; 
  }

  @Override
  public boolean match( Object obj, FlowPath path ) {
    // The object is unwrapped first; anything other than a method exit does not match.
    obj = RulesUtil.getElement( obj );
    if( !(obj instanceof MethodExit) ) {
      return false;
    }
    MethodExit methodCallExit = (MethodExit)obj;

    IMethodCall methodCall = methodCallExit.getMethodCall();
    if( !_methodTemplate.match( methodCall, methodCallExit.getTargetMethod() ) ) {
      return false;
    }

    // Both controllers record their object only after the template matched, so a failed match
    // leaves them untouched.
    _getStateController.addMatchedObject( methodCall.getBinaryDescriptor().getTargetObject() );
    _setStateController.addMatchedObject( methodCallExit.getDefinedVariable() );
    return true;
  }

}
