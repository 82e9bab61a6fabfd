package com.ellelia.xtest.flowanalysis.rules.backward.array;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.AbstractDependency;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;

import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Additional logic of a bounds checking rule: it follows the simulation of the path together with
 * the violation detector of {@link BoundsCheckingRuleEnforcer}, keeps its own data in the rule
 * state ({@link IStateExtension}) and decides which checker says whether the index is out of
 * bounds and which messages describe the violation.
 */
public interface IBoundsCheckingRuleExtension {

  /**
   * Data an extension keeps in each rule state; cloned with the state.
   */
  interface IStateExtension {
  }

  /**
   * State extension of the extensions which keep no data.
   */
  IStateExtension EMPTY_STATE_EXTENSION = new EmptyStateExtension();

  /**
   * @return a new state extension for a new rule state
   */
  IStateExtension createState();

  /**
   * Called before the path element is simulated.
   */
  void preSimulation( IPathElement pathElement, BoundsCheckingRuleEnforcer.BoundsCheckingRuleState ruleState );

  /**
   * Called after the path element was simulated.
   */
  void postSimulation( IPathElement pathElement, BoundsCheckingRuleEnforcer.BoundsCheckingRuleState ruleState );

  /**
   * Called when the model of the called method is simulated.
   */
  void methodModelSimulation( MethodCallPathElement pathElement,
                              BoundsCheckingRuleEnforcer.BoundsCheckingRuleState ruleState );

  /**
   * Called when a value is assigned to a region.
   */
  void regionAssignment( Region rightHandSideRegion, Value leftHandSideValue,
                         BoundsCheckingRuleEnforcer.BoundsCheckingRuleState ruleState );

  /**
   * Called when the value of a region is copied to another region.
   */
  void regionCopy( Region sourceRegion, Region targetRegion, SimulationBasedRuleEnforcer.RuleState ruleState );

  /**
   * Called when a fact making the value of the region depend on other values is found.
   */
  void formulaFactFound( Region dependantRegion, AbstractDependency dependency,
                         BoundsCheckingRuleEnforcer.BoundsCheckingRuleState ruleState );

  /**
   * @return the tracked set of the regions holding the index
   */
  TrackedSet getIndexTrackedSet( Set<Region> sourceIndexRegions, SimulationBasedRuleEnforcer.RuleState ruleState );

  /**
   * @return the checker telling whether the index interval lies out of the allowed indexes
   */
  AbstractOutOfBoundsChecker createOutOfBoundsChecker( IUnknownValuesInterval indexInterval,
                                                       BoundsCheckingRuleEnforcer.BoundsCheckingRuleState ruleState );

  /**
   * @return the message of the point where the violation cause was found
   */
  String getCauseMessage( BoundsCheckingRuleEnforcer.BoundsCheckingRuleState ruleState,
                          BoundsCheckingRuleEnforcer ruleEnforcer );

  /**
   * @return the message of the violation point
   */
  String getPointMessage( BoundsCheckingRuleEnforcer.BoundsCheckingRuleState ruleState,
                          BoundsCheckingRuleEnforcer ruleEnforcer );

  /**
   * @return <code>true</code> when all tracked regions are shown in the presentation of a point
   */
  boolean showAllTrackedRegions( boolean insideLoop );

  /**
   * @return <code>true</code> when the search for the violation on the path can stop
   */
  boolean shouldStopSearching( BoundsCheckingRuleEnforcer.BoundsCheckingRuleState ruleState );

  /**
   * @return presentation provider of the violations of the rule
   */
  IPresentationProvider createPresentationProvider( IViolation violation );

  /**
   * @return the message id of the tracked regions, or <code>null</code> when the extension tracks
   *         no additional regions
   */
  String getTrackedRegionId();

  /**
   * State extension holding nothing; its clone is itself.
   */
  final class EmptyStateExtension implements IStateExtension, IDeepCloneable {

    /**
     * The constructor is private, so EMPTY_STATE_EXTENSION stays the only instance. Every
     * extension that keeps no data can hand out this same object from createState, and any number
     * of rule states may share it, because there is nothing in it that one state could change
     * under another.
     */
    private EmptyStateExtension() {
    }

    /**
     * Cloning a rule state also clones its state extension, so this class must be deep cloneable
     * like any other extension data.
     */
    @Override
    @SuppressWarnings( "rawtypes" )
    public IDeepCloneable deepClone( IdentityHashMap clones ) {
      // Returning itself keeps the single shared instance across clones, which is harmless because
      // it has no fields. It is not put in the clones map, since there is no copy that other
      // references would need to be mapped to.
      return this;
    }
  }
}
