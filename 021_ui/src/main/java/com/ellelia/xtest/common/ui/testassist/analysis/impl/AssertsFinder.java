package com.ellelia.xtest.common.ui.testassist.analysis.impl;

import com.ellelia.xtest.common.ui.testassist.analysis.AbstractPostRunVisitor;
import com.ellelia.xtest.common.ui.testassist.analysis.AbstractPostRunVisitorResult;
import com.ellelia.xtest.common.ui.testassist.analysis.HintsBuilder;
import com.ellelia.xtest.common.ui.testassist.flow.ClassInfo;
import com.ellelia.xtest.common.ui.testassist.flow.ExecutedTest;
import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;
import com.ellelia.xtest.common.ui.testassist.flow.MethodCall;
import com.ellelia.xtest.common.ui.testassist.flow.MethodInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Visitor looking for too many or too few asserts in test methods.
 * Note that one assert may have multiple calls inside (it may have sub-calls).
 */
public class AssertsFinder extends AbstractPostRunVisitor {

  /**
   * A test with more asserts than this is reported; exactly 10 is accepted.
   */
  private static final int MAX_ASSERT_COUNT = 10;

  public void visit( FlowTreeNode aNode ) {
    if( !(aNode instanceof ExecutedTest) ) {
      return;
    }
    ExecutedTest test = (ExecutedTest)aNode;
    MethodCall call = test.getTestCall();
    if( call == null ) {
      return;
    }

    /* Skip tests that threw an exception; such exceptions are reported
     * by another visitor.
     */
    if( call.getExceptionId() > 0 ) {
      return;
    }

    long testClassId = test.getTestMethodInfo().getClassId();

    // find asserts called within the test method
    List<MethodCall> asserts = findAsserts( call, testClassId, 1 );
    int count = asserts.size();

    // report if none or too many
    if( count <= 0 || count > MAX_ASSERT_COUNT ) {
      submit( new AssertsFinderResult( call, count ) );
    }
  }

  /**
   * Find asserts within a method call.
   * @param aCall call to look for asserts within
   * @param aTestClassId id of test-class
   * @param aNestLevel nested level
   * @return list of asserts found
   */
  private static List<MethodCall> findAsserts( MethodCall aCall,
                                               long aTestClassId,
                                               int aNestLevel ) {
    MethodInfo callMethodInfo = aCall.getMethodInfo();
    if( callMethodInfo == null ) {
      return Collections.emptyList();
    }

    /* Each call into a class other than the test class increases the
     * nesting level; the search stops once the level exceeds 3.
     */
    long callClassId = callMethodInfo.getClassId();
    // Calls inside the test class itself never add to the level, so helper methods in the test
    // class are searched to any depth.
    if( callClassId != aTestClassId ) {
      aNestLevel++;
      // Example: test, then a helper in class A, then class B, then class C. The levels become 2,
      // 3 and 4, so class C and anything below it is not searched.
      if( aNestLevel > 3 ) {
        return Collections.emptyList();
      }
    }

    List<MethodCall> result = new ArrayList<MethodCall>();
    for( MethodCall subCall : aCall.getSubCalls() ) {
      // check if asserts
      MethodInfo methodInfo = subCall.getMethodInfo();
      ClassInfo classInfo = subCall.getActualClassInfo();
      if( classInfo == null || methodInfo == null ) {
        continue;
      }
      // Decided by the actual runtime class, so a call to an assert inherited through a test class
      // that extends TestCase is seen as TestCase only if the runtime class name matches.
      if( isAssert( classInfo.getName(), methodInfo.getName() ) ) {
        result.add( subCall );
        // Calls below an assert are not searched, so one assert counts once even if it makes inner
        // calls.
        continue;
      }

      // The level is passed by value, so a raise in one branch does not affect the other
      // sub-calls.
      result.addAll( findAsserts( subCall, aTestClassId, aNestLevel ) );
    }

    return result;
  }

  /**
   * Test if asserts.
   * @param aClassName class-name to test
   * @param aMethodName method-name to test
   * @return <code>true</code> if calling Assert or if calling TestCase.fail
   */
  private static boolean isAssert( String aClassName, String aMethodName ) {
    if( !("junit.framework.Assert".equals( aClassName )
          || "org.junit.Assert".equals( aClassName )
          || "junit.framework.TestCase".equals( aClassName )) ) {
      return false;
    }
    // Any method whose name starts with "assert" counts, as well as "fail".
    if( !(aMethodName.startsWith( "assert" )
          || "fail".equals( aMethodName )) ) {
      return false;
    }
    return true;
  }

  /**
   * Asserts result.
   */
  private static class AssertsFinderResult extends AbstractPostRunVisitorResult {

    private final MethodCall _call;
    private final int _assertCount;

    /**
     * Create new result.
     * @param aCall method-call whose log to show
     * @param aAssertCount number of asserts found in the test
     */
    AssertsFinderResult( MethodCall aCall, int aAssertCount ) {
      super( CATEGORY_GOOD_PRACTICES );
      _call = aCall;
      _assertCount = aAssertCount;
    }

    @Override
    public String getMessage() {
      // A count of zero or less gives the missing-assertion message; anything else means the count
      // was above the maximum.
      if( _assertCount <= 0 ) {
        return "No assertions used in test.";
      } else {
        return "Too many assertions used in test: " + _assertCount;
      }
    }

    @Override
    public FlowTreeNode getNode() {
      return _call;
    }

    @Override
    protected void buildHints( HintsBuilder aHintsBuilder ) {
      if( _assertCount <= 0 ) {
        String desc = "JUnit tests should include at least one assertion. This makes the tests more robust, and using assert with messages provide the developer a clearer idea of what the test does.";
        aHintsBuilder.paragraph( desc );
        aHintsBuilder.example( "" +
            "    public class Foo extends TestCase {\n" +
            "        public void testSomething() {\n" +
            "            Bar b = findBar();\n" +
            "            // This is better than having a NullPointerException\n" +
            "            // assertNotNull(\"bar not found\", b);\n" +
            "            b.work();\n" +
            "        }\n" +
            "    }" );
        aHintsBuilder.source( "http://pmd.sourceforge.net/pmd-4.3.0/rules/junit.html" );
      } else {
        String desc = "If multiple assertions are used within one test method, it might be hard to tell which of them caused a test failure. This is especially common when tests are executed as part of continuous integration process. If the problem cannot be reproduced on a developer's machine (as may be the case if the problem is caused by environmental issues) fixing the problem may be difficult and time-consuming.";
        aHintsBuilder.subtitle( "Minimize assertions in each test" );
        aHintsBuilder.paragraph( desc );
        aHintsBuilder.source( "http://tdd-notes.example/2013/12/24/test-driven-development-tdd-best-practices-using-java-examples-2/" );
      }
    }

  }
}
