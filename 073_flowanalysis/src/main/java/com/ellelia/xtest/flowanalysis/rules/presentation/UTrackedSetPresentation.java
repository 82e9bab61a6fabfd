package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Creates {@link TrackedSet} suitable for use within analyser to derive presentation of facts
 * about regions tracked inside the {@link TrackedSet}.
 */
public class UTrackedSetPresentation {

   /**
    * Holds only static helpers and is never instantiated.
    */
   private UTrackedSetPresentation() {
      // Intentionally left blank.
   }

   /**
    * Returns the transition collection held by the {@link PresentationListener} of the tracked set.
    *
    * @param trackedSet the tracked set created by
    *        {@link #createPresentationTrackedSet(Collection, Collection, String)}
    * @return the transition collection of the listener
    */
   public static Collection<Transition> getTransitions( TrackedSet trackedSet ) {
      // Throws ClassCastException if the set's listener is not a PresentationListener.
      return ((PresentationListener)trackedSet.getListener()).getTransitions();
   }

   /**
    * Creates {@link TrackedSet} used in presentation derivation.
    *
    * @param regions the collection of tracked regions
    * @param transitions the collection of transitions among tracked regions
    * @param propertyKey the tracked property name
    * @return the created tracked set
    */
   public static TrackedSet createPresentationTrackedSet( Collection<Region> regions,
                                                          Collection<Transition> transitions,
                                                          String propertyKey ) {
      // The regions are copied into a new ordered set, so the caller's collection is not shared;
      // the transitions are shared.
      TrackedSet trackedSet = new TrackedSet( new LinkedHashSet<Region>( regions ) );
      trackedSet.setListener( new PresentationListener( propertyKey, transitions ) );
      return trackedSet;
   }

}
