/*
 * Splits a total progress amount among five analyzer kinds in proportion to fixed weights: scope
 * 6, global 4, self-input 2, execution 1 and classpath 1. A kind with no analyzer gets weight zero
 * and no share. The static factory computes the shares and passes them to the constructor, whose
 * first parameter is the classpath share. The getters then return them, with the global share read
 * through getComplete and the scope share, plus the remainder, through getProjectFilesFiltered.
 */
package com.ellelia.jtest.controller.api.analyzers;

class ProgressDistribution implements IAnalyzerAttacherService.IProgressDistribution {

  private final int _projectFilesFiltered;
  private final int _executionOutcomes;
  private final int _complete;
  private final int _classpath;
  private final int _selfInput;

  public ProgressDistribution(int classpath, int projectFilesFiltered,
                              int executionOutcomes, int complete, int selfInput) {
    _projectFilesFiltered = projectFilesFiltered;
    _executionOutcomes = executionOutcomes;
    _complete = complete;
    _classpath = classpath;
    _selfInput = selfInput;
  }

  public int getSelfInput() {
    return _selfInput;
  }

  public int getComplete() {
    return _complete;
  }

  public int getClasspath() {
    return _classpath;
  }

  public int getExecutionOutcomes() {
    return _executionOutcomes;
  }

  public int getProjectFilesFiltered() {
    return _projectFilesFiltered;
  }
  
  public static ProgressDistribution getProgressDistribution(boolean bIsAnyClasspathAnalyzer, boolean bIsAnyScopeAnalyzer,
                                                             boolean bIsAnyExecutionAnalyzer, boolean bIsAnyGlobalAnalyzer,
                                                             boolean bIsAnySelfInputAnalyzer, int totalProgressAmount) {

    int scopeWeight = bIsAnyScopeAnalyzer ? 6 : 0;
    int executionWeigth = bIsAnyExecutionAnalyzer ? 1 : 0;
    int globalWeigth = bIsAnyGlobalAnalyzer ? 4 : 0;
    int classpathWeigth = bIsAnyClasspathAnalyzer ? 1 : 0;
    int selfInputWeigth = bIsAnySelfInputAnalyzer ? 2 : 0;

    final int weightSum = scopeWeight + executionWeigth + globalWeigth + classpathWeigth + selfInputWeigth;
    // With no analyzer kind present, every share is zero, and returning early avoids dividing by
    // zero.
    if (weightSum == 0) {
      return new ProgressDistribution(0, 0, 0, 0, 0);
    }

    // Integer division, so if all kinds are present and the total is 100, the weights sum to 14,
    // the part is 7 and 2 is left over. The shares are then scope 44, global 28, self-input 14,
    // execution 7 and classpath 7, adding up to 100.
    final int progressPart = totalProgressAmount / weightSum;
    // If the total is below the weight sum, the part is 0 and the whole total becomes the
    // remainder.
    final int progressLeft = totalProgressAmount % weightSum;

    final int executionAnalyzersProgress = progressPart * executionWeigth;
    final int globalsAnalyzersProgress = progressPart * globalWeigth;
    final int scopeAnalyzersProgress = progressPart * scopeWeight;
    final int classpathAnalyzersProgress = progressPart * classpathWeigth;
    final int selfInputAnalyzersProgress = progressPart * selfInputWeigth;
    
    // the remainder of the division is given to the scope analyzers
    return new ProgressDistribution(classpathAnalyzersProgress, scopeAnalyzersProgress + progressLeft, executionAnalyzersProgress, 
    		globalsAnalyzersProgress, selfInputAnalyzersProgress);
  }
}
