package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

/**
 * The result object returned by {@link ITransitionsProvider}
 */
public final class IterationTransitions implements ITransitions
{

  /**
   * Two separate sets of transitions. Every query below is true if either set is.
   */
  private final Transitions _pathElementTransitions = new Transitions();
  private final Transitions _trackedListTransitions = new Transitions();

  /**
   * {@link Transitions} for given iteration
   * @return the pathElementTransitions
   */
  public Transitions getPathElementTransitions()
  {
    return _pathElementTransitions;
  }

  /**
   * Transitions copy for lookup tracked variable for given transitions 
   * @return the _trackedListTransitions
   */
  public Transitions getTrackedListTransitions()
  {
    return _trackedListTransitions;
  }

  /**
   * Returns <code>true</code> if there are some transitions. 
   * 
   * @return <code>true</code> if there are some transitions, false otherwise
   */
  @Override
  public boolean hasTransitions()
  {
    // If either set has a transition, there is work to apply.
    return getPathElementTransitions().hasTransitions() ||
           getTrackedListTransitions().hasTransitions();
  }

  /**
   * Returns <code>true</code> if given tracked variable has transition to new Tracked
   * which will be added to list.
   * @param tracked tracked variable
   * @return <code>true</code> if given tracked variable has transition to new Tracked
   * which will be added to list.
   */
  @Override
  public boolean hasTransition( Tracked tracked )
  {
    return getPathElementTransitions().hasTransition( tracked ) ||
           getTrackedListTransitions().hasTransition( tracked );
  }

  /**
   * @param tracked
   * @return <code>true</code> if given tracked variable will be removed from list
   */
  @Override
  public boolean isRemovedTracked( Tracked tracked )
  {
    // A variable counts as removed if either set removes it.
    return getPathElementTransitions().isRemovedTracked( tracked ) ||
           getTrackedListTransitions().isRemovedTracked( tracked );
  }
}
