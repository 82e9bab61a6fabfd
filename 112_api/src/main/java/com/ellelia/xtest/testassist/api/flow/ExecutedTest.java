package com.ellelia.xtest.testassist.api.flow;

import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.testassist.api.TestAssistException;
import com.ellelia.xtest.testassist.api.flow.info.ExceptionInfo;
import com.ellelia.xtest.testassist.api.flow.info.LocationInfo;
import com.ellelia.xtest.testassist.api.flow.info.MethodInfo;
import com.ellelia.xtest.testcases.api.ITestIdentifierService;
import com.ellelia.xtest.testcases.api.TestLocationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Description of a single executed test case for a set of method call abstractions.
 */
public abstract class ExecutedTest extends TestOrGroup {

  protected final long _methodId;
  protected final long _exceptionId;
  protected final String _framework;
  protected final List<TestRunThread> _threads = new ArrayList<TestRunThread>();
  protected boolean _started;
  protected Boolean limitsReached = null;
  private String _testId = null;
  
  /**
   * Creates full description of an executed test case. 
   * @param methodId Id of a method under test, if positive, otherwise start streaming event
   * not received. 
   * @param exceptionId Id of an exception occurring during execution or negative if no exception
   * occurred during a single run.
   * @param framework The unit test framework.
   * @param inputData The input data.
   */
  protected ExecutedTest( long id, long methodId, long exceptionId, String framework, FlowTreeNode parent, FlowTreeInputData inputData ) {
    super( id, parent, inputData );
    _methodId = methodId;
    _exceptionId = exceptionId;
    // A non-positive method id means the start streaming event never arrived, so the test counts
    // as not started.
    _started = _methodId > 0;
    _framework = framework;
  }

  /**
   * Returns location of a method under test.
   * @return Location of a method under test.
   */
  @Override
  public LocationInfo getLocation() {
    return _inputData.getMethodLocation( _methodId );
  }

  /**
   * Returns all threads used during execution of this test case. 
   * @return Array of all threads active during execution of this test case.
   */
  public TestRunThread[] getThreads() {
    // Returns a copy, so callers cannot change the thread list through the array.
    return _threads.toArray( new TestRunThread[0] );
  }
  
  /**
   * Returns the main thread used during execution of this test case. 
   * @return The main thread used during execution of this test case or 
   * <code>null</code> if such thread couldn't be found.
   */
  public TestRunThread getMainThread() {
    for( TestRunThread thread : _threads ) {
      // The first thread flagged as main wins; any later main threads are ignored.
      if( thread.isMain() ) {
        return thread;
      }
    }
    return null;
  }

  /**
   * Returns top level test call for this test.
   * @return <code>MethodCall</code> representing the test method under test or
   * <code>null</code> if such method couldn't be found.
   */
  public MethodCall getTestCall() {
    List<MethodCall> topLevelCalls = getTopLevelCalls( MethodCall.CallType.Test );
    // Only the first top level Test call is returned, even when the main thread holds several.
    return topLevelCalls.isEmpty()? null : topLevelCalls.get( 0 );
  }
  
  /**
   * Returns top level before test calls for this test.
   * @return List of <code>MethodCall</code> representing the before test calls.
   * Guaranteed to be not <code>null</code>.
   */
  public List<MethodCall> getBeforeTestCalls() {
    return getTopLevelCalls( MethodCall.CallType.Before );
  }
  
  /**
   * Returns top level after test calls for this test.
   * @return List of <code>MethodCall</code> representing the after test calls.
   * Guaranteed to be not <code>null</code>.
   */
  public List<MethodCall> getAfterTestCalls() {
    return getTopLevelCalls( MethodCall.CallType.After );
  }

  /**
   * Returns information about a method under test.
   * @return Information about a method under test.
   */
  @Override
  public MethodInfo getTestMethodInfo() {
    return _inputData.getMethodInfo( _methodId ); 
  }
  
  /**
   * Returns <code>true</code> if streaming for this test had already started. 
   * @return Flag indicating that streaming for this test had already started. 
   */
  public boolean isStarted() {
    return _started;
  }

  /**
   * Returns this single test case. 
   * @return This single test case. 
   */
  @Override
  public List<ExecutedTest> getTests() {
    return Collections.singletonList( this );
  }

  /**
   * Return {@code true} if max depth or number of calls has been reached during the recording.
   * @return Flag indicating that max depth or number of calls has been reached during the recording.
   */
  @Override
  public boolean limitsReached() {
    // The result is cached on first use; threads added later do not change a cached value.
    if( limitsReached != null ) {
      return limitsReached.booleanValue();
    }
    for( TestRunThread thread : _threads ) {
      if( thread.limitsReached() ) {
        // Stops at the first thread over its limits, since one is enough to mark the whole test.
        limitsReached = true;
        return true;
      }
    }
    limitsReached = false;
    return false;
  }

  public void setLimitsReached() {
    // Forces the flag on, and the thread scan in limitsReached() is then skipped.
    limitsReached = true;
  }

  /**
   * Returns exception information for the exception that caused this test to fail.
   * @return Exception information for the exception that caused this test to fail or
   * <code>null</code> if the test passed successfully.
   */
  public ExceptionInfo getExceptionInfo() {
    // A negative id is passed through unchanged and normally finds no entry, giving null.
    return  _inputData.getExceptionInfo( _exceptionId );
  }

  /**
   * Returns the framework used by this test.
   */
  public String getFramework() {
    return _framework;
  }

  /**
   * Returns recognizable name for the test method.
   * @return Recognizable name for the test method.
   */
  public String getTestMethodName() {
    MethodInfo methodInfo = _inputData.getMethodInfo( _methodId );
    if( methodInfo == null ) {
      // Without method info there is nothing to format, so callers must handle a null name.
      return null;
    }
    return _inputData.getInfoDisplay().format( methodInfo, false, false, false );
  }

  /**
   * Returns the test id. If none exists, compute and return.
   * @return A non-<code>null</code> string representing the test id.
   * @throws TestAssistException If the test id couldn't be computed.
   */
  synchronized
  public String getTestId() throws TestAssistException {
    // Synchronized so concurrent callers compute the id once and all see the same cached value.
    if( _testId == null ) {
      final LocationInfo testLocation = this.getLocation();
      if( testLocation == null ) {
        throw new TestAssistException( "Failed to compute test id. Executed test has a null location." );
      } 
      
      // The service is looked up on every cache miss, so an id can still be computed once the
      // service becomes available later.
      final ITestIdentifierService testIdCreator = ServiceUtil.getService( ITestIdentifierService.class );
      if( testIdCreator == null ) {
        throw new TestAssistException( "Failed to compute test id. ITestIdCreatorService instance not found." );
      }
      
      final IFile testCodeFile = testLocation.getFile();
      // A missing file still allows an id; project and file name are then passed as null.
      final String projectName = testCodeFile == null? null : testCodeFile.getProjectName();
      final String fileName = testCodeFile == null? null : testCodeFile.getName();
      // Throws NullPointerException if this test has no enclosing Suite.
      final String fullClassName = this.getSuite().getQName();

      String methodName = getRawName();
      // Prefers the raw name; the formatted display name is used only when no raw name exists.
      if( methodName == null ) {
        // fall back to the formatted test method name
        methodName = getTestMethodName(); 
      }

      String computedTestId = testIdCreator.createTestId( new TestLocationInfo( projectName, fileName, fullClassName, methodName ) );
      if( computedTestId == null ) {
        throw new TestAssistException( "Failed to compute test id." );
      }
      // A failed computation caches nothing, so the next call tries again.
      _testId = computedTestId;
    }
    
    return _testId;
  }

  protected abstract String getRawName();

  /**
   * Return all top level calls, ie test, before test or after test calls,
   * of the given type.
   */
  private List<MethodCall> getTopLevelCalls( MethodCall.CallType type ) {
    TestRunThread mainThread = getMainThread();
    if( mainThread == null ) {
      // Without a main thread there are no top level calls, so an empty list keeps the non-null
      // promise.
      return Collections.emptyList();
    }
    List<MethodCall> calls = new ArrayList<MethodCall>();
    // Only direct calls of the main thread are scanned; nested calls and other threads are
    // skipped.
    for( MethodCall tmpCall : mainThread.getMethodCalls() ) {
      if( tmpCall.getCallType().equals( type ) ) {
        calls.add( tmpCall );
      }
    }
    return calls;
  }
}
