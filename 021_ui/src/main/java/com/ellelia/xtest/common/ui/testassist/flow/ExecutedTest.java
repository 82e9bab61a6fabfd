/*
 * Represents one test run within a suite and holds the threads recorded for it. Its name, location
 * and method info are resolved from the run input data by method id on every call. The before,
 * test and after calls are picked from the main thread's top-level calls by call type.
 */
package com.ellelia.xtest.common.ui.testassist.flow;

import com.ellelia.xtest.common.ui.testassist.JUnitRunInputData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExecutedTest extends FlowTreeNode {

  private final List<TestRunThread> _threads = new ArrayList<TestRunThread>(); 
  private final long _methodId;

  public ExecutedTest( long id, long methodId, Suite parent, JUnitRunInputData inputData ) {
    super( id, parent, inputData );
    _methodId = methodId;
  }

  @Override
  public String getName() {
    return _inputData.getMethodName( _methodId, true );
  }
  
  @Override
  public LocationInfo getLocation() {
    return _inputData.getMethodLocation( _methodId );
  }
  
  /**
   * Returns a copy, so callers cannot change the thread list through it.
   */
  public TestRunThread[] getThreads() {
    return _threads.toArray( new TestRunThread[0] );
  }
  
  public void addThread( TestRunThread thread ) {
    _threads.add( thread );
  }
  
  /**
   * Returns the first thread marked main, in the order added, or null when none is.
   */
  public TestRunThread getMainThread() {
    for( TestRunThread thread : _threads ) {
      if( thread.isMain() ) {
        return thread;
      }
    }
    
    return null;
  }

  public MethodCall getTestCall() {
    List<MethodCall> calls = getTopLevelCalls( MethodCall.CallType.Test );
    return !calls.isEmpty() ? calls.get(0) : null;
  }
  
  public List<MethodCall> getBeforeTestCalls() {
    return getTopLevelCalls( MethodCall.CallType.Before );
  }
  
  public List<MethodCall> getAfterTestCalls() {
    return getTopLevelCalls( MethodCall.CallType.After );
  }
  
  public MethodInfo getTestMethodInfo() {
    return _inputData.getMethodInfo( _methodId );
  }
  
  /**
   * Without a main thread every call-type query gets an empty, unmodifiable list; otherwise a new
   * list in thread order.
   */
  private List<MethodCall> getTopLevelCalls( MethodCall.CallType type ) {
    TestRunThread thread = getMainThread();
    if( thread == null ) {
      return Collections.emptyList();
    }
    
    List<MethodCall> result = new ArrayList<MethodCall>();
    for( MethodCall call : thread.getMethodCalls() ) {
      if( call.getCallType().equals( type ) ) {
        result.add( call );
      }
    }
    
    return result; 
  }
}
