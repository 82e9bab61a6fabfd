/*
 * Adds a .NET-specific pass to the dereference-before-null-check enforcer. After the inherited
 * detector handles a dereference of a null-comparison argument, the subclass detector finds the
 * try block whose catch holds the path's last element. It then walks outward from the path's first
 * element through the enclosing exception blocks, looking for one whose leader null-checks a
 * tracked value. If that checking block is the try block or lies inside it, the visiting state is
 * set to unknown. An inner matcher recognises null checks in equality comparisons, boolean casts
 * of pointers and, optionally, calls to matched methods.
 */
package com.ellelia.xtest.flowanalysis.lang.dotnet;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.ICatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.ITryBlock;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.rules.DereferencingBeforeNullCheckRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.UnreachableCodeRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.util.INullReferenceHelper;
import com.ellelia.xtest.flowanalysis.rules.util.UTracked;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public abstract class DotNetDereferencingBeforeNullCheckRuleEnforcer
		extends DereferencingBeforeNullCheckRuleEnforcer {

	/**
	 * Matches methods that act as null checks. It is null when the three-argument constructor is
	 * used, and then method-entry elements are never treated as null checks.
	 */
	private final AbstractMethodMatcher _nullMethodCheckMatcher;

	protected DotNetDereferencingBeforeNullCheckRuleEnforcer(
			UnreachableCodeRuleEnforcer.Parameters parameters, ParameterizableMap params,
			INullReferenceHelper nullMatcher ) {
		super( parameters, params, nullMatcher );
		_nullMethodCheckMatcher = null;
	}

	protected DotNetDereferencingBeforeNullCheckRuleEnforcer(
			UnreachableCodeRuleEnforcer.Parameters parameters, ParameterizableMap params,
			INullReferenceHelper nullMatcher, AbstractMethodMatcher nullMethodCheckMatcher ) {
		super( parameters, params, nullMatcher, nullMethodCheckMatcher );
		_nullMethodCheckMatcher = nullMethodCheckMatcher;
	}

	/**
	 * Each call returns a fresh .NET detector for the given rule state, so the catch-block
	 * handling below takes the place of the inherited detector.
	 */
	@Override
	protected ViolationDetector createViolationDetectorInternal( SimulationBasedRuleEnforcer.RuleState ruleState ) {
		return new DotNetNullCheckReachabilityDetector( ruleState );
	}

	private final class DotNetNullCheckReachabilityDetector
			extends
				DereferencingBeforeNullCheckRuleEnforcer.NullCheckReachabilityDetector {

		public DotNetNullCheckReachabilityDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {
			super( ruleState );
		}

		/**
		 * The inherited handling runs first; only after it may the extra check set the visiting
		 * state to unknown.
		 */
		@Override
		protected void processDereferenceOfNullComparisonArgument() {
			super.processDereferenceOfNullComparisonArgument();
			checkDereferencedValueContainers();
		}

		private void checkDereferencedValueContainers() {
			SimulationBasedRuleEnforcer.RuleState ruleState = getState();
			final FlowPath path = ruleState.getPath();

			IFlowPathElementPointer lastElement = path.getLastElementPointer();
			final ITryBlock tryBlock = getTryBlock( lastElement );
			// Without a catch block around the path's last element there is no try block to
			// compare against, so nothing changes.
			if( tryBlock == null ) {
				return;
			}

			final IFlowPathElementPointer firstElement = path.getFirstElementPointer();
			checkDereference( firstElement, tryBlock );
		}

		private void checkDereference( final IFlowPathElementPointer firstElement,
				final ITryBlock tryBlock ) {
			// The walk starts at the innermost exception block containing the path's first
			// element, moves outward and tests each block's leader.
			final IControlFlowElement flowElement = firstElement.getPathElement().getCfgElement();

			IExceptionBlock block = flowElement.getContainingBlock();
			boolean checkedBeforeDereferenced = false;
			DotNetNullCheckingMatcher matcher = new DotNetNullCheckingMatcher();
			SimulationBasedRuleEnforcer.RuleState ruleState = getState();
			do {
				IControlFlowElement element = block.getLeader();
				if( matcher.isNullCheckingElement( element ) ) {
					Region region = USimulationState.getRegion( getSimulationContext(),
						matcher._valueToCheck );
					Value value = USimulationState.getRegionValue( getSimulationContext(), region );

					// A null check counts only when one of the regions referring to the checked
					// value is in the default tracked set; otherwise the walk continues outward.
					if( UTracked.isSomeOfTheRegionsTracked( ruleState.getDefaultTrackedSet(),
						ruleState.getSimulationState().getReferringRegions( value ) ) ) {
						checkedBeforeDereferenced = true;
						break;
					}
				}
				block = block.getContainingBlock();
			} while( null != block );

			// block is null exactly when no tracked null check was found, because the break leaves
			// block on the checking block.
			if( block == null || !checkedBeforeDereferenced ) {
				return;
			}

			// From the checking block outward, reaching the try block found earlier means the null
			// check encloses or is that try, so the null-check visiting state is set to unknown.
			do {
				if( block.equals( tryBlock ) ) {
					DereferencingBeforeNullCheckRuleEnforcer.NullCheckVisitingState nullCheckState = (DereferencingBeforeNullCheckRuleEnforcer.NullCheckVisitingState) DotNetDereferencingBeforeNullCheckRuleEnforcer.this.getVisitingState();
					nullCheckState.setUnknown();
					return;
				}

				block = block.getContainingBlock();
			} while( null != block );
		}

		/**
		 * Example: if the last element sits in a block nested in catch block C of try T, the loop
		 * climbs to C and returns T. Null is returned when the path element, its CFG element or
		 * any enclosing catch block is missing.
		 */
		private ITryBlock getTryBlock( IFlowPathElementPointer lastElement ) {
			IPathElement pathElement = lastElement.getPathElement();
			if( pathElement == null ) {
				return null;
			}

			IControlFlowElement cfElement = pathElement.getCfgElement();
			if( cfElement == null ) {
				return null;
			}

			IExceptionBlock containingBlock = cfElement.getContainingBlock();
			while( containingBlock != null && !( containingBlock instanceof ICatchBlock ) ) {
				containingBlock = containingBlock.getContainingBlock();
			}

			if( containingBlock == null ) {
				return null;
			}

			ICatchBlock catchBlock = (ICatchBlock) containingBlock;
			return catchBlock.getTryBlock();
		}

		private final class DotNetNullCheckingMatcher {

			/**
			 * Set by each isNullCheckingElement call and read by checkDereference right after a
			 * true result; it is reset first, so a failed match leaves no stale value.
			 */
			private ILValue _valueToCheck = null;

			public boolean isNullCheckingElement( IControlFlowElement element ) {
				_valueToCheck = null;

				if( element instanceof ISimpleAssignment
						&& ((ISimpleAssignment) element).getSourceLocation() != null ) {
					return lookForBinaryExpression( element );
				}

				if( _nullMethodCheckMatcher != null && element instanceof MethodEntering ) {
					return lookForNullMethodCheckCall( (MethodEntering) element );
				}

				return false;
			}

			private boolean lookForNullMethodCheckCall( MethodEntering element ) {
				IMethodCall methodCall = element.getMethodCall();
				if( !_nullMethodCheckMatcher.match( methodCall.getTargetMethod() ) ) {
					return false;
				}

				// The value is chosen from the call's accessed values by the same one-side-null
				// rule used for comparisons.
				_valueToCheck = getValueToCheck( methodCall.getAccessedValues() );
				return _valueToCheck != null;
			}

			private boolean lookForBinaryExpression( IControlFlowElement element ) {
				IExpression definingExpression = ((ISimpleAssignment) element).getDefiningExpression();
				// A cast to the dialect's primitive boolean counts as a null check when its
				// operand is a pointer-typed lvalue. A boolean cast of anything else returns false
				// at once, and casts to other types fall through and fail the binary test below.
				if(definingExpression instanceof CastOperatorExpression){
					CastOperatorExpression castExpression = (CastOperatorExpression)definingExpression;
					if( castExpression.getTypeOperand().equals( getSimulationContext().getLanguageDialect().getPrimitiveBoolean() )){
						ISimpleExpression castedExpression = castExpression.getValues()[0];
						if(castedExpression instanceof ILValue && ((ILValue)castedExpression).getType().isPointer()){
							_valueToCheck = (ILValue)castedExpression;
							return true;
						}
						return false;
					}
				}

				if( !( definingExpression instanceof BinaryOperatorExpression ) ) {
					return false;
				}

				BinaryOperatorExpression binaryOperatorExpression = (BinaryOperatorExpression) definingExpression;
				Operator operator = binaryOperatorExpression.getOperator();
				// Only operators that UOperator treats as equality qualify.
				if(!UOperator.isEqualityOperator( operator )) {
					return false;
				}

				ISimpleExpression[] aValues = binaryOperatorExpression.getValues();
				_valueToCheck = getValueToCheck( aValues );

				return _valueToCheck != null;
			}

			/**
			 * Reads only the first two entries. Exactly one side must possibly represent null, and
			 * the other must be an lvalue. For x == null, where only the right side may be null,
			 * the result is x; for two sides that may both be null, or neither, the result is
			 * null.
			 */
			private ILValue getValueToCheck( ISimpleExpression[] aValues ) {
				if( aValues[0].mayRepresentNull() ) {
					if( !aValues[1].mayRepresentNull() && aValues[1] instanceof ILValue ) {
						return (ILValue) aValues[1];
					}
					return null;
				}
				else if( aValues[1].mayRepresentNull() && aValues[0] instanceof ILValue ) {
					return (ILValue) aValues[0];
				}
				return null;
			}
		}
	}
}
