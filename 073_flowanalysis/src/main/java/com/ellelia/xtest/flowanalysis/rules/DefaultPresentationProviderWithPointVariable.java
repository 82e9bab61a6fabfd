/*
 * Builds violation error messages by dumping the references to the region that caused the
 * violation. The cause region is read from the path's default tracked set. If none is recorded,
 * the rule is run again from the violation's single element to fill it in. The resulting dump is
 * passed to the rule enforcer, which formats the final message.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.flowanalysis.analyser.AbstractPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingContext;
import com.ellelia.xtest.flowanalysis.analyser.PathDirection;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ElementSimulatorException;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.presentation.RegionReferencesDumper;

import java.util.Map;

/**
 * Presentation provider for violations with simulation state defining violated point variable.
 * 
 */
public class DefaultPresentationProviderWithPointVariable extends DefaultViolationPresentationProvider {

  /**
   * Standard constructor
   */
  public DefaultPresentationProviderWithPointVariable( final IViolation violation ) {

    super( violation );
  }

  public String getErrorMessage( final IViolation violation,
    final Map<String, String> trackedVariables ) {

    final Region causeRegion = getCauseRegion( violation );

    final String sReferencesDump = getReferencesDump( violation, causeRegion );

    return violation.getRuleEnforcer().getErrorMessage( violation, sReferencesDump );
  }

  protected String getReferencesDump( IViolation violation, Region causeRegion ) {

    final FlowPath flowPath = violation.getPath().getFlowPath();
    // The dumper reads the simulation state stored on the violation's flow path, and its third
    // constructor argument is null.
    final RegionReferencesDumper refDumper = new RegionReferencesDumper(
      flowPath.getSimulationState(), AbstractPresentationProvider.createReferenceDumper( flowPath ), null );
    return refDumper.dump( causeRegion );
  }

  private static Region getCauseRegion( final IViolation violation ) {

    final SimulationBasedRuleEnforcer.RuleState ruleState =
      (SimulationBasedRuleEnforcer.RuleState)violation.getPath().getFlowPath().getState();
    Region causeRegion = ruleState.getDefaultTrackedSet().getCauseRegion();
    // A missing cause region triggers a rerun of the rule, after which the same tracked set is
    // read again; the region can still be null afterwards.
    if( causeRegion == null ) {
      runRule( violation );
      causeRegion = ruleState.getDefaultTrackedSet().getCauseRegion();
    }
    return causeRegion;
  }

  private static void runRule( final IViolation violation ) {

    // Re-simulation supports only violations whose path is a single element.
    if( !violation.isOneElementPathViolation() ) {
      throw new ParasoftRuntimeException( "One-element violaitons only supported" );
    }
    
    // The simulation runs forward, starting from the violation's beginning element.
    final SimulationDirection simulationDirection = ForwardSimulationDirection.INSTANCE;

    final FlowPath path = violation.getPath().getFlowPath();
    final PathDirection pathDirection = simulationDirection.getPathDirection();
    final IFlowPathElementPointer pathElement = violation.getBeginning();
    final SimulationBasedRuleEnforcer.RuleState ruleState = (SimulationBasedRuleEnforcer.RuleState)path.getState();
    
    // configure simulation context
    final StateTransitions stateTransitions = ruleState.getStateTransitions();
    // The setup runs in this order: execution mode, then the path-building context, then the
    // simulation context prepared at the start element, then an empty listener activated on the
    // rule state, and only then is the call stack read.
    stateTransitions.switchToExecutionMode();
    pathDirection.initializePathBuildingContext( path );
    path.getSimulationContext().prepareForSimulation( pathElement.getPathElement(), simulationDirection );
    
    // configure rule enforcer
    final RuleListener ruleListener = RuleListener.createEmpty( ruleState, true );
    ruleState.activate( ruleListener );
    final PathBuildingContext pathBuildingContext = pathDirection.getPathBuildingContext( path );
    final CallStack callStack = pathBuildingContext.getCallStack();

    // configure rule runner
    final RuleRunner ruleRunner = new RuleRunner( simulationDirection);
    
    // Prepare state before first element is simulated
    final IPathElement element = pathElement.getPathElement();
    // The call stack and the SP matcher are prepared for the first element before the runner
    // simulates it.
    pathDirection.updateCallStack( callStack, element );
    ruleState.activateSPMatcher();
    try {
      ruleRunner.runRule( path, pathElement );
    } catch( ElementSimulatorException e ) {
      throw new ParasoftRuntimeException( e );
    }
  }

}
