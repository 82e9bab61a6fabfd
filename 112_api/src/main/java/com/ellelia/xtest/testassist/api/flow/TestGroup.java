package com.ellelia.xtest.testassist.api.flow;

import com.ellelia.xtest.testassist.api.flow.info.LocationInfo;
import com.ellelia.xtest.testassist.api.flow.info.MethodInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>A group of concurrent unit tests.</p>
 */
public class TestGroup extends TestOrGroup
{
  String _name;
  
  /** Tests executed within this group */
  List<ExecutedTest> _tests = new ArrayList<ExecutedTest>();

  /** Threads formed in a "before" phase (eg. {@code setUpBeforeClass}) */ 
  List<TestRunThread> _beforeThreads = new ArrayList<TestRunThread>();

  /**
   * The name is stored as given; getName returns it without a null check.
   */
  public TestGroup(long groupId, String name, FlowTreeNode parent, FlowTreeInputData inputData)
  {
    super(groupId, parent, inputData);
		_name = name;
  }

	@Override
	public String getName()
	{
		return _name;
	}

	/**
	 * @see FlowTreeNode#getLocation()
	 */
  @Override
  public LocationInfo getLocation()
  {
    // XXX sensible default?
    return _tests.size() > 0 ? _tests.get(0).getLocation() : null;
  }

  /**
   * @see TestOrGroup#getTestMethodInfo()
   */
  @Override
  public MethodInfo getTestMethodInfo()
  {
    // XXX sensible default?
    return _tests.size() > 0 ? _tests.get(0).getTestMethodInfo() : null;
  }

  /**
   * @see TestOrGroup#limitsReached()
   */
  @Override
  public boolean limitsReached()
  {
    // Not cached, unlike Suite and TestRunThread; each call walks every test again and stops at
    // the first one over its limits.
    for (ExecutedTest test : _tests) {
      if (test.limitsReached()) {
        return true; 
      }
    }
    return false;
  }

  @Override
  public List<ExecutedTest> getTests()
  {
    // Returns the live list, so changes made by the caller alter this group.
    return _tests;
  }

  public void addTest(ExecutedTest currentTest)
  {
    _tests.add(currentTest);
  }

  /**
   * Returns threads formed in a "before" method (eg. {@code setUpBeforeClass})
   * 
   * @return A list (possibly empty, but never {@code null})
   */
  public List<TestRunThread> getBeforeThreads() {
    // The live list is returned, so callers see and can change later additions.
    return _beforeThreads;
  }

  public void addBeforeThread(TestRunThread currentThread) {
    _beforeThreads.add(currentThread);
  }

}
