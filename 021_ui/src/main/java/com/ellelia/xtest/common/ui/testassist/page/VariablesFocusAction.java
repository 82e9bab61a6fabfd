/*
 * Context-menu action for the variables tree that asks AssistantCore to enter the InstanceFocused
 * state for the object behind the selected node. The object id comes from the node's MethodCall
 * and depends on the node type. The action is enabled and visible only when a single
 * VariablesTreeNode is selected and that id is positive. run checks both conditions again and logs
 * a warning instead of acting when either fails.
 */
package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.ui.actions.ParasoftSelectionAction;
import com.ellelia.xtest.common.ui.testassist.AssistantCore;
import com.ellelia.xtest.common.ui.testassist.AssistantState;
import com.ellelia.xtest.common.ui.testassist.flow.IArgValue;
import com.ellelia.xtest.common.ui.testassist.flow.MethodCall;

public class VariablesFocusAction extends ParasoftSelectionAction {

   public VariablesFocusAction() {
      setLabel( "Focus On" );
   }

   @Override
   public boolean isVisible() {
      return isEnabled();
   }

   @Override
   public boolean isEnabled() {
      Object selectedNode = getSingleSelection();
      if( !(selectedNode instanceof VariablesTreeContentProvider.VariablesTreeNode) ) {
         return false;
      }

      VariablesTreeContentProvider.VariablesTreeNode varTreeNode = (VariablesTreeContentProvider.VariablesTreeNode)selectedNode;
      // An id of zero or less means there is nothing to focus; getInstanceId returns -1 for node
      // types that carry no object.
      if( getInstanceId( varTreeNode ) > 0 ) {
         return true;
      }

      return false;
   }

   @Override
   public void run() {
      Object selectedNode = getSingleSelection();
      if( !(selectedNode instanceof VariablesTreeContentProvider.VariablesTreeNode) ) {
         Logger.getLogger().warn( "Focus action on variables tree node failed. Null or unrecognized selection. " +
                                  "Instance of VariablesTreeNode expected." );
         return;
      }

      VariablesTreeContentProvider.VariablesTreeNode varTreeNode = (VariablesTreeContentProvider.VariablesTreeNode)selectedNode;
      long instanceId = getInstanceId( varTreeNode );
      if( instanceId <= 0 ) {
         Logger.getLogger().warn( "Focus action on variables tree node failed. No instance to focus on." );
         return;
      }

      AssistantCore.getInstance()
         .requestState( AssistantState.InstanceFocused, new InstanceFocusInputData( instanceId, true ) );
   }

   /**
    * Maps node type to object id: ThisValue gives the receiver's instance id, OutcomeValue gives
    * the result only if it is a Long (a String result, for example, yields -1), and ExceptionValue
    * gives the exception id. ArgumentsValue gives the object id of the argument at the node's
    * index, which requires such nodes to be ArgumentNode instances.
    */
   private long getInstanceId( VariablesTreeContentProvider.VariablesTreeNode varTreeNode ) {
      MethodCall methodCall = varTreeNode.getMethodCall();
      switch( varTreeNode.getType() ){
         case ThisValue:
            return methodCall.getInstanceId();
         case OutcomeValue: {
            Object result = methodCall.getResult();
            if( result instanceof Long ) {
               return (Long)result;
            }
            return -1;
         }
         case ExceptionValue:
            return methodCall.getExceptionId();
         case ArgumentsValue: {
            int argIdx = ((VariablesTreeContentProvider.ArgumentNode)varTreeNode).getArgumentIdx();
            IArgValue arg = methodCall.getArguments()[argIdx];
            return arg.getObjectId();
         }
         default:
            return -1;
      }
   }
}
