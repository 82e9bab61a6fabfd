/*
 * Drives the symbolic simulation of loops so that a path takes a loop body only a bounded number
 * of times. getLoopSimulator swaps the simulator used for a loop-condition expression, while
 * simulate and preSimulate act on the loop header's control value. Each of them computes, through
 * ULoops, the iteration that is about to start. Iteration 1 forces the condition true when
 * entering loops is obligatory. The Nth iteration replaces loop-updated variables with bounded
 * unknowns and forces the condition true, and any later one forces it false and derives the
 * counter's exit value. A shared map records generalized descriptors until cleanUp clears it.
 */
package com.ellelia.xtest.flowanalysis.analyser.loops;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ValueChange;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.UnaryExpressionProcessor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.FactDeclarationSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.LogicalValueAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.ULanguage;

import java.math.BigInteger;
import java.util.Map;
import java.util.Set;

/**
 * It takes care of {@link LoopDescriptor}.
 * 
 */

@SuppressWarnings( "null" )
public class NewLoopSimulationExecutor implements ILoopExecutor {
	/**
	 * Protected so that subclasses can override getMaxIteration and compareToNthIteration; other
	 * callers share INSTANCE.
	 */
	protected NewLoopSimulationExecutor() {
	}

	/**
	 * Shared singleton; its _nThLoopUdate map is the one that cleanUp clears.
	 */
	public final static NewLoopSimulationExecutor INSTANCE = new NewLoopSimulationExecutor();

	/**
	 * The N in "Nth iteration": the second pass is the one that is generalized, and a third pass
	 * makes the condition false.
	 */
	private static final int MAX_ITERATION = 2;

	/**
	 * Records descriptors whose loop-updated values were generalized by the expression-level
	 * handleNthLoopEnter, so the control-value overload does not generalize them again. The stored
	 * value is always 1 and only key presence matters. Entries are never removed per path; they
	 * persist until cleanUp.
	 */
	private java.util.Map<LoopDescriptor, Integer> _nThLoopUdate = new java.util.concurrent.ConcurrentHashMap<LoopDescriptor, Integer>();

	/**
	 * Overridable bound used by compareToNthIteration and, through it, by handlePatternRepetition.
	 */
	protected int getMaxIteration() {
		return MAX_ITERATION;
	}

	/**
	 * The descriptor is ignored here. The result is negative, zero or positive like
	 * Integer.compare; with the default bound, 2 gives 0 (Nth) and 3 gives a positive value (Nth
	 * plus 1).
	 */
	protected int compareToNthIteration( int comingLoopIteration, LoopDescriptor descriptor ) {
		return Integer.compare( comingLoopIteration, getMaxIteration() );
	}

	/**
	 * <p>
	 * If the given expression is a loop condition of the descriptor then simulates the first, Nth or
	 * Nth plus 1 loop entry, depending on the iteration which is about to start.
	 * </p>
	 * {@inheritDoc}
	 */
	@Override
	public IAssignmentSimulator getLoopSimulator( ISimulationContext context, IExpression expression,
		IAssignmentSimulator nonLoopSimulator ) {

		// Loop membership comes from the CFG element behind the current path element; null means
		// the expression lies outside any loop.
		LoopDescriptor descriptor =
			context.getCurrentElement().getPathElement().getCfgElement().getLoopDescriptor();

		// Only conditions that shouldSimulateLoopConditionExpression accepts get loop handling;
		// every other expression keeps its ordinary simulator.
		if( descriptor == null || !shouldSimulateLoopConditionExpression( expression, descriptor ) ) {
			return nonLoopSimulator;
		}

		// For example, 0 completed iterations give 1, 1 gives 2 (the Nth with the default bound),
		// and 2 gives 3. When entering is not obligatory, iteration 1 compares below N and falls
		// through to the ordinary simulator.
		int comingLoopIteration = getLoopIterationWhichIsAboutToStart( context, descriptor );
		if( comingLoopIteration == 1 && FAGlobalProperties.INSTANCE.isEnteringIntoLoopObligatory() ) {
			return handleFirstLoopEnter( context, expression, nonLoopSimulator );
		}
		else if( compareToNthIteration( comingLoopIteration, descriptor ) == 0 ) {
			return handleNthLoopEnter( context, expression, nonLoopSimulator, descriptor );
		}
		else if( compareToNthIteration( comingLoopIteration, descriptor ) > 0 ) {
			return handleNthPlus1LoopEnter( context, expression, nonLoopSimulator, descriptor );
		}
		return nonLoopSimulator;

	}

	/**
	 * Decides from the first loop-condition definition whose defining expression equals the given
	 * binary expression. Only inequality operators and != qualify; plain == or any non-binary
	 * expression yields false.
	 */
	private boolean shouldSimulateLoopConditionExpression( IExpression expression,
		LoopDescriptor descriptor ) {
		for( IControlFlowElement element : descriptor.getLoopConditionIterable() ) {
			if( element instanceof IDefinition ) {
				IDefinition definition = (IDefinition)element;
				if( definition.getDefiningExpression() instanceof BinaryOperatorExpression &&
					definition.getDefiningExpression().equals( expression ) ) {
					BinaryOperator operator = ((BinaryOperatorExpression)expression).getBinaryOperator();
					// The cast cannot fail because the matched defining expression was just
					// checked to be a BinaryOperatorExpression and equals the given one.
					return operator instanceof InequalityOperator ||
						UOperator.isAnyOf( operator, UOperator.NOT_EQUAL );
				}
			}
		}
		return false;
	}

	@Override
	public void preSimulate( ISimulationContext context ) {
		// Handles the step that moves from a do-while header into its body, which is identified by
		// comparing the previous path element with the header.
		IControlFlowElement current = context.getCurrentElement().getPathElement().getCfgElement();

		IFlowPathElementPointer prev = context.getCurrentElement().getPrevious();
		// At the start of a path there is no previous element, so there is no header transition to
		// examine.
		if( prev == null ) {
			return;
		}

		IPathElement element = prev.getPathElement();

		LoopDescriptor descriptor = element.getCfgElement().getLoopDescriptor();

		if( descriptor == null ) {
			return;
		}

		IIfStatement ifStatement = descriptor.getLoopHeader();

		// This needs a do-while header as the previous element, its then-branch as the current
		// element, and iteration 3 about to start. The literal 3 is used here rather than
		// compareToNthIteration.
		if( UControlFlowElement.isDoWhile( ifStatement ) && ifStatement.equals( element ) &&
			ifStatement.getThenFlowElement().equals( current ) &&
			getLoopIterationWhichIsAboutToStart( context, descriptor ) == 3 ) {
			handleNthLoopEnter( context, ifStatement.getControlValue(), descriptor );

		}
	}

	@Override
	public void simulate( ISimulationContext context ) {

		// Works on the element itself rather than on an expression, acting only when it is the
		// loop header and using the header's control value.
		IPathElement element = context.getCurrentElement().getPathElement();

		LoopDescriptor descriptor = element.getCfgElement().getLoopDescriptor();

		if( descriptor == null ) {
			return;
		}

		IIfStatement ifStatement = descriptor.getLoopHeader();

		if( ifStatement.equals( element ) ) {

			// The branches mirror getLoopSimulator: the first iteration when entry is obligatory,
			// then the Nth, then every later one; earlier iterations leave the state untouched.
			int comingLoopIteration = getLoopIterationWhichIsAboutToStart( context, descriptor );

			if( comingLoopIteration == 1 && FAGlobalProperties.INSTANCE.isEnteringIntoLoopObligatory() ) {
				handleFirstLoopEnter( context, ifStatement.getControlValue() );
			}
			else if( compareToNthIteration( comingLoopIteration, descriptor ) == 0 ) {
				handleNthLoopEnter( context, ifStatement.getControlValue(), descriptor );
			}
			else if( compareToNthIteration( comingLoopIteration, descriptor ) > 0 ) {
				handleNthPlus1LoopEnter( context, ifStatement.getControlValue() );
			}
		}
	}

	/**
	 * Returns iteration that will start after jumping to loop body.
	 */
	protected static int getLoopIterationWhichIsAboutToStart( ISimulationContext context,
		LoopDescriptor descriptor ) {
		// Counting is delegated to ULoops; adding 1 turns the completed count into the iteration
		// the body would run next.
		int alreadyDoneIterations = ULoops.getAlreadyDoneIterations( context, descriptor );
		return alreadyDoneIterations + 1;
	}

	/**
	 * Toggles strictness and then calls invert. setExpressionValue asserts the result when the
	 * loop condition must be false.
	 */
	private InequalityOperator invert( InequalityOperator inequalityOperator ) {
		if( inequalityOperator.isStrict() ) {
			inequalityOperator = inequalityOperator.getNotStrict();
		}
		else {
			inequalityOperator = inequalityOperator.getStrict();
		}
		return inequalityOperator.invert();
	}

	/**
	 * Asserts that the comparison holds (value true) or fails (value false) in the symbolic state.
	 * Operators other than inequalities and != are ignored.
	 */
	private void setExpressionValue( ISimulationContext context, BinaryOperatorExpression expression,
		boolean value ) {
		Operator operator = expression.getOperator();
		// Each operand is first traced back through cast temporaries with getExpression, so the
		// constraint applies to the underlying variable and not to a cast copy.
		Value value0 =
			USimulationState.getValue( context, getExpression( context, expression.getValues()[0] ) );
		Value value1 =
			USimulationState.getValue( context, getExpression( context, expression.getValues()[1] ) );
		if( operator instanceof InequalityOperator ) {
			InequalityOperator inequalityOperator = (InequalityOperator)operator;
			// A false condition asserts the inverted operator on the same operands instead of
			// negating a fact.
			if( !value ) {
				inequalityOperator = invert( inequalityOperator );
			}
			context.getSimulationState().assertInequality( context, value0, value1, inequalityOperator );
		}
		else if( UOperator.isAnyOf( operator, UOperator.NOT_EQUAL ) ) {
			// For != only an unknown operand can be constrained: true records a != fact, and false
			// substitutes the other operand for the unknown, making them equal. If neither side is
			// unknown, nothing is recorded.
			if( value0 instanceof UnknownValue ) {
				if( value ) {
					context.getSimulationState().assertNotEquality( context, (UnknownValue)value0, value1 );
				}
				else {
					Modifications.apply( context, new ValueChange( (UnknownValue)value0, value1 ) );
				}
			}
			else if( value1 instanceof UnknownValue ) {
				if( value ) {
					context.getSimulationState().assertNotEquality( context, (UnknownValue)value1, value0 );
				}
				else {
					Modifications.apply( context, new ValueChange( (UnknownValue)value1, value0 ) );
				}
			}
		}
	}

	/**
	 * Used for the first, obligatory entry. It leaves the simulator unchanged unless it would
	 * declare a fact, and it assumes that fact is a BinaryExpressionFact, since the cast below
	 * throws otherwise.
	 */
	private IAssignmentSimulator handleFirstLoopEnter( ISimulationContext context, IExpression expression,
		IAssignmentSimulator nonLoopSimulator ) {
		if( !( nonLoopSimulator instanceof FactDeclarationSimulator ) ) {
			return nonLoopSimulator;
		}
		FactDeclarationSimulator factDeclarationSimulator = (FactDeclarationSimulator)nonLoopSimulator;
		BinaryExpressionFact fact = (BinaryExpressionFact)factDeclarationSimulator.getFormula();
		// Drops the value bound to the fact's left-hand side, so the condition's result can be
		// fixed to a constant instead of the symbolic fact.
		SimulationState.removeValue( fact.getLeftHandSide(), context );

		setExpressionValue( context, (BinaryOperatorExpression)expression, true );

		// The condition's result becomes the logical constant true, so the path takes the loop
		// body.
		return LogicalValueAssignmentSimulator.getInstance( true );
	}

	/**
	 * Forces the header's control value to true, but only when it is still an unknown l-value; a
	 * known constant is left as it is.
	 */
	private void handleFirstLoopEnter( ISimulationContext context, ISimpleExpression controlValue ) {
		PathSimulationState state = context.getSimulationState();
		Value value = USimulationStateReading.getValue( state, controlValue );

		if( value instanceof UnknownValue && controlValue instanceof ILValue ) {
			Modifications.apply( context, new ValueChange( (UnknownValue)value,
				UConstant.getLogicalConstant( ((ILValue)controlValue).getType(), true ) ) );
		}
	}

	private Integer getIntValue( PathSimulationState state, ISimpleExpression expression,
		Set<ILValue> loopUpdateLeftValues ) {

		// Variables that the loop itself updates do not give a fixed step, so they are rejected
		// before their current value is read.
		if( loopUpdateLeftValues.contains( expression ) ) {
			return null;
		}

		Value val = USimulationStateReading.getValue( state, expression );

		if( val instanceof Constant ) {
			Constant constant = (Constant)val;
			Object value = constant.getValueObject();
			if( value instanceof BigInteger ) {
				// BigInteger.intValue keeps only the low 32 bits, so a constant outside the int
				// range yields a wrapped step.
				return Integer.valueOf( ((BigInteger)value).intValue() );
			}
		}

		return null;

	}

	/**
	 * Returns the constant step by which the assignment changes its target per iteration, negative
	 * for subtraction, or null if it is not a constant step. For example, i = i + 2 or i = 2 + i
	 * gives 2, i = i - 3 gives -3, and i = 5 - i or i = i + j with j loop-updated gives null.
	 */
	private Integer getAdded( ISimulationContext context, ISimpleAssignment assignment,
		Set<ILValue> loopUpdateLeftValues ) {

		ILValue definedVariable = assignment.getDefinedVariable();
		IExpression definingExpression = assignment.getDefiningExpression();
		// Turns ++ and -- into the equivalent binary form so that the addition and subtraction
		// cases below also cover them.
		if( definingExpression instanceof UnaryOperatorExpression ) {
			UnaryOperatorExpression unaryExpression = (UnaryOperatorExpression)definingExpression;
			definingExpression =
				UnaryExpressionProcessor.getBinaryExpressionFromIncrementDecrement( context,
					unaryExpression.getValues()[0], unaryExpression.getOperator() );
		}

		if( definingExpression instanceof BinaryOperatorExpression ) {
			BinaryOperatorExpression binaryExpression = (BinaryOperatorExpression)definingExpression;
			BinaryOperator operator = binaryExpression.getBinaryOperator();
			ISimpleExpression[] aValues = binaryExpression.getValues();
			ISimpleExpression addedValue = null;
			ISimpleExpression subtractedValue = null;

			// Addition is commutative, so the target may sit on either side.
			if( BinaryOperator.PLUS.equals( operator ) || BinaryOperator.PLUS_ASSIGN.equals( operator ) ) {
				if( definedVariable.equals( aValues[0] ) ) {
					addedValue = aValues[1];
				}
				else if( definedVariable.equals( aValues[1] ) ) {
					addedValue = aValues[0];
				}
			}
			else if( BinaryOperator.MINUS.equals( operator ) ||
				BinaryOperator.MINUS_ASSIGN.equals( operator ) ) {
				// For subtraction the target must be the left operand; otherwise the change is not
				// a fixed step.
				if( definedVariable.equals( aValues[0] ) ) {
					subtractedValue = aValues[1];
				}
			}

			// When no addend was found, the subtraction operand is tried next and its value is
			// negated.
			Integer value = getIntValue( context.getSimulationState(), addedValue, loopUpdateLeftValues );

			if( value == null ) {
				value = getIntValue( context.getSimulationState(), subtractedValue, loopUpdateLeftValues );
				if( value != null ) {
					value = Integer.valueOf( value.intValue() * ( -1 ) );
				}
			}
			return value;
		}
		return null;
	}

	/**
	 * Yields the value of a plain right-hand side such as i = 0 or i = k, and null for a compound
	 * expression.
	 */
	private Value getAssigned( ISimulationContext context, ISimpleAssignment assignment ) {
		IExpression definingExpression = assignment.getDefiningExpression();
		Value value = null;

		if( definingExpression instanceof ISimpleExpression ) {

			value = USimulationStateReading.getValue( context.getSimulationState(),
				(ISimpleExpression)definingExpression );
		}

		return value;

	}

	/**
	 * Sets an expression to a new value. An unknown current value is substituted through a
	 * ValueChange so that facts about it are updated too. A known value is overwritten in its
	 * region, and if there is no region nothing happens.
	 */
	private void applyValueChange( ISimulationContext context, ISimpleExpression expression,
		Value newValue ) {
		Region region = null;

		if( expression instanceof ILValue ) {
			region = USimulationStateReading.getRegion( context.getSimulationState(), (ILValue)expression );
		}

		Value value = USimulationStateReading.getValue( context.getSimulationState(), expression );

		if( value instanceof UnknownValue ) {
			Modifications.apply( context, new ValueChange( (UnknownValue)value, newValue ) );
		}
		else if( region != null ) {
			context.getSimulationState().setValue( region, newValue, context );
		}
	}

	/**
	 * A scalar region receives an unknown typed like the region; any other region receives an
	 * untyped unknown.
	 */
	private UnknownValue getUnknownValue( ISimulationContext context, Region region ) {
		UnknownValue unknownValue;
		if( !( region instanceof ScalarRegion ) ) {
			unknownValue = context.getSimulationState().createUnknownValue();
		}
		else {
			unknownValue =
				USimulationState.createValueWithType( context, ( (ScalarRegion)region ).getType() );
		}
		return unknownValue;
	}

	/**
	 * Models the variable after an unknown number of increasing steps as a fresh unknown that is
	 * at least its previous value, and keeps a dependency on that value when it was itself
	 * unknown.
	 */
	private void updateValuesAddedNthIteration( ISimulationContext context, Integer added, Region region,
		Value value, Boolean oneAdd ) {

		UnknownValue unknownValue;
		unknownValue = getUnknownValue( context, region );
		context.getSimulationState().setValue( region, unknownValue );

		context.getSimulationState().assertInequality( context, unknownValue, value,
			InequalityOperator.GREATER_THAN_OR_EQUAL );
		if( value instanceof UnknownValue ) {
			context.getSimulationState().createUnknownDependencyInLoop( unknownValue,
				(UnknownValue)value );
		}
		// With exactly one step of size k above 1 and a constant start, the residue is kept: a
		// start of 7 with k = 3 gives the fact 1 = x % 3. A start of -7 gives -1 in Java and is
		// shifted to 2.
		if( oneAdd && added.intValue() > 1 && value instanceof IntegerConstant ) {
			int modVal = ( ( (IntegerConstant)value ).getNumber().intValue() ) % added.intValue();
			if( modVal < 0 ) {
				modVal += added.intValue();
			}
			IModelGeneralType intType = ULanguage.getInt( context.getLanguageDialect() );
			IntegerConstant modValConstant = IntegerConstant.get( intType, BigInteger.valueOf( modVal ) );
			IntegerConstant addedConstant =
				IntegerConstant.get( intType, BigInteger.valueOf( added.intValue() ) );
			BinaryExpression expression =
				new BinaryExpression( BinaryOperator.REMAINDER, unknownValue, addedConstant );
			BinaryExpressionFact fact = new BinaryExpressionFact( modValConstant, expression );
			context.getSimulationState().registerNewFact( fact );
		}

	}

	/**
	 * Mirror of the additive case: the fresh unknown is bounded above by the previous value, and
	 * the same residue fact is recorded for the step size.
	 */
	private void updateValuesSubtractedNthIteration( ISimulationContext context, Integer subtracted,
		Region region, Value value, Boolean oneAdd ) {

		UnknownValue unknownValue;
		unknownValue = getUnknownValue( context, region );
		context.getSimulationState().setValue( region, unknownValue );

		context.getSimulationState().assertInequality( context, unknownValue, value,
			InequalityOperator.LESS_THAN_OR_EQUAL );
		if( value instanceof UnknownValue ) {
			context.getSimulationState().createUnknownDependencyInLoop( unknownValue,
				(UnknownValue)value );
		}
		if( oneAdd && subtracted.intValue() > 1 && value instanceof IntegerConstant ) {
			int modVal = ( ( (IntegerConstant)value ).getNumber().intValue() ) % subtracted.intValue();
			if( modVal < 0 ) {
				modVal += subtracted.intValue();
			}
			IModelGeneralType intType = ULanguage.getInt( context.getLanguageDialect() );
			IntegerConstant modValConstant = IntegerConstant.get( intType, BigInteger.valueOf( modVal ) );
			IntegerConstant subtractedConstant =
				IntegerConstant.get( intType, BigInteger.valueOf( subtracted.intValue() ) );
			BinaryExpression expression =
				new BinaryExpression( BinaryOperator.REMAINDER, unknownValue, subtractedConstant );
			BinaryExpressionFact fact = new BinaryExpressionFact( modValConstant, expression );
			context.getSimulationState().registerNewFact( fact );
		}
	}

	/**
	 * Generalizes every loop-updated l-value for the Nth iteration. All update elements of a
	 * variable must combine into one constant step direction or one repeated assignment; otherwise
	 * the variable becomes fully unknown.
	 */
	private void makeValuesUpdateForNthIteration( ISimulationContext context,
		LoopDescriptor loopDescriptor ) {
		for( java.util.Iterator<Map.Entry<ILValue, Set<IControlFlowElement>>> iter =
			loopDescriptor.getLoopUpdateElements().entrySet().iterator(); iter.hasNext(); ) {

			Map.Entry<ILValue, Set<IControlFlowElement>> entry = iter.next();
			ILValue lValue = entry.getKey();
			Value value = USimulationStateReading.getValue( context.getSimulationState(), lValue );
			Region region = USimulationStateReading.getRegion( context.getSimulationState(), lValue );

			// Variables with no region or value in the current state are skipped and keep whatever
			// the state holds.
			if( region == null || value == null ) {
				continue;
			}

			Integer added = Integer.valueOf( 0 );
			Integer subtracted = Integer.valueOf( 0 );
			// oneAdd is null before any step, true after exactly one, and false after two or more.
			// For example, i += 1 and i += 2 in two branches give added = 3 and oneAdd = false, so
			// no residue fact is made.
			Boolean oneAdd = null;
			Value assigned = null;
			boolean bKnownState = true;

			for( IControlFlowElement element : entry.getValue() ) {
				// Any update that is not a simple assignment makes the variable's behavior
				// unpredictable.
				if( !( element instanceof ISimpleAssignment ) ) {
					bKnownState = false;
					break;
				}
				ISimpleAssignment assignment = (ISimpleAssignment)element;
				Integer newAdded =
					getAdded( context, assignment, loopDescriptor.getLoopUpdateElements().keySet() );

				Value newAssigned = getAssigned( context, assignment );

				if( newAdded == null && newAssigned == null ) {
					bKnownState = false;
					break;
				}

				// A step is counted only when the right-hand side gives no plain value; otherwise
				// the assignment branch handles it.
				if( newAssigned == null ) {
					if( newAdded.intValue() >= 0 ) {
						added = Integer.valueOf( added.intValue() + newAdded.intValue() );
						oneAdd = oneAdd == null ? true : false;
					}
					else {
						subtracted = Integer.valueOf( subtracted.intValue() - newAdded.intValue() );
						oneAdd = oneAdd == null ? true : false;
					}
				}
				else if( assigned == null || assigned.equals( newAssigned ) ) {
					// Repeated assignments are accepted only if they all assign the same value.
					assigned = newAssigned;
				}
				else {
					bKnownState = false;
					break;
				}
			}

			// Mixed directions, or an assignment together with a step, cannot be summarized as one
			// monotone change.
			if( added.intValue() > 0 && subtracted.intValue() > 0 ) {
				bKnownState = false;
			}

			if( assigned != null && ( added.intValue() > 0 || subtracted.intValue() > 0 ) ) {
				bKnownState = false;
			}
			// An assignment keeps the state known only if it reassigns the value the variable
			// already has.
			if( assigned != null && !assigned.equals( value ) ) {
				bKnownState = false;
			}
			if( !bKnownState ) {
				// Unknown state replaces the value with an unconstrained unknown of the region's
				// type.
				context.getSimulationState().setValue( region, getUnknownValue( context, region ), context );
			}
			else if( added.intValue() > 0 ) {
				// If there is neither a step nor a change of state, for example only assignments
				// of the same current value, the variable is left untouched.
				updateValuesAddedNthIteration( context, added, region, value, oneAdd );
			}
			else if( subtracted.intValue() > 0 ) {
				updateValuesSubtractedNthIteration( context, subtracted, region, value, oneAdd );
			}

		}
	}

	/**
	 * After a loop that increments its counter has exited, derives the counter's value from the
	 * failed condition. This applies only when the counter sits on the side that grows toward the
	 * bound: the left of < or <=, or the right of > or >=.
	 */
	private void updateValuesAddedAfterLeavingLoop( Integer added, ISimulationContext context, ILValue lValue,
		ISimpleExpression expression0, ISimpleExpression expression1, Value value0, Value value1,
		InequalityOperator inequalityOperator ) {
		IModelGeneralType intType = ULanguage.getInt( context.getLanguageDialect() );
		IntegerConstant addedConstant = IntegerConstant.get( intType, BigInteger.valueOf( added.intValue() ) );
		// Only a step of 1 pins an exact exit value; larger steps can overshoot, so only a bound
		// is asserted.
		boolean bCanAssign = added.intValue() == 1;

		if( lValue.equals( expression0 ) && inequalityOperator.isLessType() ) {

			// For example, exiting i < 10 with step 1 sets i to exactly 10.
			if( bCanAssign && inequalityOperator.isStrict() ) {
				applyValueChange( context, expression0, value1 );
			}
			else {
				Value newValue = null;
				// The bound plus the step is the largest possible exit value: i <= 10 with step 1
				// sets i to 11, and i < 10 with step 3 asserts i < 13.
				if( value1 instanceof NumericConstant ) {
					newValue = ( (NumericConstant)value1 ).add( addedConstant );
					// A sum smaller than the bound means the step wrapped past the type's range,
					// so no value is derived.
					if( newValue instanceof IntegerConstant && value1 instanceof IntegerConstant &&
						( (IntegerConstant)newValue ).getValue()
							.compareTo( ( (IntegerConstant)value1 ).getValue() ) == -1 ) {
						newValue = null;
					}
				}
				else if( value1 instanceof UnknownValue ) {
					// An unknown bound gets a fresh unknown tied to it by the fact newValue =
					// bound + step.
					newValue = context.getSimulationState().createUnknownValue();
					BinaryExpression binaryExpression =
						new BinaryExpression( BinaryOperator.PLUS, (UnknownValue)value1, addedConstant );
					BinaryExpressionFact binaryFact = new BinaryExpressionFact( newValue, binaryExpression );
					context.getSimulationState().registerNewFact( binaryFact );
				}
				if( newValue != null ) {
					if( bCanAssign ) {
						applyValueChange( context, expression0, newValue );
					}
					else {
						context.getSimulationState().assertInequality( context, value0, newValue,
							inequalityOperator );
					}
				}
			}
		}
		else if( lValue.equals( expression1 ) && !inequalityOperator.isLessType() ) {
			// Mirror case with the counter on the right of > or >=: for example, 10 > i with step
			// 1 sets i to 10.
			if( bCanAssign && inequalityOperator.isStrict() ) {
				applyValueChange( context, expression1, value0 );
			}
			else {
				Value newValue = null;
				if( value0 instanceof NumericConstant ) {
					newValue = ( (NumericConstant)value0 ).add( addedConstant );
					if( newValue instanceof IntegerConstant && value0 instanceof IntegerConstant &&
						( (IntegerConstant)newValue ).getValue()
							.compareTo( ( (IntegerConstant)value0 ).getValue() ) == -1 ) {
						newValue = null;
					}
				}
				else if( value0 instanceof UnknownValue ) {
					newValue = context.getSimulationState().createUnknownValue();
					BinaryExpression binaryExpression =
						new BinaryExpression( BinaryOperator.PLUS, (UnknownValue)value0, addedConstant );
					BinaryExpressionFact binaryFact = new BinaryExpressionFact( newValue, binaryExpression );
					context.getSimulationState().registerNewFact( binaryFact );
				}
				if( newValue != null ) {
					if( bCanAssign ) {
						applyValueChange( context, expression1, newValue );
					}
					else {
						context.getSimulationState().assertInequality( context, newValue, value1,
							inequalityOperator );
					}
				}
			}

		}
	}

	/**
	 * Decrementing counterpart of updateValuesAddedAfterLeavingLoop. It applies to the counter on
	 * the left of > or >=, or on the right of < or <=.
	 */
	private void updateValuesSubtactedAfterLeavingLoop( Integer subtracted, ISimulationContext context,
		ILValue lValue, ISimpleExpression expression0, ISimpleExpression expression1, Value value0,
		Value value1, InequalityOperator inequalityOperator ) {
		IModelGeneralType intType = ULanguage.getInt( context.getLanguageDialect() );
		IntegerConstant subtractedConstant =
			IntegerConstant.get( intType, BigInteger.valueOf( subtracted.intValue() ) );

		boolean bCanAssign = subtracted.intValue() == 1;

		if( lValue.equals( expression0 ) && !inequalityOperator.isLessType() ) {
			if( bCanAssign && inequalityOperator.isStrict() ) {
				// For example, exiting i > 0 with step 1 sets i to 0, while i >= 0 with step 1
				// sets i to -1.
				applyValueChange( context, expression0, value1 );
			}
			else {
				Value newValue = null;

				if( value1 instanceof NumericConstant ) {
					// The bound minus the step is the lowest possible exit value: i > 0 with step
					// 2 asserts i > -2.
					newValue = ( (NumericConstant)value1 ).subtract( subtractedConstant );
					// A difference larger than the bound signals wraparound, so no value is
					// derived.
					if( newValue instanceof IntegerConstant && value1 instanceof IntegerConstant &&
						( (IntegerConstant)newValue ).getValue()
							.compareTo( ( (IntegerConstant)value1 ).getValue() ) == 1 ) {
						newValue = null;
					}
				}
				else if( value1 instanceof UnknownValue ) {
					newValue = context.getSimulationState().createUnknownValue();
					BinaryExpression binaryExpression =
						new BinaryExpression( BinaryOperator.MINUS, (UnknownValue)value1, subtractedConstant );
					BinaryExpressionFact binaryFact = new BinaryExpressionFact( newValue, binaryExpression );
					context.getSimulationState().registerNewFact( binaryFact );
				}

				if( newValue != null ) {
					if( bCanAssign ) {
						applyValueChange( context, expression0, newValue );
					}
					else {
						context.getSimulationState().assertInequality( context, value0, newValue,
							inequalityOperator );
					}
				}
			}
		}
		else if( lValue.equals( expression1 ) && inequalityOperator.isLessType() ) {
			if( bCanAssign && inequalityOperator.isStrict() ) {
				applyValueChange( context, expression1, value0 );
			}
			else {
				Value newValue = null;

				if( value0 instanceof NumericConstant ) {
					newValue = ( (NumericConstant)value0 ).subtract( subtractedConstant );
					if( newValue instanceof IntegerConstant && value0 instanceof IntegerConstant &&
						( (IntegerConstant)newValue ).getValue()
							.compareTo( ( (IntegerConstant)value0 ).getValue() ) == 1 ) {
						newValue = null;
					}
				}
				else if( value0 instanceof UnknownValue ) {
					newValue = context.getSimulationState().createUnknownValue();
					BinaryExpression binaryExpression =
						new BinaryExpression( BinaryOperator.MINUS, (UnknownValue)value0, subtractedConstant );
					BinaryExpressionFact binaryFact = new BinaryExpressionFact( newValue, binaryExpression );
					context.getSimulationState().registerNewFact( binaryFact );
				}

				if( newValue != null ) {
					if( bCanAssign ) {
						applyValueChange( context, expression1, newValue );
					}
					else {
						context.getSimulationState().assertInequality( context, newValue, value1,
							inequalityOperator );
					}
				}
			}
		}
	}

	/**
	 * Called once the loop condition has been made false. It looks for loop-updated variables that
	 * appear directly as operands of the condition and derives their exit values from a constant
	 * step.
	 */
	private void makeIteratorUpdateAfterLeavingLoop( ISimulationContext context,
		BinaryOperatorExpression expression, LoopDescriptor loopDescriptor ) {
		BinaryOperator operator = expression.getBinaryOperator();

		// Conditions using != give no direction to reason with, so they are skipped.
		if( ! ( operator instanceof InequalityOperator ) ) {
			return;
		}

		InequalityOperator inequalityOperator = (InequalityOperator)operator;
		ISimpleExpression expression0 = expression.getValues()[0];
		ISimpleExpression expression1 = expression.getValues()[1];

		// The operand values are read after the false condition has already been asserted, so they
		// reflect that constraint.
		Value value0 = USimulationState.getValue( context, expression0 );
		Value value1 = USimulationState.getValue( context, expression1 );

		for( java.util.Iterator<Map.Entry<ILValue, Set<IControlFlowElement>>> iter =
			loopDescriptor.getLoopUpdateElements().entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry<ILValue, Set<IControlFlowElement>> entry = iter.next();
			ILValue lValue = entry.getKey();

			// Operands are compared as they are, without getExpression, so a counter hidden behind
			// a cast temporary is not matched here.
			if( !lValue.equals( expression0 ) && !lValue.equals( expression1 ) ) {
				continue;
			}

			Integer added = Integer.valueOf( 0 );
			Integer subtracted = Integer.valueOf( 0 );
			Value assigned = null;
			boolean bKnownState = true;

			// This uses the same step accumulation as makeValuesUpdateForNthIteration, but without
			// the single-step tracking and without the check that an assignment matches the
			// current value.
			for( IControlFlowElement element : entry.getValue() ) {
				if( !( element instanceof ISimpleAssignment ) ) {
					bKnownState = false;
					break;
				}
				ISimpleAssignment assignment = (ISimpleAssignment)element;
				Integer newAdded =
					getAdded( context, assignment, loopDescriptor.getLoopUpdateElements().keySet() );

				Value newAssigned = getAssigned( context, assignment );

				if( newAdded == null && newAssigned == null ) {
					bKnownState = false;
					break;
				}

				if( newAssigned == null ) {
					if( newAdded.intValue() >= 0 ) {
						added = Integer.valueOf( added.intValue() + newAdded.intValue() );
					}
					else {
						subtracted = Integer.valueOf( subtracted.intValue() - newAdded.intValue() );
					}
				}
				else if( assigned == null || assigned.equals( newAssigned ) ) {
					assigned = newAssigned;
				}
				else {
					bKnownState = false;
					break;
				}
			}

			if( added.intValue() > 0 && subtracted.intValue() > 0 ) {
				bKnownState = false;
			}

			if( assigned != null && ( added.intValue() > 0 || subtracted.intValue() > 0 ) ) {
				bKnownState = false;
			}

			// In contrast to the Nth-iteration case, an unpredictable variable is left unchanged
			// here rather than made unknown.
			if( !bKnownState ) {
				continue;
			}

			// If only assignments were found, neither branch applies and the counter keeps its
			// current value.
			if( added.intValue() > 0 ) {
				updateValuesAddedAfterLeavingLoop( added, context, lValue, expression0, expression1, value0,
					value1, inequalityOperator );
			}
			else if( subtracted.intValue() > 0 ) {
				updateValuesSubtactedAfterLeavingLoop( subtracted, context, lValue, expression0, expression1,
					value0, value1, inequalityOperator );
			}

		}
	}

	/**
	 * Walks backward along the path from the previous element, replacing a temporary with the
	 * operand of the cast that defined it. For example, t1 = (int) t0 and, earlier, t0 = (long) i
	 * resolve t1 to i.
	 */
	private ISimpleExpression getExpression( ISimulationContext context, ISimpleExpression expression ) {
		IFlowPathElementPointer previous = context.getCurrentElement().getPrevious();

		// The walk stops as soon as the expression is no longer a temporary or the path start is
		// reached; an unresolved temporary is returned as it is.
		while( expression instanceof TemporaryVariable && previous != null ) {
			IPathElement element = previous.getPathElement();

			if( element instanceof ISingleDefinition ) {
				ISingleDefinition assignment = (ISingleDefinition)element;
				if( assignment.getDefinedVariable().equals( expression ) &&
					assignment.getDefiningExpression() instanceof CastOperatorExpression ) {
					expression = ( (CastOperatorExpression)assignment.getDefiningExpression() ).getValues()[0];
				}
			}
			previous = previous.getPrevious();
		}

		return expression;
	}

	/**
	 * Expression-level Nth entry. It generalizes the loop-updated values, marks the descriptor,
	 * and forces the condition true so that the body runs once more in generalized form.
	 */
	private IAssignmentSimulator handleNthLoopEnter( ISimulationContext context, IExpression expression,
		IAssignmentSimulator nonLoopSimulator, LoopDescriptor loopDescriptor ) {

		// A condition that is already false means the loop is not entered, so there is nothing to
		// generalize.
		if( nonLoopSimulator.equals( LogicalValueAssignmentSimulator.getInstance( false ) ) ) {
			return nonLoopSimulator;
		}

		// For do-while loops, only an already-true condition proceeds here; anything else keeps
		// the ordinary simulator.
		if( UControlFlowElement.isDoWhile( loopDescriptor.getLoopHeader() ) &&
			!nonLoopSimulator.equals( LogicalValueAssignmentSimulator.getInstance( true ) ) ) {
			return nonLoopSimulator;
		}

		// Marked before generalizing, so the control-value overload skips a second generalization
		// for this descriptor.
		_nThLoopUdate.put( loopDescriptor, Integer.valueOf( 1 ) );

		makeValuesUpdateForNthIteration( context, loopDescriptor );

		BinaryOperatorExpression definingExpression = (BinaryOperatorExpression)expression;
		if( nonLoopSimulator instanceof FactDeclarationSimulator ) {
			FactDeclarationSimulator factDeclarationSimulator = (FactDeclarationSimulator)nonLoopSimulator;
			BinaryExpressionFact fact = (BinaryExpressionFact)factDeclarationSimulator.getFormula();
			// As in handleFirstLoopEnter, the declared fact's left-hand side is unbound before the
			// condition is fixed.
			SimulationState.removeValue( fact.getLeftHandSide(), context );
		}

		setExpressionValue( context, definingExpression, true );
		return LogicalValueAssignmentSimulator.getInstance( true );
	}

	/**
	 * Control-value Nth entry, called from simulate and from preSimulate for do-while loops. It
	 * generalizes values unless already marked, forces an unknown control value to true, and adds
	 * constraints on the original condition.
	 */
	private void handleNthLoopEnter( ISimulationContext context, ISimpleExpression controlValue,
		LoopDescriptor loopDescriptor ) {

		PathSimulationState state = context.getSimulationState();
		Value value = USimulationStateReading.getValue( state, controlValue );
		if( UControlFlowElement.isDoWhile( loopDescriptor.getLoopHeader() ) ) {

			// a do-while loop is entered here only when its condition is known to be true
			if( ! ( value instanceof PrimitiveConstant && ( (PrimitiveConstant)value ).isTrue() ) ) {
				return;
			}

		}
		// Generalization is skipped for descriptors that the expression-level path has already
		// handled, which avoids widening values twice.
		if( value instanceof PrimitiveConstant && ( (PrimitiveConstant)value ).isTrue() &&
			!_nThLoopUdate.containsKey( loopDescriptor ) ) {
			makeValuesUpdateForNthIteration( context, loopDescriptor );
		}
		else if( value instanceof UnknownValue ) {

			if( !_nThLoopUdate.containsKey( loopDescriptor ) ) {
				makeValuesUpdateForNthIteration( context, loopDescriptor );
			}

			// The control value is set to true only when it carries a type, which is needed to
			// build the logical constant.
			if( controlValue instanceof ITyped ) {
				Modifications.apply( context, new ValueChange( (UnknownValue)value,
					UConstant.getLogicalConstant( ( (ITyped)controlValue ).getType(), true ) ) );
			}
		}

		// If the control value came from a cast of another expression, that source is constrained
		// to differ from false as well.
		ISimpleExpression mainExpression = getExpression( context, controlValue );

		if( mainExpression instanceof ITyped && !mainExpression.equals( controlValue ) ) {
			value = USimulationStateReading.getValue( state, mainExpression );

			if( value instanceof UnknownValue ) {
				context.getSimulationState().assertNotEquality( context, (UnknownValue)value,
					UConstant.getLogicalConstant( ( (ITyped)mainExpression ).getType(), false ) );
			}
		}

		if( UControlFlowElement.isDoWhile( loopDescriptor.getLoopHeader() ) ) {
			// For do-while loops, the element two steps before the current one is inspected, and a
			// binary comparison it defines is asserted true.
			IPathElement element = context.getCurrentElement().getPrevious().getPrevious().getPathElement();
			if( element instanceof ISingleDefinition ) {
				if( ( (ISingleDefinition)element ).getDefiningExpression() instanceof BinaryOperatorExpression ) {
					setExpressionValue( context, (BinaryOperatorExpression)( (ISingleDefinition)element )
						.getDefiningExpression(), true );
				}
			}
		}
	}

	/**
	 * Expression-level exit: forces the condition false and then derives counter values from it. A
	 * simulator that already fixes a logical value is kept, since the outcome is already decided.
	 */
	private IAssignmentSimulator handleNthPlus1LoopEnter( ISimulationContext context,
		IExpression expression, IAssignmentSimulator nonLoopSimulator, LoopDescriptor descriptor ) {
		if( nonLoopSimulator instanceof LogicalValueAssignmentSimulator ) {
			return nonLoopSimulator;
		}
		// The cast holds because getLoopSimulator only reaches this point for expressions that
		// shouldSimulateLoopConditionExpression accepted as binary comparisons.
		BinaryOperatorExpression definingExpression = (BinaryOperatorExpression)expression;
		if( nonLoopSimulator instanceof FactDeclarationSimulator ) {
			FactDeclarationSimulator factDeclarationSimulator = (FactDeclarationSimulator)nonLoopSimulator;
			BinaryExpressionFact fact = (BinaryExpressionFact)factDeclarationSimulator.getFormula();
			SimulationState.removeValue( fact.getLeftHandSide(), context );
		}
		// The condition must be asserted false first, because makeIteratorUpdateAfterLeavingLoop
		// reads operand values that include this constraint.
		setExpressionValue( context, definingExpression, false );

		makeIteratorUpdateAfterLeavingLoop( context, definingExpression, descriptor );

		return LogicalValueAssignmentSimulator.getInstance( false );
	}

	/**
	 * Forces an unknown l-value control value to false so the path leaves the loop; a known value
	 * is left unchanged.
	 */
	private void handleNthPlus1LoopEnter( ISimulationContext context, ISimpleExpression controlValue ) {
		PathSimulationState state = context.getSimulationState();
		Value value = USimulationStateReading.getValue( state, controlValue );

		if( value instanceof UnknownValue && controlValue instanceof ILValue ) {
			Modifications.apply( context, new ValueChange( (UnknownValue)value,
				UConstant.getLogicalConstant( ( (ILValue)controlValue ).getType(), false ) ) );
		}
	}

	/** @return - null if there is no loop descriptor <br />
	 *          - CONTINUE_PATH while the already done iterations don't exceed the Nth iteration <br />
	 *          - CANCEL_PATH_LOOP_REPEAT_PATTERN otherwise */
	@Override
	public PathBuildingInstruction handlePatternRepetition( ISimulationContext context ) {
		LoopDescriptor descriptor = ULoops.getLoopDescriptor( context );
		if( descriptor == null ) {
			return null;
		}
		int alreadyDoneIterations = ULoops.getAlreadyDoneIterations( context, descriptor );
		// Compares completed iterations, not the one about to start. With the default bound, 0 to
		// 2 completed iterations continue the path and 3 cancels it.
		if( compareToNthIteration( alreadyDoneIterations, descriptor ) <= 0 ) {
			return PathBuildingInstruction.CONTINUE_PATH;
		}
		else {
			return PathBuildingInstruction.CANCEL_PATH_LOOP_REPEAT_PATTERN;
		}
	}

	/**
	 * Empties the marker map of INSTANCE only, so every descriptor can be generalized again; other
	 * instances keep their own maps.
	 */
	public static void cleanUp() {
		INSTANCE._nThLoopUdate.clear();
	}

}
