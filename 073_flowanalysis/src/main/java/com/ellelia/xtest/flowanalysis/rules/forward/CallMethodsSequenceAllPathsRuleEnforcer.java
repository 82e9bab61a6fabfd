package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.io.InputStream;

/**
 * An abstract superclass for implementing simulation-based analyses that track variables through
 * single execution path and require that certain method call sequences are executed on the tracked
 * variables on all execution paths. <br>
 * If the tracked variable goes out of scope and the prescribed sequence of method calls was not
 * executed, a violation of the rule is found.
 * 
 * @see CallMethodsSequenceRuleEnforcer
 */
public abstract class CallMethodsSequenceAllPathsRuleEnforcer
  extends CallMethodsSequenceRuleEnforcer {

  /**
   * Arguments pass unchanged to the sequence enforcer; this subclass only changes scope-end and
   * region-moving behaviour.
   */
  public CallMethodsSequenceAllPathsRuleEnforcer( ParameterizableMap context,
                                                  IRuleDescriptor ruleDescriptor,
                                                  InputStream[] inModelUrl,
                                                  ModelAspectId[] modelAspects,
                                                  String[] asTargets ) {
    super( context, ruleDescriptor, inModelUrl, modelAspects, asTargets );
  }

  /**
   * Unlike the base enforcer, reaching scope end here is a violation on its own, since the
   * sequence had to run on every path.
   */
  @Override
  protected void handleMainTrackedVariableScopeEnd( ViolationDetector violationDetector,
                                                    Region trackedRegion ) {
    //In all paths version, if the region would have gone out of scope 
    //at this level, we always report it as a problem.
    violationDetector.violate( trackedRegion, this );
  }

  @Override
  protected void moveTrackedRegions( SimulationBasedRuleEnforcer.RuleState ruleState, int fromIdx ) {
    // Regions move one level up to the next tracked set; when fromIdx is already the last index
    // there is no next set, so the regions are only dropped.
    if( fromIdx + 1 < ruleState.getTrackedSets().length ) {
      int toIdx = fromIdx + 1;

      // A snapshot of the source set is copied before the source is cleared below, so the target
      // keeps its regions after the clear.
      ruleState.getTrackedSets()[ toIdx ].addAll( ruleState.getTrackedSets()[ fromIdx ].getSnapshotSet() );
    }
    // The source level is always emptied, whether or not its regions moved, so no region stays
    // tracked at a level that has ended.
    ruleState.getTrackedSets()[ fromIdx ].clear();
  }

}
