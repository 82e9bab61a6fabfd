/*
 * Gathers every region handed to visit into a list, in visit order. A static helper runs the
 * all-values traverser over a method call path element and returns the first region gathered, or
 * null.
 */
package com.ellelia.xtest.flowanalysis.rules.matchers;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A visitor that collects all non-constant regions from a given value.
 */
public final class ExpressionValueRegionsCollector extends ConstantIgnoringExpressionValueVisitor {

  private final List<Region> _regions = new ArrayList<Region>();


  @Override
  public void visit( Region r ) {
    _regions.add( r );
  }


  public Collection<Region> getVisitedRegions() {
    // Returns the live list rather than a copy, so later visits show through in it.
    return _regions;
  }


  public static Region getFirstVisitedRegion( IMethodCallMatcher matcher, MethodCallPathElement pe, ISimulationContext context ) {
    ExpressionValueRegionsCollector collector = new ExpressionValueRegionsCollector();
    // The matcher's associated object, resolved against the current simulation state, is cast to
    // IMethodDescriptor and tells the traverser which values of the call to visit.
    AffectedValuesTraverser.ALL_TRAVERSER.visitAffectedValues( collector, pe, context, true,
        (IMethodDescriptor)matcher.getAssociatedObject( pe.getMethodCall(), pe.getTargetMethod(),
            context.getSimulationState() ) );
    // Null means the traversal reached no region, so callers must check for it.
    return collector._regions.size() == 0 ? null : collector._regions.get( 0 );
  }
}
