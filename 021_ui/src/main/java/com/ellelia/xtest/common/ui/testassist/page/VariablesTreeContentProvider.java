/*
 * Builds a two-level tree that describes one recorded method call. getElements turns a MethodCall
 * input into category nodes, adding each one only when the call holds that data. getChildren
 * expands a category into value nodes, and hasChildren repeats the same tests so that expansion
 * matches what getChildren returns. Nodes keep a reference to the MethodCall rather than copies of
 * its data, so every later query reads the call again.
 */
package com.ellelia.xtest.common.ui.testassist.page;

import com.ellelia.xtest.common.ui.testassist.flow.IArgValue;
import com.ellelia.xtest.common.ui.testassist.flow.MethodCall;
import com.ellelia.xtest.common.ui.tree.ITreeContentProvider;

import java.util.ArrayList;
import java.util.List;

public class VariablesTreeContentProvider implements ITreeContentProvider {
  
  /**
   * Shared result for any input or parent that yields nothing. It has zero length, so returning
   * the same array to every caller changes nothing.
   */
  private static final VariablesTreeNode[] EMPTY_NODES_ARRAY = new VariablesTreeNode[0];
  
  /**
   * Root entries always come in the order This, Outcome, Exception, Arguments. For example, a call
   * with instance id 0, no result, no exception and non-null arguments yields the Arguments node
   * alone.
   */
  public VariablesTreeNode[] getElements(Object inputElement_) {
    if (!(inputElement_ instanceof MethodCall)) {
      return EMPTY_NODES_ARRAY;
    }

    MethodCall node = (MethodCall)inputElement_;
    List<VariablesTreeNode> elements = new ArrayList<VariablesTreeNode>();
    // An instance id of zero or below counts as no receiver, the same test that getChildren and
    // hasChildren use.
    if (node.getInstanceId() > 0) {
      elements.add(new VariablesTreeNode(node, NodeType.This));
    }
    if (node.getResult() != null) {
      elements.add(new VariablesTreeNode(node, NodeType.Outcome));
    }
    if (node.getExceptionInfo() != null) {
      elements.add(new VariablesTreeNode(node, NodeType.Exception));
    }
    // The category is added even for an empty argument array. hasChildren then reports false for
    // it, so it shows with nothing under it.
    if (node.getArguments() != null) {
      elements.add(new VariablesTreeNode(node, NodeType.Arguments));
    }
    
    return elements.toArray(new VariablesTreeNode[elements.size()]);
  }

  public VariablesTreeNode[] getChildren(Object parentElement_) {
    if (parentElement_ instanceof VariablesTreeNode) {
      VariablesTreeNode parentNode = (VariablesTreeNode)parentElement_;
      MethodCall methodCall = parentNode.getMethodCall();
      // Only the four category types have cases. A value node falls out of the switch to the empty
      // result, which keeps value nodes as leaves.
      switch (parentNode.getType()) {
        case This: {
          if (methodCall.getInstanceId() <= 0) {
            return EMPTY_NODES_ARRAY;
          }
          VariablesTreeNode thisValue = new VariablesTreeNode(parentNode.getMethodCall(), NodeType.ThisValue);
          return new VariablesTreeNode[] { thisValue };
        }
        case Outcome: {
          if (methodCall.getResult() == null) {
            return EMPTY_NODES_ARRAY;
          }
          VariablesTreeNode outcomeValue = new VariablesTreeNode(parentNode.getMethodCall(), NodeType.OutcomeValue);
          return new VariablesTreeNode[] { outcomeValue };
        }
        case Exception: {
          if (methodCall.getExceptionInfo() == null) {
            return EMPTY_NODES_ARRAY;
          }
          VariablesTreeNode exceptionValue = new VariablesTreeNode(parentNode.getMethodCall(), NodeType.ExceptionValue);
          return new VariablesTreeNode[] { exceptionValue };
        }
        case Arguments: {
          Object[] args = methodCall.getArguments();
          if (args != null && args.length > 0) {
            // Each ArgumentNode holds only its index, and the label provider reads the argument
            // back from the call at that index. Three arguments give nodes 0, 1 and 2.
            VariablesTreeNode[] result = new VariablesTreeNode[args.length];
            for (int i = 0; i < args.length; i++) {
              VariablesTreeNode node = new ArgumentNode(parentNode.getMethodCall(), i);
              result[i] = node;
            }
            return result;
          }
          return EMPTY_NODES_ARRAY;
        }
      }
    }

    return EMPTY_NODES_ARRAY;
  }

  public Object getParent(Object element_) {
    //no parent
    return null;
  }

  /**
   * Must agree with getChildren case by case: it is true exactly when getChildren would return a
   * non-empty array, and false for value nodes and for non-node input.
   */
  public boolean hasChildren(Object element_) {
    if (!(element_ instanceof VariablesTreeNode)) {
      return false;
    }
    
    VariablesTreeNode parentNode = (VariablesTreeNode)element_;
    MethodCall methodCall = parentNode.getMethodCall();
    switch (parentNode.getType()) {
      case This:{
        if (methodCall.getInstanceId() > 0) {
          return true;
        }
        return false;
      }
      case Outcome:{
        if (methodCall.getResult() != null) {
          return true;
        }
        return false;
      }
      case Exception:{
        if (methodCall.getExceptionInfo() != null) {
          return true;
        }
        return false;
      }
      case Arguments:{
        IArgValue[] args = methodCall.getArguments();
        if(args != null && args.length > 0){
          return true;
        }
        return false;
      }
    }
    
    return false;
  }
  
  /**
   * Pairs a call with the kind of entry it shows. The node stores no value of its own, so labels
   * and colours are derived from the call each time they are needed.
   */
  class VariablesTreeNode{
    
    private final MethodCall _node;
    private final NodeType _type;

    VariablesTreeNode(MethodCall node_, NodeType type_) {
      _node = node_;
      _type = type_;
    }
        
    MethodCall getMethodCall(){
      return _node;
    }
    
    NodeType getType(){
      return _type;
    }
    
  }
  
  class ArgumentNode extends VariablesTreeNode {
    
    private final int _argIdx;

    ArgumentNode(MethodCall node_, int argIdx_) {
      super(node_, NodeType.ArgumentsValue);
      _argIdx = argIdx_;
    }
    
    int getArgumentIdx(){
      return _argIdx;
    }
    
  }
  
  /**
   * Each category type is paired with the value type that its children carry.
   */
  enum NodeType {
    This, ThisValue,
    Outcome, OutcomeValue,
    Exception, ExceptionValue,
    Arguments, ArgumentsValue
  }

}
