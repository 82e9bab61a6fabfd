/*
 * Renders, as text, the tracked variables in effect just before a given element of a violation's
 * flow path. The builder replays the violation's recorded transitions from the start of the path
 * up to the target element. The dumper, created from the violation's definitions collector, then
 * turns the resulting list into a string.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;

/**
 * Provides a custom tracked variables presentation.
 * 
 *
 */
public class ViolationTrackedVariablesProvider extends AbstractViolationProvider {
  private final ViolationsTrackedListBuilder _violationsTrackedListBuilder;
  private final TrackedListDumper _trackedListDumper;
  
  public ViolationTrackedVariablesProvider( final BackwardRuleViolation violation ) {
    super( violation );
    _trackedListDumper = new TrackedListDumper( violation.getTrackedListBuilder().getDefinitionsCollector() );
    _violationsTrackedListBuilder = new ViolationsTrackedListBuilder( violation ); 
  }
  
  /**
   * The element before pathElement is the target. When there is none, as at the first element, the
   * whole-path overload is used instead; for ViolationsTrackedListBuilder that overload yields
   * only the violation's cause variable.
   */
  public static String calculateTrackedListForPreviousCodeElement( final ITrackedListBuilder trackedListBuilder, final IFlowPathElementPointer pathElement, final FlowPath flowPath, final TrackedListDumper trackedListDumper ) {
    TrackedList trackedList = null;
    IFlowPathElementPointer previousCodeElement = pathElement.getPrevious();
    if( previousCodeElement == null ) {
      trackedList = trackedListBuilder.calculateTrackedList( flowPath );
    } else {
      trackedList = trackedListBuilder.calculateTrackedList( flowPath, previousCodeElement );
    }
    return trackedListDumper.dumpTrackedList( trackedList );
  }
  
  /**
   * Overrides the base provider's per-element hook using this violation's own builder, its flow
   * path and its dumper.
   */
  @Override
  protected String getTrackedVariables( final IFlowPathElementPointer pathElement ) {
    return calculateTrackedListForPreviousCodeElement( _violationsTrackedListBuilder,
                                                       pathElement,
                                                       getPath().getFlowPath(),
                                                       _trackedListDumper );
  }
  
  protected final TrackedListDumper getTrackedListDumper() {
    return _trackedListDumper;
  }
}
