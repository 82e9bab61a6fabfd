/*
 * Simulates loops whose iterator moves by an unknown or symbolic amount, without enumerating
 * iterations. getLoopSimulator is called for each simulated expression. For an inequality in a
 * loop-condition element it registers a LoopConditionExecutor; that object is both a simulation
 * listener and a fact, and it asserts the inequality between the iterator and the bound once the
 * path leaves the loop. For an update of the loop iterator it swaps the regular assignment
 * simulator for one that records an UnknownDependencyInLoop or a fresh unknown value. All results
 * go into the context's PathSimulationState, and the listener keeps its tracked values in step
 * with that state.
 */
package com.ellelia.xtest.flowanalysis.analyser.loops;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.AbstractSimulationListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.BinaryExpressionProcessor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.UnaryExpressionProcessor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.AssignmentInLoopSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ValueCopyingSimulator;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.ValueOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.graph.InequalitiesGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Simulation of the general form of a loop without enumeration, that is:
 * <pre>{@code
 *      i = <unknown value>
 *      while( i < <representation of an unknown value> ) {
 *          ...
 *          i++;
 *      }
 * }</pre>
 * The main idea is that if an assignment is made in the loop to an {@link UnknownValue} variable then instead
 * of the regular simulation an {@link AssignmentInLoopSimulator} is returned.
 *
 * @see AssignmentInLoopSimulator
 */
public final class LoopSimulationExecutor implements ILoopExecutor {

  /**
   * The single shared instance; the constructor is private, and the executor keeps no per-loop
   * state of its own, so every loop uses this object.
   */
  @SuppressWarnings("synthetic-access")
  public final static LoopSimulationExecutor INSTANCE = new LoopSimulationExecutor();

  private LoopSimulationExecutor() {
    // Singleton
  }

  @Override
  public PathBuildingInstruction handlePatternRepetition( ISimulationContext context ) {
    // Returns null: this executor gives no path-building instruction when a pattern repeats.
    return null;
  }

  @Override
  public void preSimulate( ISimulationContext context ) {
    // nothing to do
  }

  @Override
  public void simulate( ISimulationContext context ) {
    // nothing to do
  }

  @Override
  public IAssignmentSimulator getLoopSimulator( ISimulationContext context, IExpression expression,
                                                IAssignmentSimulator nonLoopSimulator ) {
    // Only a binary expression can be a loop condition such as i < n; simulateLoopCondition then
    // exits early unless it is an inequality in a loop-condition element.
    if( expression instanceof BinaryOperatorExpression ) {
      simulateLoopCondition( context, (BinaryOperatorExpression)expression );
    }
    // The first pass has no regular simulator, so only the value-operator branch (i++, i += 2) can
    // produce a result here; a null result means that branch did not apply.
    IAssignmentSimulator loopSimulator = processLoopIteratorUpdate( context, expression, null );
    if( loopSimulator != null ) {
      return loopSimulator;
    }
    // The second pass passes in the regular simulator, so a plain assignment to the iterator can
    // be wrapped, and any other case gets the regular simulator back unchanged.
    return processLoopIteratorUpdate( context, expression, nonLoopSimulator );
  }

  private void simulateLoopCondition( ISimulationContext context, BinaryOperatorExpression binaryExpression ) {
    BinaryOperator operator = binaryExpression.getBinaryOperator();
    if( !(operator instanceof InequalityOperator) ) {
      return;
    }
    // The check is made on the CFG element behind the current path element, because the loop flags
    // and the loop descriptor live there.
    IControlFlowElement current = context.getCurrentElement().getPathElement().getCfgElement();
    // LOOP_CONDITION is the same bit that isLoopExiting tests on the previous element's loop
    // flags.
    if( !UCfeFlags.testFlag( current, UCfeFlags.LOOP_CONDITION ) ) {
      return;
    }
    // Without a descriptor, an iteration expression and an iterator, the step and the bound cannot
    // be related, so nothing is registered.
    LoopDescriptor descriptor = current.getLoopDescriptor();
    if( descriptor == null ) {
      return;
    }
    ISimpleExpression iterationExpression = descriptor.getIterationExpression();
    if( iterationExpression == null ) {
      return;
    }
    ILValue iterator = descriptor.getIterator();
    SimulationState simulationState = context.getSimulationState();
    // The iterator's current symbolic value; this is the value the listener later constrains after
    // the loop exits.
    Value iteratorValue = USimulationStateReading.getValue( simulationState, iterator );
    InequalityOperator inequalityOperator = (InequalityOperator)operator;
    Value bound;
    ISimpleExpression firstOperand = binaryExpression.getValues()[0];
    ISimpleExpression secondOperand = binaryExpression.getValues()[1];
    // The comparison is turned into the form "iterator op bound". When the iterator is on the
    // right, as in n > i, the other operand becomes the bound and the operator is inverted.
    if( firstOperand.equals( iterator ) ) {
      bound = USimulationState.getValue( context, secondOperand );
    }
    else if( secondOperand.equals( iterator ) ) {
      bound = USimulationState.getValue( context, firstOperand );
      inequalityOperator = inequalityOperator.invert();
    }
    else {
      // A condition that does not compare the loop's own iterator directly is left to the regular
      // simulation.
      return;
    }
    // An unknown bound is used only after the loop body has run at least once on this path; before
    // that, no listener is added.
    if( bound instanceof UnknownValue && !loopBodyWasProcessedAtLeastOnce( context, descriptor ) ) {
      return;
    }
    // Worked case: for i < n with step -1, signum(LESS) is -1 and the step's signum is -1, so they
    // match and the method returns, because the iterator moves away from the bound. With step +1
    // the signs differ and the listener is added.
    Value iterationValue = USimulationState.getValue( context, iterationExpression );
    if( iterationValue instanceof NumericConstant &&
      signum( inequalityOperator ) == ((NumericConstant)iterationValue).signum() ) {
      // the iterator is moving in the opposite direction
      return;
    }
    // Each unknown tied to the iterator value by an UnknownDependencyInLoop fact is also a form of
    // the iterator, so each one gets its own listener with the same bound and step.
    if( iteratorValue instanceof UnknownValue ) {
      // The facts are copied into a list first, because addListener registers new facts in the
      // same state while the loop is still running.
      Collection<IFact> facts = new ArrayList<IFact>( simulationState.getFacts( (UnknownValue)iteratorValue ) );
      for( IFact fact : facts ) {
        if( fact instanceof UnknownDependencyInLoop ) {
          UnknownDependencyInLoop dep = (UnknownDependencyInLoop)fact;
          UnknownValue lhs = (UnknownValue)dep.getLeftHandSide();
          // A dependency links two unknowns; whichever side is not the iterator value is the
          // neighbour that gets tracked.
          Value neighbourIterator = lhs.equals( iteratorValue ) ? dep.getOperand() : lhs;
          addListener( context, descriptor, iterationValue, iterator, neighbourIterator, bound, inequalityOperator );
        }
      }
    }
    // The iterator value itself is always tracked, whether or not it is unknown.
    addListener( context, descriptor, iterationValue, iterator, iteratorValue, bound, inequalityOperator );
  }

  private IAssignmentSimulator processLoopIteratorUpdate( ISimulationContext context, IExpression expression,
                                                          IAssignmentSimulator nonLoopSimulator ) {
    // The simple-expression branch needs a regular simulator to inspect; an UnknownTypedValue on
    // the right is excluded and falls through.
    if( nonLoopSimulator != null && expression instanceof ISimpleExpression && !(expression instanceof UnknownTypedValue) ) {
      // we are in the IfLoopCondition block
      if( getIfLoopConditionModification( context ) != null ) {
        // Taken only when the current element is the loop's condition-update element, for example
        // i = j inside the loop.
        return processLoopIteratorUpdateForSimpleExpression( context, expression, nonLoopSimulator );
      }
    }
    if( expression instanceof ValueOperatorExpression ) {
      // we are in the IfLoopCondition block
      if( getIfLoopConditionModification( context ) != null ) {
        // Taken for unary and binary operator updates of the iterator, again only at the loop's
        // condition-update element.
        return processLoopIteratorUpdateForValueOperatorExpression( context, (ValueOperatorExpression)expression, nonLoopSimulator );
      }
    }
    // Returned unchanged in every case where the current element is not recognised as an iterator
    // update; on the first pass from getLoopSimulator this is null.
    return nonLoopSimulator;
  }

  /**
   * Ex.
   * <pre>i--</pre>
   * This method handles a situation when a value is assigned to the loop iterator.
   * <pre>{@code
   *      i = <unknown value>
   *      while( i < <representation of an unknown value> )
   *          {...}
   * }</pre>
   * If the value is {@link UnknownValue} then {@link LoopRegionAssignmentSimulator} is returned.
   * @return {@link NewValueAssignmentSimulator} or {@link LoopRegionAssignmentSimulator}
   */
  private IAssignmentSimulator processLoopIteratorUpdateForSimpleExpression( ISimulationContext context,
                                                                             IExpression expression,
                                                                             IAssignmentSimulator nonLoopSimulator ) {
    // The right-hand value is found from the regular simulator, and how it is found depends on
    // that simulator's kind.
    Value rhsValue;
    PathSimulationState simulationState = context.getSimulationState();
    if( nonLoopSimulator instanceof NewValueAssignmentSimulator ) {
      NewValueAssignmentSimulator valueAssignmentSimulator = (NewValueAssignmentSimulator)nonLoopSimulator;
      rhsValue = valueAssignmentSimulator.getRhsValue();
      RegionAssignmentInfo assignmentInfo = valueAssignmentSimulator.getInfo();
      // A compile-time constant such as i = 0 keeps the regular simulation, so the loop start
      // stays exact.
      if( rhsValue instanceof Constant && assignmentInfo.isCompileTimeValue() ) {
        return valueAssignmentSimulator;
      }
    }
    else if( nonLoopSimulator instanceof ValueCopyingSimulator ) {
      Region rhsRegion = ((ValueCopyingSimulator)nonLoopSimulator).getRhsRegion();
      // When the copied region has no value yet, a fresh unknown is created and stored there
      // first, so both the source region and the iterator refer to the same unknown.
      rhsValue = simulationState.getValue( rhsRegion );
      if( rhsValue == null ) {
        rhsValue = simulationState.createUnknownValue();
        simulationState.setValue( rhsRegion, rhsValue );
      }
    } else {
      // For any other kind of regular simulator, the iterator simply gets a fresh unknown value.
      return new NewValueAssignmentSimulator( simulationState.createUnknownValue() );
    }
    if( rhsValue instanceof UnknownValue ) {
      // An unknown right-hand side is wrapped so that, after the regular copy, a loop dependency
      // is also recorded on the result.
      return new LoopRegionAssignmentSimulator( nonLoopSimulator );
    }
    // A known but non-compile-time value is dropped in favour of a fresh unknown, because the
    // value can differ from one iteration to the next.
    return new NewValueAssignmentSimulator( simulationState.createUnknownValue() );
  }

  /**
   * Ex.
   * <pre>i+=2</pre>
   * This method handles a situation when a value is assigned to a value related to a loop iterator.
   * <pre>{@code
   *      i = <unknown value>
   *      while( i < <representation of an unknown value> ) {
   *          i++;
   *          i-=2;
   *          ...
   *      }
   * }</pre>
   * @return {@link AssignmentInLoopSimulator}, {@link NewValueAssignmentSimulator} or the given non-loop simulator
   */
  private IAssignmentSimulator processLoopIteratorUpdateForValueOperatorExpression( ISimulationContext context,
                                                                                    IExpression expression,
                                                                                    IAssignmentSimulator nonLoopSimulator ) {
    if( expression instanceof UnaryOperatorExpression ) {
      UnaryOperatorExpression unaryExpression = (UnaryOperatorExpression)expression;
      // i++ and i-- are rewritten into their binary form, so the rest of the method only has to
      // handle binary expressions.
      expression = UnaryExpressionProcessor.getBinaryExpressionFromIncrementDecrement( context,
                                                                                      unaryExpression.getValues()[0],
                                                                                      unaryExpression.getOperator() );
    }
    if( !(expression instanceof BinaryOperatorExpression) ) {
      return nonLoopSimulator;
    }
    // The update descriptor supplies the iterator; if this element is not the loop's condition
    // update, or the iterator is missing, the regular simulator is kept.
    LoopDescriptor.LoopUpdateDescriptor descriptor = getIfLoopConditionModification( context );
    ILValue iterator = descriptor != null ? descriptor.getIterator() : null;
    if( iterator == null ) {
      return nonLoopSimulator;
    }

    BinaryOperatorExpression binaryExpression = (BinaryOperatorExpression)expression;
    // stripAssignment turns a compound operator such as += into its plain operator, so i += 2 and
    // i = i + 2 are handled alike.
    BinaryOperator operator = binaryExpression.getBinaryOperator().stripAssignment();
    ISimpleExpression[] operands = binaryExpression.getValues();
    Value operand1 = USimulationState.getValue( context, operands[0] );
    Value operand2 = USimulationState.getValue( context, operands[1] );
    Value iteratorValue = null;
    Value possibleConstant;
    PathSimulationState simulationState = context.getSimulationState();
    if( iterator.equals( operands[0] ) ) {// iterator is 1st
      // When the iterator is the left operand, a numeric-constant iterator value under a
      // non-commutative operator such as minus is replaced by a fresh unknown, so the constant
      // start value is not carried into the loop.
      if( operand1 instanceof NumericConstant && !operator.isCommutative() ) {
        operand1 = simulationState.createUnknownValue();
      }
      possibleConstant = operand2;
      iteratorValue = operand1;
    }
    else {// iterator is 2nd
      possibleConstant = operand1;
      // When the iterator is the right operand it is accepted only for commutative operators: i =
      // 2 + i is handled, while i = 2 - i returns the regular simulator.
      if( operator.isCommutative() && iterator.equals( operands[1] ) ) {
        iteratorValue = operand2;
      }
    }

    if( iteratorValue == null ) {
      return nonLoopSimulator;
    }
    // The new iterator value is always a fresh unknown; its relation to the old value is given
    // only by the inequality asserted below and by the loop dependency.
    UnknownValue lhs = simulationState.createUnknownValue();
    createAdditionalInequalities( lhs, iteratorValue, possibleConstant, operator, context );
    if( iteratorValue instanceof UnknownValue ) {
      // The final argument false marks this as a dependency from an operator update, unlike the
      // true used by LoopRegionAssignmentSimulator for plain copies.
      return new AssignmentInLoopSimulator( simulationState.createUnknownDependencyInLoop( lhs, (UnknownValue)iteratorValue ), false );
    }
    // A known iterator value gets the fresh unknown directly, and no loop dependency is recorded.
    return new NewValueAssignmentSimulator( lhs );
  }

  private static LoopDescriptor.LoopUpdateDescriptor getIfLoopConditionModification( ISimulationContext context ) {
    // forward:  while( i < C ) { ...; i++ (condition modification, loop header passed). Easy.
    // backward: i++ (condition modification). So the previous element was loop header.
    // forward and first iteration:  while( 0 < C ), i++ (loop header and condition modification)
    // forward and first iteration:  do { ...; i++ } while (i < C). We have loop header only.
    // backward or first iteration: i++; while(i < C {....; i++ }. We have loop header only.

    IPathElement element = context.getCurrentElement().getPathElement();
    // Elements outside any loop have no descriptor and always give null.
    LoopDescriptor descriptor = element.getCfgElement().getLoopDescriptor();
    if( descriptor != null ) {
      boolean forwardDirection = ForwardSimulationDirection.INSTANCE.equals( context.getDirection() );
      IIfStatement loopHeader = descriptor.getLoopHeader();
      if( forwardDirection ) {
        // In the forward direction an update counts only after at least one iteration. The
        // exception is a non-do-while loop whose path starts inside that same loop: there the path
        // itself is the loop simulation, so it is treated as one iteration done.
        int loopCounter = ULoops.getAlreadyDoneIterations( context, descriptor );
        if( loopCounter == 0 && !UControlFlowElement.isDoWhile( loopHeader ) ) {
          IPathElement firstElement = context.getCurrentElement().getFlowPath().getFirstPathElement();
          LoopDescriptor firstDescriptor = firstElement.getCfgElement().getLoopDescriptor();
          if( firstDescriptor != null && firstDescriptor.equals( descriptor ) ) {// loop simulation
            loopCounter = 1;
          }
        }
        if( loopCounter > 0 ) {
          // The descriptor may still return null when this element is not the loop's update
          // element.
          return descriptor.getDescriptorForConditionUpdateElement( element );
        }
      }
      else if( !UControlFlowElement.isDoWhile( loopHeader ) || context.getLoopIteration( loopHeader ) > 1 ) {
        return descriptor.getDescriptorForConditionUpdateElement( element );
      }
    }
    return null;
  }

  /**
   * Walks the path backward from the current element and checks whether an element of the given loop
   * is met twice or carries flag LOOP_BODY before the path leaves the loop.
   */
  private static boolean loopBodyWasProcessedAtLeastOnce( ISimulationContext context, LoopDescriptor descriptor ) {
    Set<IControlFlowElement> elements = new HashSet<IControlFlowElement>();
    boolean isFirstElement = true;
    // The walk goes from the current element towards the start of the path.
    for( IPathElement element : context.getCurrentElement().backward() ) {
      IControlFlowElement cfgElement = element.getCfgElement();
      // Only the very first element is skipped when it lies outside any loop, for example a
      // condition element marked as leaving the loop. Any later element outside the loop ends the
      // search.
      if( !UControlFlowElement.isInsideLoop( cfgElement ) && isFirstElement ) {
        isFirstElement = false;
        continue;
      }
      isFirstElement = false;
      // An element of a different loop, or one outside all loops, means the path has left this
      // loop, and the result is false.
      boolean sameLoop = descriptor.equals( cfgElement.getLoopDescriptor() );
      if( sameLoop && UControlFlowElement.isInsideLoop( cfgElement ) ) {
        // Flag LOOP_BODY on a loop element, or meeting the same element twice, is taken as proof
        // that the body ran.
        if( UCfeFlags.testFlag( cfgElement, UCfeFlags.LOOP_BODY ) || elements.contains( cfgElement ) ) {
          return true;
        }
        elements.add( cfgElement );
      }
      else {
        // the path has left the loop
        return false;
      }
    }
    // Reaching the start of the path without finding proof also gives false.
    return false;
  }

  private static void addListener( ISimulationContext context, LoopDescriptor descriptor, Value iterationValue,
                                   ILValue iterator, Value iteratorValue, Value bound, InequalityOperator inequalityOperator ) {
    LoopConditionExecutor listener = new LoopConditionExecutor( iterationValue, iterator, iteratorValue,
                                                                bound, descriptor, inequalityOperator );
    // The executor is registered twice: as a listener, so it sees loop-context changes, and as a
    // fact, so the state can clone it and rewrite the unknowns it holds.
    context.addListener( listener );
    context.getSimulationState().registerNewFact( listener );
  }

  private static int signum( InequalityOperator inequalityOperator ) {
    // Maps the comparison direction to the step sign that would move the iterator away from the
    // bound: -1 for less-type operators and 1 for the others.
    return inequalityOperator.isLessType() ? -1 : 1;
  }

  private static final PerformanceMeter _LOOP_CONDITION_PROFILER = UProfiler.getMeter( "Loop condition simulation" );

  /**
   * Ex. In the snippet <br><br>
   * {@code  for (int i = 0; i < v + 44; i = i + 2) {<br>
   *   assert (i - 1000) == 0;<br>
   * }<br>
   * }<br>
   * this listener and fact is responsible for the simulation of the iteratorValue after
   * the execution of the loop.
   */
  public final static class LoopConditionExecutor extends AbstractSimulationListener implements IFact {

    /**
     * The iterator lvalue; its type is used for the final bound arithmetic.
     */
    private final ILValue _iterator;
    /**
     * The step, the tracked iterator value and the bound are not final, because replaceValue and
     * assignmentInLoopFound rewrite them as the state evolves.
     */
    private Value _iterationValue;
    private Value _iteratorValue;
    private Value _bound;
    private final LoopDescriptor _descriptor;
    /**
     * If "for (int i = 0; i < v + 44; i = i + 2)" then it's _iteratorValue < (v + 44) + _iterationValue
     */
    private final InequalityOperator _assertionOperator;

    /**
     * Private; instances come only from addListener and deepClone.
     */
    private LoopConditionExecutor( Value iterationValue, ILValue iterator, Value iteratorValue,
                                   Value bound, LoopDescriptor descriptor, InequalityOperator assertionOperator ) {
      _iterationValue = iterationValue;
      _iterator = iterator;
      _iteratorValue = iteratorValue;
      _bound = bound;
      _descriptor = descriptor;
      _assertionOperator = assertionOperator;
    }

    @Override
    public void loopContextChanged( ISimulationContext context, IPathElement previous, IPathElement current, long previousLoopFlags, long currentLoopFlags ) {
      // A listener that has lost any of its three values cannot form the assertion, so it removes
      // itself.
      if( _bound == null || _iterationValue == null || _iteratorValue == null ) {
        context.removeListener( this );
        return;
      }
      if( isLoopExiting( previousLoopFlags, currentLoopFlags, current ) ) {
        // Backward simulation asserts as soon as the exit is seen. Forward simulation asserts only
        // if the body actually ran, so a loop skipped at once gets no constraint.
        if( context.getDirection().equals( BackwardSimulationDirection.INSTANCE ) ||
            loopBodyWasProcessedAtLeastOnce( context, _descriptor ) ) {
          LoopDescriptor currentDescriptor = previous.getCfgElement().getLoopDescriptor();
          // The element just before the exit must belong to the tracked loop; an exit from some
          // other loop leaves this listener in place.
          if( _descriptor.equals( currentDescriptor ) ) {
            // Worked example from the field comment: for i < v + 44 with step 2, upperBound is (v
            // + 44) + 2 in the iterator's type, and the assertion is iteratorValue < (v + 44) + 2.
            Value upperBound = BinaryExpressionProcessor.processArithmeticOperation( context, _bound,
                                                                                     _iterationValue, BinaryOperator.PLUS,
                                                                                     _iterator.getType() );
            context.getSimulationState().assertInequality( context, _iteratorValue, upperBound, _assertionOperator );
            // The listener is removed right after it asserts, so each loop exit on a path asserts
            // at most once.
            context.removeListener( this );
          }
        }
      }
    }

    private boolean isLoopExiting( long previousLoopFlags, long currentLoopFlags, IPathElement current ) {
      // An exit is detected in two cases: the previous element carried the LOOP_CONDITION flag and
      // the current element is outside every loop, or the current element has a loop descriptor
      // other than the tracked one.
      if( ((previousLoopFlags & UCfeFlags.LOOP_CONDITION) != 0L) &&
          !UControlFlowElement.isInsideLoop( currentLoopFlags ) ) {
        return true;
      }
      LoopDescriptor currentLoopDescriptor = current.getCfgElement().getLoopDescriptor();
      return currentLoopDescriptor != null && !currentLoopDescriptor.equals( _descriptor );
    }

    @Override
    public void assignmentInLoopFound( Region lhsRegion, UnknownDependencyInLoop dependency, boolean simpleAssignment ) {
      // When the loop records a new unknown derived from the tracked iterator value, tracking
      // moves to that newer value, so the assertion at exit applies to the latest iterator value.
      if( dependency.getOperand().equals( _iteratorValue ) ) {
        // A recorded loop dependency on the iterator value moves the tracked iterator value to the
        // dependent unknown.
        _iteratorValue = dependency.getLeftHandSide();
      }
    }

    @Override
    public void visitValues( IUnknownValueVisitor visitor ) {
      // Only unknown values are reported, so the state can see which of its unknowns this fact
      // still refers to.
      if( _iterationValue instanceof UnknownValue ) {
        visitor.visitUnknownValue( (UnknownValue)_iterationValue );
      }
      if( _iteratorValue instanceof UnknownValue ) {
        visitor.visitUnknownValue( (UnknownValue)_iteratorValue );
      }
      if( _bound instanceof UnknownValue ) {
        visitor.visitUnknownValue( (UnknownValue)_bound );
      }
    }

    @Override
    public void inequalitiesGraphUpdated( Modifications modifications, InequalitiesGraph inequalitiesGraph, ISimulationContext context ) {
      // nothing to do
    }

    @Override
    public boolean referenceInitialized( Modifications modifications, Value value ) {
      return false;
    }

    @Override
    public void validate( IFact fact, Modifications modifications ) {
      // nothing to do
    }

    @Override
    public boolean replaceValue( Modifications modifications, UnknownValue oldValue, Value newValue, ISimulationContext context ) {
      // Each field is replaced on its own; one unknown may stand for several roles, and each
      // matching field is then updated. Returning false is what this fact reports to the caller.
      if( oldValue.equals( _iterationValue ) ) {
        _iterationValue = newValue;
      }
      if( oldValue.equals( _iteratorValue ) ) {
        _iteratorValue = newValue;
      }
      if( oldValue.equals( _bound ) ) {
        _bound = newValue;
      }
      return false;
    }

    @Override
    public boolean assertionsUpdated( Modifications modifications, NotEqualAssertion assertion, AbstractSimulationState simulationState ) {
      return false;
    }

    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
      // The values go through the shared clones map so they match the cloned state. The lvalue,
      // the descriptor and the operator are passed on as the same references.
      Value iterationValue = UDeepCloning.tryClone( clones, _iterationValue );
      Value iteratorValue = UDeepCloning.tryClone( clones, _iteratorValue );
      Value bound = UDeepCloning.tryClone( clones, _bound );
      return new LoopConditionExecutor( iterationValue, _iterator, iteratorValue, bound, _descriptor, _assertionOperator );
    }

    @Override
    public int getId() {
      // The id is the sum of the ids of the three tracked values.
      return _iterationValue.getId() + _iteratorValue.getId() + _bound.getId();
    }

    @Override
    public String toString() {
      // Example rendering: "true"==i<(v+44+2) after the loop has exited, showing the inequality
      // the listener will assert.
      return '\"' + "true" + "\"==" + _iteratorValue + _assertionOperator +
        '(' + _bound + '+' + _iterationValue + ')' + " after the loop has exited";
    }
  }

  private static void createAdditionalInequalities( UnknownValue lhs, Value value1, Value value2,
                                                    BinaryOperator operator, ISimulationContext context ) {
    InequalityOperator inequalityOperator;
    // The operator decides the direction: plus, times and left shift give lhs > old value; minus,
    // remainder and right shift give lhs < old value. Other operators add no inequality.
    if( UOperator.isAnyOf( operator, UOperator.PLUS | UOperator.TIMES | UOperator.LEFT_SHIFT ) ) {
      inequalityOperator = InequalityOperator.GREATER_THAN;
    }
    else if( UOperator.isAnyOf( operator, UOperator.MINUS | UOperator.DIVIDE_REMAINDER | UOperator.RIGHT_SHIFT ) ) {
      inequalityOperator = InequalityOperator.LESS_THAN;
    }
    else {
      return;
    }
    // The inequality is asserted only when the other operand is a numeric constant. A negative
    // constant flips the direction: i + (-3) gives lhs < i. Any non-negative sign keeps the
    // direction chosen above.
    if( value2 instanceof NumericConstant ) {
      int sign = ((NumericConstant)value2).signum();// <s> * c
      if( sign < 0 ) {
        inequalityOperator = inequalityOperator.invert();
      }
      context.getSimulationState().assertInequality( context, lhs, value1, inequalityOperator );
    }
  }

  /**
   * Simulates two things for a current region:
   * <ol>
   *   <li>the regular assignment</li>
   *   <li>additionally an assignment in a loop</li>
   * </ol>
   */
  private static class LoopRegionAssignmentSimulator implements IAssignmentSimulator {

    /**
     * The regular simulator runs first; its result decides which loop handling follows.
     */
    private final IAssignmentSimulator _regularSimulator;

    LoopRegionAssignmentSimulator( IAssignmentSimulator regularSimulator ) {
      _regularSimulator = regularSimulator;
    }

    @Override
    public void simulate( ISimulationContext context, Region targetRegion, SimulationDirection simulationDirection ) {
      SimulationState simulationState = context.getSimulationState();
      // The regular assignment must run before the region is read, since the loop handling depends
      // on the value it stores.
      _regularSimulator.simulate( context, targetRegion, simulationDirection );
      Value assignmentResult = simulationState.getValue( targetRegion );
      // An unknown result gets a fresh unknown that depends on it through a loop dependency,
      // marked with true for a plain assignment. A known result is overwritten with a fresh
      // unknown, because it is not constant across iterations.
      if( assignmentResult instanceof UnknownValue ) {
        UnknownDependencyInLoop fact = simulationState.createUnknownDependencyInLoop( simulationState.createUnknownValue(),
                                                                                     (UnknownValue)assignmentResult );
        AssignmentInLoopSimulator loopSimulator = new AssignmentInLoopSimulator( fact, true );
        loopSimulator.simulate( context, targetRegion, simulationDirection );
      }
      else {
        new NewValueAssignmentSimulator( simulationState.createUnknownValue() ).
          simulate( context, targetRegion, simulationDirection );
      }
    }
  }
}
