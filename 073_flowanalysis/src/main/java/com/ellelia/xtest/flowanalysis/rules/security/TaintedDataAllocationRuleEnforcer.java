/*
 * A tainted-data rule variant that also reports a tainted value reaching an array allocation,
 * which shouldReportOnArrayAllocation switches on. The constructor installs a propagation guide
 * built from a propagation model stream, so simulation only enters calls that the model marks with
 * a 'propagate' attribute. Violations whose message pattern is one of the two general tainted-data
 * patterns keep the inherited presentation. All others get a presentation whose point message
 * names the array allocation.
 */
package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.xtest.language.api.models.security.Messages;

import java.io.InputStream;

/**
 * Enforces the rule detecting situations where the function arises array with a size of tainted data.
 */
public class TaintedDataAllocationRuleEnforcer extends TaintedDataRuleEnforcer {

  public TaintedDataAllocationRuleEnforcer( TaintedDataMatchersBundle mathcers,
                                            ParameterizableMap parameters,
                                            InputStream propagationModelUrls,
                                            IRuleDescriptor descriptor ) {
    super( mathcers, parameters, descriptor );

    // The guide reads the propagation model stream while it is being constructed, so the stream
    // must be readable when this enforcer is created.
    setPropagationGuide( new TaintedDataAllocationPropagationFragment( propagationModelUrls ) );
  }

  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation ) {
    // Only the two general tainted-data patterns fall back to the inherited provider; every other
    // pattern is presented as an allocation violation.
    if( violation.getErrorMessagePattern().equals( Messages.JavaTaintedDataRule_INJECTION_OF_TO ) ||
        violation.getErrorMessagePattern().equals( Messages.TaintedDataRule_MessagePattern ) ) {
      return super.getPresentationProvider( violation );
    }

    return new TaintedDataAllocationPresentationProvider( violation );
  }

  @Override
  protected boolean shouldReportOnArrayAllocation() {
    return true;
  }

  private static class TaintedDataAllocationPresentationProvider extends PredefinedPresentationProvider {
    public TaintedDataAllocationPresentationProvider( IViolation violation ) {
      // The highlighted point is the path element where the violation begins.
      super( violation, null, violation.getBeginning().getPathElement() );
    }

    @Override
    public String getPointMessage( IViolation violation ) {
      return com.ellelia.xtest.flowanalysis.rules.Messages.TAINTED_DATA_ARRAY_ALLOCATION_POINT;
    }
  }

  private static class TaintedDataAllocationPropagationFragment extends MethodPropagationGuide {

    /**
     * Matches calls whose target method is described in the propagation model.
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> _methodToPropagateMatcher;

    public TaintedDataAllocationPropagationFragment( InputStream propagationModelUrls ) {

      InputStream[] modelUrls = { propagationModelUrls };

      IModelInterpreter[] aModelInterpreters = new IModelInterpreter[1];
      // A single interpreter for the PROPAGATION_METHOD_MODEL aspect keyed on the 'propagate'
      // attribute; the matcher below takes its modeler from the same aspect id, so the two must
      // agree.
      aModelInterpreters[0] = new SimpleModelAspectInterpreter( ModelAspectId.PROPAGATION_METHOD_MODEL, "propagate" );

      IModelersBuilder<ModelMethodDescriptor> modelBuilder = UModels.buildModel( modelUrls, aModelInterpreters );
      _methodToPropagateMatcher = new MethodCallMatcher<>( modelBuilder
        .getModeler( ModelAspectId.PROPAGATION_METHOD_MODEL ) );
    }

    /**
     * Returning false lets the call be simulated and returning true skips it; a call with no
     * target method is always skipped, since the matcher needs one.
     */
    @Override
    public boolean shouldBeSkipped0( MethodCallPathElement simulatedMethodCall,
                                     SimulationBasedRuleEnforcer.RuleState ruleState ) {
      IModelMethod targetMethod = simulatedMethodCall.getTargetMethod();

      /*
       * This guide executes only for methods matched by the propagate="" model; all other methods are skipped.
       */
      if( targetMethod != null
          && _methodToPropagateMatcher.match( simulatedMethodCall.getMethodCall(), targetMethod ) ) {
        return false;
      }

      return true;
    }
  }
}
