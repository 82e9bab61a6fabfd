/*
 * Labels path elements by position alone: an element with no neighbours gets "CP", the first of
 * several gets "P", and every other element gets "C".
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationException;

public class MultiplePathsWithSameCausePresentationProvider extends AbstractPresentationProvider {

  public MultiplePathsWithSameCausePresentationProvider( FinishedFlowPath path ) {
    super( path );
  }

  @Override
  protected void calculatePresentations0() throws PresentationException {
    // nothing to calculate
  }

  @Override
  public ElementPresentation getPresentation( IFlowPathElementPointer pathElement ) {
    // Both checks use only the pointer's neighbours, so nothing is precomputed.
    if( !pathElement.hasPrevious() && !pathElement.hasNext() ) {
      return new ElementPresentation( "CP", "" );
    }
    if( !pathElement.hasPrevious() ) {
      return new ElementPresentation( "P", "" );
    }
    return new ElementPresentation( "C", "" );
  }
}
