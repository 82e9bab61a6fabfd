/*
 * Builds, for each element of a violation's flow path, a presentation listing the tracked
 * variables, with simulation running in the forward direction. preRunRule must run first: it
 * slices the path's simulation state down to the rule state's default tracked set and keeps the
 * map from original regions to slice regions. processElementPresentation first tries the
 * violation's own simulation state and falls back to that slice when a PresentationException is
 * thrown. buildTrackedVariables dumps each tracked set's regions into one string per presentation
 * key. Subclasses can reshape the result through getRegionsForPresentation or by overriding
 * buildTrackedVariables.
 */
package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.slice.SimulationStateSlice;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.slice.SimulationStateSliceBuilder;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** 
 * Prepares simulation state presentation for tracked variables and references.
 */
public class AllReferencesSimulationPresentationProvider extends SimulationPresentationProvider
{
  /**
   * Both fields stay null until preRunRule sets them together; getTrackedRegions relies on
   * _regionsMap whenever it is given the slice.
   */
  private SimulationStateSlice          _slice           = null;
  private SimulationStateSliceBuilder.RegionsMap _regionsMap = null;
  
   

  /**  Creates presentation provider.
   *  @param violation     - violation we are creating presentation for. 
   */
  public AllReferencesSimulationPresentationProvider( IViolation violation )
  {
    super(violation, ForwardSimulationDirection.INSTANCE);
  }

  @Override
  protected void preRunRule( FlowPath path )
  {
      
      // The path's state is cast to SimulationBasedRuleEnforcer.RuleState, so paths from any other
      // kind of enforcer fail here with a ClassCastException.
      SimulationStateSliceBuilder builder = new SimulationStateSliceBuilder( ((SimulationBasedRuleEnforcer.RuleState)path.getState()).getDefaultTrackedSet().iterator(),
               path.getSimulationState() );
      
      _slice = builder.build();
      // The regions map is taken from the same builder after build, so the slice and the map
      // describe one and the same slice.
      _regionsMap = builder.getRegionsMap();
  }
  
  /** Builds the tracked variables presentation for the given path element */
  @SuppressWarnings("boxing")
  protected void processElementPresentation( IFlowPathElementPointer pathElement, PresentationInformation presentationInformation  ) 
  {
    String pointDescription = presentationInformation.getPointDescription();
    
    // tracked variables already presented for this element
    LinkedHashMap<String, String> trackedVariables = getPresentation( pathElement ).getTrackedVariables();
    
    // variables were tracked before violation simulation state 
    if( _violation.getEnd().equals(pathElement) && containsTrackedVariables( trackedVariables ) )  {
      //violation simulation state cannot be updated 
      ElementPresentation presentation = new ElementPresentation( pointDescription, trackedVariables );
      presentation.appendComments( presentationInformation.getAnnotations() );
      // At the end element the earlier non-empty variables are kept, and the next element is not
      // given a placeholder.
      setPresentation( pathElement, presentation );
      return;
    }
    
    //building presentation for violation itself 
    try {
      // The violation's own final simulation state is tried first; the slice is used only if that
      // attempt throws.
      trackedVariables = buildTrackedVariables( presentationInformation, 
                                                _violation.getPath().getFlowPath().getSimulationState() );
    }
    catch ( PresentationException e ) {
      // fall back to the slice
      try {
        trackedVariables = buildTrackedVariables( presentationInformation, _slice );
      }
      catch ( PresentationException e2 ) {
        // If the slice attempt fails too, the second exception is wrapped and rethrown unchecked,
        // and the first is dropped.
        throw new ParasoftRuntimeException( e2 );
      }
    }
      
    // Intermediate elements show the variables stored earlier, not the map just built. For path A,
    // B, C with A the beginning: A shows its map M1 and B gets "N" with M1; B then builds M2 but
    // still shows M1, and C gets M2. So each intermediate point shows what was computed at its
    // predecessor.
    LinkedHashMap<String, String> copyTrackedVariables = trackedVariables;
    if( !_violation.getBeginning().equals( pathElement ) && !_violation.getEnd().equals(pathElement)) { 
      //report variables for other violation path points 
      copyTrackedVariables = getPresentation(pathElement).getTrackedVariables();
    }
    
    //build new properties for this point
    ElementPresentation presentation = new ElementPresentation( pointDescription, copyTrackedVariables );
    presentation.appendComments( presentationInformation.getAnnotations() );
    setPresentation(pathElement, presentation); 
    
    IFlowPathElementPointer next = pathElement.getNext();
    if( next != null ){
      // The fresh map is always handed on to the next element, even when this element keeps its
      // stored variables.
      setPresentation( next, new ElementPresentation("N", trackedVariables));
    }
  }
  

  /**
   * Hook for subclasses; by default the tracked regions are shown unchanged.
   */
  protected Collection<Region> getRegionsForPresentation( Collection<Region> trackedRegions,
                                                          AbstractSimulationState simulationState )
  {
    return trackedRegions;
  }

  protected LinkedHashMap<String, String> buildTrackedVariables( PresentationInformation presentationInformation,
                                                                 AbstractSimulationState simulationState )
                                                                                                          throws PresentationException
  {
    LinkedHashMap<String, String> trackedVariables = new LinkedHashMap<String, String>();
    RegionReferencesDumper refsDumper = getRegionRefsDumper( simulationState );
    // Position i selects both the tracked set and its key, so the two lists must line up; a
    // repeated key overwrites the earlier value but keeps its first place in the map's order.
    for( int position = 0; position < presentationInformation.trackedSets().size(); position++ )
    {
      TrackedSet trackedSet = presentationInformation.trackedSets().get( position );
      
      Collection<Region> trackedRegions = getTrackedRegions( simulationState, trackedSet );
      
      String trackedVariablesDump = refsDumper.dumpRegions(trackedRegions);
      trackedVariables.put(
          presentationInformation.getKey( position ), trackedVariablesDump);
    }
    return trackedVariables;
  }

  protected RegionReferencesDumper getRegionRefsDumper( AbstractSimulationState simulationState )
  {
    // The third constructor argument is passed as null.
    return new RegionReferencesDumper( simulationState, getReferenceDumper(), null);
  }

  protected Collection<Region> getTrackedRegions( AbstractSimulationState simulationState,
                                                  TrackedSet trackedSet )
  {
    Collection<Region> trackedRegions = trackedSet.getContainer();
    // The slice holds its own region objects, so tracked regions must be mapped to their slice
    // counterparts before they can be dumped.
    if (simulationState instanceof SimulationStateSlice) {
      //for SimulationStateSlice tracked regions are translated to the slice regions
      trackedRegions = _regionsMap.getSliceRegions(trackedRegions);
    }
    
    trackedRegions = getRegionsForPresentation( trackedRegions, simulationState );
    return trackedRegions;
  }

  /**
   * Returns true as soon as any value is non-empty according to UString.isEmpty; an empty map
   * gives false.
   */
  private static boolean containsTrackedVariables( Map<String, String> trackedVariablesMap ) {
    for( String trackedVariables: trackedVariablesMap.values() ) {
      if ( !UString.isEmpty( trackedVariables )) {
        return true;
      }
    }
    return false;
  }
  
}
