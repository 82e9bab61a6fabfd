package com.ellelia.xtest.results.goals;

import com.ellelia.xtest.results.api.IGoalsInfo;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

/**
 * Provides information about the important goals for solving in a current scope. 
 */
public interface IGoalsProvider extends IParasoftService {

  /**
   * Encapsulation of factory methods for service provider. 
   */
  public interface Factory extends IParasoftServiceFactory<IGoalsProvider,IParasoftServiceContext> {}

  /**
   * Returns the IGoalMarker instance.
   */
  public IGoalMarker getGoalMarker();

  /**
   * Request the goals information at once.
   */
  public IGoalsInfo.IGoal[] getAllGoals();

  /**
   * Returns array with the identifiers of goals currently active for this provider 
   * (see {@link com.ellelia.xtest.results.api.IGoalsInfo.IGoal} for details about 
   * goal identifiers).
   */
  public String[] getActiveGoalIds();

}
