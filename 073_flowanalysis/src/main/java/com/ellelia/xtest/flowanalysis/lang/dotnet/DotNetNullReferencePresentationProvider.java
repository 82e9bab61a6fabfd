/*
 * Wraps another presentation provider and changes only one case: a cause point at a default field
 * definition that has no source location. For that case, if tracked variables are present, the
 * presentation is rebuilt so that it is tied to the definition's CFG element. Every other
 * presentation passes through unchanged, and a null from the wrapped provider becomes the empty
 * presentation.
 */
package com.ellelia.xtest.flowanalysis.lang.dotnet;

import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PresentationProviderDecorator;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

class DotNetNullReferencePresentationProvider extends PresentationProviderDecorator {

   DotNetNullReferencePresentationProvider( IPresentationProvider presentationProvider ) {
      super( presentationProvider );
   }

   @Override
   public ElementPresentation getPresentation( IFlowPathElementPointer flowPathElement ) {
      final ElementPresentation presentation = super.getPresentation( flowPathElement );
      // Replacing null here means the checks below never see a null presentation.
      if( presentation == null ) {
         return ElementPresentation.getEmptyPresentation();
      }
      IPathElement pathElement = flowPathElement.getPathElement();
      String pointDescription = presentation.getPointDescription();
      // The rewrite happens only when all three hold: no source location, a description starting
      // with "C", and a default field definition. For example, "C1" on an implicitly initialised
      // field goes on, while any element with a source location returns at once.
      if( pathElement.getCfgElement().getSourceLocation() != null ||
         !pointDescription.startsWith( "C" )/*C for causes*/ ||
         !UControlFlowElement.isFieldDefaultDefinition( pathElement.getCfgElement() ) ) {
         return presentation;
      }

      return getDefaultFieldInitViolationCausePresentation( pathElement, presentation );
   }

   private static ElementPresentation getDefaultFieldInitViolationCausePresentation( IPathElement definition, ElementPresentation presentation ) {
      // The value is looked up under the literal "Tracked variables" key; a missing or empty value
      // keeps the original presentation.
      String trackedVariable = presentation.getTrackedVariables().get( "Tracked variables" );

      if( trackedVariable != null && trackedVariable.length() != 0 ) {
         // The description, tracked variables and exception flag are copied, but the definition's
         // CFG element is attached, and comments are appended separately after construction.
         final ElementPresentation result = new ElementPresentation( presentation.getPointDescription(), presentation.getTrackedVariables(), presentation.bShowExceptions(),
            definition.getCfgElement() );
         result.appendComments( presentation.getComments() );
         return result;
      }
      return presentation;
   }
}
