/*
 * Builds presentations for a violation path in two passes. In the first pass the builder turns
 * each path element's presentation information into an ElementInformation, which is stored per
 * element. After the rule run, postRunRuleAction walks against the path direction from the
 * builder's first contrary element to the direction's first significant element. At each step it
 * computes the element's presentation from its two neighbours. The reference dumper is swapped
 * around each element and passed on to the builder, so element information dumps with the dumper
 * in effect.
 */
package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.PathDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ReferenceDumper;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;

import java.util.Map;

public class TwoPassesPresentationProvider extends SimulationPresentationProvider {

   /**
    * Holds the first-pass results per path element, sized from the flow path length.
    */
   private final Map<IFlowPathElementPointer, ElementInformation> _pathElementInformations;
   private final ElementInformationBuilder _elementInfoBuilder;

   public TwoPassesPresentationProvider( ElementInformationBuilder elementInfoBuilder ) {
      // Violation and direction come from the builder, so the provider and the builder share them.
      super( elementInfoBuilder._violation, elementInfoBuilder._simulationDirection );
      _pathElementInformations = UCollection.createHashMap( getPath().getFlowPath().getSize() );
      _elementInfoBuilder = elementInfoBuilder;
   }


   @Override
   protected final void postRunRuleAction() throws PresentationException {
      IFlowPathElementPointer pathElement = _elementInfoBuilder.getFirstContraryElement(getPath());
      ElementInformation nextInformation = null;
      ElementInformation information = null;
      // The walk keeps a window of three: information for the current element, nextInformation for
      // the one processed just before it, and previousInformation for the one visited next.
      ElementInformation previousInformation = _pathElementInformations.get(pathElement);
      IFlowPathElementPointer lastElement = _simulationDirection.getFirstSignificantElement(_violation);
      PathDirection pathDirection = _simulationDirection.getPathDirection();
      IReferenceDumperSwapper dumperSwapper;
      // The swapper runs opposite to the path direction, so backward paths get the forward swapper
      // and forward paths the backward one.
      if (PathDirection.BACKWARD.equals(pathDirection)) {
         dumperSwapper = new ForwardDumperSwapper();
      }
      else {
         dumperSwapper = new BackwardDumperSwapper();
      }
      while( true ) {
         nextInformation = information;
         information = previousInformation;
         IFlowPathElementPointer previousElement = pathDirection.getPreviousAdded(pathElement);
         previousInformation = _pathElementInformations.get(previousElement);

         // Each presentation is computed between the before and after swaps, and the builder
         // receives each swapped dumper through setReferenceDumper.
         setReferenceDumper(dumperSwapper.beforeElement(pathElement,getReferenceDumper()));
         ElementPresentation presentation;
         presentation = information.calculatePresentation( previousInformation, nextInformation);
         setPresentation(pathElement,presentation);
         setReferenceDumper(dumperSwapper.afterElement(pathElement,getReferenceDumper()));
         // The check comes after the presentation, so the last element is presented too.
         if( lastElement.equals(pathElement)) {
            break;
         }
         pathElement = previousElement;
      }
   }

   @Override
   protected void setReferenceDumper(ReferenceDumper dumper) {
      super.setReferenceDumper(dumper);
      // _elementInfoBuilder is still null if this runs before the constructor assigns it, as from
      // the superclass constructor, and the builder then gets no dumper from that call.
      if( _elementInfoBuilder != null ) {
         _elementInfoBuilder.setReferenceDumper(dumper);
      }
   }

   @Override
   protected final void processElementPresentation( IFlowPathElementPointer pathElement,
                                                    PresentationInformation presentationInformation ) {
      // A repeated pointer replaces the information stored earlier for it.
      _pathElementInformations.put(pathElement,
         _elementInfoBuilder.createElementInformation( presentationInformation, pathElement ) );
   }

   public abstract static class ElementInformation {

      protected final PresentationInformation _presentation;

      protected ElementInformation( PresentationInformation presentation ) {
         _presentation = presentation;
      }

      public abstract ElementPresentation calculatePresentation( ElementInformation previousInformation,
                                                                 ElementInformation nextInformation ) throws PresentationException;

      @Override
      public String toString() {
         return _presentation.toString();
      }

   }

   /**
    * Creates element information for the first pass, picks where the second pass starts, and
    * receives each dumper set on the provider.
    */
   public abstract static class ElementInformationBuilder {

      protected ReferenceDumper _dumper = null;
      protected final SimulationDirection _simulationDirection;
      protected final IViolation _violation;

      protected ElementInformationBuilder( IViolation violation,
                                           SimulationDirection simulationDirection ) {
         _simulationDirection = simulationDirection;
         _violation = violation;
      }

      public abstract ElementInformation createElementInformation( PresentationInformation presentationInformation,
                                                                   IFlowPathElementPointer pathElement );

      public void setReferenceDumper(ReferenceDumper dumper) {
         _dumper = dumper;
      }

      /**
       * By default the walk starts at the element last added to the flow path in the simulation's
       * path direction.
       */
      public IFlowPathElementPointer getFirstContraryElement( FinishedFlowPath path ) {
         return _simulationDirection.getPathDirection().getLastAdded(path.getFlowPath());
      }

   }

}
