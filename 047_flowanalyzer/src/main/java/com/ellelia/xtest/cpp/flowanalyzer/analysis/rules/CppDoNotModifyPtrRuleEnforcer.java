/*
 * Reports a reallocating call applied to a pointer that an allocating call produced earlier on the
 * same path, with both kinds of call defined by a model stream. The constructor reads that model
 * once into two matchers, one for allocating calls and one for reallocating calls. During
 * simulation the violation detector checks every method exit. It records the region affected by an
 * allocating call in a fresh tracked set together with its path position. When a reallocating call
 * affects a tracked region, it reports a violation at that recorded position, unless the region's
 * simulated value is zero, in which case the region is no longer tracked.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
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
import com.ellelia.xtest.language.api.models.interpreters.SingleAffectedValueInterpreter;

import java.io.InputStream;

/**
 * Rule enforcer reporting reallocation of pointers obtained from allocation functions.
 */

public class CppDoNotModifyPtrRuleEnforcer extends
    TraverseAllPathsBeginWithMethodLeaderRuleEnforcer
{

  private final IMethodCallMatcher<ModelMethodDescriptor> _allocatedPtrMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> _reallocatedPtrMatcher;

  /**
   * The caller supplies the model stream, and both aspects are read from that single stream in one
   * build.
   */
  protected CppDoNotModifyPtrRuleEnforcer( InputStream model, ParameterizableMap parameters, IRuleDescriptor descriptor )
  {
    super( parameters, descriptor );

    // Each interpreter pairs a model aspect with a name, and the resulting builder then yields one
    // modeler per aspect.
    IModelInterpreter[] aModelInterpreters = new IModelInterpreter[2];
    aModelInterpreters[0] =
       new SingleAffectedValueInterpreter( ModelAspectId.REALLOCATED_PTR,
                                           "realloceted_ptr");
    aModelInterpreters[1] = new SingleAffectedValueInterpreter(ModelAspectId.ALLOCATED_PTR,
                                                               "allocated_ptr");

    IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel( new InputStream[]{model},
                                                                          aModelInterpreters );
    // These matchers decide which method calls count as allocations and which as reallocations.
    _allocatedPtrMatcher = new MethodCallMatcher( builder.getModeler(ModelAspectId.ALLOCATED_PTR) );
    _reallocatedPtrMatcher = new MethodCallMatcher( builder.getModeler(ModelAspectId.REALLOCATED_PTR) );
  }

  @Override
  protected ViolationDetector createViolationDetector(
                                                       SimulationBasedRuleEnforcer.RuleState state )
  {
    // Each rule state gets a new detector, which shares the enforcer's two matchers.
    return new CppDoNotModifyPtrVD( state );
  }

  /**
   * Violation detector class responsible for analyzing simulation steps for resource use cases.
   */
  class CppDoNotModifyPtrVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector
  {

    /**
     * Key under which a tracked set stores the path position of its allocation; it is read back as
     * an Integer when reporting.
     */
    private static final String PATH_SIZE = "pathSize";

    protected CppDoNotModifyPtrVD(SimulationBasedRuleEnforcer.RuleState ruleState )
    {
      super( ruleState );
    }

    @Override
    public void postSimulation( IPathElement element )
    {
      // The base handling runs before the allocation and reallocation checks.
      super.postSimulation( element );
      // Only a MethodExit carries the method call whose model match drives tracking.
      if( element instanceof MethodExit ) {
        IMethodCall methodCall = ((MethodExit)element).getMethodCall();
        UAffectedElement.invokeActionOnAffectedElement( _allocatedPtrMatcher, methodCall, getState(), false,
                                                        new AbstractAffectedElementListener(){

                                                          @Override
                                                          public void performAction( ILValue value, Region region )
                                                          {
                                                            // Each allocation takes a new empty tracked set, so
                                                            // separate allocations are tracked independently;
                                                            // the stored position is the path size minus one,
                                                            // for example 4 for a path of 5 elements, and a
                                                            // later violation is reported there.
                                                            TrackedSet trackedSet = getState().getFirstEmptyTrackedSet();
                                                            trackedSet.addValue( PATH_SIZE, getPath().getSize() - 1 );
                                                            trackedSet.add( region );
                                                          }
                                                        } );
        // A reallocation counts only if its region is in some tracked set; otherwise nothing
        // happens.
        UAffectedElement.invokeActionOnAffectedElement(_reallocatedPtrMatcher, methodCall, getState(), false, new AbstractAffectedElementListener(){
          @Override
          public void performAction( ILValue value, Region region )
          {
            TrackedSet trackedSet = getState().getFirstContainsTrackedSet( region );
            if(trackedSet == null)
              return ;
            
            // When the region's value in the path's simulation state is the constant zero, the
            // tracked set is cleared instead of reporting, so later reallocations of that region
            // are ignored.
            Value regionValue = USimulationStateReading.getRegionValue( getPath().getSimulationState(), region);
            if(UConstant.isZero( regionValue)){
              //realloc(a,0) == free(a)
              trackedSet.clear();
              return;
            }

            // The value's printed form from the path fills the first error message pattern, and
            // the violation is placed at the allocation's stored position while the flow carries
            // on.
            String sName = UExpressionDumper.getPresentationForExpression(getPath(), value);
            violateAndContinueFlow(
                    UFormat.format( getDescriptor().getErrorMessagePatterns()[0], sName ),
                    (Integer) trackedSet.getValue(PATH_SIZE)
            );
          }
        });
      }
    }
  }
}
