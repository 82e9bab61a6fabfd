/*
 * Describes one loop of a control flow graph and answers questions about it: which elements form
 * its body and condition, which l-value serves as iterator, and by how much that iterator changes
 * per pass. The loop is identified by its header if-statement. Element sets are found by
 * breadth-first walks from the first loop element over successors flagged as inside a loop, then
 * cached in fields guarded by the instance lock. Iterator and step queries build on the cached
 * body and condition sets. processLoopDescriptor and readLoopDescriptor persist the header, the
 * first element and whichever cached sets already exist.
 */
package com.ellelia.xtest.flowanalysis.cfg.building.descriptor;

import com.ellelia.xtest.common.collections.Holder;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.iterator.FlowGraphIterator;
import com.ellelia.xtest.flowanalysis.cfg.iterator.SequentialFlowGraphIterator;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.cfg.utils.UCfg;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.LValueTraverser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class LoopDescriptor implements Serializable {

  private static final long serialVersionUID = 5956736984093948385L;

  /**
   * Branch statement that identifies this loop; equals and hashCode compare only this field, and
   * every traversal is anchored on it.
   */
  private IIfStatement _loopHeader;
  //lazy evaluation
  private IControlFlowElement _firstLoopElement = null;
  /**
   * Cached condition elements in breadth-first order; null until getLoopConditionIterable runs or
   * readLoopDescriptor restores a non-empty array.
   */
  private List<IControlFlowElement> _loopConditionElements = null;
  /**
   * Cached body elements, including elements of nested loops reached from this one; null until
   * first requested.
   */
  private Set<IControlFlowElement> _loopElements = null;
  /**
   * Cached map from each non-temporary l-value used in the body to the body elements that modify
   * it; l-values with no modification are left out.
   */
  private Map<ILValue, Set<IControlFlowElement>> _lValue2loopUpdateElements = null;
  /**
   * Keyed by loop-part flags. Entries are added and read under the lock in getLoopPartElements.
   */
  private Map<Long /*flags*/, List<IControlFlowElement>> _loopPartElements = new LinkedHashMap<>();

  /**
   * Key names under which processLoopDescriptor writes each value and readLoopDescriptor reads it
   * back, so both methods must keep using the same constants.
   */
  private static final String _LOOP_HEADER = "loopHeader";
  private static final String _FIRST_LOOP_ELEMENT = "firstLoopElement";
  private static final String _LOOP_ELEMENTS = "loopElements";
  private static final String _LOOP_CONDITION_ELEMENTS = "loopCondition";

  public LoopDescriptor( IIfStatement loopHeader ) {
    _loopHeader = loopHeader;
  }

  /**
   * Checks whether <code>elementToCheck</code> modifies variable which is a part of this loop
   * condition. If so, this variable is returned as an result. For example if a passed
   * <code>elementToCheck</code> is <code>i++</code> statement, then <code>i</code> will be returned,
   * assuming <code>i</code> is part of this loop condition.
   * 
   * @return if variable identified by the returned value is modified in <code>elementToCheck</code>,
   *         returns this value; otherwise returns <code>null</code>.
   */
  public ILValue getLoopConditionModifiedLValue( IPathElement elementToCheck ) {
    // Returns null when the element defines nothing, so statements that only read values can never
    // count as condition updates.
    IDefinition definition = UControlFlowElement.getDefinition( elementToCheck );
    if( definition == null ) {
      return null;
    }

    // Copied into a LinkedHashSet so the contains checks made for each visited l-value are hash
    // lookups.
    Collection<ILValue> elementLValues = new LinkedHashSet<>( Arrays.asList( definition.getDefinedVariables() ) );
    return getFirstValueOccuredInLoopParts( UCfeFlags.LOOP_CONDITION, elementLValues );
  }

  /**
   * Walks the elements carrying any of loopPartFlags in breadth-first order and returns the first
   * l-value met that is contained in values, or null if none is met.
   */
  public final ILValue getFirstValueOccuredInLoopParts(
    long loopPartFlags,
    Collection<ILValue> values ) {
    // A Holder is used because the anonymous visitor cannot assign a local variable; once it is
    // set, later matches are ignored, so the earliest match in traversal order wins.
    final Holder<ILValue> modifiedLValueInCondition = new Holder<ILValue>();

    for( IControlFlowElement element : getLoopPartElements( loopPartFlags ) ) {

      // Method calls that are not path elements are wrapped first, because the traverser only
      // accepts IPathElement.
      IPathElement pathElement = workaroundLValueTraverser( element );

      ILValueVisitor visitor = new ILValueVisitor() {

        @Override
        public void visit( ILValue value ) {
          if( modifiedLValueInCondition.get() == null ) {
            if( values.contains( value ) ) {
              modifiedLValueInCondition.set( value );
            }
          }
        }
      };

      LValueTraverser.DEFAULT_INSTANCE.traverse( pathElement, visitor );
    }

    return modifiedLValueInCondition.get();
  }

  /**
   * Returns the per-iteration step of iterator, or null when the step cannot be derived. For
   * example, x := x + 2 gives 2, x := x - 3 gives the negated constant 3, x++ gives one of x's
   * type, and x-- gives its negation.
   */
  public ISimpleExpression getIterationExpression( ILValue iterator ) {
    Collection<IControlFlowElement> iteratorModifications = getLValueModifications( iterator );
    int modifications = iteratorModifications.size();
    // The step is defined only when exactly one body element modifies the iterator; with two
    // updates, such as x += 1 in both branches of an if, the result would be ambiguous.
    if( modifications == 0 || modifications > 1 ) {
      //there is no or more than one iterator modification within loop
      return null;
    }

    IControlFlowElement modification = iteratorModifications.iterator().next();
    // The update must lie in the header's scope or one nested inside it.
    if( !UControlFlowElement.hasSameOrEnclosedScope( modification, _loopHeader ) ) {
      return null;
    }

    //assuming modification is definition
    IDefinition definition = (IDefinition)modification;
    IExpression expression = definition.getDefiningExpression();
    if( expression instanceof BinaryOperatorExpression ) {
      BinaryOperatorExpression binaryExpression = (BinaryOperatorExpression)expression;
      // The iterator must be the left operand. For y := x + 1 or x := 1 + x this check fails and
      // null is returned.
      if( !iterator.equals( binaryExpression.getValues()[0] ) ) {
        //not in form of: x := x * 10; there is possible of: y := x * 10;
        return null;
      }

      Operator operator = binaryExpression.getOperator();
      if( UOperator.isAnyOf( operator, UOperator.PLUS ) ) {
        return binaryExpression.getValues()[1];
      }

      /*
       * assignments such as: x := x - 3 are handled by negating the numeric constant
       */
      if( UOperator.isAnyOf( operator, UOperator.MINUS ) ) {
        // A subtraction of a non-constant, such as x := x - n, cannot be negated here and falls
        // through to null. Operators other than plus and minus, for example multiplication, also
        // end up returning null.
        ISimpleExpression secondOperand = binaryExpression.getValues()[1];
        if( secondOperand instanceof NumericConstant ) {
          NumericConstant constant = (NumericConstant)secondOperand;
          return constant.negate();
        }
      }
    }
    else if( expression instanceof UnaryOperatorExpression ) {
      UnaryOperatorExpression unaryExpression = (UnaryOperatorExpression)expression;
      Operator operator = unaryExpression.getOperator();
      if( operator.equals( UnaryOperator.INCREMENT ) ) {
        return UConstant.getOne( iterator.getType() );
      }
      if( operator.equals( UnaryOperator.DECREMENT ) ) {
        return UConstant.getOne( iterator.getType() ).negate();
      }
    }

    return null;
  }

  /**
   * Convenience overload that first detects the iterator; returns null when no comparison in the
   * condition involves a variable modified in the body.
   */
  public ISimpleExpression getIterationExpression() {
    ILValue iterator = getIterator();
    if( iterator == null ) {
      return null;
    }
    return getIterationExpression( iterator );
  }

  /**
  * Returns a first expression occurring in a loop condition. In most cases returned value is a
  * binary expression containing two parts - left and right.
  * 
  * @return first condition element.
  * @see #getControlValue()
  */
  public IExpression getFirstConditionExpression() {
    // When the first condition element is missing or is not a definition, null is returned.
    IControlFlowElement firstConditionElement = findFirstLoopConditionElement();
    if( firstConditionElement instanceof IDefinition ) {
      IDefinition definition = (IDefinition)firstConditionElement;
      return definition.getDefiningExpression();
    }
    return null;
  }

  public boolean isFirstLoopElement( IControlFlowElement currentElement ) {
    IControlFlowElement firstLoopElement = getFirstLoopElement();
    // Returns false when no first element can be found, so no element matches.
    return ( firstLoopElement != null ) && firstLoopElement.equals( currentElement );
  }

  /**
   * Returns l-value used as iterator. For this field to have a value, l-value must be compared in
   * a loop condition part and modified in the loop body.
   * 
   * @return l-value used as iterator or <code>null</code> if a proper iterator cannot be found
   */
  public ILValue getIterator() {
    // Condition elements are checked in breadth-first order. Only comparisons qualify: inequality
    // operators or not-equal. The first qualifying operand wins.
    for( IControlFlowElement element : getLoopConditionIterable() ) {
      if( element instanceof IDefinition ) {
        IDefinition definition = (IDefinition)element;
        IExpression definingExpression = definition.getDefiningExpression();
        if( definingExpression instanceof BinaryOperatorExpression ) {
          BinaryOperatorExpression binaryExpression = (BinaryOperatorExpression)definingExpression;
          Operator operator = binaryExpression.getOperator();
          if( UOperator.isInequalityOperator( operator ) ||
            UOperator.isAnyOf( operator, UOperator.NOT_EQUAL ) ) {
            // The left operand is tried before the right. For i < n, i is returned when the body
            // modifies it. For n > i with n unchanged, the right operand i is chosen instead.
            ILValue result = getIterator( binaryExpression.getValues()[0] );
            if( result == null ) {
              result = getIterator( binaryExpression.getValues()[1] );
            }
            if( result != null ) {
              return result;
            }
          }
        }
      }
    }
    return null;
  }

  public synchronized Set<IControlFlowElement> getLoopBodyIterable() {
    if( _loopElements == null ) {
      // The set of visited descriptors starts with this loop, so a nested loop that leads back
      // here is not expanded a second time.
      Set<LoopDescriptor> visitedDescriptors = new LinkedHashSet<LoopDescriptor>();
      visitedDescriptors.add( this );
      _loopElements = getAllLoopElements( visitedDescriptors );
    }

    return _loopElements;
  }

  public synchronized List<IControlFlowElement> getLoopConditionIterable() {
    if( _loopConditionElements == null ) {
      // Reuses the per-flag list cached in _loopPartElements, so both fields refer to the same
      // list.
      _loopConditionElements = getLoopPartElements( UCfeFlags.LOOP_CONDITION );
    }
    return _loopConditionElements;
  }

  /**
  * Returns the most important expression in the loop control condition.For example, in the case of
  * <code>for( int i = 0; i &lt; 5; ++i )</code> this expression will be <code>5</code>.
  * 
  * @return the main loop condition expression
  */
  public ISimpleExpression getControlValue() {
    return _loopHeader.getControlValue();
  }

  public IIfStatement getLoopHeader() {
    return _loopHeader;
  }

  /**
   * Returns loop update descriptor for provided element, if the element is update element for this loop.
   */
  public LoopUpdateDescriptor getDescriptorForConditionUpdateElement( IPathElement element ) {
    ILValue modifiedValue = getLoopConditionModifiedLValue( element );
    if( modifiedValue != null ) {
      return new LoopUpdateDescriptor( this, modifiedValue );
    }
    return null;
  }

  @Override
  public boolean equals( Object obj ) {
    // A subclass instance never equals a LoopDescriptor, because the exact class is compared. Two
    // descriptors for the same header are treated as the same loop.
    return obj != null &&
      obj.getClass().equals( LoopDescriptor.class ) &&
      _loopHeader.equals( ( (LoopDescriptor)obj )._loopHeader );
  }

  @Override
  public int hashCode() {
    return _loopHeader.hashCode();
  }

  /**
   * An operand qualifies as iterator only if it is an l-value and at least one body element
   * assigns it. Constants and unmodified variables yield null.
   */
  private ILValue getIterator( ISimpleExpression possibleIterator ) {
    if( ( possibleIterator instanceof ILValue ) &&
      ( getLValueModifications( (ILValue)possibleIterator ).size() > 0 ) ) {
      return (ILValue)possibleIterator;
    }
    return null;
  }

  /**
   * Scans the whole body, including nested loops, so modifications made inside an inner loop count
   * too. The result keeps body iteration order.
   */
  public Set<IControlFlowElement> getLValueModifications( ILValue lValue ) {
    Set<IControlFlowElement> result = new LinkedHashSet<IControlFlowElement>();
    for( IControlFlowElement element : getLoopBodyIterable() ) {
      searchLValueModification( lValue, result, element );
    }
    return result;
  }

  private static void searchLValueModification(
    ILValue lValue,
    Set<IControlFlowElement> result,
    IControlFlowElement element ) {
    if( element instanceof IDefinition ) {
      IDefinition definition = (IDefinition)element;
      for( ILValue definedVariable : definition.getDefinedVariables() ) {
        // The match is made against the values reported by each defined variable, not against the
        // variable object itself, so an element counts whenever any of those values equals lValue.
        for( ISimpleExpression value : definedVariable.getValues() ) {
          if( value.equals( lValue ) ) {
            result.add( element );
          }
        }
      }
    }
  }

  /**
   * Returns first loop element
   */
  private synchronized IControlFlowElement getFirstLoopElement() {
    // A null result is not cached, so a loop with no first element repeats the search on every
    // call.
    if( _firstLoopElement == null ) {
      _firstLoopElement = findFirstLoopElement();
    }

    return _firstLoopElement;
  }

  /**
   * Finds first loop element
   */
  private IControlFlowElement findFirstLoopElement() {
    // A do-while loop starts with its body, which is the then-branch of the header. Other loops
    // start by evaluating their condition.
    if( UControlFlowElement.isDoWhile( _loopHeader ) ) {
      return _loopHeader.getThenFlowElement();
    }

    return findFirstLoopConditionElement();
  }

  private IControlFlowElement findFirstLoopConditionElement() {
    // Walks backwards from the header and stops at the first element that lacks the loop-condition
    // flag. The last flagged element seen is the start of the condition.
    FlowGraphIterator it = SequentialFlowGraphIterator.backwardIterator( _loopHeader );

    IControlFlowElement previousElement = null;
    while( it.hasNext() ) {
      IControlFlowElement element = it.next();

      if( UCfeFlags.testFlag( element, UCfeFlags.LOOP_CONDITION ) == false ) {
        // If the very first element reached is unflagged, previousElement is still null and null
        // is returned.
        return previousElement;
      }
      previousElement = element;
    }

    // Also reached when the backward walk runs out before finding an unflagged element, so a
    // condition that reaches the graph start yields null.
    return null;
  }

  private synchronized List<IControlFlowElement> getLoopPartElements( long flags ) {
    // The whole lookup runs under the lock, which keeps two threads from both building the list
    // for the same flags.
    if( !_loopPartElements.containsKey( flags ) ) {
      synchronized( this ) {
        if( !_loopPartElements.containsKey( flags ) ) {
          updateLoopPartElementsMap( flags );
        }
      }
    }
    // Each flags value is computed once; later calls with the same flags return the same list
    // instance.
    return _loopPartElements.get( flags );
  }

  /**
   * Breadth-first walk from the first loop element, following only successors flagged as inside a
   * loop. The walk collects elements whose loop descriptor equals this one and that carry any of
   * the given flags. Elements of nested loops are still walked, so paths through them can reach
   * later parts of this loop, but they are not collected.
   */
  private void updateLoopPartElementsMap( long flags ) {
    List<IControlFlowElement> result = new ArrayList<>();
    Set<IControlFlowElement> visited = new HashSet<>();
    LinkedList<IControlFlowElement> queue = new LinkedList<IControlFlowElement>();

    IControlFlowElement first = getFirstLoopElement();
    // An empty list is cached when the loop has no first element, so callers get an empty
    // iteration rather than null.
    if( first == null ) {
      _loopPartElements.put( flags, result );
      return;
    }
    queue.add( first );
    // Marking an element visited when it is enqueued, not when it is dequeued, keeps each element
    // in the queue at most once even when branches rejoin.
    visited.add( first );

    while( queue.size() > 0 ) {
      IControlFlowElement element = queue.remove();
      // Collection is tested on every dequeued element, the first one included, while traversal
      // continues through non-matching elements.
      if( equals( element.getLoopDescriptor() ) && UCfeFlags.isAnyOf( element, flags ) ) {
        result.add( element );
      }

      for( IControlFlowElement next : UCfg.getNextElements( element ) ) {
        if( UCfeFlags.isAnyOf( next, UCfeFlags.INSIDE_LOOP_FLAGS ) &&
          visited.add( next ) ) {
          queue.add( next );
        }
      }
    }

    _loopPartElements.put( flags, result );
  }

  /**
   * Handles one queued element of the body search. Each queued pair carries the descriptors of
   * other loops crossed since the path last touched this loop.
   */
  private void analyzeElement(
    Queue<Pair<IControlFlowElement, Set<LoopDescriptor>>> elements,
    Set<IControlFlowElement> result,
    Set<LoopDescriptor> nestedDescriptors,
    Set<IControlFlowElement> visited,
    Pair<IControlFlowElement, Set<LoopDescriptor>> pair ) {
    IControlFlowElement element = pair.getFirst();
    Set<LoopDescriptor> possibleNestedDescriptors = pair.getSecond();

    if( UCfeFlags.isAnyOf(
      element,
      UCfeFlags.INSIDE_LOOP_FLAGS ) ) {
      // Reaching an element of this loop again confirms that the loops crossed on the way are
      // nested in it, so they are recorded. Clearing the set stops them being carried further down
      // this path.
      if( equals( element.getLoopDescriptor() ) ) {
        result.add( element );
        nestedDescriptors.addAll( possibleNestedDescriptors );
        possibleNestedDescriptors.clear();

      }
      else {
        // An element of another loop only marks that loop as possibly nested. It is recorded later
        // only if the path returns to this loop.
        possibleNestedDescriptors.add( element.getLoopDescriptor() );
      }
    }

    for( IControlFlowElement next : UCfg.getNextElements( element ) ) {
      if( UCfeFlags.isAnyOf(
        next,
        UCfeFlags.INSIDE_LOOP_FLAGS ) &&
        !visited.contains( next ) &&
        UControlFlowElement.hasSameOrEnclosedScope( _loopHeader, next ) ) {
        visited.add( next );
        elements.add( new Pair<IControlFlowElement, Set<LoopDescriptor>>(
          next,
          new LinkedHashSet<>( possibleNestedDescriptors ) ) );
      }
    }
  }

  private Set<IControlFlowElement> bfsSearch( Set<LoopDescriptor> nestedDescriptors ) {
    Set<IControlFlowElement> result = new LinkedHashSet<IControlFlowElement>();
    Set<IControlFlowElement> visited = new HashSet<IControlFlowElement>();
    Queue<Pair<IControlFlowElement, Set<LoopDescriptor>>> queue = new LinkedList<>();

    queue.add( new Pair<IControlFlowElement, Set<LoopDescriptor>>(
      getFirstLoopElement(),
      new LinkedHashSet<LoopDescriptor>() ) );
    // The start element is marked visited up front, so a back edge to it does not enqueue it
    // again.
    visited.add( getFirstLoopElement() );

    while( !queue.isEmpty() ) {
      analyzeElement( queue, result, nestedDescriptors, visited, queue.poll() );
    }

    return result;
  }

  /**
   * Combines this loop's own elements with those of every nested loop found, taking a nested
   * loop's cached body when present and recursing otherwise. The shared visitedDescriptors set
   * ensures each descriptor contributes once, which also ends mutual recursion between loops.
   */
  private Set<IControlFlowElement> getAllLoopElements( Set<LoopDescriptor> visitedDescriptors ) {
    Set<LoopDescriptor> nestedDescriptors = new LinkedHashSet<LoopDescriptor>();
    Set<IControlFlowElement> result = bfsSearch( nestedDescriptors );

    for( LoopDescriptor nestedDescriptor : nestedDescriptors ) {
      // Null descriptors are skipped; analyzeElement can add one when a flagged element has no
      // loop descriptor.
      if( nestedDescriptor != null &&
        visitedDescriptors.add( nestedDescriptor ) ) {
        if( nestedDescriptor._loopElements != null ) {
          result.addAll( nestedDescriptor._loopElements );
        }
        else {
          // This recursive result is not stored in the nested descriptor, so its own
          // getLoopBodyIterable call computes it again.
          result.addAll( nestedDescriptor.getAllLoopElements( visitedDescriptors ) );
        }
      }
    }

    return result;
  }

  /**
   * Wraps elements that are not path elements (method calls) into a MethodExit so that
   * LValueTraverser can process them.
   */
  private static IPathElement workaroundLValueTraverser( IControlFlowElement element ) {
    if( element instanceof IPathElement ) {
      return (IPathElement)element;
    }
    else {
      // Precondition: any element that is not a path element must be a method call; any other type
      // fails here with a ClassCastException.
      IMethodCall methodCall = (IMethodCall)element;
      return new MethodExit( methodCall, methodCall.getTargetMethod() );
    }
  }

  /**
   * Built once and cached. Keys follow the first-occurrence order from collectLoopLValues, and
   * each value is the result of getLValueModifications for that key.
   */
  public synchronized Map<ILValue, Set<IControlFlowElement>> getLoopUpdateElements() {
    if( _lValue2loopUpdateElements == null ) {
      _lValue2loopUpdateElements = new LinkedHashMap<ILValue, Set<IControlFlowElement>>();

      Set<ILValue> loopLValues = collectLoopLValues();
      for( ILValue lValue : loopLValues ) {
        Set<IControlFlowElement> updateElements = getLValueModifications( lValue );
        if( updateElements.size() > 0 ) {
          _lValue2loopUpdateElements.put( lValue, updateElements );
        }
      }
    }
    return _lValue2loopUpdateElements;
  }

  /**
   * Gathers every l-value that a body element reads or defines, in first-occurrence order.
   * Temporary variables are excluded from both sources.
   */
  private Set<ILValue> collectLoopLValues() {
    Iterator<IControlFlowElement> iter = getLoopBodyIterable().iterator();
    Set<ILValue> lValues = new LinkedHashSet<ILValue>();
    while( iter.hasNext() ) {
      IControlFlowElement element = iter.next();
      for( ISimpleExpression expression : element.getAccessedValues() ) {
        if( ( expression instanceof ILValue ) &&
          !( expression instanceof TemporaryVariable ) ) {
          lValues.add( (ILValue)expression );
        }
      }
      if( element instanceof IDefinition ) {
        IDefinition assignment = (IDefinition)element;
        for( ILValue definedVariable : assignment.getDefinedVariables() ) {
          if( !( definedVariable instanceof TemporaryVariable ) ) {
            lValues.add( definedVariable );
          }
        }
      }
    }
    return lValues;
  }

  /**
   * Only caches that are already filled are written. _firstLoopElement may still be null here if
   * nothing has asked for it, and the per-flag map is not written apart from the condition list.
   */
  public void processLoopDescriptor( ICfgProcessor writer ) {
    writer.processCfeId( _loopHeader, _LOOP_HEADER );
    writer.processCfeId( _firstLoopElement, _FIRST_LOOP_ELEMENT );

    if( _loopElements != null ) {
      IControlFlowElement[] loopElementsArray = _loopElements.toArray( new IControlFlowElement[0] );
      writer.processCfeIdArray( loopElementsArray, _LOOP_ELEMENTS );
    }

    if( _loopConditionElements != null ) {
      IControlFlowElement[] loopConditionElementsArray = _loopConditionElements.toArray( new IControlFlowElement[0] );
      writer.processCfeIdArray( loopConditionElementsArray, _LOOP_CONDITION_ELEMENTS );
    }

  }

  /**
   * Must be paired with the keys used by processLoopDescriptor. An empty array leaves the matching
   * field null, so the next getter rebuilds that set lazily from the graph.
   */
  public void readLoopDescriptor( ICfgReadProcessor reader ) {
    this._loopHeader = (IIfStatement)reader.readCFE( _LOOP_HEADER );
    this._firstLoopElement = reader.readCFE( _FIRST_LOOP_ELEMENT );
    IControlFlowElement[] loopElementsArray = reader.readCFEArray( _LOOP_ELEMENTS, IControlFlowElement.class );
    IControlFlowElement[] loopConditionElementsArray = reader.readCFEArray( _LOOP_CONDITION_ELEMENTS,
      IControlFlowElement.class );

    if( loopElementsArray.length > 0 ) {
      this._loopElements = new HashSet<>( Arrays.asList( loopElementsArray ) );
    }

    if( loopConditionElementsArray.length > 0 ) {
      // Unlike the value restored by getLoopConditionIterable, this list is not stored in
      // _loopPartElements, so getLoopPartElements still computes its own list for the condition
      // flag.
      this._loopConditionElements = Arrays.asList( loopConditionElementsArray );
    }

  }

  /**
   * Associates a loop descriptor with the l-value modified by a loop update element.
   */
  public static class LoopUpdateDescriptor {
    private final LoopDescriptor _descriptor;
    private final ILValue _iterator;

    public LoopUpdateDescriptor( LoopDescriptor descriptor, ILValue modifiedValue ) {
      _descriptor = descriptor;
      _iterator = modifiedValue;
    }

    public ILValue getIterator() {
      return _iterator;
    }

    public LoopDescriptor getDescriptor() {
      return _descriptor;
    }

  }
}
