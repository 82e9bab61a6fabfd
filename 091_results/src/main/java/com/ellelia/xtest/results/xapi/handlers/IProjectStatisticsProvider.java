package com.ellelia.xtest.results.xapi.handlers;

/**
 * Gives the static analysis statistics of the projects of the results.
 */
public interface IProjectStatisticsProvider {

  /**
   * Projects whose statistics can be asked for with getStatistics.
   */
  public Project[] getAllProjects();

  /**
   * @return the statistics of the project, <code>null</code> when the project is unknown
   */
  public IStaticProjectStatistics getStatistics( Project project );

}
