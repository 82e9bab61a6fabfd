/*
 * Builds flow paths level by level: each pass extends every current path by one step and collects
 * the survivors as the next level. A path with no following elements is reported as finished, or
 * as cancelled if an exception occurred while computing them. Traversal stops when a level is
 * empty, when the level reaches the maximum path count, when the progress monitor is cancelled, or
 * when a growth check cancels the whole build.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.ExtendedPathsIterator;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.IPathNumberLimitedPathBuilder;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.PathsNumberValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Breadth-first graph traversal
 */
public class BreadthFirstPathBuilder 
  extends ReusablePathBuilder
  implements IPathNumberLimitedPathBuilder
{
  /**
   * Defaults to Integer.MAX_VALUE, which leaves the level size effectively unlimited.
   */
  private int _maxPathsCount = Integer.MAX_VALUE;

  public BreadthFirstPathBuilder( final IPathContinuator aPathContinuator )
  {
    super( aPathContinuator );
  }

  final public int getMaxPathsCount()
  {
    return _maxPathsCount;
  }

  @Override
  final public void setMaxPathsCount( final int aMaxPathsCount )
  {
    _maxPathsCount = aMaxPathsCount;
  }
  
  @Override
  protected void buildPaths0( final FlowPath aStartingPath, final IProgressMonitor aProgressMonitor )
  {
    // The starting path goes through the same validation as grown paths, and apply decides whether
    // it enters the first level.
    PathBuildingInstruction instruction = shouldProcessFurther(aStartingPath, false);
    List<FlowPath> paths = new ArrayList<>();
    instruction.apply(paths, aStartingPath);

    /* Breadth-first graph traversal */
    while(!paths.isEmpty()){
      // prepare paths for the next level of graph traversal
      paths = growPaths( paths, aProgressMonitor );
  
      // The check uses >=, so with a limit of 100, a level of exactly 100 paths already cancels
      // building and reports all of them.
      if(paths.size() >= _maxPathsCount){
        notifyPathBuildingCancelled( PathsNumberValidator.getInstance(), PathBuildingInstruction.CANCEL_PATH_BUILDING_COUNT, paths );
        return;
      }
  
      // Cancellation inside growPaths also yields an empty list, which ends the loop.
      if( aProgressMonitor.isCanceled() ){
        return;
      }
    }
  }

  /**
   * This method computes next elements for paths' last element if any
   * 
   * @param aPaths
   * @param aProgressMonitor
   * @return the grown paths, or an empty list if building was cancelled
   */
  private List<FlowPath> growPaths( final Collection<FlowPath> aPaths, final IProgressMonitor aProgressMonitor )
  {
    final Collection<List<FlowPath>> results = new ArrayList<>();
    IPathContinuator pathContinuator = getPathContinuator();
    for( final FlowPath path : aPaths )
    {
      // The continuator builds a fresh following-elements builder for each path.
      final FollowingElementsBuilder followingElementsBuilder = pathContinuator.getFollowingElementsBuilder( path );
      final Collection<PathBuildingContext> followingElements = followingElementsBuilder.getFollowingFlowElements();

      if( followingElements.isEmpty() ) {
        if( followingElementsBuilder.wasExceptionCaught() ) {
          exceptionCaughtDuringFollowingElementsComputation( path );
        }
        else {
          notifyPathFinished( path, followingElementsBuilder.getFinishedPathIndicator() );
        }
        continue;
      }

      // The do-while takes the first extension before checking hasNext, which is valid because the
      // list of following elements was just found non-empty.
      final ExtendedPathsIterator extendedFlowPathsIter = new ExtendedPathsIterator( path, followingElements, pathContinuator );
      List<FlowPath> resultForOnePath = new ArrayList<>();
      do
      {
        if( aProgressMonitor.isCanceled() ){
          return Collections.emptyList();
        }
        final FlowPath newPath = extendedFlowPathsIter.next();
        final PathBuildingInstruction res = shouldProcessFurther(newPath, followingElementsBuilder.exitedToUnknownCallPoints());
        // shouldProcessFurther has already notified listeners of the build cancellation, so an
        // empty list is enough to end traversal.
        if(res.isBuildingCancelingInstruction()){
          return Collections.emptyList();
        }
        res.apply(resultForOnePath, newPath);
      } while( extendedFlowPathsIter.hasNext() );

      // Paths whose extensions were all cancelled add no list, so combine never meets an empty
      // list.
      if(!resultForOnePath.isEmpty()){
        results.add(resultForOnePath);
      }
    }
    return combine(results);
  }
  
  /**
   * Combine lists in a way that first add first element from each list, then second element from each list etc.
   * This guarantees that paths are equal between two runs of path builder 
   */
  private static <E> List<E> combine(final Collection<List<E>> aLists)
  {
    // Lists are consumed by remove(0) and dropped once empty, so the input lists and the
    // collection end up empty. For [a1, a2] and [b1] the result is [a1, b1, a2].
    List<E> result = new ArrayList<>();
    while(!aLists.isEmpty()){
      Iterator<List<E>> it = aLists.iterator();
      while(it.hasNext()){
        List<E> next = it.next();
        result.add(next.remove(0));
        if(next.isEmpty()){
          it.remove();
        }
      }
    }
    return result;
  }
}
