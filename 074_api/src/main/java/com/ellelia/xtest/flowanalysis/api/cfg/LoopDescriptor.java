/*
 * Describes one loop of a control flow graph, identified by its loop-header if statement, and
 * answers questions about it: which elements form its condition and body, which lvalue acts as its
 * iterator and by how much that lvalue changes per iteration. Element sets are found lazily by
 * walking successors from the first loop element, filtered by loop-part flags and by each
 * element's own loop descriptor, and are then cached in fields. Equality and hashing rest only on
 * the header, which is what lets an element's descriptor be compared with this one. Cached sets
 * can be written out and read back by key, and an empty array leaves a cache unset so it is
 * rebuilt on demand.
 */
package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.common.collections.Holder;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.NumericConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.Operator;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UConstant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UOperator;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UnaryOperator;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.internal.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.internal.LValueTraverser;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.api.path.IPathElement;
import com.ellelia.xtest.flowanalysis.api.path.MethodExit;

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
import java.util.Set;

public class LoopDescriptor implements Serializable {

  private static final long serialVersionUID = 5956736984093948385L;

  /**
   * The loop-header branch; it is the identity of the descriptor and the point from which
   * condition elements are searched backward.
   */
  private IIfStatement _loopHeader;
  /**
   * Cached result of findFirstLoopElement; null means not computed, so a loop with no first
   * element repeats the search on every call.
   */
  private IControlFlowElement _firstLoopElement = null;
  /**
   * Cached condition elements in breadth-first order, set by getLoopConditionIterable or
   * readLoopDescriptor.
   */
  private List<IControlFlowElement> _loopConditionElements = null;
  /**
   * Cached body elements, including those of nested loops; null until getLoopBodyIterable runs or
   * a non-empty array is read.
   */
  private Set<IControlFlowElement> _loopElements = null;
  /**
   * Lazily built map from each non-temporary lvalue the body reads or defines to the elements that
   * modify it; lvalues with no modification are left out.
   */
  private Map<ILValue, Set<IControlFlowElement>> _lValue2loopUpdateElements = null;
  /**
   * Per flag mask cache of this loop's elements carrying any of those flags, filled by
   * updateLoopPartElementsMap.
   */
  private Map<Long, List<IControlFlowElement>> _loopPartElements = new LinkedHashMap<>();
  /**
   * Keys under which the cached fields are written and read; the writer and the reader must use
   * the same strings.
   */
  private static final String _LOOP_HEADER = "loopHeader"; //$NON-NLS-1$
  private static final String _FIRST_LOOP_ELEMENT = "firstLoopElement"; // $NON-NLS-1$
  private static final String _LOOP_ELEMENTS = "loopElements"; //$NON-NLS-1$
  private static final String _LOOP_CONDITION_ELEMENTS = "loopCondition"; //$NON-NLS-1$

  public LoopDescriptor( IIfStatement loopHeader ) {
    _loopHeader = loopHeader;
  }

  /**
   * Returns the first lvalue defined by elementToCheck that also occurs in the loop condition, or
   * null if the element defines nothing or none of its variables occurs there.
   */
  public ILValue getLoopConditionModifiedLValue( IPathElement elementToCheck ) {
    IDefinition definition = UControlFlowElement.getDefinition( elementToCheck );
    if (definition == null) {
      return null;
    } else {
      final Collection<ILValue> elementLValues = new LinkedHashSet<>( Arrays.asList( definition.getDefinedVariables() ) );
      return getFirstValueOccuredInLoopParts( UCfeFlags.LOOP_CONDITION, elementLValues );
    }
  }

  /**
   * Visits the lvalues of each loop-part element matching loopPartFlags in order and returns the
   * first one found in values; later elements are still traversed but cannot change the result.
   */
  public final ILValue getFirstValueOccuredInLoopParts( long loopPartFlags, Collection<ILValue> values ) {
    // The holder lets the anonymous visitor record a match, since a captured local must be
    // effectively final.
    final Holder<ILValue> modifiedLValueInCondition = new Holder<ILValue>();
    for (IControlFlowElement element : getLoopPartElements( loopPartFlags )) {
      // Method calls that are not path elements are wrapped as a method exit so the traverser can
      // visit them.
      IPathElement pathElement = workaroundLValueTraverser( element );
      ILValueVisitor visitor = new ILValueVisitor() {

        @Override
        public void visit( final ILValue value ) {
          if (modifiedLValueInCondition.get() == null &&
              values.contains( value )) {
            modifiedLValueInCondition.set( value );
          }
        }

      };
      LValueTraverser.DEFAULT_INSTANCE.traverse( pathElement, visitor );
    }
    return modifiedLValueInCondition.get();
  }

  /**
   * Derives the per-iteration step from the iterator's single modification in the loop body.
   * Example: i = i + 2 gives 2, i = i - 3 gives the negated constant, an INCREMENT gives one of
   * i's type and a DECREMENT minus one; i = 2 + i, i = i * 2, i = i - n with non-constant n, or
   * two assignments to i all give null.
   */
  public ISimpleExpression getIterationExpression( ILValue iterator ) {
    Collection<IControlFlowElement> iteratorModifications = getLValueModifications( iterator );
    int modifications = iteratorModifications.size();
    // No modification means there is no step; more than one makes the step ambiguous, so both
    // cases give null.
    if ( modifications == 0 || modifications > 1 ) {
      return null;
    }
    IControlFlowElement modification = iteratorModifications.iterator().next();
    if (!UControlFlowElement.hasSameOrEnclosedScope( modification, _loopHeader )) {
      return null;
    }
    // The cast holds because getLValueModifications only collects IDefinition elements.
    IDefinition definition = (IDefinition)modification;
    IExpression expression = definition.getDefiningExpression();
    if ( expression instanceof BinaryOperatorExpression ) {
      BinaryOperatorExpression binaryExpression = (BinaryOperatorExpression)expression;
      // Only forms with the iterator as the left operand are recognised, so i = 1 + i gives null.
      if ( !iterator.equals( binaryExpression.getValues()[0] ) ) {
        return null;
      }
      Operator operator = binaryExpression.getOperator();
      if (UOperator.isAnyOf( operator, UOperator.PLUS )) {
        return binaryExpression.getValues()[1];
      }
      // Subtraction becomes a step only when the right operand is a numeric constant, which can be
      // negated directly.
      if (UOperator.isAnyOf( operator, UOperator.MINUS )) {
        ISimpleExpression secondOperand = binaryExpression.getValues()[1];
        if (secondOperand instanceof NumericConstant) {
          return ((NumericConstant)secondOperand).negate();
        }
      }
    } else if ( expression instanceof UnaryOperatorExpression) {
      UnaryOperatorExpression unaryExpression =  (UnaryOperatorExpression)expression;
      Operator operator =  unaryExpression.getOperator();
      if (operator.equals( UnaryOperator.INCREMENT )) {
        return UConstant.getOne(iterator.getType());
      } else if (operator.equals( UnaryOperator.DECREMENT )) {
        return UConstant.getOne(iterator.getType()).negate();
      }
    }
    return null;
  }

  /**
   * Finds the iterator from the condition first; null if no condition comparison yields one.
   */
  public ISimpleExpression getIterationExpression() {
    ILValue iterator = getIterator(); 
    if (iterator == null) {
      return null;
    }
    return getIterationExpression( iterator );
  }

  /**
   * Takes the earliest condition element reached by walking backward from the header; null if it
   * does not exist or is not a definition.
   */
  public IExpression getFirstConditionExpression() {
    IControlFlowElement firstConditionElement = findFirstLoopConditionElement();
    if (firstConditionElement instanceof IDefinition) {
      return ((IDefinition)firstConditionElement).getDefiningExpression();
    }
    return null;
  }

  public boolean isFirstLoopElement( IControlFlowElement currentElement ) {
    IControlFlowElement firstLoopElement = getFirstLoopElement();
    return firstLoopElement != null && firstLoopElement.equals( currentElement );
  }

  /**
   * Scans condition definitions in order and uses the first comparison with an inequality or
   * not-equal operator, trying the left operand before the right. An operand is accepted only if
   * it is an lvalue modified somewhere in the loop body. Example: for i < n where only i changes,
   * i is returned; if neither side changes, the next comparison is tried.
   */
  public ILValue getIterator() {
    for( IControlFlowElement element : getLoopConditionIterable() ) {
      if ( element instanceof IDefinition ) {
        IExpression definingExpression = ((IDefinition)element).getDefiningExpression();
        if (definingExpression instanceof BinaryOperatorExpression) {
          BinaryOperatorExpression binaryExpression = (BinaryOperatorExpression)definingExpression;
          Operator operator = binaryExpression.getOperator();
          if ( !UOperator.isInequalityOperator( operator ) &&
            !UOperator.isAnyOf( operator, UOperator.NOT_EQUAL ) ) {
            continue;
          }
          ILValue result = getIterator( binaryExpression.getValues()[0] );
          if ( result == null ) {
            result = getIterator( binaryExpression.getValues()[1] );
          }
          if (result != null) {
            return result;
          }
        }
      }
    }

    return null;
  }

  /**
   * Synchronized so the body set is built once; the visited set starts with this descriptor so the
   * nested-loop recursion never expands it again.
   */
  public synchronized Set<IControlFlowElement> getLoopBodyIterable() {
    if ( _loopElements == null ) {
      Set<LoopDescriptor> visitedDescriptors = new LinkedHashSet<>();
      visitedDescriptors.add( this );
      _loopElements = getAllLoopElements( visitedDescriptors );
    }
    return _loopElements;
  }

  public synchronized List<IControlFlowElement> getLoopConditionIterable() {
    if ( _loopConditionElements == null ) {
      _loopConditionElements = getLoopPartElements( UCfeFlags.LOOP_CONDITION );
    }
    return _loopConditionElements;
  }

  public ISimpleExpression  getControlValue() {
    return _loopHeader.getControlValue();
  }

  public IIfStatement getLoopHeader() {
    return _loopHeader;
  }

  /**
   * Pairs this loop with the condition lvalue that element modifies; null if it modifies none.
   */
  public LoopUpdateDescriptor getDescriptorForConditionUpdateElement( IPathElement element ) {
    ILValue modifiedValue = getLoopConditionModifiedLValue( element );
    if ( modifiedValue != null ) {
      return new LoopUpdateDescriptor( this, modifiedValue );
    }
    return null;
  }

  @Override
  public boolean equals( Object obj ) {
    // The exact class match keeps subclasses unequal; beyond that only the header is compared.
    return obj != null &&
      obj.getClass().equals( LoopDescriptor.class ) &&
      _loopHeader.equals( ((LoopDescriptor)obj)._loopHeader );
  }

  @Override
  public int hashCode() {
    return _loopHeader.hashCode();
  }

  /**
   * A candidate counts as iterator only if it is an lvalue with at least one defining element in
   * the loop body.
   */
  private ILValue getIterator( ISimpleExpression possibleIterator ) {
    if ( possibleIterator instanceof ILValue &&
      getLValueModifications( (ILValue)possibleIterator ).size() > 0 ) {
      return (ILValue)possibleIterator;
    }
    return null;
  }

  /**
   * Collects, across the whole body including nested loops, the definitions that assign lValue,
   * plus those found by following copies in modificationFound.
   */
  public Set<IControlFlowElement> getLValueModifications( ILValue lValue ) {
    Set<IControlFlowElement> result = new LinkedHashSet<>();
    for( IControlFlowElement element : getLoopBodyIterable() ) {
      searchLValueModification( lValue, result, element );
    }
    return result;
  }

  private static void searchLValueModification( ILValue lValue, Set<IControlFlowElement> result, IControlFlowElement element ) {
    if (element instanceof IDefinition) {
      IDefinition definition = (IDefinition)element;
      // A defined variable matches when any of its values equals lValue, not only when it is
      // lValue itself.
      for( ILValue definedVariable : definition.getDefinedVariables() ) {
        for (ISimpleExpression value : definedVariable.getValues()) {
          if (value.equals( lValue )) {
            modificationFound( result, element );
          }
        }
      }
    }
  }

  /**
   * When the matching definition's expression is itself an lvalue, the direct successors are
   * searched for definitions of that lvalue too, recursively, before the element is added.
   */
  private static void modificationFound( Set<IControlFlowElement> result, IControlFlowElement element ) {
    IExpression definingExpression = ((IDefinition)element).getDefiningExpression();
    if (definingExpression instanceof ILValue) {
      for (IControlFlowElement next : UCfg.getNextElements( element )) {
        searchLValueModification( (ILValue)definingExpression, result, next );
      }
    }
    result.add( element );
  }

  synchronized private IControlFlowElement getFirstLoopElement() {
    if ( _firstLoopElement == null ) {
      _firstLoopElement = findFirstLoopElement();
    }
    return _firstLoopElement;
  }

  /**
   * In a do-while the body runs before the test, so the loop starts at the header's then-branch;
   * otherwise it starts at its condition.
   */
  private IControlFlowElement findFirstLoopElement() {
    if (UControlFlowElement.isDoWhile( _loopHeader )) {
      return _loopHeader.getThenFlowElement();
    }
    return findFirstLoopConditionElement();
  }

  /**
   * Walks backward from the header over the unbroken run of LOOP_CONDITION elements and returns
   * the last one reached, the earliest in flow order. Null if the first element visited lacks the
   * flag or the walk ends while still inside flagged elements.
   */
  private IControlFlowElement findFirstLoopConditionElement() {
    FlowGraphIterator it = SequentialFlowGraphIterator.backwardIterator(_loopHeader );
    IControlFlowElement previousElement = null;
    while( it.hasNext() ) {
      IControlFlowElement element = it.next();
      if ( !UCfeFlags.testFlag( element, UCfeFlags.LOOP_CONDITION ) ) {
        return previousElement;
      }
      previousElement = element;
    }
    //if we're here then we were not able to find condition expression in ancestry.
    return null;
  }

  /**
   * Cached per flag mask; the second containsKey inside the lock stops two threads that both
   * missed from building the same entry.
   */
  private List<IControlFlowElement> getLoopPartElements( long flags ) {
    if (!_loopPartElements.containsKey( flags )) {
      synchronized ( this ) {
        if (!_loopPartElements.containsKey( flags )) {
          updateLoopPartElementsMap( flags );
        }
      }
    }
    return _loopPartElements.get( flags );
  }

  /**
   * Breadth-first walk from the first loop element through successors carrying any inside-loop
   * flag, keeping elements that belong to this loop and match flags. An empty list is stored when
   * there is no first element, so that case is cached too.
   */
  private void updateLoopPartElementsMap( long flags ) {
    List<IControlFlowElement> result = new ArrayList<>();
    Set<IControlFlowElement> visited = new HashSet<>();
    LinkedList<IControlFlowElement> queue = new LinkedList<>();
    IControlFlowElement first = getFirstLoopElement();
    if ( first == null ) {
      _loopPartElements.put( flags, result );
      return;
    }
    queue.add( first );
    visited.add( first );

    while ( queue.size() > 0 ) {
      IControlFlowElement element = queue.remove();

      // Elements of nested loops are walked through so later parts of this loop are reached, but
      // they are not collected.
      if ( equals( element.getLoopDescriptor() ) ) {
        // we are interested in loop scope only
        if ( UCfeFlags.isAnyOf( element, flags ) ) {
          result.add( element );
        }
      }

      for( IControlFlowElement next : UCfg.getNextElements( element ) ) {
        // adding any descendant which is a loop part element
        if ( UCfeFlags.isAnyOf( next, UCfeFlags.INSIDE_LOOP_FLAGS )
          && visited.add( next ) ) {
          queue.add( next );
        }
      }
    }

    _loopPartElements.put( flags, result );
  }

  /**
   * Depth-first walk over inside-loop successors within the header's scope. Elements of this loop
   * go to result; other loop elements wait in possibleNestedLoopElements while they are on the
   * current path, and when the path reaches an element of this loop, their descriptors are
   * recorded as nested loops. Each element leaves that pending set on return, so only elements on
   * the current path count.
   */
  private void dfsSearch( Set<IControlFlowElement> result, 
                          Set<LoopDescriptor> nestedDescriptors, 
                          Set<IControlFlowElement> possibleNestedLoopElements, 
                          Set<IControlFlowElement> visited, IControlFlowElement element ) 
  {
    // A null start, as when there is no first loop element, leaves the result empty.
    if ( element == null )
      return;

    visited.add( element );

    if ( UCfeFlags.isAnyOf( element, UCfeFlags.INSIDE_LOOP_FLAGS ) )
    {
      if ( this.equals( element.getLoopDescriptor() ) )
      {
        result.add( element );
        for( IControlFlowElement nestedLoopElement : possibleNestedLoopElements ) 
        {
          nestedDescriptors.add( nestedLoopElement.getLoopDescriptor() );
        }
      }
      else
      {
        possibleNestedLoopElements.add( element );
      }
    }

    for( IControlFlowElement next : UCfg.getNextElements( element ) ) {
      if ( UCfeFlags.isAnyOf( next, UCfeFlags.INSIDE_LOOP_FLAGS ) 
          && !visited.contains( next )
          && UControlFlowElement.hasSameOrEnclosedScope( _loopHeader, next ) ) 
      {
        dfsSearch(result, nestedDescriptors, possibleNestedLoopElements, visited, next );
      }
    }
    possibleNestedLoopElements.remove( element );
  }

  /**
   * Returns all loop's elements including nested loops.
   */
  private Set<IControlFlowElement> getAllLoopElements(Set<LoopDescriptor> visitedDescriptors) {
    Set<IControlFlowElement> result = new LinkedHashSet<>();
    Set<LoopDescriptor> nestedDescriptors = new LinkedHashSet<>();
    Set<IControlFlowElement> possibleNestedLoopElements = new LinkedHashSet<>();
    Set<IControlFlowElement> visited = new LinkedHashSet<>();
    dfsSearch( result, nestedDescriptors, possibleNestedLoopElements, visited, getFirstLoopElement() );

    // visitedDescriptors makes each nested descriptor expand at most once across the whole
    // recursion; a null descriptor is skipped.
    for( LoopDescriptor nestedDescriptor : nestedDescriptors ) 
    {
      if (nestedDescriptor != null && visitedDescriptors.add( nestedDescriptor )) {
        result.addAll( nestedDescriptor.getAllLoopElements( visitedDescriptors ) );
      }
    }
    return result;
  }

  /**
   * Elements that are not path elements are cast to method calls, so any other type throws
   * ClassCastException.
   */
  private static IPathElement workaroundLValueTraverser( IControlFlowElement element ) {
    if ( element instanceof IPathElement ) {
      return (IPathElement)element;
    }
    
    IMethodCall methodCall = (IMethodCall)element;
    return new MethodExit( methodCall, methodCall.getTargetMethod() );
  }

  /**
   * Built once under the lock from every lvalue collected from the body; the cached map is
   * returned on later calls.
   */
  public synchronized Map<ILValue, Set<IControlFlowElement>> getLoopUpdateElements() {
    if (_lValue2loopUpdateElements == null) {
      _lValue2loopUpdateElements = new LinkedHashMap<>();
      Set<ILValue> loopLValues = collectLoopLValues();
      for (ILValue lValue : loopLValues) {
        Set<IControlFlowElement> updateElements = getLValueModifications( lValue);
        if (updateElements.size() > 0) {
          _lValue2loopUpdateElements.put( lValue, updateElements );
        }
      }
    }
    return _lValue2loopUpdateElements;
  }

  /**
   * Temporary variables are left out of both accessed values and defined variables; order follows
   * the body set.
   */
  private Set<ILValue> collectLoopLValues() {
    Iterator<IControlFlowElement> iter = getLoopBodyIterable().iterator();
    Set<ILValue> lValues = new LinkedHashSet<>();
    while (iter.hasNext()) {
      IControlFlowElement element = iter.next();
      for (ISimpleExpression expression : element.getAccessedValues()) {
        if (expression instanceof ILValue && !(expression instanceof TemporaryVariable)) {
          lValues.add( (ILValue)expression );
        }
      }
      if (element instanceof IDefinition) {
        IDefinition assignment = (IDefinition)element;
        for (ILValue definedVariable : assignment.getDefinedVariables()) {
          if (!(definedVariable instanceof TemporaryVariable)) {
            lValues.add( definedVariable );
          }
        }
      }
    }

    return lValues;
  }

  /**
   * Writes only what is already computed: the header and first element ids every time, the element
   * arrays only when their caches are set.
   */
  public void processLoopDescriptor( ICfgProcessor writer ) {
    writer.processCfeId( _loopHeader, _LOOP_HEADER );
    writer.processCfeId( _firstLoopElement, _FIRST_LOOP_ELEMENT );
    if (_loopElements != null) {
      IControlFlowElement[] arrayOfLoopElements = _loopElements.toArray( new IControlFlowElement[0] );
      writer.processCfeIdArray( arrayOfLoopElements, _LOOP_ELEMENTS );
    }
    if ( _loopConditionElements != null ) {
      IControlFlowElement[] arrayOfLoopConditionElements = _loopConditionElements.toArray( new IControlFlowElement[0] );
      writer.processCfeIdArray( arrayOfLoopConditionElements, _LOOP_CONDITION_ELEMENTS );
    }

  }

  /**
   * Restores the fields by the same keys; an empty array leaves its cache null so it is recomputed
   * lazily, and the restored body set is a HashSet without the computed order.
   */
  public void readLoopDescriptor( ICfgReadProcessor reader ) {
    _loopHeader = (IIfStatement)reader.readCFE( _LOOP_HEADER );
    _firstLoopElement = reader.readCFE( _FIRST_LOOP_ELEMENT );
    IControlFlowElement[] arrayOfLoopElements = reader.readCFEArray( _LOOP_ELEMENTS, IControlFlowElement.class );
    IControlFlowElement[] arrayOfLoopConditionElements = reader.readCFEArray(_LOOP_CONDITION_ELEMENTS, IControlFlowElement.class);
    if (arrayOfLoopElements.length > 0) {
      _loopElements = new HashSet<>(Arrays.asList( arrayOfLoopElements ));
    }
    if (arrayOfLoopConditionElements.length > 0) {
      _loopConditionElements = Arrays.asList(arrayOfLoopConditionElements);
    }
  }

  /**
   * Pairs a loop with the condition lvalue modified by some element; built by
   * getDescriptorForConditionUpdateElement.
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
