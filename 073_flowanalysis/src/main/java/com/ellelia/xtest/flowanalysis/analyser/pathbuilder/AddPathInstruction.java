/*
 * Forks a flow path into one copy per state transition and, when applied, adds the surviving
 * copies to the path collection before continuing the source path. The constructor applies each
 * transition to its copy's rule state. The unshare flag decides whether each copy gets its own
 * simulation state at once or keeps sharing the source's until apply deep-clones it. At the end of
 * apply the source's rule state is marked unshared too.
 */
package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.rules.IStateTransition;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;

public class AddPathInstruction extends PathBuildingInstruction {

  public AddPathInstruction( FlowPath fp, IStateTransition[] aStateTransitions,
    boolean unshareInConstructor )
  {
    _originalPath = fp;
    this._unshareInConstructor = unshareInConstructor;
    _aClonedPaths = new FlowPath[ aStateTransitions.length ];
    for( int i = 0; i < aStateTransitions.length; i++ ) {
      // With the flag set the whole path is cloned; otherwise the copy is built around the
      // source's own simulation state, which stays shared until apply.
      _aClonedPaths[ i ] = (this._unshareInConstructor) ? fp.clone() : new FlowPath( fp, fp.getSimulationState() );
      RuleState clonedRuleState = (RuleState)_aClonedPaths[ i ].getState();
      clonedRuleState.getStateTransitions().applyTransition( aStateTransitions[ i ], clonedRuleState );
      if( _unshareInConstructor ) {
        simulationStateUnshared( clonedRuleState );
      }
    }
  }

  public FlowPath[] getClonedPath() {
    return _aClonedPaths;
  }

  @Override
  public boolean isCancelingInstruction() {
    return false;
  }

  @Override
  public void apply( Collection<FlowPath> paths, FlowPath fp ) {
    for( FlowPath clonedPath : _aClonedPaths ) {
      RuleState rs = (RuleState)clonedPath.getState();
      // cancel problematic paths
      PathBuildingInstruction pbi = rs.getRuleListener().getViolationCheckResult().getPathBuildingInstruction();
      // violation consisting of a single element - current pointer has no next element
      boolean isOneElementViolation = !clonedPath.getViolationBeginningPointer().hasNext();
      // A copy whose violation check asks to cancel is dropped unless its violation starts at its
      // last element. Such a one-element violation still gets its state unshared but is never
      // added to paths.
      boolean bCancell = pbi.isCancelingInstruction();
      if( bCancell && !isOneElementViolation ) {
        continue;
      }
      if( !_unshareInConstructor ) {
        // clone the path components
        IdentityHashMap<Object, Object> clones = new IdentityHashMap<>();
        try {
          // The state is deep-cloned from the source path because the copy still shares that
          // state; the identity map records each original object against its clone.
          PathSimulationState pss = UDeepCloning.getClone( clones, _originalPath.getSimulationState() );
          clonedPath.setSimulationState( pss );
        } catch( CloneNotSupportedException e ) {
          Logger.INSTANCE.warn( e );
        }
        // replace references in tracking sets
        clones.put( clonedPath, clonedPath );
        // Tracked sets are rewritten through the same map, which also holds an entry mapping the
        // copy to itself.
        for( TrackedSet ts : rs.getTrackedSetsArrayList() ) {
          ts.replace( clones );
        }
        simulationStateUnshared( rs );
      }
      // affected path is potentially not complete, its new branch should be continued
      if( !bCancell ) {
        paths.add( clonedPath );
      }
    }
    //source path can have next element
    simulationStateUnshared( (RuleState)_originalPath.getState() );
    CONTINUE_PATH.apply( paths, fp );
  }

  /**
   * Appends the given copies after the existing ones, keeping the order of both.
   */
  public void mergeClonedPaths( FlowPath[] aClonedPaths ) {
    List<FlowPath> l = new ArrayList<>( Arrays.asList( _aClonedPaths ) );
    l.addAll( Arrays.asList( aClonedPaths ) );
    _aClonedPaths = l.toArray( new FlowPath[ l.size() ] );
  }

  private final FlowPath _originalPath;

  @Override
  public boolean isBuildingCancelingInstruction() {
    return false;
  }

  @Override
  public String getDescription() {
    return "";
  }

  @Override
  public boolean isLimit() {
    return false;
  }

  private FlowPath[] _aClonedPaths;

  private final boolean _unshareInConstructor;

  /**
   * Tells the latest state transition of the rule state that its simulation state is no longer
   * shared.
   */
  private static void simulationStateUnshared( RuleState rs ) {
    rs.getStateTransitions().getLast().simulationStateUnshared( rs );
  }

}
