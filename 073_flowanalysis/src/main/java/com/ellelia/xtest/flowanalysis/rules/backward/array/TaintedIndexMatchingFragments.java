/*
 * Variant of the tainted-data matching fragments used for array indexes, in which parameter and
 * return processing are both handled by TaintingMethodFragment. That fragment passes each
 * non-constant region affected by a call to the propagation listener and lets the listener decide
 * whether it leads to a violation. The two fragments differ only in their traverser: one covers
 * parameters and this recursively, the other all affected values recursively.
 */
package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.common.math.MutableBoolean;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.matchers.AffectedValuesTraverser;
import com.ellelia.xtest.flowanalysis.rules.matchers.AffectedValuesWithSubregionsTraverser;
import com.ellelia.xtest.flowanalysis.rules.matchers.ConstantIgnoringExpressionValueVisitor;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.IRegionMatcher;
import com.ellelia.xtest.flowanalysis.rules.security.AbstractPropagation;
import com.ellelia.xtest.flowanalysis.rules.security.TaintedDataFragments;
import com.ellelia.xtest.flowanalysis.rules.security.TaintedDataMatchingFragments;
import com.ellelia.xtest.flowanalysis.rules.security.TaintedDataPropagationFragments;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;

/**
 * Extension of the <code>TaintedDataMatchingFragments</code> class. This implementation does not unconditionally 
 * report violations caused by every tainted value encountered.
 */
public final class TaintedIndexMatchingFragments extends TaintedDataMatchingFragments{

  public TaintedIndexMatchingFragments( ITypeMatcher taintedTypesMatcher,
                                        IRegionMatcher trackedRegionMatcher,
                                        IMethodCallMatcher taintingMethodsMatcher,
                                        TaintedDataPropagationFragments propagationFragments,
                                        AbstractMethodMatcher taintedParametersMatcher ){
    // All arguments go straight to the parent; TaintedDataExtension supplies NonNullRegionMatcher
    // as the tracked-region matcher.
    super( taintedTypesMatcher, trackedRegionMatcher, taintingMethodsMatcher, propagationFragments,
           taintedParametersMatcher );
  }

  @Override
  protected TaintedDataFragments.ITaintedDataRuleFragment createParametersProcessingFragments(){
    // The parameter fragment visits parameters and this recursively.
    return new TaintingMethodFragment( AffectedValuesWithSubregionsTraverser.getParametersThisRecursiveTraverser() );
  }

  @Override
  protected TaintedDataFragments.ITaintedDataRuleFragment createReturnProcessingFragments(){
    // The return fragment visits every affected value recursively.
    return new TaintingMethodFragment( AffectedValuesWithSubregionsTraverser.getAllRecursiveTraverser() );
  }

  private final class TaintingMethodFragment implements TaintedDataFragments.ITaintedDataRuleFragment{

    private final AffectedValuesTraverser _traverser;

    TaintingMethodFragment( AffectedValuesTraverser traverser ){
      super();
      _traverser = traverser;
    }

    @Override
    public boolean process( final MethodCallPathElement element,
                            final SimulationBasedRuleEnforcer.RuleState ruleState,
                            final TrackedSet trackedSet,
                            final AbstractPropagation propagation ){
      // A mutable holder, because the anonymous visitor cannot assign a local; it records whether
      // the listener accepted any region.
      final MutableBoolean result = new MutableBoolean( false );
      SimulationState simulationState = ruleState.getSimulationState();
      IMethodCall call = element.getMethodCall();

      // The method descriptor passed to the traverser is the object that the tainting-methods
      // matcher associates with this call, target method and simulation state.
      _traverser.visitAffectedValues( new ConstantIgnoringExpressionValueVisitor(){

        @Override
        public void visit( Region region ){
          // After the first accepted region the listener is not called for the remaining regions;
          // no cause message is given.
          if( !result.getValue() ){
            result.or( propagation.getListener().taintedRegionFound( region, null, ruleState ) );
          }
        }
      }, element, ruleState.getSimulationContext(), true,
                                   (IMethodDescriptor)_taintingMethodsMatcher.getAssociatedObject( call,
                                                                                                   element.getTargetMethod(),
                                                                                                   simulationState ) );

      // Returns false once a region was accepted, and true when none was, including when no region
      // was visited.
      return !result.getValue();
    }
  }
}
