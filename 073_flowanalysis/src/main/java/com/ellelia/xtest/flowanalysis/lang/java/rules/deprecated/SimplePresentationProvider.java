package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.flowanalysis.analyser.AbstractPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;

import java.util.Map;

/**
 * Abstract class represents implementation of PresentationProvider
 * interface that calculates all presentations on build time.
 */
public abstract class SimplePresentationProvider extends AbstractPresentationProvider {

  private Map<IFlowPathElementPointer, ElementPresentation> _presentations = null;

  /**
   * Creates new SimplePresentationProvider with provided FlowPath object.
   * @param path which presentations we want to provide.
   */
  protected SimplePresentationProvider( FlowPath path ) {

    // Wraps the path in a FinishedFlowPath so presentations describe a fixed snapshot.
    super( new FinishedFlowPath( path ) );
  }

  /**
   * @see AbstractPresentationProvider#calculatePresentations0()
   */
  @Override
  public final void calculatePresentations0() {
    FlowPath path = getPath().getFlowPath();
    // Presized to the path length, one entry per element.
    _presentations = UCollection.createHashMap( path.getSize() );
    IFlowPathElementPointer pathElement = path.getFirstElementPointer();

    // do-while assumes the path has at least one element; an empty path would pass null to
    // calculatePresentation.
    do {
      _presentations.put( pathElement, calculatePresentation( pathElement ) );
      pathElement = pathElement.getNext();
    } while( pathElement != null );
  }

  /**
   * Method returns already calculated presentation for given element
   * or ElementPresentation.getEmptyPresentation() object if requested
   * objects does not exist.
   * @param pathElement which presentation we want to get.
   * @return presentation for given element.
   * @see AbstractPresentationProvider#getPresentation(IFlowPathElementPointer)
   */
  @Override
  public final ElementPresentation getPresentation( IFlowPathElementPointer pathElement ) {
    // Null before calculatePresentations0 has run, unlike the empty presentation returned for an
    // unknown element afterwards.
    if( _presentations == null ) {
      return null;
    }
    ElementPresentation elementPresentation = _presentations.get( pathElement );
    if( elementPresentation == null ) {
      Logger.getLogger().warn( "Got empty presentation" );
      return ElementPresentation.getEmptyPresentation();
    }
    return elementPresentation;
  }

  /**
   * Method returns presentation for given element.
   * @param pathElement - pointer to element to calculate presentation for.
   * @return presentation for element.
   */
  protected abstract ElementPresentation calculatePresentation( IFlowPathElementPointer pathElement );
}
