package com.ellelia.xtest.common.ui.testassist.flow;

import com.ellelia.xtest.common.ui.testassist.JUnitRunInputData;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents thread executing tests.
 * <p>
 * Contains list of children method calls executed by tested app on this thread.
 */
public class TestRunThread extends FlowTreeNode {
   private final String _sName;
   private final boolean _bMainThread;
   private final List<MethodCall> _calls = new ArrayList<MethodCall>();

   /**
    * Convenience constructor for threads that are not the main thread.
    */
   public TestRunThread(long id, String sName, ExecutedTest parent, JUnitRunInputData inputData) {
      this(id, sName, false, parent, inputData);
   }

   public TestRunThread(long id, String sName, boolean bMainThread, ExecutedTest parent,
                        JUnitRunInputData inputData)
   {
      super(id, parent, inputData);
      _sName = sName;
      // The main-thread flag is fixed at construction; isMain only reports it.
      _bMainThread = bMainThread;
   }

   public boolean isMain() {
      return _bMainThread;
   }

   @Override
   public String getName() {
      return _sName;
   }

   /**
    * Returns array of children method calls executed on this thread.
    * <p>
    * Changes in this array do not affect method call hierarchy.
    */
   public MethodCall[] getMethodCalls() {
      // Copies the list into a fresh array, so callers can reorder or clear it without touching
      // this thread's calls.
      return _calls.toArray(new MethodCall[0]);
   }

   /**
    * Appends new method call at the end of this threads method call list.
    */
   public void addCall(MethodCall call) {
      // Order of addition is the order getMethodCalls returns, so callers must add calls in
      // execution order.
      _calls.add(call);
   }
}
