/*
 * Adds tracked-variable comments to the path element presentations made by a decorated provider,
 * using the names held in a RegionPropagationComments. getPresentation takes the decorated
 * presentation and chooses a variable name from its point description: cause elements get the
 * cause region name, point elements get the point region name and an optional custom message, and
 * other elements get their propagation comment. It formats that name into the tracked-variable
 * message at the stored index and appends it. The set of CFG elements that already carry a comment
 * lasts across calls, so a MethodExit is commented only if its CFG element has no comment yet.
 */
package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PresentationProviderDecorator;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.RegionPropagationTraverseAllRuleEnforcer;

import java.util.HashSet;
import java.util.Set;

public class RegionPropagationCommentsProvider extends PresentationProviderDecorator {

   private RegionPropagationComments _regNames;
   private String[] _aTrackedVariableMessages;
   /**
    * Fills up over every getPresentation call on this instance and is never cleared.
    */
   private Set<IControlFlowElement> _setOfElementsWithComments = new HashSet<IControlFlowElement>();

   public RegionPropagationCommentsProvider( RegionPropagationComments regNames,
         String[] aTrackedVariableMessages,
         IPresentationProvider decorated ) {
      super( decorated );
      _regNames = regNames;
      _aTrackedVariableMessages = aTrackedVariableMessages;
   }

   /**
    * Keeps tracked variables, exception flag and element, but replaces the point description with
    * "!"; this is used for elements whose source and target region names differ.
    */
   private ElementPresentation convertToImportantPoint( ElementPresentation presentation ) {
      return new ElementPresentation( "!", //$NON-NLS-1$
         presentation.getTrackedVariables(),
         presentation.bShowExceptions(),
         presentation.getElement() );
   }

   /**
    * Rejects empty names and names that look like expressions, so "a == b" or "x;" yield no
    * comment while "buffer" does.
    */
   private boolean isSuitableForComment( String name ) {
      if( name.contains( "==" ) || name.contains( ";" ) || //$NON-NLS-1$ //$NON-NLS-2$
            name.equals( "" ) ) { //$NON-NLS-1$
         return false;
      }
      else {
         return true;
      }
   }

   /**
    * {@inheritDoc}
    * <p>
    * <b>Note:</b> used for <code>RegionPropagationTraverseAllRuleEnforcer</code>.
    * Replaced specific violation cause message with special message
    * {@link com.ellelia.xtest.flowanalysis.rules.Messages#PATH_START_POINT}
    * in cases when the cause element has no previous element on the path.
    *
    */
   @Override
   public String getCauseMessage( IViolation violation ) {
      // The violation must be a RegionPropagationViolation, since the cast throws otherwise; a
      // cause element with no previous element is the path start, so the fixed start-point message
      // replaces the decorated one.
      if( !((RegionPropagationTraverseAllRuleEnforcer.RegionPropagationViolation)violation).getCauseElementPointer().hasPrevious() ) {
         return com.ellelia.xtest.flowanalysis.rules.Messages.PATH_START_POINT;
      }
      return super.getCauseMessage( violation );
   }

   @Override
   public ElementPresentation getPresentation( IFlowPathElementPointer flowPathElementPointer ) {
      ElementPresentation presentation = super.getPresentation( flowPathElementPointer );
      IPathElement pathElement = flowPathElementPointer.getPathElement();
      boolean bElementContainsSourceLocation = pathElement.getCfgElement().getSourceLocation() != null;
      String sVarName = null;
      String sPresentation = presentation.getPointDescription();
      int trackedVariableMessageIndex = 0;
      String pathElementComment = ""; //$NON-NLS-1$
      boolean bIsImportantPoint = false;
      RegionPropagationComments.CommentInfo commentInfo = _regNames.getCommentInfoForElement( flowPathElementPointer );

      // Elements without a source location ignore any stored comment and keep index 0 and an empty
      // comment.
      if( bElementContainsSourceLocation && commentInfo != null ) {
         trackedVariableMessageIndex = commentInfo.getTrackedVariableMessageIdx();
         pathElementComment = commentInfo.getPathElementMessage();
         bIsImportantPoint = commentInfo.isImportantElement();
      }

      // An index past the end falls back to message 0; with two messages, a stored index of 3 uses
      // message 0.
      int idx = (trackedVariableMessageIndex < _aTrackedVariableMessages.length)
            ? trackedVariableMessageIndex
            : 0;
      String sMessage = null;
      // Cause and point elements take region names, not the path comment; only point elements ("P"
      // or "CP") may carry a custom message, which replaces the formatted one.
      if( sPresentation.equals( "C" ) ) { // cause //$NON-NLS-1$
         sVarName = _regNames.getCauseRegionName();
      }
      else if( sPresentation.equals( "P" ) || sPresentation.equals( "CP" ) ) { // point or cause and point //$NON-NLS-1$ //$NON-NLS-2$
         sVarName = _regNames.getPointRegionName();
         sMessage = _regNames.getCustomPointMessage();
      }
      else if( !pathElementComment.equals( "" ) ) { //$NON-NLS-1$
         sVarName = pathElementComment;
         // The "!" marker goes only on intermediate elements, never on cause or point elements.
         presentation = (bIsImportantPoint) ? (convertToImportantPoint( presentation )) : presentation;
      }

      if( shouldCreateTrackedVariableComment( sVarName, pathElement ) ) {
         _setOfElementsWithComments.add( pathElement.getCfgElement() );
         if( sMessage == null ) {
            sMessage = UFormat.format( _aTrackedVariableMessages[idx], new Object[]{sVarName} );
         }
         presentation.appendComment( sMessage );
      }
      return presentation;
   }

   private boolean shouldCreateTrackedVariableComment( String sVarName, IPathElement element ) {
      if( (sVarName != null) && isSuitableForComment( sVarName ) ) {
         if( element instanceof MethodExit ) {
            if( !_setOfElementsWithComments.add( element.getCfgElement() ) ) {
               return false;
            }
         }
         return true;
      }
      return false;
   }

}
