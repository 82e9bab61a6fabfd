package com.ellelia.xtest.flowanalysis.analyser;

/**
 * Listener for events of path growth.
 */
public interface IPathGrowthListener {

  /**
   * Arrives after putting a new watched element on the given path, i.e.
   * when this element has been decoded and yet new path has not been added
   * to the queue.
   * 
   * @param event which caused the activation
   * @return action for builder to perform
   */
  public abstract PathBuildingInstruction pathGrown( PathGrowthEvent event );
  
  /**
   * Lets a caller ask whether this listener does real work rather than acting as a no-op.
   */
  boolean isNotNull();
}
