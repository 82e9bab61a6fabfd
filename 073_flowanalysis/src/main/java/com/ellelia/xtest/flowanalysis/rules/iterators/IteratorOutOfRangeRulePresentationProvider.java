/*
 * Builds the tracked-variables table for an iterator out-of-range violation. It takes the
 * all-references table from the superclass and deletes the entries that belong to tracked sets, so
 * only the remaining references are shown.
 */
package com.ellelia.xtest.flowanalysis.rules.iterators;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.presentation.AllReferencesSimulationPresentationProvider;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationException;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationInformation;

import java.util.LinkedHashMap;

/**
 * Provides all references info when building tracked variables, leaving out the entries of the tracked sets.
 */
public class IteratorOutOfRangeRulePresentationProvider extends AllReferencesSimulationPresentationProvider {

  public IteratorOutOfRangeRulePresentationProvider( IViolation violation ) {
    super( violation );
  }

  @Override
  protected LinkedHashMap<String, String> buildTrackedVariables( PresentationInformation presentationInformation,
                                                                 AbstractSimulationState simulationState ) throws PresentationException {
    LinkedHashMap<String, String> trackedVariables = super.buildTrackedVariables( presentationInformation,
      simulationState );
    // The array is used only for its length. Each index from zero to length minus one is mapped
    // back to a key through getKey, so with three tracked sets the keys for positions 0, 1 and 2
    // are removed.
    TrackedSet[] aTrackedSets = presentationInformation.trackedSets().toArray( new TrackedSet[0] );
    for( int position = 0; position < aTrackedSets.length; position++ ) {
      String key = presentationInformation.getKey( position );
      // Removing a key that is absent from the map does nothing, and the remaining entries keep
      // their insertion order.
      trackedVariables.remove( key );
    }
    return trackedVariables;
  }
}
