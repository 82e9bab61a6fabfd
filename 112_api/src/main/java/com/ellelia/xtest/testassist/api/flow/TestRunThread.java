package com.ellelia.xtest.testassist.api.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A thread executing test.
 * </p>
 * <p>
 * There are two cases:
 * <ol>
 * <li>(1) A younger thread found within a test, which means the test was affected by
 * concurrency defect.</li>
 * <li>(2) A thread forming a concurrent group along with it's tests.</li>
 * </ol>
 * In case (1), the connection is part of the flow - a thread is created
 * within a main thread. In case (2), the connection is logical.
 * </p><br>
 * <p>
 * Contains list of actual {@code MethodCall}s.
 * </p>
 */
public abstract class TestRunThread extends FlowTreeNode
{

  /** Whether this is the main thread */
  protected final boolean _bMainThread;

  protected final List<MethodCall> _calls = new ArrayList<MethodCall>();

  /** Set in limitsReached() to avoid recursive analysis */
  protected Boolean limitsReached = null;

  /**
   * Constructor.
   */
  protected TestRunThread(long id, TestOrGroup parent, FlowTreeInputData inputData)
  {
    // Without the flag the thread is treated as a child thread, not the main one.
    this(id, false, parent, inputData);
  }

  /**
   * Constructor.
   * 
   * @param bMainThread true if this Thread is main thread, false if
   *          Thread is a child thread (i.e. the main Thread created this
   *          Thread).
   */
  protected TestRunThread(long id, boolean bMainThread, TestOrGroup parent,
      FlowTreeInputData inputData)
  {
    super(id, parent, inputData);
    _bMainThread = bMainThread;
  }

  public boolean isMain()
  {
    return _bMainThread;
  }

  /**
   * @see FlowTreeNode#limitsReached()
   */
  public boolean limitsReached()
  {
    // Cached after the first walk; calls added later do not change the answer.
    if (limitsReached != null)
      return limitsReached;
  	for (MethodCall call : _calls) {
  		if (call.limitsReached()) {
        limitsReached = true;
  			return true;
  		}
  	}
    limitsReached = false;
    return false;
  }
  
  public MethodCall[] getMethodCalls() {
    // Returns a copy, so callers cannot alter the call list through the array.
    return _calls.toArray(new MethodCall[_calls.size()]);
  }

}
