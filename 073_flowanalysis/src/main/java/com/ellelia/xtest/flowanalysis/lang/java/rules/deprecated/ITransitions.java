package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

/**
 * The interface of transitions result. 
 * 
 */
public interface ITransitions
{
  /**
   * Returns <code>true</code> if there are some transitions. 
   * 
   * @return <code>true</code> if there are some transitions, false otherwise
   */
  public boolean hasTransitions();

  /**
   * Returns <code>true</code> if given tracked variable has transition to new Tracked
   * which will be added to list.
   * @param tracked tracked variable
   * @return <code>true</code> if given tracked variable has transition to new Tracked
   * which will be added to list.
   */
  public boolean hasTransition( Tracked tracked );

  /**
   * @param tracked
   * @return <code>true</code> if given tracked variable will be removed from list
   */
  public boolean isRemovedTracked( Tracked tracked );
}
