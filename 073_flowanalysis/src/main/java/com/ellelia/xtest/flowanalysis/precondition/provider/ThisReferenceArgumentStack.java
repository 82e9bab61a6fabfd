package com.ellelia.xtest.flowanalysis.precondition.provider;

import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.precondition.argument.ThisReferenceArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;

import java.util.Stack;

/**
 * {@code ThisReferenceArgumentStack} represents a stack of {@link Argument} and facilitate working with them.
 * Represents different cases: {@link ThisReferenceArgument} without field access e.g. <template>this<template>,
 * dereferencing in field access e.g. <template>this.field<template> or the other {@link Argument}.
 *
 */
public class ThisReferenceArgumentStack {

  /**
   * Holds arguments pushed for this-references and other arguments alike; the most recently pushed
   * entry is on top.
   */
  private Stack<Argument> _stackOfThisReferenceArguments = new Stack<Argument>();

  //=========================================================
  // public
  //=========================================================

  public Argument createAndPushOnStackThisReferenceArgument( ThisReference thisReference ) {
    ThisReferenceArgument thisReferenceArgument = new ThisReferenceArgument( thisReference );
    // The new argument is both pushed and returned, so the caller can use it without peeking.
    _stackOfThisReferenceArguments.push( thisReferenceArgument );
    return thisReferenceArgument;
  }

  public void pushOnStackThisReferenceArgument( Argument argument ) {
    _stackOfThisReferenceArguments.push( argument );
  }

  public Argument popThisReferenceArgumentFromStack() {
    // An empty stack yields null instead of the EmptyStackException that Stack.pop would throw.
    if( _stackOfThisReferenceArguments.size() == 0 ) {
      return null;
    }
    Argument argument = _stackOfThisReferenceArguments.pop();
    return argument;
  }

  public Argument peekThisReferenceArgumentFromStack() {
    // Like pop, peek on an empty stack returns null, so callers must check for null.
    if( _stackOfThisReferenceArguments.size() == 0 ) {
      return null;
    }
    Argument argument = _stackOfThisReferenceArguments.peek();
    return argument;
  }

}
