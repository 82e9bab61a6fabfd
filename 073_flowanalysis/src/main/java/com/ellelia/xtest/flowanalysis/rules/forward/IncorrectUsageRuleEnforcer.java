/*
 * Base for forward rules that report when a tracked region is used. For each rule state it creates
 * an IncorrectUsageDetector, which before each path element is simulated updates tracking through
 * the initializers matcher, then walks the element's l-values with the supplied traverser and
 * reports the first one whose region is in the default tracked set. An assignment to a tracked
 * region finishes path building, and subclasses can also count copies as usage; both are
 * suppressed while a detached simulation runs, as flagged by the pre/post detached hooks. The
 * nested guides choose which parent l-values the traverser visits: address-of definitions,
 * comparisons with default values, boolean casts, returns and calls into methods with an available
 * CFG.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.factory.IDefaultValuesFactory;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueTraverser;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.LValueTraverser;
import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationCheckResult;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.util.UTracked;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public abstract class IncorrectUsageRuleEnforcer extends ForwardRuleEnforcer {

   private final IMethodCallMatcher<IMethodDescriptor> _initializersMatcher;
   private final ILValueTraverser _lValueTraverser;

   protected IncorrectUsageRuleEnforcer( ParameterizableMap parameters,
                                         ILValueTraverser lValueTraverser,
                                         IMethodCallMatcher<IMethodDescriptor> initializersMatcher ) {
      super( parameters );
      _lValueTraverser = lValueTraverser;
      _initializersMatcher = initializersMatcher;
   }

   /**
    * Leaves the traverser null, so getLValueTraverser returns null for enforcers built this way.
    */
   protected IncorrectUsageRuleEnforcer( ParameterizableMap parameters,
                                         IMethodCallMatcher<IMethodDescriptor> initializersMatcher ) {
      super( parameters );
      _lValueTraverser = null;
      _initializersMatcher = initializersMatcher;
   }

   protected ILValueTraverser getLValueTraverser() {
      return _lValueTraverser;
   }

   @Override
   protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState state ) {
      return new IncorrectUsageDetector( state, this );
   }

   /**
    * Hook for regionCopy: with the default false, every copy goes to the inherited copy handling.
    */
   protected boolean considerCopyIsUsage( Region region ) {
      return false;
   }

   @Override
   protected boolean shouldInsertPointTrackedVariablesToErrorMessage() {
      return true;
   }

   /*
    * Tells whether taking the address of a tracked value is reported as a usage.
    */
   protected boolean reportOnAddressOfUsage() {
      return true;
   }

   /**
    * Detector of incorrect usage of SingleDefinitions.
    */
   protected class IncorrectUsageDetector extends AssignmentListeningDetector {

      private final ILValueTraverser _valuesUsageDetector;
      protected final IncorrectUsageRuleEnforcer _enforcer;
      /**
       * True between preDetachedSimulation and postDetachedSimulation; while set, copies are not
       * reported and assignments do not finish the path.
       */
      private boolean _insideDetachedSimulation = false;
      /**
       * Read once at construction, so reportOnAddressOfUsage must not depend on state that changes
       * later.
       */
      private boolean _bReportOnAdressOfUsage;

      /**
       * Constructor for an incorrect usage detector.
       * 
       * @param ruleState The simulation state of the enforcer.
       * @param enforcer The enforcer to get initial values from.
       */
      public IncorrectUsageDetector( SimulationBasedRuleEnforcer.RuleState ruleState, IncorrectUsageRuleEnforcer enforcer ) {
         super( ruleState );
         _enforcer = enforcer;
         // Shared by every UsageDetector this detector creates.
         _valuesUsageDetector = _enforcer.getLValueTraverser();
         _bReportOnAdressOfUsage = _enforcer.reportOnAddressOfUsage();
      }

      /**
       * {@inheritDoc}
       */
      public boolean initializeNotUsedFields() {
         return true;
      }

      /**
       * {@inheritDoc}
       */
      public boolean preSimulation( IPathElement element ) {
         // Runs before the usage search, so any tracking change it makes for this element is
         // already visible to that search.
         UTracked.removeInitializedRegions( element, getState(), _enforcer._initializersMatcher );

         // When address-of is not reported, a definition such as p = &x is skipped entirely and
         // simulation goes on.
         if( !_bReportOnAdressOfUsage && isAddressOfUsage( element ) ) {
            return true;
         }
         // Search for incorrect usages.
         UsageDetector usageDetector = new UsageDetector();
         // A fresh visitor per element, so no region found in an earlier element carries over.
         Region usedRegion = usageDetector.getUsedRegion( element );
         if( usedRegion == null ) {
            return true;
         }

         // True means nothing tracked was used; otherwise the result of incorrectUsageFound is
         // returned.
         return incorrectUsageFound( usedRegion );
      }

      private boolean isAddressOfUsage( IPathElement element ) {
         if( !(element instanceof ISingleDefinition) ) {
            return false;
         }
         ISingleDefinition singleDefinition = (ISingleDefinition)element;
         if( !(singleDefinition.getDefiningExpression() instanceof UnaryOperatorExpression) ) {
            return false;
         }
         UnaryOperatorExpression unaryExpression = (UnaryOperatorExpression)singleDefinition.getDefiningExpression();

         return unaryExpression.getUnaryOperator().equals( UnaryOperator.ADDRESS );
      }

      /**
       * Reports the violation and returns false to the caller of preSimulation; subclasses can
       * override to filter or change the response.
       */
      protected boolean incorrectUsageFound( Region usedRegion ) {
         violate( usedRegion, _enforcer );
         return false;
      }

      /**
       * {@inheritDoc}
       */
      public void regionCopy( Region source, Region target ) {
         // A copy is reported only when all three hold: outside a detached simulation, the
         // subclass counts copies of this source, and the source is tracked. A reported copy is
         // not passed to the inherited handling.
         if( !_insideDetachedSimulation && _enforcer.considerCopyIsUsage( source ) &&
            getState().getDefaultTrackedSet().contains( source ) ) {
            incorrectUsageFound( source );
         }
         else {
            super.regionCopy( source, target );
         }
      }

      /**
       * {@inheritDoc}
       */
      public void preDetachedSimulation() {
         _insideDetachedSimulation = true;
      }

      /**
       * {@inheritDoc}
       */
      public void postDetachedSimulation() {
         _insideDetachedSimulation = false;
      }

      /**
       * Returns the region of the given l-value if it is in the default tracked set.<br>
       * Subclasses should call this method when detecting incorrect usage of variable.
       * 
       * @param lvalue The checked l-value.
       * @return The tracked region, null if there is none.
       */
      protected Region getIncorrectlyUsedRegion( ILValue lvalue ) {
         // Null when the l-value has no resolvable region in the current simulation context.
         Region region = USimulationState.getRegionIfCan( getSimulationContext(), lvalue );
         if( region != null ) {
            // check if region is tracked
            SimulationBasedRuleEnforcer.RuleState ruleState = getState();
            if( ruleState.getDefaultTrackedSet().contains( region ) ) {
               return region;
            }
         }
         return null;
      }

      @Override
      protected void assignRegion( Region region ) {
         SimulationBasedRuleEnforcer.RuleState ruleState = getState();
         // Only marks the rule listener's result to finish path building; the inherited
         // assignRegion is not called here.
         if( !_insideDetachedSimulation && ruleState.getDefaultTrackedSet().contains( region ) ) {
            ViolationCheckResult violationCheckResult = ruleState.getRuleListener().getViolationCheckResult();
            violationCheckResult.setPathBuildingInstruction( PathBuildingInstruction.FINISH );
         }
      }

      /**
       * Visitor that searches for expressions that need to be included in path.
       */
      private final class UsageDetector implements ILValueVisitor {

         /**
          * First tracked region found during the current traversal.
          */
         private Region _usedRegion = null;

         UsageDetector() {}

         /**
          * Returns the first tracked region that is found to be used.
          * 
          * @param element The element to search used regions in.
          * @return The first found tracked used region in given path element.
          */
         public Region getUsedRegion( IPathElement element ) {
            /*
             * Cannot just traverse ModifiedPathElement - version of last modified variable could be used to traverse it.
             */
            if( element instanceof MethodExit ) {
               // TODO - implement shortcut for method member access
               return null;
            }
            // Reset so a visitor reused for another element starts empty.
            _usedRegion = null;
            // The traverser, steered by its guide, calls visit for each l-value it selects in the
            // element.
            _valuesUsageDetector.traverse( element, this );
            return _usedRegion;
         }

         /**
          * Simulation state is used to check if given l-value is tracked.
          * 
          * @param lvalue The checked l-value.
          */
         @Override
         public void visit( ILValue lvalue ) {
            // Keeps the first hit: later l-values in the same element are ignored even if tracked.
            if( _usedRegion != null ) {
               return;
            }
            _usedRegion = getIncorrectlyUsedRegion( lvalue );
         }

      }
   }

   /**
    * Base implementation of traverser of l-values for purpose of incorrect usage enforcers.
    */
   protected abstract static class AbstractLValueTraverserGuide implements LValueTraverser.ILValueTraverserGuide {

      /**
       * {@inheritDoc}
       */
      public final boolean shouldVisitOnlyLhsParentLValues() {
         // Final, so every guide derived from this class keeps traversal restricted to
         // left-hand-side parents.
         return true;
      }
   }

   /**
    * Implementation of traverser of l-values that stops on address of operator, i.e.
    * {@link UnaryOperator#ADDRESS}.
    */
   protected static final class NoDefaultInitLValueTraverserGuide extends AbstractLValueTraverserGuide {

      /**
       * Private so the stateless INSTANCE below is the only object of this guide.
       */
      private NoDefaultInitLValueTraverserGuide() {/* nop */}

      @Override
      public boolean shouldVisitOnlyRhsParentLValues( IPathElement element ) {
         // Only address-of definitions restrict traversal to rhs parents; every other element
         // answers false.
         return isAddressOfOperator( element );
      }

      private static boolean isAddressOfOperator( IPathElement element ) {
         IDefinition definition = UControlFlowElement.getDefinition( element );
         if( definition == null ) {
            return false;
         }
         if( !(definition.getDefiningExpression() instanceof UnaryOperatorExpression) ) {
            return false;
         }
         return UnaryOperator.ADDRESS.equals( ((UnaryOperatorExpression)definition.getDefiningExpression()).getOperator() );
      }

      public static final NoDefaultInitLValueTraverserGuide INSTANCE = new NoDefaultInitLValueTraverserGuide();
   }

   /**
    * Implementation of traverser of l-values that stops on comparison with values which are
    * considered default values of their type.
    */
   protected static class IgnoreComparingWithDefaultValue extends IgnoreComparingWithLValueTraverserGuide {

      /**
       * Supplies the default value for a type, which is compared against the constant in an
       * equality.
       */
      private final IDefaultValuesFactory _defaultValuesFactory;

      public IgnoreComparingWithDefaultValue( IDefaultValuesFactory defaultValuesFactory ) {
         _defaultValuesFactory = defaultValuesFactory;
      }

      @Override
      protected boolean shouldVisitOnlyRhsParentLValues( IExpression definingExpression ) {
         // A cast answers by its target type alone: true for a boolean cast, false for any other
         // cast, without reaching the equality logic.
         if( definingExpression instanceof CastOperatorExpression ) {
            CastOperatorExpression castExpression = (CastOperatorExpression)definingExpression;
            return UModelGeneralType.isBoolean( castExpression.getTypeOperand() );
         }
         return super.shouldVisitOnlyRhsParentLValues( definingExpression );
      }

      /**
       * {@inheritDoc}
       */
      @Override
      protected final boolean shouldVisitOnlyRhsParentLValuesOfEquality( ILValue var,
                                                                         ISimpleExpression checkedValue ) {
         // Only a constant Value operand can match: for x == c, this is true when c equals the
         // factory's default for x's type. Comparing with another l-value or expression gives
         // false.
         return (checkedValue instanceof Value)
            ? ((Value)checkedValue).equalValue( _defaultValuesFactory.getDefaultValue( var.getType() ) )
            : false;
      }
   }

   /**
    * Adds two more rhs-only cases on top of comparisons with default values and boolean casts.
    */
   protected static final class DefaultInitLValueTraverserGuide extends IgnoreComparingWithDefaultValue {

      public DefaultInitLValueTraverserGuide( IDefaultValuesFactory defaultValuesFactory ) {
         super( defaultValuesFactory );
      }

      @Override
      public boolean shouldVisitOnlyRhsParentLValues( IPathElement element ) {
         // True if any of three holds: the inherited equality or cast rule, a return statement, or
         // a call into a method whose CFG is available.
         return super.shouldVisitOnlyRhsParentLValues( element ) //
            || element instanceof IReturnStatement //
            || isCallOfSourceMethod( element );
      }

      private static boolean isCallOfSourceMethod( IPathElement element ) {
         if( element instanceof MethodEntering ) {
            IModelMethod method = ((MethodEntering)element).getTargetMethod();
            // A call with no resolved target method gives false; otherwise the answer rests on
            // whether Configuration reports a CFG for that method.
            return method != null && Configuration.isCfgAvailable( method );
         }
         return false;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean usesSlices() {
      // Always true for every incorrect-usage rule built on this class.
      return true;
   }
}
