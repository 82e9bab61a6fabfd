package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.ExtendedPathsIterator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

/**
 * Builds all paths from a starting path depth first: the first following element is followed to
 * the end before the next one is tried. The builder can be used for several starting paths.
 */
public class ReusableDepthFirstPathBuilder extends ReusablePathBuilder {

  public ReusableDepthFirstPathBuilder( IPathContinuator pathContinuator ) {
    super( pathContinuator );
  }

  @Override
  protected void buildPaths0( FlowPath startingPath, IProgressMonitor monitor ) {
    List<FlowPath> start = new ArrayList<FlowPath>();
    // The starting path passes the same instruction check as grown paths, so it may give zero or
    // more paths to start from.
    shouldProcessFurther( startingPath, false ).apply( start, startingPath );
    Deque<FlowPath> stack = new ArrayDeque<FlowPath>();
    // The paths are pushed in reverse so that the first one is popped and followed first.
    for( int i = start.size() - 1; i >= 0; i-- ) {
      stack.push( start.get( i ) );
    }
    IPathContinuator pathContinuator = getPathContinuator();
    while( !stack.isEmpty() ) {
      if( monitor != null && monitor.isCanceled() ) {
        return;
      }
      FlowPath path = stack.pop();
      FollowingElementsBuilder builder = pathContinuator.getFollowingElementsBuilder( path );
      Collection<PathBuildingContext> followingElements = builder.getFollowingFlowElements();
      if( followingElements.isEmpty() ) {
        // A path that cannot grow is reported as failed when the builder caught an exception.
        // Otherwise it is reported as finished with the builder's indicator.
        if( builder.wasExceptionCaught() ) {
          exceptionCaughtDuringFollowingElementsComputation( path );
        } else {
          notifyPathFinished( path, builder.getFinishedPathIndicator() );
        }
        continue;
      }
      List<FlowPath> grown = new ArrayList<FlowPath>();
      ExtendedPathsIterator iterator = new ExtendedPathsIterator( path, followingElements, pathContinuator );
      while( iterator.hasNext() ) {
        FlowPath newPath = iterator.next();
        PathBuildingInstruction instruction = shouldProcessFurther( newPath, builder.exitedToUnknownCallPoints() );
        // A cancelling instruction ends the whole build at once. The paths still on the stack and
        // those already grown are dropped.
        if( instruction.isBuildingCancelingInstruction() ) {
          return;
        }
        instruction.apply( grown, newPath );
      }
      // Reverse push keeps depth-first order: the first grown path is followed to its end before
      // its siblings.
      for( int i = grown.size() - 1; i >= 0; i-- ) {
        stack.push( grown.get( i ) );
      }
    }
  }
}
