/*
 * Flags tests that change static state by calling a static setter from a method of the test's own
 * class. The traverser calls preVisitTest, then visit for every node of the test, then
 * postVisitTest. The pending-setter map is shared across these calls and is reset at the start of
 * each test. During visit each qualifying setter call is recorded, or dropped when its argument is
 * null or "false". postVisitTest then submits one result per setter still recorded, pointing at
 * the method that called it.
 */
package com.ellelia.xtest.common.ui.testassist.analysis.impl;

import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.ui.testassist.analysis.AbstractPostRunVisitor;
import com.ellelia.xtest.common.ui.testassist.analysis.AbstractPostRunVisitorResult;
import com.ellelia.xtest.common.ui.testassist.flow.ExecutedTest;
import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;
import com.ellelia.xtest.common.ui.testassist.flow.IArgValue;
import com.ellelia.xtest.common.ui.testassist.flow.MethodCall;
import com.ellelia.xtest.common.ui.testassist.flow.MethodInfo;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class StaticSettersFinder extends AbstractPostRunVisitor {

  private long _testClassId;
  /**
   * Keyed by setter method id, so each setter yields at most one result per test; the value is the
   * latest recorded call.
   */
  private final Map<Long, MethodCall> _staticSetters = new HashMap<Long, MethodCall>();

  @Override
public void preVisitTest( ExecutedTest test ) {
    super.preVisitTest(test);
    _staticSetters.clear();
    // Setters count only when their calling method belongs to the same class as this test method.
    _testClassId = test.getTestMethodInfo().getClassId();
  }

  @Override
public void visit( FlowTreeNode node ) {
    if( !(node instanceof MethodCall) ) {
      return;
    }

    MethodCall call = (MethodCall)node;

    MethodCall parentCall = getParentCall(call);
    if( null == parentCall ) {
      // we look only for static setters performed in test method
      return;
    }
    
    if( _testClassId != parentCall.getMethodInfo().getClassId() ) {
      // we're only interested in this class static setters
      return;
    }

    if( !isStaticSetter(call) ) {
      // static setter is only static method with name starting with 'set', 
      // and with one argument
      return;
    }

    // isStaticSetter has ensured exactly one argument, so index 0 exists.
    IArgValue arg = call.getArguments()[0];
    long methodId = call.getMethodInfo().getId();

    // Order matters: setFlag(true) then setFlag(false) leaves no entry and no report, while
    // setFlag(false) then setFlag(true) is reported. A reference argument has a null text value,
    // so it is recorded like any non-false value.
    if( arg.isNull() || "false".equals(arg.getValue()) ) {
      // we assume that resetting static state is not dangerous
      _staticSetters.remove(methodId); // we matched with setMethod(true)
      return;
    }

    // store setter under key with method ID. This will prevent duplications
    // when same method appears twice in parent call sub-tree.
    _staticSetters.put(methodId, call);
  }

  @Override
public void postVisitTest( ExecutedTest test ) {
    super.postVisitTest(test);
    if( _staticSetters.isEmpty() ) {
      return;
    }

    // Iterates over a snapshot array of the map's values; each result uses the setter's caller as
    // its node.
    for( MethodCall setterCall : _staticSetters.values().toArray( new MethodCall[0] ) ) {
      MethodCall topCall = getParentCall(setterCall);
      
      if( null != topCall ) {
        submit( new StaticSetterFinderResult(topCall, setterCall) );
      }
      else {
        Logger.getLogger().warn( "Cannot find top-call for: " + setterCall );
      }
    }
  }
  
  private static MethodCall getParentCall( MethodCall call ) {
    FlowTreeNode node = call.getParent();
    if( node instanceof MethodCall ) {
      return (MethodCall)node;
    }

    return null;
  }

  /**
   * Accepts names like setX ('set' plus an upper-case fourth character) and rejects set, settle
   * and setup; the length check keeps charAt(3) in range.
   */
  private static boolean isStaticSetter( MethodCall call ) {
    MethodInfo methodInfo = call.getMethodInfo();
    if( !Modifier.isStatic(methodInfo.getModifier()) ) {
      return false;
    }
    
    String name = methodInfo.getName();
    if( 4 > name.length() ) {
      return false;
    }
    
    if( !name.startsWith( "set" ) ) {
      return false;
    }

    if( !Character.isUpperCase(name.charAt(3)) ) {
      return false;
    }

    if( 1 != call.getArguments().length ) {
      return false;
    }

    return true;
  }
  
  /**
   * The calling method is the result's node and the setter is listed as its only important node.
   */
  private static class StaticSetterFinderResult extends AbstractPostRunVisitorResult {

    private final MethodCall _testMethod;
    private final MethodCall _staticSetter;

    StaticSetterFinderResult( MethodCall testMethod, MethodCall staticSetter ) {
      super( "Test isolation" );
      
      _testMethod = testMethod;
      _staticSetter = staticSetter;
    }
    
    public FlowTreeNode getNode() {
      return _testMethod;
    }
    
    public String getMessage() {
      return NLS.getFormatted( 
        "Static setter method ''{0}'' was called during test run: ''{1}''. " +
        "This may affect the state of your test environment", 
        _staticSetter.getMethodInfo().getName(), 
        _testMethod.getName() );
    }
    
    @Override
    public FlowTreeNode[] getImportantNodes() {
      return new FlowTreeNode[] { _staticSetter };
    }
  }
}
