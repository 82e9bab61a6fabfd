/*
 * Forwards every simulation callback to an ordered array of listeners, one after another in array
 * order. Before each listener is called, trySetCorrectRuleState writes a ViolationDetector's own
 * state into its path, but only when the composite holds more than one distinct detector. That
 * detector set is rebuilt by computeViolationDetectors whenever the listener array is replaced: on
 * construction, add, remove and deepClone. Void callbacks reach every listener. The boolean
 * queries combine answers differently: shouldPerformSimulation stops at the first false,
 * shouldApplyNewCastFacts stops at the first true, and preSimulation asks every listener and
 * reports false if any did.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * This class is not synchronized. Additional synchronization is needed if this composite is used by
 * more than one thread.
 */
public final class CompositeSimulationListener implements ISimulationListener, IDeepCloneable {

  /**
   * Array order is notification order. add and remove reassign this field from the UArrays result
   * rather than editing it in place, and each reassignment is followed by
   * computeViolationDetectors so the detector set matches the new contents.
   */
  private ISimulationListener[] _listeners;
  // if more than one violation detector present, we set the state before method is called
  private Set<ViolationDetector> _violationDetectors = null;

  /**
   * The given array is stored as is, not copied, so later writes by the caller to that array
   * change who is notified. The detector set, however, reflects only the contents seen here. A
   * null array fails in computeViolationDetectors, because a for-each over null throws
   * NullPointerException.
   */
  public CompositeSimulationListener( ISimulationListener[] listeners ) {
    _listeners = listeners;
    computeViolationDetectors();
  }

  /**
   * With no listeners every void callback does nothing, shouldPerformSimulation and preSimulation
   * return true, and shouldApplyNewCastFacts returns false.
   */
  public CompositeSimulationListener() {
    this( new ISimulationListener[0] );
  }

  /**
   * A single listener never yields a non-empty detector set, so no rule state is ever set for it.
   */
  public CompositeSimulationListener( ISimulationListener listener ) {
    this( new ISimulationListener[] { listener } );
  }

  /**
   * Notification order follows the order in which the collection's toArray returns its elements.
   */
  public CompositeSimulationListener( Collection<ISimulationListener> listeners ) {
    this( listeners.toArray( new ISimulationListener[listeners.size()] ) );
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#preInitialization(com.ellelia
   * .xtest.flowanalysis.cfg.element.IPathElement)
   */
  @Override
  public void preInitialization( IPathElement currentElement ) {
    // Each callback repeats this pattern: set the listener's rule state first, then call it. With
    // two detectors D1 and D2, D1's path receives D1's state just before D1 runs, and D2's path
    // receives D2's state just before D2 runs.
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.preInitialization( currentElement );
    }
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#shouldPerformSimulation(com
   * .parasoft .xtest.flowanalysis.cfg.element.IPathElement)
   */
  @Override
  public boolean shouldPerformSimulation( IPathElement currentElement ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      // Stops at the first listener that declines. With listeners [A, B, C], if B returns false
      // then C is neither asked nor has its rule state set, and the whole composite answers false.
      if( !listener.shouldPerformSimulation( currentElement ) ) {
        return false;
      }
    }
    // Reached only when every listener agreed, including the case of no listeners at all.
    return true;
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#shouldApplyNewCastFacts()
   */
  @Override
  public boolean shouldApplyNewCastFacts() {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      // Any single listener asking for new cast facts is enough. Listeners after the first true
      // are not consulted.
      if( listener.shouldApplyNewCastFacts() ) {
        return true;
      }
    }
    return false;
  }

  /*
   * @see
   * com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#preSimulation(com.ellelia.xtest
   * .flowanalysis.cfg.element.IPathElement)
   */
  @Override
  public boolean preSimulation( IPathElement pathElement ) {
    // Unlike shouldPerformSimulation, this loop does not break on false. Every listener receives
    // preSimulation, and the result is false if at least one of them returned false.
    boolean result = true;
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      if( !listener.preSimulation( pathElement ) ) {
        result = false;
      }
    }
    return result;
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#regionAssignment(com.ellelia
   * .xtest.flowanalysis.analyser.symbolic.Region,
   * com.ellelia.xtest.flowanalysis.cfg.expression.value.Value,
   * com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo)
   */
  @Override
  public void regionAssignment( Region lhsRegion, Value rhsValue, RegionAssignmentInfo info ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.regionAssignment( lhsRegion, rhsValue, info );
    }
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener
   * #structureAllocation(com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion,
   * com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider)
   */
  @Override
  public void structureAllocation( StructureRegion structureRegion, IValueProvider valueProvider ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.structureAllocation( structureRegion, valueProvider );
    }
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener
   * #arrayAllocation(com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion,
   * com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider)
   */
  @Override
  public void arrayAllocation( ArrayRegion arrayRegion, IValueProvider valueProvider ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.arrayAllocation( arrayRegion, valueProvider );
    }
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener
   * #scalarAllocation(com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion,
   * com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider)
   */
  @Override
  public void scalarAllocation( ScalarRegion scalarRegion, IValueProvider valueProvider ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.scalarAllocation( scalarRegion, valueProvider );
    }
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#deallocation(com.ellelia.
   * xtest.flowanalysis.analyser.symbolic.Region)
   */
  @Override
  public void deallocation( Region deallocatedRegion ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.deallocation( deallocatedRegion );
    }
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#regionValueKnown(com.ellelia.
   * xtest.flowanalysis.analyser.symbolic.Region,
   * com.ellelia.xtest.flowanalysis.cfg.expression.value.Value)
   */
  @Override
  public void regionValueKnown( Region lhsRegion, Value lhsValue ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.regionValueKnown( lhsRegion, lhsValue );
    }
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#regionCopy(com.ellelia.xtest
   * .flowanalysis.analyser.symbolic.Region, com.ellelia.xtest.flowanalysis.analyser.symbolic.Region)
   */
  @Override
  public void regionCopy( Region sourceRegion, Region destinationRegion ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.regionCopy( sourceRegion, destinationRegion );
    }
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#copyTracking(com.ellelia.xtest
   * .flowanalysis.analyser.symbolic.Region, com.ellelia.xtest.flowanalysis.analyser.symbolic.Region)
   */
  @Override
  public void copyTracking( Region copyRegion, Region originalRegion ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.copyTracking( copyRegion, originalRegion );
    }
  }

  /*
   * @see
   * com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#preRegionRemoval(com.ellelia.xtest
   * .flowanalysis.analyser.symbolic.Region)
   */
  @Override
  public void preRegionRemoval( Region region ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.preRegionRemoval( region );
    }
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#regionRemoval(com.ellelia.
   * xtest.flowanalysis.analyser.symbolic.Region)
   */
  @Override
  public void regionRemoval( Region region ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.regionRemoval( region );
    }
  }

  /*
   * @see
   * com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#preFormulaFactFound(com.ellelia.xtest
   * .flowanalysis.analyser.symbolic.Region,
   * com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula)
   */
  @Override
  public void preFormulaFactFound( Region lhsRegion, Formula formula ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.preFormulaFactFound( lhsRegion, formula );
    }
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#formulaFactFound(com.ellelia.
   * xtest.flowanalysis.analyser.symbolic.Region,
   * com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula)
   */
  @Override
  public void formulaFactFound( Region lhsRegion, Formula formula ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.formulaFactFound( lhsRegion, formula );
    }
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#assignmentInLoopFound(com.ellelia
   * .xtest.flowanalysis.analyser.symbolic.Region,
   * com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UnknownDependencyInLoop, boolean)
   */
  @Override
  public void assignmentInLoopFound(
    Region lhsRegion, UnknownDependencyInLoop dependencyFact, boolean isAssignment ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.assignmentInLoopFound( lhsRegion, dependencyFact, isAssignment );
    }
  }

  /*
   * @see
   * com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#postSimulation(com.ellelia.xtest
   * .flowanalysis.cfg.element.IPathElement)
   */
  @Override
  public void postSimulation( IPathElement pathElement ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.postSimulation( pathElement );
    }
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#
   * referenceIsAboutToBeDereferenced(com.ellelia.xtest.flowanalysis.cfg.expression.value.Value)
   */
  @Override
  public void referenceIsAboutToBeDereferenced( Value referenceValue ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.referenceIsAboutToBeDereferenced( referenceValue );
    }
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#
   * instanceofCheck(IModelGeneralType, IModelGeneralType)
   */
  @Override
  public void instanceofCheck( IModelGeneralType type, IModelGeneralType typeOperand ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.instanceofCheck( type, typeOperand );
    }
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#
   * instanceofCheck(com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType, IModelGeneralType)
   */
  @Override
  public void instanceofCheck( RefineableGeneralType type, IModelGeneralType typeOperand ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.instanceofCheck( type, typeOperand );
    }
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#
   * methodModelSimulation(com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement)
   */
  @Override
  public void methodModelSimulation( MethodCallPathElement methodCallPathElement ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.methodModelSimulation( methodCallPathElement );
    }
  }

  /*
   * @see
   * com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#subRegionBindingRemoval(com.ellelia.xtest
   * .flowanalysis.analyser.symbolic.internal.SubRegionBinding)
   */
  @Override
  public void subRegionBindingRemoval( SubRegionBinding binding ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.subRegionBindingRemoval( binding );
    }
  }

  /*
   * @see
   * com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#assertionFound(com.ellelia.xtest
   * .flowanalysis.cfg.expression.value.Value, com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator,
   * com.ellelia.xtest.flowanalysis.cfg.expression.value.Value)
   */
  @Override
  public void assertionFound( Value leftOperand, Operator operator, Value rightOperand ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.assertionFound( leftOperand, operator, rightOperand );
    }
  }

  /*
   * @see
   * com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#loopContextChanged(com.ellelia.xtest
   * .flowanalysis.analyser.ISimulationContext, com.ellelia.xtest.flowanalysis.cfg.element.IPathElement,
   * com.ellelia.xtest.flowanalysis.cfg.element.IPathElement, long, long)
   */
  @Override
  public void loopContextChanged( ISimulationContext inputContext,
    IPathElement previousElement,
    IPathElement currentElement,
    long previousCutFlags,
    long currentCutFlags ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.loopContextChanged( inputContext, previousElement, currentElement, previousCutFlags,
        currentCutFlags );
    }
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#preDetachedSimulation()
   */
  @Override
  public void preDetachedSimulation() {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.preDetachedSimulation();
    }
  }

  /*
   * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener#postDetachedSimulation()
   */
  @Override
  public void postDetachedSimulation() {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.postDetachedSimulation();
    }
  }

  /**
   * Membership is tested with UArrays.contains, so a listener already present is not added again
   * and false is returned with nothing changed. A new listener goes to the end of the array and is
   * notified last. Adding a second ViolationDetector switches on rule-state setting for both
   * detectors.
   */
  public boolean add( ISimulationListener listener ) {
    if( UArrays.contains( _listeners, listener ) ) {
      return false;
    }
    _listeners = UArrays.add( _listeners, listener );
    computeViolationDetectors();
    return true;
  }

  /**
   * Only the first index found is removed; an absent listener gives -1 and returns false with
   * nothing changed. Removing a detector so that only one remains empties the detector set, after
   * which no rule state is set.
   */
  public boolean remove( ISimulationListener listener ) {
    int index = UArrays.indexOf( _listeners, listener );
    if( index == -1 ) {
      return false;
    }
    _listeners = UArrays.remove( _listeners, index );
    computeViolationDetectors();
    return true;
  }

  /**
   * Returns the internal array itself, so writes into it change notification directly, without
   * computeViolationDetectors being run.
   */
  public ISimulationListener[] getListeners() {
    return _listeners;
  }

  @Override
  @SuppressWarnings(
    { "rawtypes", "unchecked" } )
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    // super.clone() copies the fields shallowly, so the clone would still share the listener array
    // and the detector set with this instance. Both are therefore replaced below.
    CompositeSimulationListener clone = (CompositeSimulationListener)super.clone();
    clone._listeners = new ISimulationListener[_listeners.length];
    for( int i = 0; i < _listeners.length; i++ ) {
      // Each listener is cloned through the caller's identity map, so a listener that was already
      // cloned elsewhere in the same deep clone can map to that same copy.
      clone._listeners[i] = UDeepCloning.tryClone( clones, _listeners[i] );
    }
    // Recomputed because the inherited set still holds this instance's detectors. Without this,
    // contains() in the clone would not find the cloned detectors, and their rule state would
    // never be set.
    clone.computeViolationDetectors();
    return clone;
  }

  /*
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Writes one listener per line, each followed by the line separator. An empty composite gives
    // an empty string.
    StringBuilder sb = new StringBuilder();
    for( ISimulationListener listener : _listeners ) {
      sb.append( listener ).append( IStringConstants.LINE_SEPARATOR );
    }
    return sb.toString();
  }

  @Override
  public void errorInvalidCast() {
    // Error callbacks, like the other void callbacks, reach every listener with no early exit.
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.errorInvalidCast();
    }
  }

  @Override
  public void errorArrayOutOfBounds() {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.errorArrayOutOfBounds();
    }
  }

  @Override
  public void errorDivisionByZero( ISimpleExpression divisionOperators ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.errorDivisionByZero( divisionOperators );
    }
  }

  @Override
  public void errorNullPointerDereference( Region reference ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.errorNullPointerDereference( reference );
    }
  }

  @Override
  public void errorNumberFormat() {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.errorNumberFormat();
    }
  }

  /**
   * Collects the distinct ViolationDetector instances among the listeners; duplicates collapse
   * through HashSet equality. The set is kept only if it has more than one element, otherwise an
   * empty set is stored. Example: [D1, L, D2] gives {D1, D2}, while [D1, L] or [D1, D1] give an
   * empty set, so trySetCorrectRuleState does nothing.
   */
  private void computeViolationDetectors() {
    Set<ViolationDetector> violationDetectors = new HashSet<>();
    for( ISimulationListener listener : _listeners ) {
      if( listener instanceof ViolationDetector ) {
        violationDetectors.add( (ViolationDetector)listener );
      }
    }
    // The field is always assigned a non-null set here, which trySetCorrectRuleState relies on.
    // The initial null is replaced during construction, before any callback can run.
    _violationDetectors = new HashSet<>();
    if( violationDetectors.size() > 1 ) {
      _violationDetectors = violationDetectors;
    }
  }

  /**
   * Called before every forwarded callback. Membership in the set means that several detectors are
   * present and that this listener is one of them.
   */
  private void trySetCorrectRuleState( ISimulationListener listener ) {
    if( _violationDetectors.contains( listener ) ) {
      // The cast holds because computeViolationDetectors only ever puts ViolationDetector
      // instances into the set.
      ViolationDetector violationDetector = (ViolationDetector)listener;
      // The detector's own state is written into the object returned by getPath() right before the
      // detector is notified.
      violationDetector.getPath().setState( violationDetector.getState() );
    }
  }

  @Override
  public void initializeReference( Region region, Region targetRegion ) {
    // Like the other callbacks, rule state is set before notifying each listener.
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.initializeReference( region, targetRegion );
    }
  }

  @Override
  public void inequalitiesGraphUpdated() {
    // Forwarded to every listener in order, without short-circuit, with rule state set first.
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.inequalitiesGraphUpdated();
    }
  }

  @Override
  public void regionDereferenced( Region region ) {
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.regionDereferenced( region );
    }
  }

  @Override
  public void simulationError() {
    // Even a simulation error is broadcast to all listeners, and each detector has its rule state
    // set before it is notified.
    for( ISimulationListener listener : _listeners ) {
      trySetCorrectRuleState( listener );
      listener.simulationError();
    }
  }
}
