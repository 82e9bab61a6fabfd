/*
 * Collects trace elements for array element accesses, method calls and allocations. Each element
 * is appended in the order its put method is called. postProcess reverses that order and gives
 * each group of related elements, as formed by TraceElementSelector, call numbers counting from
 * one. filter then keeps only the elements whose argument is among those collected from a list of
 * conditions. The stack is written to JSON as a "trace" array, and equality and hashing depend on
 * its elements but not on their order. The current entered method is a separate reference that
 * callers set and read; deep cloning carries it, but it is never written or compared.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.trace;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.common.UCollections;
import com.ellelia.xtest.flowanalysis.precondition.argument.AllocationArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.array.ArrayElementAccessArgumentNew;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.CallableVariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.mc.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.element.AllocationTraceElement;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.element.ArrayIndexesTraceElement;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.element.CallableVarArgTraceElement;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.element.ITraceElement;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.element.MethodCallArgumentTraceElement;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.selector.TraceElementContainer;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.selector.TraceElementSelector;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.visitor.TraceElementCollector;
import com.ellelia.xtest.flowanalysis.precondition.json.writer.IJSONWritable;
import com.ellelia.xtest.flowanalysis.precondition.json.writer.UPreconditionJSONWriter;
import com.ellelia.xtest.flowanalysis.precondition.utils.UCondition;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class Trace implements IDeepCloneable, IJSONWritable {

    /**
     * Puts the new trace into clones_ before cloning its parts, so the map already maps this trace
     * to its copy while the method and the elements are cloned through it.
     */
    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones_ ) throws CloneNotSupportedException {
        Trace clone = new Trace();
        clones_.put( this, clone );

        if( _currentEnteredMethod != null ) {
            clone._currentEnteredMethod = (MethodCallArgument)UDeepCloning
                    .getClone( clones_, _currentEnteredMethod );
        }

        // A fresh list keeps the clone's stack apart from the original's; each element is cloned
        // through the shared map rather than copied by reference.
        clone._traceStack = new ArrayList<ITraceElement<?>>();
        for( ITraceElement<?> element : _traceStack ) {
            clone._traceStack.add( (ITraceElement<?>)UDeepCloning.getClone( clones_, element ) );
        }

        return clone;
    }

    /**
     * Stack with collected elements.
     */
    private List<ITraceElement<?>> _traceStack = new ArrayList<ITraceElement<?>>();

    /**
     * Set and read only through its accessors here; equals, hashCode and write ignore it.
     */
    private MethodCallArgument _currentEnteredMethod = null;

    /**
     * A shared instance whose stack starts empty.
     */
    public static final Trace EMPTY = new Trace();

    @Override
    public void write( String indent_, Writer writer_, int arrayElementId_ ) throws IOException {
        // Only the stack is written; arrayElementId_ and the current entered method play no part
        // in the output.
        UPreconditionJSONWriter.writeArrayInNewLineField( "trace", _traceStack, indent_, writer_, false );
    }

    public void setCurrentEnteredMethod( MethodCallArgument arg_ ) {
        _currentEnteredMethod = arg_;
    }

    public MethodCallArgument getCurrentEnteredMethod() {
        return _currentEnteredMethod;
    }

    /**
     * Each put method wraps its argument in the matching element type and appends it, so the stack
     * holds elements in the order they were put until postProcess reverses it.
     */
    public void putArrayElementAccessArgument( ArrayElementAccessArgumentNew arg_ ) {
        ArrayIndexesTraceElement element = new ArrayIndexesTraceElement( arg_ );
        _traceStack.add( element );
    }

    public void putMethodCallArgument( MethodCallArgument arg_ ) {
        MethodCallArgumentTraceElement element = new MethodCallArgumentTraceElement( arg_ );
        _traceStack.add( element );
    }

    public void putAllocationArgument( AllocationArgument arg_ ) {
        AllocationTraceElement element = new AllocationTraceElement( arg_ );
        _traceStack.add( element );
    }

    public int getTraceStackSize() {
        return _traceStack.size();
    }

    /**
     * Reversal happens before the collector is built, so grouping and numbering see the reversed
     * order: elements put as x1, x2, x3 in one group are seen as x3, x2, x1. Each of the three
     * numbering passes handles one element type. Calling this again reverses the stack back and
     * renumbers it.
     */
    public void postProcess() {
        Collections.reverse( _traceStack );

        TraceElementCollector traceElementCollector = new TraceElementCollector( _traceStack );

        updateCallNumbersForArrayIndexes( traceElementCollector );
        updateCallNumbersForMethodCalls( traceElementCollector );
        updateCallNumbersAllocations( traceElementCollector );
    }

    private void updateCallNumbersForArrayIndexes( TraceElementCollector traceElementCollector_ ) {
        List<TraceElementContainer<ArrayIndexesTraceElement>> arrayIndexesGrouped= 
            TraceElementSelector.groupArrayIndexesTraceElement( traceElementCollector_.getArrayAccesses() );
        for( TraceElementContainer<ArrayIndexesTraceElement> container : arrayIndexesGrouped ) {
            updateCallNumbers( container.getElements() );
        }
    }

    private void updateCallNumbersForMethodCalls( TraceElementCollector traceElementCollector_ ) {
        List<TraceElementContainer<MethodCallArgumentTraceElement>> methodsGrouped =
            TraceElementSelector.
                groupMethodCallTraceElements( traceElementCollector_.getMethodCalls() );
        for( TraceElementContainer<MethodCallArgumentTraceElement> container : methodsGrouped ) {
            updateCallNumbers( container.getElements() );
        }
    }

    private void updateCallNumbersAllocations( TraceElementCollector traceElementCollector_ ) {
        List<TraceElementContainer<AllocationTraceElement>> allocationsGrouped =
            TraceElementSelector.
                groupAllocationTraceElement( traceElementCollector_.getAllocationTraceElements() );
        for( TraceElementContainer<AllocationTraceElement> container : allocationsGrouped ) {
            updateCallNumbers( container.getElements() );
        }
    }

    /**
     * Replaces the stack with a new list that keeps, in their existing order, only the elements
     * that shouldReduce does not reject. These are the elements whose argument UCondition finds in
     * the set it builds from conditions_.
     */
    public void filter( List<Condition> conditions_ ) {
        Set<VariableDescriptionArgument> uniqueSplitedVarDescArgs =
            UCondition.collectUniqueArgumentsSplitedByParent(
                conditions_ );

        List<ITraceElement<?>> output = new ArrayList<ITraceElement<?>>();

        for( ITraceElement<?> element : _traceStack ) {
            if( shouldReduce( element, uniqueSplitedVarDescArgs ) ) {
                continue;
            } else {
                output.add( element );
            }
        }

        _traceStack = output;
    }

    /**
     * Gathers the arguments of array access and method call elements only, array accesses first;
     * allocation elements in the stack are not included.
     */
    public List<Argument> collectAllArguments() {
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
     * Returns true when the element should be dropped, that is, when its argument is not found in
     * setOfArguments_.
     */
    private boolean shouldReduce( ITraceElement<?> element_, Set<VariableDescriptionArgument> setOfArguments_ ) {
        Argument arg = element_.getArgument();
        if( UCondition.setOfArgumentsContainsArgument( arg, setOfArguments_ ) ) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sets call numbers 1..n in list order, starting again at one for each group. A group of
     * exactly one element gets number 1 and has its display turned off. Larger groups leave the
     * show flag as it was, and an empty list changes nothing. For example, a group of three gets
     * 1, 2, 3, while a lone element gets 1, hidden.
     */
    private <T extends CallableVarArgTraceElement<?>> void updateCallNumbers( List<T> elements_ ) {
        for( int i = 0; i < elements_.size(); ++i ) {
            CallableVariableArgument element = elements_.get( i ).getArgument();
            element.setCallNumber( i + 1 );
        }

        if( elements_.size() == 1 ) {
            elements_.get( 0 ).getArgument().setShouldShowCallNumber( false );
        }
    }

    @Override
    public int hashCode() {
        // Order-insensitive over the distinct elements, matching equals, which ignores order.
        return new HashSet<ITraceElement<?>>( _traceStack ).hashCode();
    }

    /**
     * Compares only the stacks through UCollections; the current entered method is not considered.
     */
    @Override
    public boolean equals( Object obj_ ) {
        if( !(obj_ instanceof Trace) ) {
            return false;
        }
        Trace other = (Trace)obj_;

        return UCollections.containsTheSameElements( _traceStack, other._traceStack );
    }

    @Override
    public String toString() {
        // A header line, then one line per element from its toString, in stack order.
        StringBuilder sb = new StringBuilder();
        sb.append( "--- trace ---" ).append( System.lineSeparator() );
        for( ITraceElement<?> el : _traceStack ) {
            sb.append( el ).append( System.lineSeparator() );
        }
        return sb.toString();
    }
}
