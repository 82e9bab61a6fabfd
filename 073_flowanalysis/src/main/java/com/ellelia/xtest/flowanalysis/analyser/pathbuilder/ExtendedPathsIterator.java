package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPathContinuator;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingContext;

import java.util.Collection;
import java.util.Iterator;

/**
 * Iterator used by DepthFirstPathBuilder that extends a path with each of the
 * following contexts in turn. The last pathContext does not require to clone
 * the FlowPath object, so fewer copies of FlowPath are created.
 */
public final class ExtendedPathsIterator implements Iterator<FlowPath> {

  private FlowPath _path = null;
  private IPathContinuator _pathContinuator = null;
  private Iterator<PathBuildingContext> _followingElements = null;

  /**
   * The constructor.
   *
   * @param followingFlowElements
   *          The following context to extend the path with
   * @param path
   *          the path to extend
   * @param pathContinuator
   * @see PathBuildingContext
   */
  public ExtendedPathsIterator( FlowPath path, Collection<PathBuildingContext> followingFlowElements,
      IPathContinuator pathContinuator ) {
    _path = path;
    _pathContinuator = pathContinuator;
    _followingElements = followingFlowElements.iterator();
  }

  /** {@inheritDoc} */
  public boolean hasNext() {
    return _followingElements.hasNext();
  }

  /** {@inheritDoc} */
  public FlowPath next() {
    PathBuildingContext currentPathContext = _followingElements.next();
    // Only the last successor reuses the original path; earlier ones get clones so later
    // successors still start from the unextended path.
    FlowPath nextPath = _followingElements.hasNext() ? _path.clone() : _path;
    _pathContinuator.add( nextPath, currentPathContext );
    return nextPath;
  }

  /** {@inheritDoc} */
  public void remove() {
    // Removal is not supported because successors come from a one-pass iterator.
    throw new UnsupportedOperationException();
  }

}
