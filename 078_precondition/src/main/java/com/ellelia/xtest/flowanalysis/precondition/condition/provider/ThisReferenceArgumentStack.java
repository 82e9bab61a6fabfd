/*
 * Holds a last-in, first-out stack of arguments for this references. Entries are either built from
 * a ThisReference and pushed, or pushed as given, and pop and peek read the most recent entry,
 * giving null instead of an exception when the stack is empty.
 */
package com.ellelia.xtest.flowanalysis.precondition.condition.provider;

import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.precondition.argument.ThisReferenceArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;

import java.util.Stack;

/**
 *  Helper class used during creation of argument from CFE - stores this reference arguments within method bodies.
 *
 */
public class ThisReferenceArgumentStack {

  /**
   * Typed as Argument, not ThisReferenceArgument, so pushOnStackThisReferenceArgument can store an
   * argument of any kind.
   */
  private Stack<Argument> _stackOfThisReferenceArguments = new Stack<Argument>();

  public Argument createAndPushOnStackThisReferenceArgument(ThisReference thisReference) {
    ThisReferenceArgument thisReferenceArgument = new ThisReferenceArgument(thisReference);
    _stackOfThisReferenceArguments.push(thisReferenceArgument);
    return thisReferenceArgument;
  }

  public void pushOnStackThisReferenceArgument(Argument argument) {
    _stackOfThisReferenceArguments.push(argument);
  }

  public Argument popThisReferenceArgumentFromStack() {
    // Stack.pop and Stack.peek throw EmptyStackException on an empty stack, so this guard makes an
    // empty stack read as null.
    if (_stackOfThisReferenceArguments.size() == 0) {
      return null;
    } else {
      return _stackOfThisReferenceArguments.pop();
    }

  }

  public Argument peekThisReferenceArgumentFromStack() {
    if (_stackOfThisReferenceArguments.size() == 0) {
      return null;
    } else {
      return _stackOfThisReferenceArguments.peek();
    }
  }
}
