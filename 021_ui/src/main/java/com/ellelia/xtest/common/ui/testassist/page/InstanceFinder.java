package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.ui.testassist.analysis.AbstractPostRunVisitor;
import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;
import com.ellelia.xtest.common.ui.testassist.flow.IArgValue;
import com.ellelia.xtest.common.ui.testassist.flow.MethodCall;

import java.util.ArrayList;
import java.util.List;

/**
 * Finder of objects with given id. Finds returning, throwing and
 * argument passing calls for object given in constructor.
 */
public class InstanceFinder extends AbstractPostRunVisitor {
   /**
    * Only calls related to this object id are collected; visited calls are added to _found.
    */
   private final long _instanceId;
   private final List<MethodCall> _found = new ArrayList<MethodCall>();

   /**
    * @param instanceId id of objects to be found
    */
   public InstanceFinder(long instanceId) {
      _instanceId = instanceId;
   }

   /**
    * Visited method call is added to {@link #getFoundCalls()} list if involves instance id
    * set in constructor.
    * <p>
    * If called node is not method call, than is not added to the list.
    *
    * @param node visited node
    */
   @Override
   public void visit(FlowTreeNode node) {
      if (!(node instanceof MethodCall)) {
         return;
      }

      MethodCall methodCall = (MethodCall)node;
      // Matches when the object is the receiver or the thrown exception.
      if (methodCall.getInstanceId() == _instanceId ||
          methodCall.getExceptionId() == _instanceId)
      {
         _found.add(methodCall);
         return;
      }

      Object result = methodCall.getResult();
      // A result is compared to the id only when it is a Long.
      if (result instanceof Long && (((Long)result)).longValue() == _instanceId) {
         _found.add(methodCall);
         return;
      }

      IArgValue[] aArgs = methodCall.getArguments();
      // Stops at the first matching argument, so each call is recorded at most once.
      for (IArgValue arg : aArgs) {
         if (arg.getObjectId() == _instanceId) {
            _found.add(methodCall);
            return;
         }
      }
   }

   /**
    * All method calls related to object of given id.
    * <p>
    * Do not modify. Array contents not guaranteed to be sorted.
    */
   public MethodCall[] getFoundCalls() {
      // Returns a new array each time, in visiting order.
      return _found.toArray(new MethodCall[_found.size()]);
   }
}
