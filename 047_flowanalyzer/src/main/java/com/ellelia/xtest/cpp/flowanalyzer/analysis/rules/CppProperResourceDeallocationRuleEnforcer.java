/*
 * Reports C++ deallocations that do not match how the memory was obtained, checking each flow path
 * the base enforcer traverses. The detector's postSimulation hook looks at assignments,
 * deallocations and method exits. An assignment from new, from new[] or from an already tracked
 * variable records the target region in a tracked set, with an allocation kind tag and the path
 * size at that point. A deallocation, or a call that the free-memory model matches, is compared
 * with that tag. A call that the allocation model matches tags its affected regions as
 * function-allocated. The rule state holds the tracked sets and a region-to-kind map, and
 * deepClone gives each copy its own map.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IDeallocation;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.flowanalysis.rules.util.AbstractAffectedElementListener;
import com.ellelia.xtest.flowanalysis.rules.util.UAffectedElement;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SimpleModelAspectInterpreter;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Wires the rule state and violation detector below into the base traversal through its two
 * factory hooks, and holds the two model-based call matchers they use.
 */
public class CppProperResourceDeallocationRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

   /**
    * Kind tag for regions assigned from an ArrayInitExpression whose operator is NEW, so they need
    * an array deallocation.
    */
   private static final String _ARRAY = "array";
   /**
    * Kind tag for regions assigned from an AllocationExpression whose operator is NEW, so they
    * need a non-array deallocation.
    */
   private static final String _NON_ARRAY = "nonArray";
   /**
    * Kind tag for regions that the allocation model matches at a method exit; any delete of such a
    * region is reported, but a call the free-memory model matches is not.
    */
   private static final String _ALLOCATION_FUNCTION = "allocationFunction";

   /**
    * Matches calls that the free-memory aspect of the model names; used at method exits.
    */
   private final IMethodCallMatcher<ModelMethodDescriptor> _freeFunctionMatcher;
   private final IMethodCallMatcher<ModelMethodDescriptor> _allocationFunctionMatcher;

   protected CppProperResourceDeallocationRuleEnforcer( ParameterizableMap params,
                                                        IRuleDescriptor rule,
                                                        InputStream model ) {
      super( params, rule );
      // Both aspects are read from the one model stream, each by an interpreter keyed by its
      // aspect name, so both matchers below come from the same builder.
      IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel( new InputStream[] {model},
                                                                            new IModelInterpreter[] {
                                                                               new SimpleModelAspectInterpreter( ModelAspectId.FREE_MEMORY_MODEL,
                                                                                                                 "freeMemory" ),
                                                                               new SimpleModelAspectInterpreter( ModelAspectId.ALLOCATION_MODEL,
                                                                                                                 "allocation" )} );
      _freeFunctionMatcher = new MethodCallMatcher( builder.getModeler( ModelAspectId.FREE_MEMORY_MODEL ) );
      _allocationFunctionMatcher = new MethodCallMatcher( builder.getModeler( ModelAspectId.ALLOCATION_MODEL ) );
   }

   @Override
   protected ViolationDetector createViolationDetector( RuleState state ) {
      return new CppProperResourceDeallocationVD( state );
   }

   @Override
   protected RuleState createRuleState( FlowPath flowPath, ITrackedSetFactory trackedSetFactory ) {
      return new ProperResourceDeallocationRuleState( flowPath, trackedSetFactory );
   }

   /**
    * Per-path tracking state: each tracked region sits in its own tracked set, which also stores
    * the path size at allocation, and the kind tag is kept in a separate map.
    */
   private class ProperResourceDeallocationRuleState extends RuleState {

      /**
       * Key under which each tracked set stores the path size at the time its region was recorded.
       */
      private static final String PATH_SIZE = "pathSize";

      public ProperResourceDeallocationRuleState( FlowPath flowPath,
                                                  ITrackedSetFactory trackedAllocationSetFactory ) {
         super( flowPath, trackedAllocationSetFactory );
      }

      /**
       * Region to kind tag; getType returns null for a region never recorded, and the handlers
       * treat that as untracked.
       */
      private Map<Region, String> _regionToStringMap = new HashMap<Region, String>();

      /**
       * Takes the first empty tracked set, which can be one emptied by removeRegion, and stores
       * the region, its path size and its kind. A region that is recorded again gets another set,
       * and its kind entry is overwritten.
       */
      public void addRegionToTrackedSet( Region r, int pathSizeToAdd, String type ) {
         TrackedSet tS = getFirstEmptyTrackedSet();
         tS.add( r );
         tS.addValue( PATH_SIZE, pathSizeToAdd );
         _regionToStringMap.put( r, type );
      }

      /**
       * Linear scan over all tracked sets; a region is tracked as long as any set still contains
       * it.
       */
      public boolean isRegionTracked( Region r ) {
         for( TrackedSet set : getTrackedSetsArrayList() ) {
            if( set.contains( r ) ) {
               return true;
            }
         }
         return false;
      }

      /**
       * Returns the stored path size of the first set containing the region, or 0 if none does;
       * the cast relies on addRegionToTrackedSet having stored a boxed int.
       */
      public int getOmittedElements( Region r ) {
         for( TrackedSet set : getTrackedSetsArrayList() ) {
            if( set.contains( r ) ) {
               return ((Integer)set.getValue( PATH_SIZE )).intValue();
            }
         }
         return 0;
      }

      public String getType( Region r ) {
         return _regionToStringMap.get( r );
      }

      /**
       * Clears every set that contains the region, which frees those sets for reuse by
       * addRegionToTrackedSet. The kind map entry stays, so callers check isRegionTracked as well
       * as the kind.
       */
      public void removeRegion( Region region ) {

         for( TrackedSet set : getTrackedSetsArrayList() ) {
            if( set.contains( region ) ) {
               set.clear();
            }
         }
      }

      @Override
      public IDeepCloneable deepClone( @SuppressWarnings( "rawtypes" ) IdentityHashMap clones )
         throws CloneNotSupportedException {
         // The copy gets a new HashMap, so kinds recorded later on one copy are not seen by the
         // other; the Region keys and String values themselves are shared.
         ProperResourceDeallocationRuleState copy = (ProperResourceDeallocationRuleState)super.deepClone( clones );
         copy._regionToStringMap = new HashMap<Region, String>( _regionToStringMap );
         return copy;
      }
   }

   private class CppProperResourceDeallocationVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

      protected CppProperResourceDeallocationVD( RuleState state ) {
         super( state );
      }

      /**
       * Starts tracking a region when it is assigned from new, from new[] or from a tracked
       * variable. The stored path size is getPath().getSize() - 1; on a path of 5 elements it is
       * 4, and it is later passed as the omitted-element count of any report.
       */
      private void handleAssignment( ISimpleAssignment assignment ) {
         ProperResourceDeallocationRuleState state = (ProperResourceDeallocationRuleState)getState();
         IExpression expression = assignment.getDefiningExpression();
         ILValue lValue = assignment.getDefinedVariable();
         Region assignmentTargetRegion = USimulationStateReading.getRegion( getState().getSimulationState(), lValue );
         // If the assigned variable has no region in the simulation state, nothing is tracked.
         if( assignmentTargetRegion != null ) {
            if( expression instanceof ArrayInitExpression ) {
               ArrayInitExpression exp = (ArrayInitExpression)assignment.getDefiningExpression();
               Operator op = exp.getOperator();
               // Only the NEW operator starts tracking; an array initialiser with any other
               // operator is ignored.
               if( Operator.NEW.equals( op ) ) {
                  state.addRegionToTrackedSet( assignmentTargetRegion,
                                               getPath().getSize() - 1,
                                               _ARRAY );
               }
            }
            else if( expression instanceof AllocationExpression ) {
               AllocationExpression exp = (AllocationExpression)expression;
               Operator op = exp.getOperator();
               if( Operator.NEW.equals( op ) ) {
                  state.addRegionToTrackedSet( assignmentTargetRegion,
                                               getPath().getSize() - 1,
                                               _NON_ARRAY );
               }
            }
            // case 'i = new_object;' or '_i = &(*new_object);'
            else if( expression.getValues().length > 0 ) {
               // Only the first value of the expression is checked; if it is a variable whose
               // region is tracked, the target inherits that region's kind and gets its own
               // tracked set and path size.
               ISimpleExpression assigned = expression.getValues()[0];
               if( assigned instanceof ILValue ) {
                  ILValue assignmentSource = (ILValue)assigned;
                  Region assignmentSourceRegion = USimulationStateReading.getRegion( getSimulationContext().getSimulationState(),
                                                                                    assignmentSource );
                  if( state.isRegionTracked( assignmentSourceRegion ) ) {
                     state.addRegionToTrackedSet( assignmentTargetRegion,
                                                  getPath().getSize() - 1,
                                                  state.getType( assignmentSourceRegion ) );
                  }
               }
            }
         }
      }

      /**
       * Checks each variable that a delete statement accesses against the kind recorded for its
       * region, reports a mismatch, and then stops tracking the region.
       */
      private void handleDeallocation( IDeallocation deallocation ) {
         ProperResourceDeallocationRuleState state = (ProperResourceDeallocationRuleState)getState();
         for( ISimpleExpression deallocated : deallocation.getAccessedValues() ) {
            if( deallocated instanceof ILValue ) {
               Region deallocatedRegion = USimulationStateReading.getRegion( getState().getSimulationState(),
                                                                            (ILValue)deallocated );
               // Null here means the region has no recorded kind, which leads to the fallback
               // search below.
               String type = state.getType( deallocatedRegion );

               if( type == null ) { // Try alternative region
                  // Fallback: resolves the region the deallocated value refers to, then takes the
                  // kind of the first region that also refers to that target and has a kind.
                  Region reference = USimulationStateReading.getReferenceTarget( getState().getSimulationState(),
                                                                                deallocatedRegion );
                  Collection<Region> referringRegions = USimulationStateReading.getReferringRegions( getState().getSimulationState(),
                                                                                                     reference );
                  for( Region r : referringRegions ) {
                     type = state.getType( r );
                     if( type != null ) {
                        // e.g. free(&(*i));
                        break;
                     }
                  }
               }

               // A kind found only through the fallback is used only if the deallocated region
               // itself is still in a tracked set; otherwise nothing is reported or removed.
               if( state.isRegionTracked( deallocatedRegion ) && type != null ) {
                  // flag 8 marks an array deallocation (delete[])
                  if( type.equals( _ARRAY ) && !UControlFlowElement.checkFlag( deallocation, UCfeFlags.DEALLOCATION_ARRAY )
                      || type.equals( _NON_ARRAY )
                         && UControlFlowElement.checkFlag( deallocation, UCfeFlags.DEALLOCATION_ARRAY )
                      || type.equals( _ALLOCATION_FUNCTION ) ) {
                     // Reached for new[] released without the array flag, for new released with
                     // it, or for a function-allocated region released by any delete. The message
                     // fills the first error pattern with the deallocated expression, and the
                     // omitted count is the path size stored at allocation.
                     violateAndContinueFlow( UFormat.format( getDescriptor().getErrorMessagePatterns()[0],
                                                             new Object[] {UExpressionDumper.getPresentationForExpression( getPath(),
                                                                                                                           deallocated )} ),
                                             state.getOmittedElements( deallocatedRegion ) );
                  }
                  // Ignore the value currently associated with the region.
                  state.removeRegion( deallocatedRegion );
               }
            }
         }
      }

      /**
       * Handles a called method's exit: it first checks the regions the free-memory model says the
       * call frees, then records the regions the allocation model says the call allocates. Because
       * of this order, a region recorded at this exit is not checked by the free-memory step of
       * the same exit.
       */
      private void handleMethodExit( MethodExit element ) {
         final ProperResourceDeallocationRuleState state = (ProperResourceDeallocationRuleState)getState();
         IMethodCall mCall = element.getMethodCall();

         // Reports a region that a modeled free function releases if it was tracked with a new or
         // new[] kind; function-allocated regions pass. Unlike handleDeallocation, this step
         // leaves the region tracked.
         UAffectedElement.invokeActionOnAffectedElement( _freeFunctionMatcher,
                                                         mCall,
                                                         getState(),
                                                         false,
                                                         new AbstractAffectedElementListener() {

                                                            @Override
                                                            public void performAction( ILValue variable, Region region ) {
                                                               String type = state.getType( region );
                                                               if( state.isRegionTracked( region ) && type != null
                                                                   && !_ALLOCATION_FUNCTION.equals( type ) ) {
                                                                  violateAndContinueFlow( UFormat.format( getDescriptor().getErrorMessagePatterns()[0],
                                                                                                          new Object[] {UExpressionDumper.getPresentationForExpression( getPath(),
                                                                                                                                                                        variable )} ),
                                                                                          state.getOmittedElements( region ) );
                                                               }

                                                            }
                                                         } );

         // Each region the allocation model marks for this call is tracked with the
         // function-allocation kind and the current path size minus one.
         UAffectedElement.invokeActionOnAffectedElement( _allocationFunctionMatcher,
                                                         mCall,
                                                         getState(),
                                                         false,
                                                         new AbstractAffectedElementListener() {

                                                            @Override
                                                            public void performAction( ILValue variable, Region region ) {

                                                               state.addRegionToTrackedSet( region,
                                                                                            getPath().getSize() - 1,
                                                                                            _ALLOCATION_FUNCTION );
                                                            }
                                                         } );

      }

      @Override
      public void postSimulation( IPathElement element ) {
         super.postSimulation( element );
         if( element instanceof ISimpleAssignment ) {
            handleAssignment( (ISimpleAssignment)element );
         }
         else if( element instanceof IDeallocation ) {
            handleDeallocation( ((IDeallocation)element) );
         }
         else if( element instanceof MethodExit ) {
            handleMethodExit( (MethodExit)element );
         }
      }
   }
}
