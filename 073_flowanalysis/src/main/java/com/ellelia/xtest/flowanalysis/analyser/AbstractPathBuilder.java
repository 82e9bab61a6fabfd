/*
 * Holds the continuator that computes path extensions, together with three ordered listener lists:
 * builder listeners that are told about start, finish and cancellation, validators, and growth
 * listeners. shouldProcessFurther wraps a grown path in a growth event, runs every validator and
 * then every growth listener, and returns the resulting instruction. Any canceling instruction
 * triggers the matching builder-listener notification before it is returned. Subclasses drive the
 * traversal and call the notify methods.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import java.util.ArrayList;
import java.util.List;

/**
 * Base implementation for computing flow paths. Actual computations are performed by
 * {@link IPathContinuator}. 
 */
public abstract class AbstractPathBuilder {

  private final List<IPathBuilderListener> _pathBuilderListeners;
  private final IPathContinuator _pathContinuator;
  private final List<IPathGrowthListener> _pathValidators;
  private final List<IPathGrowthListener> _pathGrowthListeners;

  /**
   * Constructor
   */
  protected AbstractPathBuilder( final IPathContinuator aPathContinuator )
  {
    _pathBuilderListeners = new ArrayList<>();
    _pathValidators = new ArrayList<>();
    _pathGrowthListeners = new ArrayList<>();
    _pathContinuator = aPathContinuator;
  }

  final public List<IPathBuilderListener> getPathBuilderListeners()
  {
    // Returns the live list, so callers' changes affect which listeners are notified.
    return _pathBuilderListeners;
  }
  
  /**
   * Adds path validator, unless it reports itself as a null validator.
   * <p>
   * Note that order of the validators is important as the first validator which returns 
   * a canceling instruction stops the validation of the current path.
   * @see #addPathBuilderListener(IPathBuilderListener)
   */
  public void addPathValidator(final IPathGrowthListener aValidator)
  {
    // A validator reporting itself as null is silently skipped; use
    // unconditionallyAddPathValidator to register it anyway.
    if( aValidator.isNotNull() )
    {
      _pathValidators.add(aValidator);
    }
  }
  
  public void unconditionallyAddPathValidator(IPathGrowthListener aValidator) {
    _pathValidators.add(aValidator);
  }
  
  public void addPathBuilderListener( IPathBuilderListener aPathBuilderListener ){
    _pathBuilderListeners.add( aPathBuilderListener );
  }
  
  public void removePathBuilderListener( final IPathBuilderListener aPathBuilderListener )
  {
    _pathBuilderListeners.remove( aPathBuilderListener );
  }

  public void addPathGrowthListener(final IPathGrowthListener aPathGrowthListener)
  {
    // Null growth listeners are ignored both when adding and when removing.
    if(aPathGrowthListener != null)
    {
      _pathGrowthListeners.add(aPathGrowthListener);
    }
  }
  
  public void removePathGrowthListener(final IPathGrowthListener aPathGrowthListener)
  {
    if(aPathGrowthListener != null)
    {
      _pathGrowthListeners.remove(aPathGrowthListener);
    }
  }

  final public IPathContinuator getPathContinuator()
  {
    return _pathContinuator;
  }
  
  public PathGrowthEvent.Type getGrowthType()
  {
    return getPathContinuator().getGrowthType();
  }

  /**
   * Notifies about builder's start.
   */
  final protected void notifyBuilderStarted(){
    _pathBuilderListeners.forEach( l -> l.builderStarted() );
  }
  
  /**
   * Notifies about builder's start.
   */
  protected void notifyBuilderStarted(FlowPath aStartingPath) {
    _pathBuilderListeners.forEach(l -> l.builderStarted(aStartingPath));
  }

  /**
   * Notifies about builder's finish.
   */
  final protected void notifyBuilderFinished(){
    _pathBuilderListeners.forEach( l -> l.builderFinished() );
  }

  /**
   * Notifies that path building was cancelled. Path building is canceled when at least one of {@link PathBuildingInstruction} was 
   * specific enough to stop whole path building.
   * 
   * @see IPathNumberLimitedPathBuilder
   * @see PathsNumberValidator
   */
  final protected void notifyPathBuildingCancelled( final IPathGrowthListener aPathCallback, 
                                                    final PathBuildingInstruction aPathBuildingInstruction, 
                                                    final List<FlowPath> aCancelledPaths )
  {
    _pathBuilderListeners.forEach( l -> l.pathBuildingCancelled( aPathCallback, aPathBuildingInstruction, aCancelledPaths ) );
  }
  
  /**
   * Notifies about finished path.
   */
  final protected void notifyPathFinished( final FlowPath       aPath, 
                                           final FollowingElementsBuilder.FinishedPathIndicator aFinishedPathIndicator ){
    // The path and its finish indicator are wrapped once and the same finished-path object is
    // passed to every listener.
    final FinishedFlowPath finishedPath = new FinishedFlowPath( aPath, aFinishedPathIndicator );
    _pathBuilderListeners.forEach( l -> l.pathFinished( finishedPath ) );
  }
  
  /**
   * Notifies that path was cancelled.
   */
  final protected void notifyPathCancelled( final FlowPath       aPath,
                                            final IPathGrowthListener aPathCallback, 
                                            final PathBuildingInstruction aPathBuildingInstruction )
  {
    _pathBuilderListeners.forEach( l -> l.pathCancelled( aPath, aPathCallback, aPathBuildingInstruction ) );
  }

  final public PathBuildingInstruction shouldProcessFurther(final FlowPath aPath, final boolean aExitedToUnknownCallPoint)
  {
    // The growth type comes from the continuator, so validators and listeners see the
    // continuator's own kind of growth.
    PathGrowthEvent event = new PathGrowthEvent(aPath, getGrowthType(), aExitedToUnknownCallPoint);
    PathBuildingInstruction result = checkPathValid(event);
    // If a validator cancels, growth listeners are not consulted at all.
    if(result.isCancelingInstruction())
    {
      return result;
    }
    for( IPathGrowthListener growthCallback : _pathGrowthListeners )
    {
      final PathBuildingInstruction res = growthCallback.pathGrown(event);
      if(checkCancelPath(aPath, growthCallback, res))
      {
        return res;
      }
      // Non-canceling instructions other than CONTINUE_PATH overwrite the result, so the last such
      // instruction wins; if listeners return X and then CONTINUE_PATH, X is returned.
      if(!PathBuildingInstruction.CONTINUE_PATH.equals(res))
      {
        result = res;
      }
    }
    return result;
  }
  
  final public void exceptionCaughtDuringFollowingElementsComputation(FlowPath aPath)
  {
    // One cancellation is reported per growth listener, each naming that listener as the callback;
    // with no growth listeners nothing is reported.
    _pathGrowthListeners.forEach( pathCall -> { notifyPathCancelled(aPath, pathCall, PathBuildingInstruction.CANCEL_PATH_CAUGHT_EXCEPTION); } );
  }

  private PathBuildingInstruction checkPathValid(final PathGrowthEvent aGrowthEvent){
    for( IPathGrowthListener validator : _pathValidators ){
      // Validators run in registration order, and the first canceling one ends validation.
      final PathBuildingInstruction res = validator.pathGrown(aGrowthEvent);
      if(checkCancelPath(aGrowthEvent.getPath(), validator, res))
      {
        return res;
      }
    }
    return PathBuildingInstruction.CONTINUE_PATH;
  }

  private boolean checkCancelPath(FlowPath aPath, final IPathGrowthListener aCallback, final PathBuildingInstruction aRes)
  {
    // The building-level check comes first, so an instruction that cancels the whole build is
    // reported as a build cancellation rather than as a single-path cancellation.
    if(aRes.isBuildingCancelingInstruction())
    {
      // The build-cancel notification takes a list, so the single affected path is wrapped in a
      // one-element list.
      List<FlowPath> list = new ArrayList<>();
      list.add(aPath);
      notifyPathBuildingCancelled(aCallback, aRes, list);
      return true;
    }
    else if(aRes.isCancelingInstruction())
    {
      notifyPathCancelled(aPath, aCallback, aRes);
      return true;
    }
    return false;
  }

}
