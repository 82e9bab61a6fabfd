/*
 * Tracks integer lvalues backward from points where they are used and reports those that were
 * earlier produced by an operator able to overflow or underflow. The points are pointer
 * dereferences, array element accesses, loop-bound comparisons, array allocation dimensions, and
 * parameters of calls matched as usage methods. IntegerUsageMatcher collects the candidate lvalues
 * of one path element and branches the rule state once, with one transition per candidate. Each
 * transition tracks the lvalue's region, sets its allowed interval from the type's size and sign,
 * and activates a detector subclass. The detector compares every definition against the static
 * operator table and ORs overflow kinds into IntegerOverflowRuleState. That bit mask gates both
 * the index bounds check and tainted-data violations.
 */
package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.FakeRegionsFactory;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.UValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.ValueOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.LValueTraverser;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.rules.BackwardSimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IStateTransition;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.RuleListenerActivation;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.backward.BackwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.NonNullRegionMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.ExplicitKeysPresentationInformation;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationInformation;
import com.ellelia.xtest.flowanalysis.rules.util.UIntegerInterval;
import com.ellelia.xtest.flowanalysis.rules.util.URulesUtil;
import com.ellelia.xtest.flowanalysis.rules.util.UTracked;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Rule that computes possible range of values of an integer variable and reports potential violation in element:
 * <pre>
 * - that use overflowed variable as array index
 * - use as array index variable in which overflow operation was previously performed
 * - use variable that is compared with other variable in a loop bound
 * - that dereference pointer
 * - used in methods matched as usage methods
 * </pre>
 * Variable is tracked from first found element of above kind to place in code where overflow operation has occurred.
 * 
 */
public abstract class IntegerOverflowRuleEnforcer extends BoundsCheckingRuleEnforcer{

	/** 
	 * Matches calls of usage methods whose parameters are tracked
	 */
	private final IMethodCallMatcher _usageMethodsModeler;
	
	/**
	 * Wraps the usage-method matcher in a MethodCallMatcher so visitUsageMethod can resolve an
	 * IMethodDescriptor for each entered call, or null when the call is not a usage method.
	 */
	protected IntegerOverflowRuleEnforcer(AbstractMethodMatcher usageMethodsMatcher, 
											IBoundsCheckingRuleExtension extension,
											ParameterizableMap parameters) {
		super(extension, parameters);
		_usageMethodsModeler = new MethodCallMatcher(usageMethodsMatcher);
	}
	
	protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
		return new IntegerOverflowRuleState(startingPath, trackedSetFactory);
	}
	
	protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState ruleState) {
		return new IntegerUsageMatcher(ruleState);
	}
	
	protected ViolationDetector createViolationDetector(RuleState ruleState) {
		return new IntegerBoundsViolationDetector(ruleState);
	}
	
	/**
	 * One-element paths are presented by a fresh IntegerUsageMatcher, so presentation of such
	 * paths comes from the matcher and not from a detector.
	 */
	protected RuleListener createOneElementPresentationListener(RuleState ruleState) {
		return createSuspiciousPointMatcher(ruleState);
	}
	
	/**
	 * Four keys, so the array covers index _OVERFLOWED_TRACKED_SET_INDEX (3); only index 0 carries
	 * a label.
	 */
	protected String[] getTrackedSetsKeys() {
		return new String[] { "Tracked variables", null, null, null };
	}
	
	/**
	 * Index 3 holds regions written by an overflowing operation and is supplied by the extension;
	 * every other index is built by the superclass.
	 */
	protected TrackedSet getTrackedSet(int index, Set<Region> trackedSetContainer, RuleState ruleState) {
		if (index == IntegerOverflowRuleState._OVERFLOWED_TRACKED_SET_INDEX) {
			return _extension.getIndexTrackedSet(trackedSetContainer, ruleState);
		}
		return super.getTrackedSet(index, trackedSetContainer, ruleState);
	}
	
	protected boolean shouldCompressIntervalOnTypeCast() {
		return false;
	}
	
	/**
	 * Creates transition for given tracked lvalue
	 */
	private final class SuspiciousPointTransition extends AbstractSuspiciousPointTransition {

		private static final long serialVersionUID = -2247163297938950514L;

		/**
		 * Used for array allocation dimensions and usage-method parameters; it activates the plain
		 * detector, which also propagates on loop conditions.
		 */
		SuspiciousPointTransition(ILValue lvalue, IControlFlowElement cfe) {
			super(lvalue, cfe);
		}

		@Override
		protected RuleListener createRuleListener(RuleState ruleState) {
			return new IntegerBoundsViolationDetector(ruleState);
		}
	}
	
	/**
	 * Transition for a value found in pointer dereference
	 */
	private final class PointerDerefSuspiciousPointTransition extends AbstractSuspiciousPointTransition {

		private static final long serialVersionUID = -7660620277932746786L;

		/**
		 * Used for pointers, arrays and array indexes of dereferences; its detector also finishes
		 * the path when the same or a constant-shifted pointer value is dereferenced again.
		 */
		PointerDerefSuspiciousPointTransition(ILValue lvalue, IControlFlowElement cfe) {
			super(lvalue, cfe);
		}

		@Override
		protected RuleListener createRuleListener(RuleState ruleState) {
			return new DereferencedPointerBoundsViolationDetector(ruleState); 
		}
	}
	
	/**
	 * Transition for a value found in loop condition
	 */
	private final class LoopBoundSuspiciousPointTransition extends AbstractSuspiciousPointTransition {

		private static final long serialVersionUID = -7660620277932746786L;

		/**
		 * Used for lvalue operands of loop-condition comparisons; its detector refuses propagation
		 * on loop conditions.
		 */
		private LoopBoundSuspiciousPointTransition(ILValue lvalue, IControlFlowElement cfe) {
			super(lvalue, cfe);
		}

		@Override
		protected RuleListener createRuleListener(RuleState ruleState) {
			return new LoopConditionBoundsViolationDetector(ruleState);
		}
	}
	
	/** 
	 * Visits dereferences of pointers 
	 */
	private final static class PointerDereferencesVisitor implements ILValueVisitor {
		/**
		 * Filter that forwards only the parts of a dereference to the wrapped visitor, for example
		 * p for *p, and both a and i for a[i]. A dereference through this forwards nothing, a
		 * constant index is skipped, and any other lvalue kind is ignored.
		 */
		private final ILValueVisitor _visitor;

		private PointerDereferencesVisitor(ILValueVisitor visitor) {
			_visitor = visitor;
		}

		public void visit(ILValue value) throws LValueVisitException {
			if(value instanceof PointerDeref){
				ILValue pointer = ((PointerDeref)value).getPointer();
				if (!(pointer instanceof ThisReference)) {
					_visitor.visit(pointer);
				}
			} else if(value instanceof ArrayElementAccess){
				ArrayElementAccess arrayElementAccess = (ArrayElementAccess) value;
				_visitor.visit(arrayElementAccess.getArray());
				ITyped index = arrayElementAccess.getIndex();
				if(index instanceof ILValue){
					_visitor.visit((ILValue) index);
				}
			}
		}
	}
	
	/**
	 * Base class for transitions of this rule
	 */
	protected static abstract class AbstractSuspiciousPointTransition extends RuleListenerActivation {
		private static final long serialVersionUID = -4708235113507446960L;
		
		private final IControlFlowElement _cfe;
		/**
		 * Transient because writeObject stores it as a position among the accessed values of _cfe,
		 * and readObject resolves that position again.
		 */
		private transient ILValue _lvalue;
		
		protected AbstractSuspiciousPointTransition(ILValue lvalue,	IControlFlowElement cfe) {
			_lvalue = lvalue;
			_cfe = cfe;
		}
		
		/**
		 * The lvalue's region is read without listening and added to the tracked set under
		 * NonNullRegionMatcher. The state's interval then starts as every value the type can hold
		 * for its size and sign. The superclass apply runs last, so tracking and interval are
		 * already in place when the base activation step runs.
		 */
		public void apply(RuleState ruleState) {
			Region region = USimulationState.getRegionNoListening(ruleState.getSimulationContext(), _lvalue);
			UTracked.addTracked(ruleState, region, NonNullRegionMatcher.INSTANCE);
			BoundsCheckingRuleState boundsCheckingRuleState = (BoundsCheckingRuleState) ruleState;
			boundsCheckingRuleState.initialize(
					_lvalue, 
					UIntegerInterval.getAllowableValuesBySizeAndSign(_lvalue.getType(),
							getSizeOfByte(boundsCheckingRuleState)));
			
			super.apply(ruleState);
		}
		
		/**
		 * Writes the index of the first occurrence of _lvalue among the values accessed by _cfe;
		 * _cfe itself goes through default serialization.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException{
			out.defaultWriteObject();
			out.writeInt(UValue.getFirstLValueIndexInAccessedValues(_cfe, _lvalue));
		}
		
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
			in.defaultReadObject();
			_lvalue = UValue.getLValueByIndexInAccessedValues(_cfe, in.readInt());
		}

	}
	
	/** 
	 * Detects overflow of integers and uses them as indexes
	 */
	private class IntegerBoundsViolationDetector extends BoundsViolationDetector {
		protected IntegerBoundsViolationDetector(RuleState ruleState){
			super(ruleState);
		}		
		/**
		 * Check if overflowing operation was found and remember that fact.
		 */
		public boolean preSimulation(IPathElement element) {
			// Runs before the superclass so the per-element overflow flag is already reset or set
			// when base simulation and getPresentation read it.
			checkOverflowOperation(element);
			return super.preSimulation(element);
		}
		
		/**
		 * A region may be dropped only while it is absent from the default tracked set's
		 * container.
		 */
		public boolean canBeRemoved(Region region) {
			return !getRuleState(this).getDefaultTrackedSet().getContainer().contains(region);
		}
		
		/**
		 * The flag is cleared first, so it reflects only the current element. Tainted indexes skip
		 * the check entirely. Only definitions whose defining expression is a
		 * ValueOperatorExpression with an operator in _OVERFLOW_OPERATORS qualify, and
		 * URulesUtil.isChangingOperation must also report a change given the descriptor's
		 * per-operand values. For each tracked defined variable, the overflow kinds are recorded
		 * and its region is added to the overflowed set.
		 */
		private void checkOverflowOperation(IPathElement element) {
			IntegerOverflowRuleState state = (IntegerOverflowRuleState) getState();
			state._overflowOperationFoundHere = false;
			if (TaintedDataExtension.isIndexTainted(state)) {
				return;
			}
			IControlFlowElement cfgElement = element.getCfgElement();
			if (!(cfgElement instanceof IDefinition)) {
				return;
			}
			IDefinition definition = (IDefinition) cfgElement;
			IExpression expression = definition.getDefiningExpression();
			if (!(expression instanceof ValueOperatorExpression)) {
				return;
			}
			ValueOperatorExpression valueExpression = (ValueOperatorExpression) expression;
			OverflowOperationDescriptor descriptor = _OVERFLOW_OPERATORS
					.get(valueExpression.getOperator());
			if (descriptor != null
					&& URulesUtil.isChangingOperation(getState().getSimulationState(),
							valueExpression, descriptor.getNonChangingOperands())){
				ILValue[] definedVariables = definition.getDefinedVariables();
				for(ILValue definedVariable : definedVariables){
					if (UTracked.containsTracked(definedVariable, state)) {
						state.setOverflowOperationFound(descriptor.getOverflowTypes());
						//add overflowed region
						Region region = USimulationStateReading.getRegion(state.getSimulationState(), definedVariable);
						if(region != null){
							//if given subregion isn't excluded then parent should also be tracked
							state.getOverflowedTrackedSet().add(region, !((IntegerOverflowTrackedSet)state.getDefaultTrackedSet()).areSubregionsExcluded(region));
						}
					}
				}
			}
		}
		
		/**
		 * The point label is the violation description when there is a violation, "I" when this
		 * element performed an overflowing operation, and "N" otherwise. Once any overflow kind
		 * has been recorded, the tracked set is shown with the explicit "Important values" key.
		 */
		public PresentationInformation getPresentation() {
			IntegerOverflowRuleState state = (IntegerOverflowRuleState) getState();
			String pointDescription;
			if (hasViolation()) {
				pointDescription = getPointDescription();
			} else if (state._overflowOperationFoundHere) {
				pointDescription = "I";
			} else {
				pointDescription = "N";
			}
			if (state._overflowTypesToCheck != 0) {
				return new ExplicitKeysPresentationInformation(pointDescription,
												getPresentationTrackedSet(),
												"Important values"
									   );
			}
			return new PresentationInformation(pointDescription, getPresentationTrackedSet());
		}
		
		public boolean shouldPropagateOnLoopCondition() {
			return true;
		}
	}
	
	/** Listens for variables that were dereferenced and detects subsequent dereferences */
	private class DereferencedPointerBoundsViolationDetector extends IntegerBoundsViolationDetector {
		protected DereferencedPointerBoundsViolationDetector(RuleState ruleState) {
			super(ruleState);
		}
		
		/**
		 * Only copies into the remembered dereferenced region matter. If the copied source is
		 * tracked, the index value and the dereferenced value are checked for a constant offset.
		 * Otherwise the source becomes the new dereferenced region, so the pointer is followed
		 * back through the copy chain before the superclass handles the copy.
		 */
		public void regionCopy(Region source, Region target) {
			IntegerOverflowRuleState state = (IntegerOverflowRuleState) getState();
			if (target.equals(state._dereferencedRegion)) {
				if (state.getDefaultTrackedSet().contains(source)) {
					SimulationState simulationState = state.getSimulationState();
					checkShiftedPointerDereference(state, state.getIndexValue(),
							simulationState.getValue(state._dereferencedRegion));
				} else {
					state._dereferencedRegion = source;
				}
			}
			super.regionCopy(source, target);
		}

		/**
		 * The state's tracked region is the fake boolean region; when its value becomes known as
		 * null the path is finished instead of passing the event on.
		 */
		public void regionValueKnown(Region region, Value value) {
			if (region.equals(((BackwardRuleState) getState()).getTrackedRegion()) && value == null) {
				getViolationCheckResult().setPathBuildingInstruction(PathBuildingInstruction.FINISH);
			} else {
				super.regionValueKnown(region, value);
			}
		}
		
		/**
		 * The filter ensures only dereferenced pointers, arrays and lvalue indexes reach
		 * PointerDereferencesChecker.
		 */
		protected ILValueVisitor getRepeatedAccessChecker() {
			return new PointerDereferencesVisitor(new PointerDereferencesChecker());
		}
		
		/**
		 * Returns true when the two values differ by a constant. The first such dereference sets
		 * the flag and forgets the region; a second one finishes the path. After the flag is set,
		 * setOverflowOperationFound also finishes the path instead of recording.
		 */
		private boolean checkShiftedPointerDereference(IntegerOverflowRuleState state, Value indexValue, Value value) {
			if (differByConstant(indexValue, value)) {
				if (state._shiftedPointerDereferenceFound) {
					getViolationCheckResult().setPathBuildingInstruction(PathBuildingInstruction.FINISH);
				} else {
					state._shiftedPointerDereferenceFound = true;
					
					// Forget the dereferenced region in order to find next dereferences
					state._dereferencedRegion = null;
				}
				return true;
			}
			return false;
		}

		/**
		 * A non-null difference from the simulation context means the values differ by a known
		 * amount, for example p and p + 4.
		 */
		private boolean differByConstant(Value value1, Value value2) {
			return USimulationStateReading.getDifferenceBetweenValues(getSimulationContext(), value1, value2) != null;
		}
		
		private final class PointerDereferencesChecker implements ILValueVisitor {
			private final IntegerOverflowRuleState _state;
			private final SimulationState _simulationState;
			private final Value _indexValue;

			/**
			 * Captures the state, simulation state and index value once, so each call of
			 * getRepeatedAccessChecker sees the values current at that call.
			 */
			private PointerDereferencesChecker() {
				_state = (IntegerOverflowRuleState) getState();
				_simulationState = _state.getSimulationState();
				_indexValue = _state.getIndexValue();
			}

			public void visit(ILValue lvalue) {
				Value value = USimulationStateReading.getValue(_simulationState, lvalue);
				
				// Dereferencing exactly the tracked index value again finishes the path. A value
				// not at a constant offset is remembered as a region, so regionCopy can follow it
				// backward.
				if (_indexValue.equals(value)) {
					getViolationCheckResult().setPathBuildingInstruction(PathBuildingInstruction.FINISH);
				} else if (!checkShiftedPointerDereference(_state, _indexValue, value)) {
					_state._dereferencedRegion = USimulationState
							.getRegion(getSimulationContext(), lvalue);
				}
			}
		}
		
	}
	
	/** 
	 * Listens for variables that were used in loops
	 */
	private final class LoopConditionBoundsViolationDetector extends IntegerBoundsViolationDetector {
		protected LoopConditionBoundsViolationDetector(RuleState ruleState) {
			super(ruleState);
		}
		public boolean shouldPropagateOnLoopCondition() {
			return false;
		}	
	}
	
	/** 
	 * Matches elements from which integer variables are tracked
	 */
	private class IntegerUsageMatcher extends BackwardSuspiciousPointMatcher {
		protected IntegerUsageMatcher(RuleState ruleState) {
			super(ruleState);
		}
		
		/**
		 * All candidates of the element are collected first, and the state is branched once, so
		 * each candidate gets its own copy of the state. Order in the list is dereference parts,
		 * then loop-bound operands, then allocation dimensions and usage-method parameters. An
		 * element with no candidates causes no branch.
		 */
		public void preInitialization(final IPathElement element) {
			final IControlFlowElement cfe = element.getCfgElement();
			try {
				final Collection<IStateTransition> transitions = new ArrayList<IStateTransition>();
				LValueTraverser.DEFAULT_INSTANCE.traverse(element,
								new PointerDereferencesVisitor(new ILValueVisitor(){
									public void visit(ILValue value) {
										transitions.add(new PointerDerefSuspiciousPointTransition(value, cfe));
									}
								}));
				
				ILValueVisitor visitor = new ILValueVisitor() {
					public void visit(ILValue value) {
						transitions.add(new LoopBoundSuspiciousPointTransition(value, cfe));
					}
				};
				visitLoopBounds(element, visitor);

				visitor = new ILValueVisitor() {
					public void visit(ILValue value) {
						transitions.add(new SuspiciousPointTransition(value, cfe));
					}
				};
				visitAllocation(element, visitor);
				visitUsageMethod(element, visitor);
				if(!transitions.isEmpty()){
					getState().getStateTransitions().branch(getState(), transitions.toArray(new IStateTransition[transitions.size()]));
				}
			} catch (ILValueVisitor.LValueVisitException e) {
				Throwable cause = e.getCause();
				Logger.INSTANCE.warn(cause);
			}
		}
		
		/**
		 * Only simple assignments creating an array count. Each lvalue dimension becomes a
		 * candidate and constants are skipped, so new int[n][4] yields only n.
		 */
		private void visitAllocation(IPathElement element, ILValueVisitor visitor)
				throws ILValueVisitor.LValueVisitException 
		{
			if (!(element instanceof ISimpleAssignment)) {
				return;
			}
			IExpression expression = ((ISimpleAssignment) element)
				.getDefiningExpression();
			if (!(expression instanceof ArrayInitExpression)) {
				return;
			}
			ISimpleExpression[] dimensions = 
				((ArrayInitExpression) expression).getValues();
			for (ISimpleExpression dimension : dimensions) {
				if(dimension instanceof ILValue){
					visitor.visit((ILValue)dimension);
				}
			}
		}

		/**
		 * Only method entries count; a null descriptor means the call is not a usage method.
		 * Otherwise every lvalue parameter and target object the descriptor selects becomes a
		 * candidate.
		 */
		private void visitUsageMethod(IPathElement element, ILValueVisitor visitor)
				throws ILValueVisitor.LValueVisitException 
		{
			if (!(element instanceof MethodEntering)) {
				return;
			}
			MethodEntering methodEntering = (MethodEntering) element;
			IMethodCall call = methodEntering.getMethodCall();
			IMethodDescriptor descriptor = (IMethodDescriptor) _usageMethodsModeler.getAssociatedObject(
						call, methodEntering.getTargetMethod(), getState().getSimulationState());
			if (descriptor == null) {
				return;
			}
			for(ILValue param : UControlFlowElement.getLValueParametersAndTargetObjectFromMethodDescriptor(call, descriptor)){
				visitor.visit(param);
			}
		}
		
		private void visitLoopBounds(IPathElement element, ILValueVisitor visitor) throws ILValueVisitor.LValueVisitException{
			// Only assignments whose control flow element has the LOOP_CONDITION flag set are
			// treated as loop bound conditions. Every lvalue operand of a binary expression becomes
			// a candidate.
			if(!UCfeFlags.testFlag(element.getCfgElement(), UCfeFlags.LOOP_CONDITION) || !(element instanceof ISimpleAssignment)){
				return;
			}
			IExpression expression = ((ISimpleAssignment) element)
			.getDefiningExpression();
			// Conditions defined by a unary or other non-binary expression yield no candidates.
			if (!(expression instanceof BinaryOperatorExpression)) {
				return;
			}
			ISimpleExpression[] operands = expression.getValues();
			for (ISimpleExpression operand : operands) {
				if(operand instanceof ILValue){
					visitor.visit((ILValue)operand);
				}
			}
		}

	}
	
	/**
	 * State of the rule for a tracked variable.
	 */
	class IntegerOverflowRuleState extends BoundsCheckingRuleState{
		
		/**
		 * Must stay a valid index into the array built from getTrackedSetsKeys, whose length is
		 * four.
		 */
		private static final int _OVERFLOWED_TRACKED_SET_INDEX = 3;
		
		/** Types of overflow operation that were found during simulation */
		private int _overflowTypesToCheck = 0;
		/** If overflow operation was performed on current element */
		private boolean _overflowOperationFoundHere = false;
		
		/** Fake boolean region reported as the tracked region of this state */
		private ScalarRegion _trackedRegion = null;

		/**
		 * Set by the first dereference at a constant offset from the index value; afterwards
		 * another such dereference or any overflow operation finishes the path.
		 */
		private boolean _shiftedPointerDereferenceFound = false;
		/** Region whose subsequent dereferences are looked for after shifted pointer dereference was found */
		private Region _dereferencedRegion = null;
		
		private IntegerOverflowRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
			super(path, trackedSetFactory);
			 // The fake region starts uninitialized and has boolean type; regionValueKnown
			 // compares events against it through getTrackedRegion.
			 _trackedRegion = FakeRegionsFactory.createUninitialized(getLanguageDialect().getPrimitiveBoolean());
		}
		
		public Region getTrackedRegion() {
			return _trackedRegion;
		}
		
		
		/**
		 * The clone gets its own fake region, so the value held under the original region is
		 * deep-cloned and stored again under the new one. Without that step the clone's tracked
		 * region would have no value.
		 */
		public IDeepCloneable deepClone(IdentityHashMap clones) throws java.lang.CloneNotSupportedException {
			IntegerOverflowRuleState clone = (IntegerOverflowRuleState) super.deepClone(clones);
			clone._trackedRegion = FakeRegionsFactory.createUninitialized(_trackedRegion.getType().getLanguageDialect().getPrimitiveBoolean());
			Value v = getSimulationState().getValue(_trackedRegion);
			if (v != null) {
				clone.getSimulationState().setValue(clone._trackedRegion, UDeepCloning.tryClone(clones, v));
			}
			return clone;
		}
		
	    /**
	     * Requires at least one recorded overflow kind, the superclass condition, and the region's
	     * presence in the overflowed tracked set.
	     */
	    public boolean shouldTaintedDataAssignmentTriggerViolation(Region region) {
	    	if(_overflowTypesToCheck == 0){
	    		return false;
	    	}
	        return super.shouldTaintedDataAssignmentTriggerViolation(region) && getOverflowedTrackedSet().contains(region);
	    }
	    
		/**
		 * Defers to the active detector; any other listener, such as the usage matcher, allows
		 * propagation.
		 */
		public boolean shouldPropagateOnLoopCondition() {
			if (getRuleListener() instanceof IntegerBoundsViolationDetector) {
				return ((IntegerBoundsViolationDetector) getRuleListener()).shouldPropagateOnLoopCondition();
			}
			return true;			
		}
		
		public TrackedSet getOverflowedTrackedSet(){
			return getTrackedSets()[IntegerOverflowRuleState._OVERFLOWED_TRACKED_SET_INDEX];
		}
		
		protected boolean isSolidMemoryChunk() {
			return true;
		}
		
		/**
		 * Recording is replaced by finishing the path once a shifted dereference was seen.
		 * Otherwise kinds accumulate, so + then - gives 1 | 2 = 3 and both isOverflowPossible and
		 * isUnderflowPossible return true.
		 */
		void setOverflowOperationFound(int overflowTypes) {
			if (_shiftedPointerDereferenceFound) {
				getRuleListener().getViolationCheckResult()
								.setPathBuildingInstruction(PathBuildingInstruction.FINISH);
			} else {
				_overflowTypesToCheck |= overflowTypes;
				_overflowOperationFoundHere = true;
			}
		}

		final boolean isOverflowPossible() {
			return (_overflowTypesToCheck & _OVERFLOW) != 0;
		}
		
		final boolean isUnderflowPossible() {
			return (_overflowTypesToCheck & _UNDERFLOW) != 0;
		}
		
		/**
		 * The inherited index bounds check runs only after at least one overflow kind has been
		 * recorded.
		 */
		protected void checkIndexOutOfBoundsViolation() {
			if (_overflowTypesToCheck != 0) {
				super.checkIndexOutOfBoundsViolation();
			}
		}
	}
	
	/**
	 * Bit flags combined with |; 3 means both directions.
	 */
	private static final int _NO_OVERFLOW = 0;
	private static final int _OVERFLOW = 1;
	private static final int _UNDERFLOW = 1 << 1;
	
	/**
	 * Operators missing from this table never count as overflowing. Compound assignments share the
	 * entries of their plain forms.
	 */
	private static final Map<Operator, OverflowOperationDescriptor> _OVERFLOW_OPERATORS 
		= new HashMap<Operator, OverflowOperationDescriptor>();
	/**
	 * Division and remainder count as both directions with no per-operand value, given as null for
	 * both positions.
	 */
	private static final OverflowOperationDescriptor _NOT_IMPLEMENTED 
		= new OverflowOperationDescriptor(_OVERFLOW | _UNDERFLOW,
				new Number[] { null, null });
	/**
	 * Each descriptor pairs the overflow kinds with one value per operand position, which is
	 * passed to URulesUtil.isChangingOperation. The values are 0 for either side of + and -, 1 for
	 * either side of *, 0 only for the shift amount of <<, and null where none applies.
	 */
	private static final Number[] _TWO_ZEROS = { BigInteger.ZERO, BigInteger.ZERO };
	static {
		_OVERFLOW_OPERATORS.put(BinaryOperator.PLUS_ASSIGN, 
				new OverflowOperationDescriptor(_OVERFLOW, _TWO_ZEROS));
		_OVERFLOW_OPERATORS.put(BinaryOperator.MINUS_ASSIGN, 
				new OverflowOperationDescriptor(_UNDERFLOW, _TWO_ZEROS));
		_OVERFLOW_OPERATORS.put(BinaryOperator.TIMES_ASSIGN, 
				new OverflowOperationDescriptor(_OVERFLOW | _UNDERFLOW,
						new Number[] { BigInteger.ONE, BigInteger.ONE }));
		_OVERFLOW_OPERATORS.put(BinaryOperator.DIVIDE_ASSIGN, _NOT_IMPLEMENTED);
		_OVERFLOW_OPERATORS.put(BinaryOperator.REMAINDER_ASSIGN, _NOT_IMPLEMENTED);
		_OVERFLOW_OPERATORS.put(BinaryOperator.LEFT_SHIFT_ASSIGN, 
				new OverflowOperationDescriptor(_OVERFLOW,
						new Number[] { null, BigInteger.ZERO }));

		_OVERFLOW_OPERATORS.put(BinaryOperator.PLUS, new OverflowOperationDescriptor(
				_OVERFLOW, _TWO_ZEROS));
		_OVERFLOW_OPERATORS.put(BinaryOperator.MINUS, new OverflowOperationDescriptor(
				_UNDERFLOW, _TWO_ZEROS));
		_OVERFLOW_OPERATORS.put(UnaryOperator.PLUS, new OverflowOperationDescriptor(
				_OVERFLOW, _TWO_ZEROS));
		_OVERFLOW_OPERATORS.put(UnaryOperator.MINUS, new OverflowOperationDescriptor(
				_UNDERFLOW, _TWO_ZEROS));
		_OVERFLOW_OPERATORS.put(BinaryOperator.TIMES, 
				new OverflowOperationDescriptor(_OVERFLOW | _UNDERFLOW,
						new Number[] { BigInteger.ONE, BigInteger.ONE }));
		_OVERFLOW_OPERATORS.put(BinaryOperator.DIVIDE, _NOT_IMPLEMENTED);
		_OVERFLOW_OPERATORS.put(BinaryOperator.REMAINDER, _NOT_IMPLEMENTED);
		// Increment and decrement have a single operand position, hence one-element arrays.
		_OVERFLOW_OPERATORS.put(UnaryOperator.INCREMENT, 
				new OverflowOperationDescriptor(_OVERFLOW, new Number[] { BigInteger.ZERO }));
		_OVERFLOW_OPERATORS.put(UnaryOperator.DECREMENT,
				new OverflowOperationDescriptor(_UNDERFLOW, new Number[] { BigInteger.ZERO }));
		_OVERFLOW_OPERATORS.put(BinaryOperator.LEFT_SHIFT,
				new OverflowOperationDescriptor(_OVERFLOW,
						new Number[] { null, BigInteger.ZERO }));
	}
	
	/**
	 * Immutable pair built only by the static initializer; lookups in checkOverflowOperation read
	 * the overflow kinds and operand values from it.
	 */
	private static class OverflowOperationDescriptor {
		private final int _overflowTypes;
		private final Number[] _nonChangingOperands;
		OverflowOperationDescriptor (int overflowTypes,  Number[] nonChangingOperands) {
			_overflowTypes = overflowTypes;
			_nonChangingOperands = nonChangingOperands;
		}
		int getOverflowTypes() {
			return _overflowTypes;
		}
		Number[] getNonChangingOperands() {
			return _nonChangingOperands;
		}
	}
}
