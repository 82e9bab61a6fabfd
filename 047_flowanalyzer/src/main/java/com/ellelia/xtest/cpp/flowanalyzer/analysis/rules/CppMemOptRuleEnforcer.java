package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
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
 * Reports calls of memory functions (memset, memcpy, ...) whose byte count is zero: such a call
 * does nothing, which usually means its arguments were swapped ("memset(p, n, 0)"). The model
 * names the functions and their byte count parameter ("memopt_size").
 */
public class CppMemOptRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  private final IMethodCallMatcher<ModelMethodDescriptor> _sizeMatcher;

  protected CppMemOptRuleEnforcer( InputStream model, ParameterizableMap parameters, IRuleDescriptor descriptor ) {
    super( parameters, descriptor );
    // The "memopt_size" entries name each function's byte count argument, under BUFFER_BYTE_SIZE.
    IModelInterpreter[] aModelInterpreters = { new SingleAffectedValueInterpreter( ModelAspectId.BUFFER_BYTE_SIZE, "memopt_size" ) }; //$NON-NLS-1$
    IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel( new InputStream[] { model }, aModelInterpreters );
    _sizeMatcher = new MethodCallMatcher<ModelMethodDescriptor>( builder.getModeler( ModelAspectId.BUFFER_BYTE_SIZE ) );
  }

  @Override
  protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState state ) {
    return new CppMemOptVD( state );
  }

  private class CppMemOptVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    protected CppMemOptVD( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public void postSimulation( IPathElement element ) {
      super.postSimulation( element );
      // Only the exit of a call is checked. The byte count is read from the simulation state at
      // that point of the path.
      if( !( element instanceof MethodExit ) ) {
        return;
      }
      final IMethodCall methodCall = ((MethodExit)element).getMethodCall();
      // The listener runs for the byte count argument of a call the model matches. Calls the model
      // does not name are passed over.
      UAffectedElement.invokeActionOnAffectedElement( _sizeMatcher, methodCall, getState(), false, new AbstractAffectedElementListener() {
        @Override
        public void performAction( ILValue value, Region region ) {
          // Only a count whose simulated value is the constant zero is reported.
          if( UConstant.isZero( USimulationStateReading.getRegionValue( getPath().getSimulationState(), region ) ) ) {
            // The flow goes on after reporting, so later calls on the same path are checked too.
            // The first pattern gets the function name, for example "memset".
            violateAndContinueFlow( UFormat.format( getDescriptor().getErrorMessagePatterns()[0],
                                                    methodCall.getTargetMethod().getName() ) );
          }
        }
      } );
    }
  }
}
