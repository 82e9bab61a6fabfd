/*
 * Represents a suite node of the flow tree tied to a class id, holding nested child suites, tests
 * or test groups, and before-class and after-class method calls. Getters return new arrays built
 * from these lists. hasData searches the whole subtree through child suites. limitsReached checks
 * only this suite's own tests and calls, and it caches its answer. Location and qualified name are
 * looked up from the input data by the class id.
 */
package com.ellelia.xtest.testassist.api.flow;

import com.ellelia.xtest.testassist.api.flow.info.ClassInfo;
import com.ellelia.xtest.testassist.api.flow.info.LocationInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A suite can be either class or method.
 */
public abstract class Suite extends FlowTreeNode
{
  /** The id of a class which gave rise to this suite */
  protected final long _classId;

  /** Set in limitsReached() to avoid recursive analysis */
  protected Boolean limitsReached = null;

  /**
   * Child suites are visited recursively by hasData, but limitsReached does not look at them.
   */
  protected final List<Suite> _childSuites = new ArrayList<Suite>();
  protected final List<TestOrGroup> _tests = new ArrayList<TestOrGroup>();
  protected final List<MethodCall> _beforeClass = new ArrayList<MethodCall>();
  protected final List<MethodCall> _afterClass = new ArrayList<MethodCall>();

  /**
   * Constructor.
   */
  protected Suite(long id, long classId, FlowTreeInputData inputData)
  {
    // Suites are created with a null parent, so their nesting is kept only in _childSuites.
    super(id, null, inputData);
    _classId = classId;
  }

  /**
   * Returns true if this suite or any nested child suite has a test, a before-class call or an
   * after-class call. Child suites are checked depth-first, and the first one that has data ends
   * the search.
   */
  public boolean hasData()
  {
    Iterator<Suite> iterator = _childSuites.iterator();
    while (iterator.hasNext()) {
      Suite childSuite = iterator.next();
      if (childSuite.hasData())
        return true;
    }
    return !_tests.isEmpty() || !_beforeClass.isEmpty() || !_afterClass.isEmpty();
  }

  public void addChildSuite(Suite suite)
  {
    _childSuites.add(suite);
  }

  public Suite[] getChildSuites()
  {
    return _childSuites.toArray(new Suite[_childSuites.size()]);
  }

  /**
   * Returns the list of all {@code ExecutedTest}s in subtree under this suite.
   */
  public ExecutedTest[] getTests()
  {
    // Joins each entry's getTests() list in order, so a group adds all of its tests and the result
    // can be longer than getTestOrGroups().
    List<ExecutedTest> tests = new ArrayList<ExecutedTest>();
    for (TestOrGroup tog : _tests) {
      tests.addAll(tog.getTests());
    }
    return tests.toArray(new ExecutedTest[tests.size()]);
  }

  public TestOrGroup[] getTestOrGroups()
  {
    return _tests.toArray(new TestOrGroup[_tests.size()]);
  }

  public MethodCall[] getBeforeClass()
  {
    return _beforeClass.toArray(new MethodCall[_beforeClass.size()]);
  }

  public MethodCall[] getAfterClass()
  {
    return _afterClass.toArray(new MethodCall[_afterClass.size()]);
  }

  /**
   * @see FlowTreeNode#limitsReached()
   */
  public boolean limitsReached()
  {
    // Once this cached value is set it is never cleared, so nodes added after the first call do
    // not change the answer.
    if (limitsReached != null)
      return limitsReached;
    for (TestOrGroup tog : _tests) {
      if (tog.limitsReached()) {
        limitsReached = true;
        return true;
      }
    }
    for (MethodCall call : _beforeClass) {
      if (call.limitsReached()) {
        limitsReached = true;
        return true;
      }
    }
    for (MethodCall call : _afterClass) {
      if (call.limitsReached()) {
        limitsReached = true;
        return true;
      }
    }
    limitsReached = false;
    return false;
  }

  @Override
  public LocationInfo getLocation()
  {
    return _inputData.getClassLocation(_classId);
  }

  /**
   * @see FlowTreeNode#getQName()
   */
  public String getQName()
  {
    ClassInfo classInfo = _inputData.getClassInfo(_classId);
    // Uses getName() when the input data holds no ClassInfo for _classId.
    return classInfo != null ? classInfo.getName() : getName();
  }

}
