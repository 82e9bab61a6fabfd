package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;

/**
 * Builds tracked list based on the information collected for given path element of the flow path.
 * 
 *
 */
public class ViolationsTrackedListBuilder implements ITrackedListBuilder {

  /** The related violation. */
  private BackwardRuleViolation _violation = null;

  /**
   * Creates tracked list builder for a violation.
   * 
   * @param violation violation which path will be used for extracting the tracked list.
   */
  public ViolationsTrackedListBuilder( final BackwardRuleViolation violation ) {
    _violation = violation;
  }

  /**
   * Walks forward from the first element, starting with the cause variable and rewriting the list
   * by each element's transitions up to and including the target.
   */
  @Override
  public TrackedList calculateTrackedList( final FlowPath path, final IFlowPathElementPointer targetPathElement ) {
    ITransitionsProvider transitionsProvider = _violation.getTrackedListBuilder();
    TrackedList trackedList = new TrackedList();
    trackedList.add( _violation.getCauseTrackedVariable() );
    IFlowPathElementPointer pathElement = path.getFirstElementPointer();
    while( true ) {
      IterationTransitions iterTransitions = transitionsProvider.getTransitions( pathElement );
      if( iterTransitions != null && iterTransitions.hasTransitions() ) {
        // Path element transitions are applied before tracked list transitions, and each step
        // feeds the next one.
        trackedList = iterTransitions.getPathElementTransitions().getLhsList( trackedList );
        trackedList = iterTransitions.getTrackedListTransitions().getLhsList( trackedList );
      }
      // The walk stops as soon as nothing is tracked, even before the target is reached.
      if( trackedList.isEmpty() ) {
        break;
      }
      if( pathElement.equals( targetPathElement ) ) {
        break;
      }
      // If the target is not on the path, the walk runs until the list empties or getNext fails.
      pathElement = pathElement.getNext();
    }
    return trackedList;
  }

  @Override
  public TrackedList calculateTrackedList( final FlowPath path ) {
    TrackedList result = new TrackedList();
    result.add( _violation.getCauseTrackedVariable() );
    return result;
  }
}
