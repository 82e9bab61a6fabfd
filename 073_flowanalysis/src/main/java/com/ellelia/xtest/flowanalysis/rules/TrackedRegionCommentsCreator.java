package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;

/**
 * An implementation of ITrackedSetListener interface which forwards notifications
 * to a decorated listener and additionally saves region names and propagations
 * in the simulation state for presentation comments.
 *
 */
public class TrackedRegionCommentsCreator implements ITrackedSetListener {

  private ITrackedSetListener _decorated;
  private SimulationBasedRuleEnforcer.RuleState _ruleState;

  public TrackedRegionCommentsCreator( ITrackedSetListener decorated,
                                       SimulationBasedRuleEnforcer.RuleState state ) {
    _decorated = decorated;
    _ruleState = state;
  }

  private boolean lastNameIsImportant( Region region ) {
    PathSimulationState simState = _ruleState.getSimulationState();
    String sName = simState.findLastSavedName( region );
    // Names that are null, empty, or start with "<PARAMETER" are not worth keeping for comments.
    return sName != null && !sName.equals( "" ) && !sName.startsWith( "<PARAMETER" );
  }

  private void saveRegName( Region region ) {
    PathSimulationState simState = _ruleState.getSimulationState();
    String sRegName = USimulationStateReading.getRegionName( region, _ruleState );
    if( sRegName != null && !sRegName.equals( "" ) ) {
      simState.saveRegNameOnPathElement( region, sRegName, _ruleState.getPath() );
    }
  }

  private void savePropagation( Region source, Region target ) {
    PathSimulationState simState = _ruleState.getSimulationState();
    simState.savePropagation( source, target, _ruleState.getPath() );
    saveRegName( source );
    saveRegName( target );
  }

  /**
   * Notifies the decorated listener that a region value has been propagated
   * to another region and saves the propagation.
   *
   * @param sourceRegion region being copied
   * @param toRegion region being copied to
   */
  public void trackingCopied( Region sourceRegion, Region toRegion ) {
    _decorated.trackingCopied( sourceRegion, toRegion );
    // The decorated listener is notified first, then the propagation and both region names are
    // saved on the current path.
    savePropagation( sourceRegion, toRegion );
  }

  /**
   * Notifies the decorated listener that this Region is a cause of an
   * interesting behaviour.
   *
   * @param region the region that is in question
   */
  public void causeRegionFound( Region region ) {
    _decorated.causeRegionFound( region );
  }

  /**
   * Notifies the decorated listener that a region has been removed and,
   * if its last saved name is important, saves its propagation to the
   * other regions referring to its value.
   *
   * @param region region being removed
   */
  public void regionRemoved( Region region ) {
    _decorated.regionRemoved( region );
    if( !lastNameIsImportant( region ) ) {
      return;
    }
    PathSimulationState simState = _ruleState.getSimulationState();
    Value value = simState.getValue( region );
    Collection<Region> regions = Collections.emptyList();
    // Only unknown values carry referring regions; any other value leads to no propagations being
    // saved.
    if( value instanceof UnknownValue ) {
      regions = simState.getReferringRegions( value );
    }

    for( Region refRegion : regions ) {
      // The removed region may be among the referring regions, and saving a propagation to itself
      // is skipped.
      if( refRegion.equals( region ) ) {
        continue;
      }
      savePropagation( region, refRegion );
    }
  }

  public IDeepCloneable deepClone( IdentityHashMap clones )
    throws CloneNotSupportedException {
    // Both fields are deep-cloned through the shared clone map, so objects shared between them
    // stay shared in the clone.
    TrackedRegionCommentsCreator clone = (TrackedRegionCommentsCreator)super.clone();
    clone._decorated = UDeepCloning.getClone( clones, _decorated );
    clone._ruleState = UDeepCloning.getClone( clones, _ruleState );
    return clone;
  }
}
