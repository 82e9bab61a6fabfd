/*
 * After visiting a compound region, also visits its sub-regions, going down recursively through
 * nested compound regions. A non-primitive scalar sub-region is first resolved with
 * getAffectedRegion, so it may be replaced by its referenced target or dropped when the descriptor
 * has no effect. The _visited set records sub-regions already handed to the visitor, so each one
 * is visited once per call and cycles end. The static factories create a new instance on every
 * call, since each instance carries its own visited set.
 */
package com.ellelia.xtest.flowanalysis.rules.matchers;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.CompoundRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Also visits sub-regions of compound regions, recursively, each sub-region at most once per
 * call.
 */
public class AffectedValuesWithSubregionsTraverser extends AffectedValuesTraverser
{

  /**
   * Cleared at the start of each call, so a region visited by an earlier call is visited again.
   */
  private final Set<Region> _visited = new HashSet<Region>();

  public AffectedValuesWithSubregionsTraverser( boolean visitParametersAndThisValue,
                                                boolean visitReturnedValue,
                                                boolean initializeReferenceTargetAsArray )
  {
    super( visitParametersAndThisValue, visitReturnedValue, initializeReferenceTargetAsArray );
  }

  /**
   * Synchronized so that concurrent inside-of-method traversals on one instance cannot interleave
   * their use of _visited.
   */
  @Override
  public synchronized void visitAffectedValuesInsideOfMethod( IExpressionValueVisitor visitor,
                                                              IMethodCall methodCall,
                                                              IMethodDescriptor descriptor,
                                                              ISimulationContext context,
                                                              boolean bUseExactParameterValueFromSimulationState,
                                                              boolean onlyMutableValues )
  {
    _visited.clear();
    super.visitAffectedValuesInsideOfMethod( visitor, methodCall, descriptor, context, bUseExactParameterValueFromSimulationState,
                     onlyMutableValues );
  }

  @Override
  protected void visitAffectedValues( IExpressionValueVisitor visitor,
                                      IModelMethod method,
                                      ISimpleExpression[] aParameters,
                                      ITyped targetObject,
                                      ILValue definedVariable, IMethodDescriptor descriptor,
                                      ISimulationContext context,
                                      boolean bUseExactParameterValueFromSimulationState,
                                      boolean onlyMutableValues )
  {
    // All call-site overloads of the base class end here, so this single clear covers each of
    // them.
    _visited.clear();
    super.visitAffectedValues( visitor, method, aParameters,
                               targetObject, definedVariable,
                               descriptor, context, bUseExactParameterValueFromSimulationState, onlyMutableValues );
  }

  @Override
  protected void visitRegion( IExpressionValueVisitor visitor,
                              Region region,
                              IMethodDescriptor.LValueDescriptor descriptor,
                              ISimulationContext context )
  {
    super.visitRegion(visitor, region, descriptor, context);
    // The parent is always visited first; sub-regions are followed only when the descriptor has
    // some effect.
    if( descriptor.areAnyAffected() && region instanceof CompoundRegion )
    {
      CompoundRegion compoundRegion = (CompoundRegion)region;
      Collection<Region> subRegions = compoundRegion.getSubRegions();
      Region subRegion;
      for( Iterator<Region> iterator = subRegions.iterator(); iterator.hasNext(); )
      {
        subRegion = iterator.next();
        // Primitive scalars and non-scalar sub-regions are used as they are, without
        // dereferencing.
        if( subRegion instanceof ScalarRegion &&
            !( (ScalarRegion)subRegion ).getType().isPrimitive() )
        {
          // sub regions of the CompoundRegion are transformed the same way
          // as affected regions in AffectedValuesTraverser.
          subRegion = getAffectedRegion( descriptor, context, subRegion );
        }
        // Skips sub-regions resolved to null, sub-regions equal to the parent, and repeats: add
        // returns false for a region already visited in this call.
        if( subRegion != null && !region.equals( subRegion ) &&
            _visited.add( subRegion ) )
        {
          // Recursing through visitRegion lets a nested compound sub-region expand its own
          // sub-regions in turn.
          visitRegion( visitor, subRegion, descriptor, context );
        }
      }
    }
  }

  public static AffectedValuesWithSubregionsTraverser getAllRecursiveTraverser() {
    // Each factory call returns a new instance, so separate callers never share a visited set.
    return new AffectedValuesWithSubregionsTraverser( true, true, true );
  }

  public static AffectedValuesWithSubregionsTraverser getParametersThisRecursiveTraverser() {
    return new AffectedValuesWithSubregionsTraverser( true, false, true );
  }

  public static AffectedValuesWithSubregionsTraverser getParametersThisNoArrayRecursiveTraverser() {
    return new AffectedValuesWithSubregionsTraverser( true, false, false );
  }
}
