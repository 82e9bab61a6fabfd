/*
 * Starts leak tracking at allocation assignments through matchNewOperator and provides two shared
 * traverser configurations. When the tracking state accepts a new region, matchNewOperator also
 * records on it whether the allocation was an array and which descriptor opened it.
 */
package com.ellelia.xtest.flowanalysis.rules.leaks;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.rules.matchers.AffectedValuesTraverser;
import com.ellelia.xtest.flowanalysis.rules.matchers.NonNullRegionMatcher;
import com.ellelia.xtest.flowanalysis.rules.util.UTracked;
import com.ellelia.xtest.language.api.models.ResourceMethodDescriptor;

public final class UResourceLeaks {

  private UResourceLeaks() {}

  public static void matchNewOperator(
    ISimpleAssignment definition,
    ResourceLeaksRuleEnforcer.ResourceLeaksRuleState state,
    ResourceMethodDescriptor descriptor) {

    final IExpression definingExpression = definition.getDefiningExpression();
    // Only allocation expressions start tracking, and array initializers are skipped unless they
    // report that deallocation is required.
    if (!(definingExpression instanceof AllocationExpression)) {
      return;
    }

    boolean bArrayInit = definingExpression instanceof ArrayInitExpression;
    if (bArrayInit && !((ArrayInitExpression)definingExpression).isDeallocationRequired()) {
      return;
    }

    final ISimulationContext context = state.getSimulationContext();
    // The defined variable's region is read without listening and cast to ScalarRegion.
    final ScalarRegion region = (ScalarRegion)USimulationState.getRegionNoListening(
      context,
      definition.getDefinedVariable());
    // Tracking happens only when this resolves to a target; a null target leaves the state
    // untouched.
    final Region target = USimulationState.getReferenceTargetIfCan(region, context);

    // The array flag and open descriptor are set only when addTracked returns true.
    if (target != null
      && UTracked.addTracked(state, target, NonNullRegionMatcher.INSTANCE)) {
      state.setArray(bArrayInit);
      state.setResourceOpenDescriptor(descriptor);
    }

  }

  /**
   * The two traversers differ only in the second constructor argument: true here, false below.
   */
  public static final AffectedValuesTraverser RESOURCES_TRAVERSER =
    new AffectedValuesTraverser(true, true, false);

  public static final AffectedValuesTraverser PARAMETERS_THIS_RESOURCES_TRAVERSER =
    new AffectedValuesTraverser(true, false, false);

}
