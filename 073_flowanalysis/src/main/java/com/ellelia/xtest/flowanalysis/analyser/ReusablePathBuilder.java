package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;

/**
 * Base class for a path builder that can work in steps.
 */
public abstract class ReusablePathBuilder extends AbstractPathBuilder {

  /**
   * Constructor.
   * @param pathContinuator Path continuator to use.
   */
  protected ReusablePathBuilder( IPathContinuator pathContinuator ) {
    super( pathContinuator );
  }

  /**
   * Creates a path that will represent flow starting from the given element.
   * @param startingElement Control flow-element from which the flow starts.
   * @return Newly created path.
   */
  public FlowPath createStartingPath( IControlFlowElement startingElement ) {
    // The path continuator creates the path, so path creation follows its rules.
    return getPathContinuator().createStartingPath( startingElement );
  }

  /**
   * Sets the method analysis guide.
   * @param methodAnalysisGuide The method analysis guide.
   */
  public void setMethodAnalysisGuide( IMethodAnalysisGuide methodAnalysisGuide ) {
    getPathContinuator().setMethodAnalysisGuide( methodAnalysisGuide );
  }

  /**
   * Builds all possible paths starting from the given start element and passes them to all registered
   * listeners.
   * @param startingElement Element to build paths from.
   * @param monitor Progress monitor.
   */
  public void buildPaths( IControlFlowElement startingElement, IProgressMonitor monitor ) {
    // The element overload creates the starting path and delegates, so both overloads share the
    // cloning and listener notification below.
    buildPaths( getPathContinuator().createStartingPath( startingElement ), monitor );
  }

  /**
   * Builds all possible paths starting from the given start element and passes them to all registered
   * listeners.
   * @param startingPath Path to continue.
   * @param monitor Progress monitor.
   */
  public void buildPaths( FlowPath startingPath, IProgressMonitor monitor ) {
    // The clone lets the builder extend the path freely while the caller's path stays unchanged,
    // so the same starting path can be reused for several builds.
    startingPath = startingPath.clone(); // don't add extra elements to original path
    // Listeners get the general start notice first, then the one carrying the starting path.
    notifyBuilderStarted();
    notifyBuilderStarted( startingPath );
    try {
      buildPaths0( startingPath, monitor );
    }
    finally {
      // The finished notice is sent even when buildPaths0 throws, so listeners always see a start
      // and finish pair.
      notifyBuilderFinished();
    }
  }

  /**
   * Build paths from starting path.
   * @param startingPath Path to continue.
   * @param monitor Progress monitor.
   */
  protected abstract void buildPaths0( FlowPath startingPath, IProgressMonitor monitor );

}
