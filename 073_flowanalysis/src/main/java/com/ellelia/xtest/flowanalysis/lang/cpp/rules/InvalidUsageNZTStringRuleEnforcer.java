/*
 * Walks paths backwards to check whether strings passed to functions modeled as needing
 * zero-terminated strings can reach the call without a terminator. One model stream is split into
 * two matchers: calls that need zero-terminated arguments on entry, and calls that leave their
 * arguments zero-terminated on return. At each matching entry the suspicious-point matcher
 * branches the rule state, giving each modeled argument its own transition. Once a branch owns its
 * simulation state, that transition tracks the array behind the argument and turns on violation
 * search. The detector then ends the path when the string is shown terminated, produced by a
 * modeled call or overwritten by an unknown value, and reports a violation only when string
 * simulation proves it unterminated.
 */
package com.ellelia.xtest.flowanalysis.lang.cpp.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.BinaryMethodsExecutionMode;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.AbstractDependency;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.UValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.BackwardSimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.IStateTransition;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.backward.BackwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.backward.BackwardViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.AffectedValuesTraverser;
import com.ellelia.xtest.flowanalysis.rules.matchers.ConstantIgnoringExpressionValueVisitor;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.PathValueDumper;
import com.ellelia.xtest.flowanalysis.rules.presentation.TrackedAndImportantValuesProvider;
import com.ellelia.xtest.flowanalysis.rules.presentation.TwoPassesPresentationProvider;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelAspectInterpreter;
import com.ellelia.xtest.language.api.models.ModelAttribute;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Base enforcer reporting strings that are not zero-terminated when passed to functions
 * modeled as requiring zero-terminated strings.
 */
public abstract class InvalidUsageNZTStringRuleEnforcer extends BackwardSimulationBasedRuleEnforcer {

	/**
	 * Found through the before-execution aspect; a call that matches here marks a suspicious point
	 * whose arguments must already be zero-terminated.
	 */
	private final IMethodCallMatcher<ModelMethodDescriptor> _ztsFunctionMatcherBeforeExecution;
	/**
	 * Found through the after-execution aspect; going backwards, a call that matches here is where
	 * a tracked string was produced terminated, so tracking it can stop there.
	 */
	private final IMethodCallMatcher<ModelMethodDescriptor> _ztsFunctionMatcherAfterExecution;

	/**
	 * The model stream is read once, here, so subclasses supply it along with the rule parameters.
	 */
	protected InvalidUsageNZTStringRuleEnforcer(InputStream ztsModel, ParameterizableMap parameters) {
		super(parameters);

		// The single interpreter assigns each "zero-terminated" model attribute to one of the two
		// aspects read below, according to its semantics property.
		final IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] { ztsModel },
			new IModelInterpreter[] { new ZeroTerminatedStringInterpreter() });

		_ztsFunctionMatcherBeforeExecution = new MethodCallMatcher<ModelMethodDescriptor>(
			builder.getModeler(ModelAspectId.ZERO_TERMINATED_STRING_BEFORE_EXECUTION));
		_ztsFunctionMatcherAfterExecution = new MethodCallMatcher<ModelMethodDescriptor>(
			builder.getModeler(ModelAspectId.ZERO_TERMINATED_STRING_AFTER_EXECUTION));
	}

	@Override
	protected IPresentationProvider createPresentationProvider(IViolation violation) {
		return new TwoPassesPresentationProvider(new TrackedAndImportantValuesProvider<>(violation, this));
	}

	@Override
	protected RuleState createRuleState(
		FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
		return new InvalidUsageNZTStringRuleState(startingPath, trackedSetFactory);
	}

	@Override
	protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state) {
		return new ZeroTerminatedStringUsageMatcher(state);
	}

	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		return new NonZeroTerminatedStringDetector(state);
	}

	@Override
	public boolean usesSlices() {
		return true;
	}

	@Override
	public RuleListener createCompletionRuleListener(RuleState ruleState) {
		// The completion listener uses the same binary-method mode as the detector's
		// getBinaryMethodsExecutionMode, so both phases simulate binary methods the same way.
		return new RuleListener.EmptyRuleListener(ruleState, false,
			BinaryMethodsExecutionMode.EXECUTION_MODE_EMPTY_METHODS_DONT_STORE_REFERENCES);
	}

	/**
	 * Indexed by CheckResult.getReason(); the entry at index 1 must be a MessageFormat pattern
	 * that takes the string presentation as {0}, since getErrorMessage formats it that way.
	 */
	protected abstract String[] getReasonsStrings();

	/**
	 * Turns model attributes into aspect ids, so one model can list both required and produced
	 * zero-terminated strings.
	 */
	private static final class ZeroTerminatedStringInterpreter extends ModelAspectInterpreter {

		ZeroTerminatedStringInterpreter() {
			super();
		}

		@Override
		protected ModelAspectId getAspect(ModelAttribute attr) {
			// Any semantics value other than these two, including a missing one, gives null and
			// maps the attribute to neither aspect.
			final String sSemantics = attr.getProperty("semantics"); //$NON-NLS-1$
			if ("before_execution".equals(sSemantics)) { //$NON-NLS-1$
				return ModelAspectId.ZERO_TERMINATED_STRING_BEFORE_EXECUTION;
			} else if ("after_execution".equals(sSemantics)) { //$NON-NLS-1$
				return ModelAspectId.ZERO_TERMINATED_STRING_AFTER_EXECUTION;
			}
			return null;
		}

		@Override
		protected String getAttributeName() {
			return "zero-terminated"; //$NON-NLS-1$
		}
	}

	/**
	 * Finds calls whose arguments must be zero-terminated and queues one transition per argument.
	 */
	private final class ZeroTerminatedStringUsageMatcher extends BackwardSuspiciousPointMatcher {

		protected ZeroTerminatedStringUsageMatcher(RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public void preInitialization(IPathElement element) {
			// Only method entries are checked, because the call's target method and arguments are
			// known there.
			if (element instanceof MethodEntering) {
				MethodEntering entering = (MethodEntering)element;
				IMethodCall methodCall = entering.getMethodCall();
				// The descriptor is non-null only when the call matches the before-execution model
				// in the current simulation state.
				IMethodDescriptor methodDescriptor = _ztsFunctionMatcherBeforeExecution.getAssociatedObject(
					methodCall, entering.getTargetMethod(), getState().getSimulationState());
				if (methodDescriptor != null) {
					// Each lvalue parameter or target object named by the descriptor gets its own
					// transition, and branch splits the state so each candidate string is followed
					// separately; a call with two modeled arguments yields two branches.
					Collection<ILValue> suspiciousValues = UControlFlowElement.getLValueParametersAndTargetObjectFromMethodDescriptor(
						methodCall, methodDescriptor);
					IStateTransition[] aTransitions = new IStateTransition[suspiciousValues.size()];
					int i = 0;
					for (ILValue affectedLValue : suspiciousValues) {
						aTransitions[i++] = new InvalidUsageNZTStringStateTransition(affectedLValue, methodCall);
					}
					getState().getStateTransitions().branch(getState(), aTransitions);
				}
			}
		}

		@Override
		public boolean suspiciousPointFound() {
			// A point counts as suspicious as soon as any transition is queued, even though the
			// transitions take effect only later.
			return !getState().getStateTransitions().isEmpty();
		}
	}

	/**
	 * Decides for the tracked string whether the path proves it terminated, unterminated or
	 * unknown, and either finishes the path or reports.
	 */
	private final class NonZeroTerminatedStringDetector extends BackwardViolationDetector {

		NonZeroTerminatedStringDetector(RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public boolean preSimulation(IPathElement element) {
			// Going backwards, the exit of a call is met before its body, so at this point the
			// detector checks whether the call is modeled as producing a terminated string that
			// equals the tracked value.
			if (element instanceof MethodExit) {
				final Value trackedValue = getTrackedValue();
				if (trackedValue == null) {
					// While nothing is tracked, simulation simply continues.
					return true;
				}
				final SimulationState simulationState = getState().getSimulationState();
				AffectedValuesTraverser.ALL_TRAVERSER.visitAffectedValues(_ztsFunctionMatcherAfterExecution,
					new ConstantIgnoringExpressionValueVisitor() {

						@Override
						public void visit(Region region) {
							Value stringValue = UStringsSimulation.getStringValueReading(simulationState,
								(ScalarRegion)region);
							if (trackedValue.equals(stringValue)) {
								// The tracked string came out of a producing call, so it is
								// terminated here and the path ends without a report.
								getViolationCheckResult().setPathBuildingInstruction(PathBuildingInstruction.FINISH);
							}
						}
					}, (MethodCallPathElement)element, getSimulationContext(), true);
			}
			// Simulation of the element goes on only while no canceling instruction has been set,
			// which the visitor above may have just done.
			return !isCancelingInstruction();
		}

		@Override
		public void regionAssignment(Region region, Value value, RegionAssignmentInfo info) {
			final RuleState state = getState();
			AbstractSimulationState simulationState = state.getSimulationState();
			Region target = USimulationStateReading.getReferenceTarget(simulationState, region);
			// Address-taking assignments and regions with no reference target leave the contents
			// of the tracked string unchanged, so they are ignored.
			if (info.isAddressOfValue() || target == null) {
				return;
			}
			// Once a tracked target is overwritten by an unknown value, its earlier contents
			// cannot be judged, so the path finishes without a report.
			if (value instanceof UnknownValue && state.getDefaultTrackedSet().contains(target)) {
				getViolationCheckResult().setPathBuildingInstruction(PathBuildingInstruction.FINISH);
			}
		}

		@Override
		public void assignmentInLoopFound(Region lhsRegion, UnknownDependencyInLoop dependency, boolean simpleAssignment) {
			processDependency(dependency);
		}

		@Override
		public void formulaFactFound(Region lhsRegion, Formula formula) {
			processDependency(formula);
		}

		/*
		 * Finishes the path when the values of the dependency reference, directly or through a chain
		 * of references, the tracked value.
		 */
		private void processDependency(AbstractDependency dependency) {
			final Value trackedValue = getTrackedValue();
			final AbstractSimulationState simulationState = getState().getSimulationState();

			// Pointer-arithmetic facts always go on to the reference walk; other facts skip it
			// when they are already recorded among the facts of their unknown value.
			boolean pointerArithmeticsFact = false;
			if (dependency instanceof BinaryExpressionFact) {
				BinaryExpressionFact fact = (BinaryExpressionFact)dependency;
				pointerArithmeticsFact = UOperator.isAnyOf(fact.getExpression().getOperator(),
					UOperator.POINTER_ARITHMETICS_OPERATORS);
			}
			// The one-element array lets the anonymous visitor store a result; afterwards it holds
			// the last unknown value the dependency visited.
			final UnknownValue[] unknownValue = new UnknownValue[1];
			dependency.visitValues(new IUnknownValueVisitor() {

				@Override
				public void visitUnknownValue(UnknownValue value) {
					unknownValue[0] = value;
				}
			});
			if (!pointerArithmeticsFact && simulationState.getFacts(unknownValue[0]).contains(dependency)) {
				return;
			}
			dependency.visitValues(new IUnknownValueVisitor() {

				@Override
				public void visitUnknownValue(UnknownValue value) {
					// Follows each unknown value's chain of references, from the value to the
					// region it points to, then to that region's value, and so on; with p pointing
					// to q and q holding the tracked string, the match happens on the second step.
					Region target = simulationState.getReferenceTarget(value);
					// Remembers the regions already seen so that a cyclic chain logs the state and
					// stops instead of looping forever.
					final Set<Region> visitedTargets = new HashSet<Region>();
					Value targetValue;
					while (target != null) {
						if (!visitedTargets.add(target)) {
							Logger.getLogger().warn(
								"Target region already visited: " + target + ". Check simulations state for correctness." //$NON-NLS-1$ //$NON-NLS-2$
									+ UString.getLineSeparator() + "Path: " + getState().getPath() //$NON-NLS-1$
									+ UString.getLineSeparator() + "Simulation state: " + getState().getSimulationState()); //$NON-NLS-1$
							return;
						}
						targetValue = simulationState.getValue(target);
						if (trackedValue.equals(targetValue)) {
							getViolationCheckResult().setPathBuildingInstruction(PathBuildingInstruction.FINISH);
							return;
						}
						target = simulationState.getReferenceTarget(targetValue);
					}
				}
			});
		}

		@Override
		public void arrayAllocation(ArrayRegion arrayRegion, IValueProvider valueProvider) {
			// Going backwards, allocating the tracked array is where the string begins, so it is
			// judged at once, initializer included.
			if (getState().getDefaultTrackedSet().contains(arrayRegion)) {
				checkViolation(arrayRegion);
			}
		}

		@Override
		public void postSimulation(IPathElement element) {
			final Value stringValue = getTrackedValue();
			// With no tracked value left after the element, nothing more can be learned, so the
			// path ends.
			if (stringValue == null) {
				getViolationCheckResult().setPathBuildingInstruction(PathBuildingInstruction.FINISH);
			} else {
				checkViolation();
			}
		}

		@Override
		public BinaryMethodsExecutionMode getBinaryMethodsExecutionMode() {
			return BinaryMethodsExecutionMode.EXECUTION_MODE_EMPTY_METHODS_DONT_STORE_REFERENCES;
		}

		/**
		 * Arrays that start zero-filled need no further analysis.
		 */
		private void checkViolation(ArrayRegion stringRegion) {
			final IModelGeneralType componentType = stringRegion.getGeneralType().getInitialComponentType();
			IValueProvider valueProvider = stringRegion.getValueProvider();
			if (valueProvider != null) {
				Value initializer = USimulationState.getValue(valueProvider, componentType);
				// When the array's initializer reads as the constant zero for its component type,
				// the contents count as terminated and the path ends without a report.
				if (UConstant.isZero(initializer)) {
					getViolationCheckResult().setPathBuildingInstruction(PathBuildingInstruction.FINISH);
					return;
				}
			}
			checkViolation();
		}

		private void checkViolation() {
			// A check already made for this element, such as the array-allocation check, may have
			// set a canceling instruction; that decision stands.
			if (isCancelingInstruction()) {
				return;
			}
			UStringsSimulation.CheckResult checkResult = UStringsSimulation.isZeroTerminated(getTrackedValue(), getSimulationContext());
			// An unknown result leaves the path running so that earlier elements can still decide.
			if (checkResult == UStringsSimulation.CheckResult.DONT_KNOWN) {
				return;
			}
			if (checkResult == UStringsSimulation.CheckResult.ZERO_TERMINATED) {
				getViolationCheckResult().setPathBuildingInstruction(PathBuildingInstruction.FINISH);
			} else {
				// Any result other than these two proves the string unterminated and carries a
				// reason index for the message.
				violate(checkResult);
			}
		}

		private void violate(UStringsSimulation.CheckResult checkResult) {
			final BackwardRuleState state = (BackwardRuleState)getState();
			final String sErrorMessage = getErrorMessage(checkResult);
			// The violation is reported on the region this branch tracks.
			violate(state.getTrackedRegion(), InvalidUsageNZTStringRuleEnforcer.this, sErrorMessage);
		}

		private String getErrorMessage(UStringsSimulation.CheckResult checkResult) {
			String reasonPresentation = getReasonsStrings()[checkResult.getReason()];
			String stringPresentation = checkResult.getStringPresentation();
			// Reason 1 inserts the string into the reason text and passes the literal {0} as the
			// string argument; reason 2 shows the dump of the argument that started tracking
			// instead.
			if (checkResult.getReason() == 1) {
				reasonPresentation = MessageFormat.format(reasonPresentation, stringPresentation);
				stringPresentation = "{0}"; //$NON-NLS-1$
			} else if (checkResult.getReason() == 2) {
				stringPresentation = ((InvalidUsageNZTStringRuleState)getState()).getCausedValueDump();
			}
			// The descriptor's first error pattern takes the string presentation as {0} and the
			// reason as {1}.
			return MessageFormat.format(InvalidUsageNZTStringRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0], stringPresentation,
				reasonPresentation);
		}
	}

	private final class InvalidUsageNZTStringRuleState extends BackwardRuleState {

		/**
		 * Null until a transition starts violation search on this state.
		 */
		private ILValue _causedValue = null;

		public InvalidUsageNZTStringRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
			super(path, trackedSetFactory);
		}

		void setCausedValue(ILValue causedValue) {
			_causedValue = causedValue;
		}

		String getCausedValueDump() {
			final PathValueDumper pathValueDumper = new PathValueDumper();
			// Renders the argument as it appears along the path; it is used only for reason-2
			// messages.
			return pathValueDumper.dumpPathValue(getPath(), _causedValue);
		}
	}

	/**
	 * Transition queued per suspicious argument; it does its work only when the branch gets its
	 * own simulation state.
	 */
	private final static class InvalidUsageNZTStringStateTransition implements IStateTransition {

		private static final long serialVersionUID = -5808071636094570136L;
		/**
		 * Transient because the lvalue itself is not written; it is rebuilt from the method call
		 * using its index.
		 */
		private transient ILValue _suspiciousValue = null;
		private final IMethodCall _methodCall;

		private InvalidUsageNZTStringStateTransition(ILValue suspiciousValue, IMethodCall methodCall) {
			_suspiciousValue = suspiciousValue;
			_methodCall = methodCall;
		}

		/**
		 * Nothing happens on apply; all the work is done in simulationStateUnshared.
		 */
		@Override
		public void apply(RuleState ruleState) {
			// do nothing
		}

		@Override
		public void simulationStateUnshared(RuleState ruleState) {
			// Runs once the branch owns its simulation state: it tracks the array the argument
			// refers to, records the argument for messages, and enables violation search.
			RuleListener listener = ruleState.getRuleListener();
				listener.addTracked(USimulationState.getArrayReferenceTarget(ruleState.getSimulationContext(),
					_suspiciousValue));
			((InvalidUsageNZTStringRuleState)ruleState).setCausedValue(_suspiciousValue);
			ruleState.activateViolationSearch();
		}

		// the suspicious value is stored as its index among the values accessed by the method call
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
			// The index is written after the default fields, and readObject reads it back in the
			// same order.
			out.writeInt(UValue.getFirstLValueIndexInAccessedValues(_methodCall, _suspiciousValue));
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();

			// defaultReadObject has already restored _methodCall, so the index can be resolved
			// against it.
			_suspiciousValue = UValue.getLValueByIndexInAccessedValues(_methodCall, in.readInt());
		}
	}
}
