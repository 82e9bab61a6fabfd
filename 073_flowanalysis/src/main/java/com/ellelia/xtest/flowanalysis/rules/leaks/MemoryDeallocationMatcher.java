/*
 * Recognizes where memory is released along a simulated path and reports the released regions or
 * constants to a visitor. Calls to modelled free functions are matched through one multi-aspect
 * model that combines the open-resource, close-resource and non-null-return aspects. Their
 * close-model parameters are traversed with dereferenced parameters treated as directly affected.
 * Regions reached through the freed value are reported unless the open model of the same call also
 * touches them. When C++ processing is enabled, explicit deallocation statements are handled too,
 * and every region reported in either branch must first pass the region matcher.
 */
package com.ellelia.xtest.flowanalysis.rules.leaks;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IDeallocation;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.matchers.AffectedValuesTraverser;
import com.ellelia.xtest.flowanalysis.rules.matchers.IExpressionValueVisitor;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.IRegionMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.MultiAspectModelDescriptor;
import com.ellelia.xtest.language.api.models.UModels;

import java.util.Collection;

/**
 * Detector of C/C++ Free functions and deallocation statements.
 * Example of C Free function: free(__out void *mem)
 */
public final class MemoryDeallocationMatcher
{

  /**
   * Builds the modelers from the XML open-resource models held by the parameters, and takes the
   * C++ memory flag from the same parameters.
   */
  public MemoryDeallocationMatcher( ResourceParameters params, IRegionMatcher regionMatcher )
  {
    this( params.getModelersBuilder( UModels.getXmlModels( ModelAspectId.OPEN_RESOURCE_MODEL ) ),
          regionMatcher,
          params.shouldProcessMemoryResource() );
  }

  public MemoryDeallocationMatcher( IModelersBuilder modelersBuilder, IRegionMatcher regionMatcher,
                                    boolean shouldProcessCppMemoryLeaks )
  {
    // Combines the open, close and non-null-return aspects into one modeler, passing an empty
    // second aspect list. The object it associates with a matching call is the
    // MultiAspectModelDescriptor that callers later read aspect by aspect.
    _freeFunctionMatcher = new MethodCallMatcher<MultiAspectModelDescriptor>(
      UModels.getMultiAspectModeler( modelersBuilder,
                                     new ModelAspectId[]{ModelAspectId.OPEN_RESOURCE_MODEL,
                                                         ModelAspectId.CLOSE_RESOURCE_MODEL,
                                                         ModelAspectId.RETURN_NON_NULL},
                                     new ModelAspectId[0] ) );
    _regionMatcher = regionMatcher;
    _processCppMemoryLeaks = shouldProcessCppMemoryLeaks;
  }

  /**
   * The method matcher detecting the Free function.
   */
  public IMethodCallMatcher getFreeFunctionMatcher()
  {
    return _freeFunctionMatcher;
  }

  /**
   * Iterates through deallocated objects out of the passed path element. For Free functions this corresponds to
   * deallocated parameters. If the path element does not de-allocate anything, nothing is done.
   * 
   * <p>
   * The method takes into account regions which refer to the values of deallocated variables.
   * 
   * @return The read model descriptor when the passed path element is <code>MethodEntering</code> and the method
   *         corresponds to the matched method, <code>null</code> otherwise.
   */
  public MultiAspectModelDescriptor visitDeallocatedValues( final IExpressionValueVisitor visitor,
                                                            IPathElement el,
                                                            SimulationBasedRuleEnforcer.RuleState state )
  {
    // Free-function branch: the descriptor lookup decides whether the entered call is a modelled
    // deallocator, and unmodelled calls return null without visiting anything.
    if( el instanceof MethodEntering ) {
      MethodCallPathElement mcpe = (MethodCallPathElement)el;
      final ISimulationContext ctx = state.getSimulationContext();
      SimulationState sstate = state.getSimulationState();
      MultiAspectModelDescriptor descr = getDeallocationDescriptor( el, sstate );
      if( descr == null ) {
        return null;
      }
      IMethodDescriptor openDecr = (IMethodDescriptor)descr.getDescriptor( ModelAspectId.OPEN_RESOURCE_MODEL );
      IMethodDescriptor closeDecr = (IMethodDescriptor)descr.getDescriptor( ModelAspectId.CLOSE_RESOURCE_MODEL );
      // Regions that the same call's open model affects are collected first, so a region the model
      // both opens and closes for this call is not reported as freed.
      final Collection<Region> openedRegions = _TRAVERSER.getAffectedRegions( mcpe.getMethodCall(),
                                                                             openDecr,
                                                                             ctx );
      _TRAVERSER.visitAffectedValues( new IExpressionValueVisitor() {

        @Override
        public void visit( Constant constant )
        {
          visitor.visit( constant );
        }

        @Override
        public void visit( Region region )
        {
          // For a region holding a value, every region referring to that same value is offered, so
          // aliases of the freed pointer are covered. A region with no value is offered by itself.
          Value value = ctx.getSimulationState().getValue( region );
          if( value != null ) {
            Collection<Region> regions = ctx.getSimulationState().getReferringRegions( value );
            for( Region rg : regions ) {
              if( _regionMatcher.match( rg, ctx ) && !openedRegions.contains( rg ) ) {
                visitor.visit( rg );
              }
            }
          } else if( _regionMatcher.match( region, ctx ) && !openedRegions.contains( region ) ) {
            visitor.visit( region );
          }
        }
      }, mcpe, ctx, true, closeDecr );
      // Returning the descriptor lets the caller read the other aspects of the matched model.
      return descr;
    }
    else if( _processCppMemoryLeaks ) {
      // Deallocation statements: only lvalues and constants are reported, and any other kind of
      // deallocated expression is ignored.
      if( el instanceof IDeallocation ) {
        ITyped deallocObj = ((IDeallocation)el).getDeallocatedObject();
        if( deallocObj instanceof ILValue ) {
          ISimulationContext ctx = state.getSimulationContext();
          Region deallocRegion = USimulationState.getRegionNoListening( ctx, (ILValue)deallocObj );
          if( _regionMatcher.match( deallocRegion, ctx ) ) {
            visitor.visit( deallocRegion );
          }
        }
        else if( deallocObj instanceof Constant ) {
          // Constants bypass the region matcher and are reported as they are.
          visitor.visit( (Constant)deallocObj );
        }
      }
    }
    return null;
  }

  /**
   * Returns Free function model descriptor if the passed path element is <code>MethodEntering</code> and the method
   * corresponds to the matched method.
   */
  public MultiAspectModelDescriptor getDeallocationDescriptor( IPathElement element, SimulationState sstate )
  {
    // Returns null for anything but a MethodEntering, and also when the matcher associates nothing
    // with the call and its target method in the given state.
    if( element instanceof MethodEntering ) {
      MethodEntering mcpe = (MethodEntering)element;
      IMethodCall mc = mcpe.getMethodCall();
      return (MultiAspectModelDescriptor)_freeFunctionMatcher.getAssociatedObject( mc, mcpe.getTargetMethod(), sstate );
    }
    return null;
  }

  /**
   * Returns the first call argument for a free-function entry, or the deallocated object of a
   * deallocation statement; any other element raises IllegalStateException. A free-function call
   * with no arguments would fail on the array index.
   */
  public static ITyped getDeallocatedExpression( IPathElement el )
  {
    if( el instanceof MethodEntering ) { // Free function
      MethodCallPathElement mcpe = (MethodCallPathElement)el;
      return (ITyped)mcpe.getMethodCall().getParameters()[0];
    }
    else if( el instanceof IDeallocation ) {
      return ((IDeallocation)el).getDeallocatedObject();
    }
    else {
      throw new IllegalStateException( "Should never happen" ); //$NON-NLS-1$
    }
  }

  private final IMethodCallMatcher _freeFunctionMatcher;
  private final IRegionMatcher _regionMatcher;
  private final boolean _processCppMemoryLeaks;

  /**
   * Static and shared by every matcher instance.
   */
  private static final AffectedValuesTraverserHack _TRAVERSER = new AffectedValuesTraverserHack();

  /**
   * Treats dereferenced affected values as directly affected ones.
   */
  private static final class AffectedValuesTraverserHack extends AffectedValuesTraverser
  {

    AffectedValuesTraverserHack()
    {
      super( true, false, true );
    }

    @Override
    protected IMethodDescriptor.LValueDescriptor getDescriptor( IMethodDescriptor.LValueDescriptor originalDescriptor )
    {
      // Only DEREF_AFFECTED is remapped and every other descriptor passes through unchanged, so
      // the traversal reports such parameters as directly affected values.
      if( originalDescriptor == IMethodDescriptor.LValueDescriptor.DEREF_AFFECTED ) {
        return IMethodDescriptor.LValueDescriptor.AFFECTED;
      }
      return originalDescriptor;
    }
  }

}
