/*
 * Records an ordered list of trace elements (array accesses, method calls and allocations) while
 * analysis runs, then numbers, prunes and writes them as JSON. The put methods append elements.
 * postProcess reverses the list and gives the arguments in each group, as built by
 * TraceElementSelector, 1-based call numbers. filter drops elements whose argument is not among
 * the conditions' arguments. Calling postProcess twice reverses the list back to its first order,
 * and equality and hashing ignore order.
 */
package com.ellelia.xtest.flowanalysis.precondition.trace;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.common.UCollections;
import com.ellelia.xtest.flowanalysis.precondition.argument.AllocationArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.array.ArrayElementAccessArgumentNew;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.CallableVariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.condition.utils.UCondition;
import com.ellelia.xtest.flowanalysis.precondition.io.writer.IJSONWritable;
import com.ellelia.xtest.flowanalysis.precondition.io.writer.UPreconditionJSONWriter;
import com.ellelia.xtest.flowanalysis.precondition.trace.element.AllocationTraceElement;
import com.ellelia.xtest.flowanalysis.precondition.trace.element.ArrayIndexesTraceElement;
import com.ellelia.xtest.flowanalysis.precondition.trace.element.CallableVarArgTraceElement;
import com.ellelia.xtest.flowanalysis.precondition.trace.element.ITraceElement;
import com.ellelia.xtest.flowanalysis.precondition.trace.element.MethodCallArgumentTraceElement;
import com.ellelia.xtest.flowanalysis.precondition.trace.selector.TraceElementContainer;
import com.ellelia.xtest.flowanalysis.precondition.trace.selector.TraceElementSelector;
import com.ellelia.xtest.flowanalysis.precondition.trace.visitor.TraceElementCollector;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class Trace implements IDeepCloneable, IJSONWritable
{
  /**
   * The put methods append to this list, postProcess reverses it in place, and filter replaces it
   * with a new list.
   */
  private List<ITraceElement<?>> _traceStack = new ArrayList<ITraceElement<?>>();
  /**
   * Stored next to the list but never added to it, written or compared; deepClone copies it only
   * when it is set.
   */
  private MethodCallArgument     _currentEnteredMethod = null;

  public Trace()
  {
  }

  /**
   * The clone goes into the identity map before its children are cloned through the same map; the
   * map is keyed by identity, so one element object reached twice maps to one entry.
   */
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException
  {
    Trace clone = new Trace();
    clones.put(this, clone);
    if( _currentEnteredMethod != null) clone._currentEnteredMethod = UDeepCloning.getClone(clones, _currentEnteredMethod);
    clone._traceStack = new ArrayList<ITraceElement<?>>();
    for( ITraceElement<?> element : _traceStack )
    {
      clone._traceStack.add( (ITraceElement<?>)UDeepCloning.getClone(clones, element) );
    }
    return clone;
  }

  @Override
  public void write( String indent, Writer writer, int arrayElementId ) throws IOException
  {
    // Writes only the element list, under the field name trace; arrayElementId is not used.
    UPreconditionJSONWriter.writeArrayInNewLineField( "trace", _traceStack, indent, writer, false );
  }

  public void setCurrentEnteredMethod( MethodCallArgument arg )
  {
    _currentEnteredMethod = arg;
  }

  public MethodCallArgument getCurrentEnteredMethod()
  {
    return _currentEnteredMethod;
  }

  /**
   * Each put wraps the argument in the matching element type and appends it, so the newest entry
   * is last until postProcess reverses the list.
   */
  public void putArrayElementAccessArgument( ArrayElementAccessArgumentNew arg )
  {
    ArrayIndexesTraceElement element = new ArrayIndexesTraceElement( arg );
    _traceStack.add( element );
  }

  public void putMethodCallArgument( MethodCallArgument arg )
  {
    MethodCallArgumentTraceElement element = new MethodCallArgumentTraceElement( arg );
    _traceStack.add( element );
  }

  public void putAllocationArgument( AllocationArgument arg )
  {
    AllocationTraceElement element = new AllocationTraceElement( arg );
    _traceStack.add( element );
  }

  public int getTraceStackSize()
  {
    return _traceStack.size();
  }

  /**
   * Reversal comes first because call numbers follow position inside each group: calls to one
   * method put as a, b, c become c, b, a, and if grouping keeps that order, c gets 1, b gets 2 and
   * a gets 3.
   */
  public void postProcess()
  {
    // reversing the order of the trace elements
    Collections.reverse( _traceStack );

    // collecting all array accesses, method calls and allocations into components
    TraceElementCollector traceElementCollector = new TraceElementCollector( _traceStack );

    // updating array call numbers
    updateCallNumbersForArrayIndexes( traceElementCollector );

    // updating method call numbers
    updateCallNumbersForMethodCalls( traceElementCollector );

    // updating allocation call numbers
    updateCallNumbersAllocations( traceElementCollector );
  }

  private void updateCallNumbersForArrayIndexes( TraceElementCollector traceElementCollector )
  {
    List<TraceElementContainer<ArrayIndexesTraceElement>> arrayIndexesGrouped = TraceElementSelector.groupArrayIndexesTraceElement(traceElementCollector.getArrayAccesses());
    for( TraceElementContainer<ArrayIndexesTraceElement> container : arrayIndexesGrouped )
    {
      updateCallNumbers( container.getElements() );
    }
  }

  private void updateCallNumbersForMethodCalls( TraceElementCollector traceElementCollector )
  {
    List<TraceElementContainer<MethodCallArgumentTraceElement>> methodsGrouped = TraceElementSelector.groupMethodCallTraceElements( traceElementCollector.getMethodCalls() );
    for( TraceElementContainer<MethodCallArgumentTraceElement> container : methodsGrouped )
    {
      updateCallNumbers( container.getElements() );
    }
  }

  private void updateCallNumbersAllocations( TraceElementCollector traceElementCollector )
  {
    List<TraceElementContainer<AllocationTraceElement>> allocationsGrouped = TraceElementSelector.groupAllocationTraceElement( traceElementCollector.getAllocationTraceElements() );
    for( TraceElementContainer<AllocationTraceElement> container : allocationsGrouped )
    {
      updateCallNumbers( container.getElements() );
    }
  }

  /**
   * Keeps an element only when its argument is found among the arguments gathered from the
   * conditions, split by parent; kept elements stay in their existing order.
   */
  public void filter( List<Condition> conditions )
  {
    Set<VariableDescriptionArgument> uniqueSplitedVarDescArgs = UCondition.collectUniqueArgumentsSplitedByParent( conditions );
    List<ITraceElement<?>> output = new ArrayList<>();
    for( ITraceElement<?> element : _traceStack )
    {
      if( shouldReduce( element, uniqueSplitedVarDescArgs ) ) {
        continue;
      }
      output.add(element);
    }
    _traceStack = output;
  }

  /**
   * Collects array-access and method-call arguments only, with array accesses first; allocation
   * arguments are left out of the result.
   */
  public List<Argument> collectAllArguments()
  {
    List<Argument> result = new ArrayList<Argument>();
    TraceElementCollector traceElementCollector = new TraceElementCollector( _traceStack );

    for( ArrayIndexesTraceElement el : traceElementCollector.getArrayAccesses() ) {
      result.add( el.getArgument() );
    }
    for( MethodCallArgumentTraceElement el : traceElementCollector.getMethodCalls() ) {
      result.add( el.getArgument() );
    }

    return result;
  }

  /**
   * One shared, mutable instance, so put, postProcess or filter on it affects every holder.
   */
  public static final Trace EMPTY = new Trace();

  /**
   * Returns true when the element's argument is absent from the set, which makes filter drop it.
   */
  private boolean shouldReduce( ITraceElement<?> element, Set<VariableDescriptionArgument> setOfArguments )
  {
    Argument arg = element.getArgument();

    if( UCondition.setOfArgumentsContainsArgument( arg, setOfArguments) ) {
      return false;
    }
    return true;
  }

  /**
   * Numbers elements 1 to n in list order, so a group of two gets 1 and 2. A group of one keeps
   * number 1 but is flagged to hide it, and an empty list changes nothing. The number is written
   * into the argument object, so elements that share one argument all see the last number set.
   */
  private <T extends CallableVarArgTraceElement<?>> void updateCallNumbers( List<T> elements )
  {
    for( int i=0 ; i < elements.size() ; i++ )
    {
      CallableVariableArgument element = elements.get( i ).getArgument();
      element.setCallNumber( i + 1 );
    }
    if( elements.size() == 1 ) {
      elements.get(0).getArgument().setShouldShowCallNumber( false );
    }
  }

  @Override
  public int hashCode()
  {
    // Order-insensitive combination over the distinct elements, matching equals, which ignores order.
    return new HashSet<ITraceElement<?>>( _traceStack ).hashCode();
  }

  /**
   * Compares only the element lists through containsTheSameElements, so traces holding the same
   * elements in another order can be equal; the entered method is ignored.
   */
  @Override
  public boolean equals(Object obj)
  {
    if( !(obj instanceof Trace ))
    {
      return false;
    }
    final Trace other = (Trace) obj;
    return UCollections.containsTheSameElements( this._traceStack, other._traceStack );
  }

  /**
   * Prints a header line, then one line per element using that element's own toString.
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("--- trace ---")
      .append( System.lineSeparator() );

    for( ITraceElement<?> el : _traceStack )
    {
      sb.append( el )
        .append( System.lineSeparator() );
    }

    return sb.toString();
  }
}
