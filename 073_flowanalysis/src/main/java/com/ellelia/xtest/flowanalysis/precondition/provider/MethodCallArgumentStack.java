/*
 * Collects method-call arguments in order, remembers the one most recently added, and assigns call
 * numbers to them. updateCallNumbers groups the arguments by creation number and either numbers
 * the groups or marks every argument with -1 when there is only one group. The two groupBy methods
 * split the list into new stacks, keyed by method signature alone or by target object plus
 * signature. set replaces the list with a sorted copy but leaves the last-added argument as it
 * was.
 */
package com.ellelia.xtest.flowanalysis.precondition.provider;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.precondition.argument.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MethodCallArgumentStack {
  private MethodCallArgument _lastMethodCallArgument;
  private List<MethodCallArgument> _methodCallArguments = new ArrayList<MethodCallArgument>();

  /**
   * Returns one more than the current count, which is the 1-based position the next added argument
   * would take; an empty stack gives 1.
   */
  public int getCallNumber() {
    return _methodCallArguments.size() + 1;
  }

  public void add( final MethodCallArgument callArg ) {
    _lastMethodCallArgument = callArg;
    _methodCallArguments.add( callArg );
  }

  /**
   * @return last method call argument added to <code>this</code>
   */
  public MethodCallArgument getLastMethodCallArgument() {
    return _lastMethodCallArgument;
  }

  /**
   * Sorting uses the natural ordering of MethodCallArgument, so the group order later found by
   * updateCallNumbers follows that ordering after this call.
   */
  public void set( final List<MethodCallArgument> methodArguments ) {
    _methodCallArguments = new ArrayList<MethodCallArgument>( methodArguments );
    Collections.sort( _methodCallArguments );
  }

  /**
   * With exactly one distinct creation number every argument gets -1; with an empty list the map
   * is empty and nothing changes.
   */
  public void updateCallNumbers() {
    Map<Integer, List<MethodCallArgument>> mapOfMethodCallArguments = groupByCreationNumber();
    if ( isSingleMethodCall( mapOfMethodCallArguments ) ) {
      removeNumberCallForSingleCall();
    } else {
      setValidCallNumbers( mapOfMethodCallArguments );
    }
  }

  private boolean isSingleMethodCall( Map<Integer, List<MethodCallArgument>> mapOfMethodCallArguments ) {
    return mapOfMethodCallArguments.size() == 1;
  }

  private void removeNumberCallForSingleCall() {
    for( MethodCallArgument methodCallArgument : _methodCallArguments ) {
      methodCallArgument.setCallNumber( -1 );
    }
  }

  /**
   * Groups are numbered downward from the group count in first-seen order: creation numbers met as
   * 7, 3, 5 give call numbers 3, 2 and 1, shared by every argument in each group.
   */
  private void setValidCallNumbers( Map<Integer, List<MethodCallArgument>> mapOfMethodCallArguments ) {
    int callNumber = mapOfMethodCallArguments.size();
    for( Iterator<Map.Entry<Integer, List<MethodCallArgument>>> iterator = mapOfMethodCallArguments.entrySet().iterator(); iterator
        .hasNext(); ) {
      Map.Entry<Integer, List<MethodCallArgument>> creationNumberAndCallArguments = iterator.next();
      for( MethodCallArgument methodCallArgument : creationNumberAndCallArguments.getValue() ) {
        methodCallArgument.setCallNumber( callNumber );
      }
      --callNumber;
    }
  }

  /**
   * LinkedHashMap keeps the groups in the order each creation number is first met in the list,
   * which the descending numbering in setValidCallNumbers depends on.
   */
  private Map<Integer, List<MethodCallArgument>> groupByCreationNumber() {
    Map<Integer, List<MethodCallArgument>> result = new LinkedHashMap<Integer, List<MethodCallArgument>>();
    for( MethodCallArgument methodCallArgument : _methodCallArguments ) {
      List<MethodCallArgument> methodCallArguments = result.get( methodCallArgument.getCreationNumber() );
      if( methodCallArguments == null ) {
        methodCallArguments = new ArrayList<MethodCallArgument>();
      }
      methodCallArguments.add( methodCallArgument );
      result.put( methodCallArgument.getCreationNumber(), methodCallArguments );
    }
    return result;
  }

  /**
   * Returns a new collection of MethodCallArgumentStack's grouped by method signature.
   */
  public Collection<MethodCallArgumentStack> groupByMethodName() {
    // HashMap gives no defined order for the returned stacks; each stack keeps its arguments in
    // this stack's order, and its last argument is the final one of that group.
    HashMap<String, MethodCallArgumentStack> groupingMap = new HashMap<String, MethodCallArgumentStack>();
    for( MethodCallArgument methodCallArg : _methodCallArguments ) {
      String methodSignature = methodCallArg.getMethodSignature();
      MethodCallArgumentStack stack = groupingMap.get( methodSignature );
      if( stack == null ) {
        stack = new MethodCallArgumentStack();
        groupingMap.put( methodSignature, stack );
      }
      stack.add( methodCallArg );
    }
    return groupingMap.values();
  }

  /**
   * Returns a new collection of MethodCallArgumentStack's grouped by pair [target
   * object, method signature].
   */
  public Collection<MethodCallArgumentStack> groupByMethodNameAndTargetObject() {
    // Grouping depends on the equals and hashCode of Pair and of the target Argument, since the
    // HashMap compares keys with them.
    HashMap<Pair<Argument, String>, MethodCallArgumentStack> groupingMap = new HashMap<Pair<Argument, String>, MethodCallArgumentStack>();
    for( MethodCallArgument methodCallArg : _methodCallArguments ) {
      Pair<Argument, String> key = new Pair<Argument, String>( methodCallArg.getTargetObject(),
                                                               methodCallArg.getMethodSignature() );
      MethodCallArgumentStack stack = groupingMap.get( key );
      if( stack == null ) {
        stack = new MethodCallArgumentStack();
        groupingMap.put( key, stack );
      }
      stack.add( methodCallArg );
    }
    return groupingMap.values();
  }
}
